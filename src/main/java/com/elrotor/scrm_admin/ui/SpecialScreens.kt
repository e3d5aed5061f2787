/*
 * Maps a data-source path to a display label with ordered prefix and substring tests, and the
 * first match wins.
 */
package com.elrotor.scrm_admin.ui

fun srcLabel(src: String): String = when {
    src.startsWith("admin/analytics") -> "平台概览"
    src.startsWith("scrm/") || src.contains("scrm") -> "私域概览"
    src.contains("jpush") -> "推送配置"
    src.contains("integrations") -> "集成配置"
    else -> "其他数据"
}

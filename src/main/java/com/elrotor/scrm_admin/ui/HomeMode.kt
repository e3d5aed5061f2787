/*
 * Names six home page layouts; the constants carry no data or behavior.
 */
package com.elrotor.scrm_admin.ui

/**
 * 首页版式模式。
 */
enum class HomeMode {
    LINEAR_GROUPS,
    QUAD,
    SEARCH_HUB,
    BENTO,
    REGISTER,
    TIMELINE
}

package com.elrotor.scrm_admin.model

/**
 * One form input; the key is written as-is, and the label is only displayed.
 */
data class Field(
    val key: String,
    val label: String,
    val type: FieldType = FieldType.TEXT,
    val required: Boolean = false,
    val options: List<String> = emptyList(),   // 供 SELECT 使用
    val hint: String = "",
    val readOnly: Boolean = false,             // id / 时间戳 等
)

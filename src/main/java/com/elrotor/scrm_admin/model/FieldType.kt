package com.elrotor.scrm_admin.model

/** 表单字段的输入控件类型。 */
enum class FieldType { TEXT, MULTILINE, NUMBER, SELECT, SWITCH, DATE, IMAGE, RICH }

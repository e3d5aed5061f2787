package com.elrotor.scrm_admin.ui

/** 卡片样式：skinCard / skinDivider / skinRow 按当前皮肤的样式绘制。 */
enum class CardStyle { OUTLINED, OUTLINED_TIGHT, TILE, NONE_DIVIDER }

/*
 * Holds ARGB colors for the dark look, mostly under the same role names H5Design uses, with no
 * methods or state.
 */
package com.elrotor.scrm_admin.ui

/**
 * 深色视觉的配色 token：深海军蓝背景、深色描边卡片、明亮主强调色。
 */
object H5Dark {
    const val PAGE_BG = 0xFF0B1220.toInt()
    const val SURFACE = 0xFF111C34.toInt()
    const val HEADER_BG = 0xFF111C34.toInt()
    const val BORDER = 0xFF24304D.toInt()
    const val BORDER_CONTROL = 0xFF5A6E96.toInt()
    const val PRIMARY = 0xFF60A5FA.toInt()          // 亮蓝主色
    /**
     * With alpha below 0x80 the literal fits in Int and needs no toInt(). It keeps PRIMARY's hue
     * at partial opacity, as WARN_SOFT, ERR_SOFT, ERR_BORDER and GREEN_SOFT do for their base
     * colors.
     */
    const val PRIMARY_LIGHT = 0x2960A5FA
    const val VIOLET = 0xFFA78BFA.toInt()
    const val GREEN = 0xFF7FD1A8.toInt()
    const val TEXT_INK = 0xFFF1F5F9.toInt()
    const val TEXT_2 = 0xFFC7D2E1.toInt()
    const val TEXT_3 = 0xFF95A3BC.toInt()
    const val CHEVRON = 0xFF7C8BA6.toInt()
    const val ACTIVE_BG = 0x14FFFFFF               // 半透明白选中态
    const val CHIP_BG = 0x1FFFFFFF
    const val WARN_FG = 0xFFFBBF6B.toInt()
    const val WARN_SOFT = 0x2AFBBF6B
    const val ERR_FG = 0xFFF4948C.toInt()
    const val ERR_SOFT = 0x2AF4948C
    const val ERR_BORDER = 0x59F4948C
    const val GREEN_SOFT = 0x2A7FD1A8
    const val SKELETON = 0x1FFFFFFF
    const val SKELETON_SHIMMER = 0x33FFFFFF
}

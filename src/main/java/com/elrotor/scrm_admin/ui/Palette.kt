package com.elrotor.scrm_admin.ui

// Colors of a theme.
data class Palette(
    val pageBg: Int, val surface: Int, val headerBg: Int,
    val border: Int, val borderControl: Int,
    val ink: Int, val ink2: Int, val ink3: Int, val body: Int,
    val primary: Int, val primaryOnSoft: Int, val primaryLight: Int, val violet: Int,
    val green: Int, val greenSoft: Int, val warnFg: Int, val warnSoft: Int,
    val errFg: Int, val errBg: Int, val errBorder: Int,
    val chipBg: Int, val chevron: Int, val activeBg: Int,
    val skeleton: Int, val skeletonShimmer: Int,
    val isDark: Boolean,
)

/*
 * Builds two fixed Palette values, light and dark, from positional ARGB colors and a final flag
 * that is false for light and true for dark, and keeps the one in effect in currentPalette. Colors
 * with alpha of 0x80 or more need .toInt(), because a literal like 0xFFF4F6FA exceeds
 * Int.MAX_VALUE and is typed Long. Lower-alpha ones such as 0x2960A5FA already fit in Int.
 */
package com.elrotor.scrm_admin.ui

import kotlin.jvm.Volatile

// 浅色调色板
val LIGHT_PALETTE = Palette(
    0xFFF4F6FA.toInt(),
    0xFFFFFFFF.toInt(),
    0xFFFFFFFF.toInt(),
    0xFFE2E8F0.toInt(),
    0xFF7B8A9F.toInt(),
    0xFF0B1220.toInt(),
    0xFF44506B.toInt(),
    0xFF4F5C73.toInt(),
    0xFF1E293B.toInt(),
    0xFF2563EB.toInt(),
    0xFF1D4ED8.toInt(),
    0xFFDBEAFE.toInt(),
    0xFF7C3AED.toInt(),
    0xFF047857.toInt(),
    0xFFECFDF5.toInt(),
    0xFF92400E.toInt(),
    0xFFFDF3E2.toInt(),
    0xFF92400E.toInt(),
    0xFFFEF3C7.toInt(),
    0xFFFDE68A.toInt(),
    0xFFF1F3F9.toInt(),
    0xFF6B7A91.toInt(),
    0xFFF8FAFC.toInt(),
    0xFFF1F3F9.toInt(),
    0x80F8FAFC.toInt(),
    false,
)

// 深色调色板
val DARK_PALETTE = Palette(
    0xFF0B1220.toInt(),
    0xFF111C34.toInt(),
    0xFF111C34.toInt(),
    0xFF24304D.toInt(),
    0xFF5A6E96.toInt(),
    0xFFF1F5F9.toInt(),
    0xFFC7D2E1.toInt(),
    0xFF95A3BC.toInt(),
    0xFFF1F5F9.toInt(),
    0xFF60A5FA.toInt(),
    0xFF60A5FA.toInt(),
    0x2960A5FA,
    0xFFA78BFA.toInt(),
    0xFF7FD1A8.toInt(),
    0x2A7FD1A8,
    0xFFFBBF6B.toInt(),
    0x2AFBBF6B,
    0xFFF4948C.toInt(),
    0x2AF4948C,
    0x59F4948C,
    0x1FFFFFFF,
    0xFF7C8BA6.toInt(),
    0x14FFFFFF,
    0x1FFFFFFF,
    0x33FFFFFF,
    true,
)

// 当前生效的调色板（默认浅色）
@Volatile
var currentPalette: Palette = LIGHT_PALETTE
    private set

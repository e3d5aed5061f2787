/*
 * Holds the ARGB accent constants that Skin entries use, plus two blending helpers. tintFor
 * doubles a skin's light tint for dark mode and caps it at SAFE_MAX_TINT. over blends one color
 * onto another channel by channel and gives an opaque result.
 */
package com.elrotor.scrm_admin.ui

import kotlin.math.roundToInt

/**
 * 调色板 + 背景层次混合规则。
 */
object SkinPalette {
    // 皮肤 accent 色常量（ARGB）
    val BLUE = 0xFF2563EB.toInt(); val BLUE_D = 0xFF60A5FA.toInt(); val BLUE_SOFT = 0xFF1D4ED8.toInt()
    val INDIGO = 0xFF4338CA.toInt(); val INDIGO_D = 0xFF818CF8.toInt(); val INDIGO_SOFT = 0xFF1E3A8A.toInt()
    val VIOLET = 0xFF7C3AED.toInt(); val VIOLET_D = 0xFFA78BFA.toInt(); val VIOLET_SOFT = 0xFF6D28D9.toInt()
    val TEAL = 0xFF0F766E.toInt(); val TEAL_D = 0xFF2DD4BF.toInt(); val TEAL_SOFT = 0xFF115E59.toInt()
    val SLATE = 0xFF334155.toInt(); val SLATE_D = 0xFF94A3B8.toInt(); val SLATE_SOFT = 0xFF334155.toInt()
    /** 背景层次 tint 安全上限。 */
    const val SAFE_MAX_TINT = 0.18f

    /** 深色会把浅色 tint 放大到 2 倍，并统一钳到安全上限。 */
    fun tintFor(lightTint: Float, isDark: Boolean): Float =
        (if (isDark) lightTint * 2f else lightTint).coerceIn(0f, SAFE_MAX_TINT)

    /** 单次 alpha over：fg 以 alpha 覆盖 bg，结果不透明。 */
    fun over(fg: Int, bg: Int, alpha: Float): Int {
        // Clamping keeps alpha out of the extrapolating range, so each channel stays between fg
        // and bg.
        val a = alpha.coerceIn(0f, 1f)
        fun mix(shift: Int): Int {
            val f = (fg shr shift) and 0xFF
            val b = (bg shr shift) and 0xFF
            // For example, f=255, b=0 and a=0.5 give 127.5, which rounds to 128.
            return (f * a + b * (1f - a)).roundToInt().coerceIn(0, 255)
        }
        // The output alpha is forced to 0xFF, and the input alphas are ignored.
        return (0xFF shl 24) or (mix(16) shl 16) or (mix(8) shl 8) or mix(0)
    }
}

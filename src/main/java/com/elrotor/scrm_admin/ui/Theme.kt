package com.elrotor.scrm_admin.ui

import android.content.Context
import android.content.res.Configuration

/**
 * 主题偏好持久化读写（主题模式 + 管理端分区组折叠态）。
 * Theme 作 object 单例，本身不持有 Context，故读写均接收 ctx。
 */
object Theme {
    /**
     * The same file as SkinState, so key names must stay distinct.
     */
    private const val PREFS = "dazi_admin"
    private const val KEY_THEME = "theme_mode"
    private const val KEY_COLLAPSED = "collapsed_groups"   // 管理端分区组折叠态 Set<组id>

    @Volatile
    private var mode: ThemeMode = ThemeMode.SYSTEM
    fun apply(ctx: Context) {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val value = sp.getString(KEY_THEME, null)
        // A missing or unknown value, and the stored "system", all map to SYSTEM.
        mode = when (value) {
            "light" -> ThemeMode.LIGHT
            "dark" -> ThemeMode.DARK
            else -> ThemeMode.SYSTEM
        }
        // SYSTEM is resolved to a palette only here and in setMode. A later system day/night
        // change takes effect only when one of them runs again.
        currentPalette = resolve(ctx, mode)
    }
    fun currentMode(): ThemeMode = mode

    /** 设备当前是否处于系统深色。 */
    fun systemIsDark(ctx: Context): Boolean =
        (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    /** 解析 mode → 调色板；[ThemeMode.SYSTEM] 按系统明暗选择。 */
    private fun resolve(ctx: Context, m: ThemeMode): Palette = when (m) {
        ThemeMode.LIGHT -> LIGHT_PALETTE
        ThemeMode.DARK -> DARK_PALETTE
        ThemeMode.SYSTEM -> if (systemIsDark(ctx)) DARK_PALETTE else LIGHT_PALETTE
    }
    /** 切主题：改 mode、落盘并重新 resolve 当前调色板。 */
    fun setMode(ctx: Context, m: ThemeMode) {
        mode = m
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_THEME,
            when (m) { ThemeMode.LIGHT -> "light"; ThemeMode.DARK -> "dark"; ThemeMode.SYSTEM -> "system" }).apply()
        currentPalette = resolve(ctx, m)
    }
    fun labelOf(m: ThemeMode): String = when (m) {
        ThemeMode.LIGHT -> "始终浅色"; ThemeMode.DARK -> "始终深色"; ThemeMode.SYSTEM -> "跟随系统"
    }

    /** 组折叠态读写（管理端分区组可折叠，每组一个 collapsed 标记）。 */
    fun collapsedGroups(ctx: Context): Set<String> =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(KEY_COLLAPSED, emptySet()) ?: emptySet()
    fun toggleGroup(ctx: Context, group: String) {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The set from getStringSet is copied rather than edited in place, because the preferences
        // instance must not be modified directly.
        val set = HashSet(sp.getStringSet(KEY_COLLAPSED, emptySet()) ?: emptySet())
        // add returns false if the group is already present, so each call flips it between
        // collapsed and expanded.
        if (!set.add(group)) set.remove(group)
        sp.edit().putStringSet(KEY_COLLAPSED, set).apply()
    }
}

/*
 * Builds two fixed Palette values, light and dark, from positional ARGB colors and a final flag
 * that is false for light and true for dark, and keeps the one in effect in currentPalette. Colors
 * with alpha of 0x80 or more need .toInt(), because a literal like 0xFFF4F6FA exceeds
 * Int.MAX_VALUE and is typed Long. Lower-alpha ones such as 0x2960A5FA already fit in Int.
 */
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

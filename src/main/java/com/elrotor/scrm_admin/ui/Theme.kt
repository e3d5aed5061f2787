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

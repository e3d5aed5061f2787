/*
 * Keeps activeSkin in step with the skin key stored in the shared preferences file. apply loads
 * the key at startup, and set changes the skin in memory and saves its key. applyRecommendation
 * switches only the in-memory skin, and only when no key has been saved.
 */
package com.elrotor.scrm_admin.ui

import android.content.Context

/** 皮肤持久化读写。 */
object SkinState {
    private const val PREFS = "dazi_admin"
    private const val KEY_SKIN = "app_skin"

    /** 从偏好回填 activeSkin。 */
    fun apply(ctx: Context) {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        activeSkin = Skin.byKey(sp.getString(KEY_SKIN, null))
    }

    fun current(): Skin = activeSkin

    fun set(ctx: Context, s: Skin) {
        activeSkin = s
        // The in-memory skin changes at once, while apply() writes the preference asynchronously.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_SKIN, s.key).apply()
    }

    /** 用户是否保存过自选皮肤。 */
    fun hasSaved(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(KEY_SKIN)

    /** 按角色推荐应用皮肤（不落盘）：用户未自选皮肤时生效（命中推荐表切、未覆盖回默认），
     *  已自选皮肤保持不变。返回是否实际切换。 */
    fun applyRecommendation(ctx: Context, roleId: String?): Boolean {
        // A saved choice always takes precedence over any role recommendation.
        if (hasSaved(ctx)) return false
        val target = Skin.recommendFor(roleId)
        if (target == activeSkin) return false
        activeSkin = target
        return true
    }
}

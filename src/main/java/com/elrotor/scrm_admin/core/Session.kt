/*
 * Stores session values in one private SharedPreferences file: base URL, token, username, site
 * code and a must-change-password flag. Reading baseUrl passes the stored value through
 * migrateLegacy and writes a migrated result back, so later reads skip the migration. clear drops
 * only the token and the flag, and keeps the base URL, username and site code for the next login.
 */
package com.elrotor.scrm_admin.core

import android.content.Context

/**
 * 会话本地存储：基址（可改）、token（JWT）。
 * 极简：用 SharedPreferences，无其它依赖。
 */
class Session(ctx: Context) {
    private val sp = ctx.getSharedPreferences("", Context.MODE_PRIVATE)

    companion object {
        /** 当前正式平台地址。 */
        private const val CURRENT_BASE = "https://scrm-current.example"

        /** 已失效的早期入口 host：本地保存的这些地址会被迁移到 CURRENT_BASE。 */
        private val LEGACY_HOSTS = setOf("", "", "")

        private fun normalize(u: String): String =
            u.trim().removePrefix("http://").removePrefix("https://").trimEnd(*charArrayOf())

        private fun migratedHost(u: String): String = normalize(u).substringBefore('/')

        /** 若已保存 URL 命中旧入口（含显式 :80/:443），归一为当前 CURRENT_BASE；其余原样返回。 */
        fun migrateLegacy(saved: String): String {
            if (saved.isBlank()) return saved
            val host = migratedHost(saved)
            val bare = host.removeSuffix(":80").removeSuffix(":443")
            // 显式 :80 / :443 视为同一旧入口；仅限已知旧域名。
            val legacy =
                host.endsWith("legacy-scrm.example") || bare.endsWith("legacy-scrm.example") ||
                    host in LEGACY_HOSTS || bare in LEGACY_HOSTS
            // Input that does not match is returned unchanged, not normalized, so its scheme and
            // path are kept.
            return if (legacy) CURRENT_BASE else saved
        }
    }

    /** 读取基址；检测到旧入口时自动迁移并写回。 */
    var baseUrl: String
        get() {
            val raw = (sp.getString("base_url", "") ?: "").trimEnd(*charArrayOf())
            val normalized = migrateLegacy(raw)
            // The value is written back only when migration changed it and the result is not
            // empty, so an empty setting is never rewritten.
            if (normalized != raw && normalized.isNotEmpty()) sp.edit().putString("base_url", normalized).apply()
            return normalized
        }
        set(v) { sp.edit().putString("base_url", v.trim().trimEnd(*charArrayOf())).apply() }

    var token: String
        get() = sp.getString("token", "") ?: ""
        set(v) { sp.edit().putString("token", v).apply() }

    /** 缓存的用户名。 */
    var username: String
        get() = sp.getString("username", "") ?: ""
        set(v) { sp.edit().putString("username", v).apply() }

    /** 站点编码（登录时由服务端下发，上传路径使用）。 */
    var siteCode: String
        get() = sp.getString("site_code", "") ?: ""
        set(v) { sp.edit().putString("site_code", v).apply() }

    /** 需修改密码标志（布尔）。 */
    var mustChange: Boolean
        get() = sp.getBoolean("must_change", false)
        set(v) { sp.edit().putBoolean("must_change", v).apply() }

    fun clear() {
        sp.edit().remove("token").remove("must_change").apply()
    }
}

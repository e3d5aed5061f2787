/*
 * Parses the admin-nav JSON into platform items and grouped SCRM items, then derives visible and
 * hidden views from them. from reads the optional platform and scrm objects, skips array entries
 * that are not objects, and sets missing numbers to zero. The visible lists come from each item's
 * flag. hiddenCount adds the hidden counters sent by the server, so it need not equal
 * hiddenItems.size.
 */
package com.elrotor.scrm_admin.model

import org.json.JSONObject

/**
 * /api/scrm/admin-nav 返回：平台侧边栏（platform.items）+ SCRM 业务菜单（groups）。
 */
data class AdminNav(
    val version: Int,
    val scope: String,
    val roleId: String?,
    val platformItems: List<NavItem>,
    val platformHidden: Int,
    val scrmTotal: Int,
    val scrmHidden: Int,
    val groups: List<NavGroup>,
    val note: String,
) {
    val visiblePlatform get() = platformItems.filter { it.visible }
    /** 各分组下的可见项合并为一个列表。 */
    val visibleScrm get() = groups.flatMap { g -> g.items.filter { it.visible } }
    val visibleCount get() = visiblePlatform.size + visibleScrm.size
    val hiddenCount get() = platformHidden + scrmHidden
    val hasAny get() = visibleCount > 0

    /** 平台项 + 全部分组下被隐藏的项。 */
    val hiddenItems: List<NavItem>
        get() = platformItems.filter { !it.visible } + groups.flatMap { g -> g.items.filter { !it.visible } }

    companion object {
        /**
         * This fallback has no items, so hasAny is false.
         */
        val EMPTY = AdminNav(1, "", null, emptyList(), 0, 0, 0, emptyList(), "")

        fun from(j: JSONObject): AdminNav {
            val p = j.optJSONObject("platform")
            val s = j.optJSONObject("scrm")
            val pitems = mutableListOf<NavItem>()
            p?.optJSONArray("items")?.let { a ->
                for (i in 0 until a.length()) a.optJSONObject(i)?.let { pitems.add(NavItem.from(it)) }
            }
            val groups = mutableListOf<NavGroup>()
            s?.optJSONArray("groups")?.let { a ->
                for (i in 0 until a.length()) {
                    // A group entry that is not an object is skipped entirely; a group without an
                    // items array is kept with an empty list.
                    val g = a.optJSONObject(i) ?: continue
                    val items = mutableListOf<NavItem>()
                    g.optJSONArray("items")?.let { arr ->
                        for (k in 0 until arr.length()) arr.optJSONObject(k)?.let { items.add(NavItem.from(it)) }
                    }
                    groups.add(NavGroup(g.optString("group"), items, g.optInt("hidden")))
                }
            }
            // A blank roleId and the text "null" that optString returns for a JSON null both
            // become null.
            val role = j.optString("roleId").ifBlank { null }.let { if (it == "null") null else it }
            return AdminNav(
                version = j.optInt("version"),
                scope = j.optString("scope"),
                roleId = role,
                platformItems = pitems,
                platformHidden = p?.optInt("hidden") ?: 0,
                scrmTotal = s?.optInt("total") ?: 0,
                scrmHidden = s?.optInt("hidden") ?: 0,
                groups = groups,
                note = j.optString("note"),
            )
        }
    }
}

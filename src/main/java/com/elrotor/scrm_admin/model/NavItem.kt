/*
 * Holds one side-navigation entry and builds it from a JSON object, where a missing text field
 * becomes an empty string and a missing flag becomes false.
 */
package com.elrotor.scrm_admin.model

import org.json.JSONObject

/**
 * 一条侧边导航项。
 */
data class NavItem(
    val id: String,
    val label: String,
    val visible: Boolean,
    val module: String = "",
    val group: String = "",
    val route: String = "",
    val icon: String = "",
    val reason: String = "",
    val actions: Map<String, Boolean> = emptyMap(),
    val tenantFacing: Boolean = false,
) {
    companion object {
        fun from(j: JSONObject): NavItem {
            val actions = mutableMapOf<String, Boolean>()
            val actionsJson = j.optJSONObject("actions")
            // If "actions" is absent, optJSONObject gives null and the map stays empty; otherwise
            // every key is copied, and a value optBoolean cannot read as a boolean becomes false.
            actionsJson?.keys()?.forEach { actions[it] = actionsJson.optBoolean(it) }
            // Every field is passed explicitly, so the constructor defaults matter only to code
            // that builds a NavItem directly.
            return NavItem(
                id = j.optString("id"),
                label = j.optString("label"),
                visible = j.optBoolean("visible"),
                module = j.optString("module"),
                group = j.optString("group"),
                route = j.optString("route"),
                icon = j.optString("icon"),
                reason = j.optString("reason"),
                actions = actions,
                tenantFacing = j.optBoolean("tenantFacing", false),
            )
        }
    }
}

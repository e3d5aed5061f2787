package com.elrotor.scrm_admin.model

/** 菜单组。 */
data class NavGroup(val group: String, val items: List<NavItem>, val hidden: Int)

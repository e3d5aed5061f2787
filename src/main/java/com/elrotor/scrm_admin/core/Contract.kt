/*
 * Holds the server API paths as constants; collection builds a path under /api/scrm/ from a name,
 * so collection("tags") gives "/api/scrm/tags".
 */
package com.elrotor.scrm_admin.core

/**
 * 接口契约常量。
 */
object Contract {
    const val HEALTH = "/api/health"
    const val CAPTCHA = "/api/auth/captcha"
    const val LOGIN = "/api/auth/login"
    const val ME = "/api/auth/me"
    const val CHANGE_PASSWORD = "/api/auth/password"
    const val DATA = "/api/data"

    const val MY_PERMISSIONS = "/api/scrm/my-permissions"
    const val ADMIN_NAV = "/api/scrm/admin-nav"
    const val SCRM_OVERVIEW = "/api/scrm/overview"
    const val ADMIN_ANALYTICS_OVERVIEW = "/api/admin/analytics/overview"
    const val ADMIN_ANALYTICS_CUSTOMERS = "/api/admin/analytics/customers"
    const val PLAN_CAPABILITY = "/api/scrm/plan-capability"
    const val ADMIN_INTEGRATIONS = "/api/admin/integrations"

    /**
     * The name is appended exactly as given, with no escaping, so any slash in it becomes part of
     * the path.
     */
    fun collection(name: String) = "/api/scrm/" + name
}

/*
 * Suspends to fetch the admin navigation from App.api at the Contract.ADMIN_NAV path.
 */
package com.elrotor.scrm_admin.ui

import com.elrotor.scrm_admin.core.App
import com.elrotor.scrm_admin.core.Contract

internal suspend fun fetchAdminNav() = App.api.get(Contract.ADMIN_NAV)

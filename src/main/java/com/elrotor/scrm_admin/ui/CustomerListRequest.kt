package com.elrotor.scrm_admin.ui

import com.elrotor.scrm_admin.core.App

// Fetch the customer list.
internal suspend fun fetchCustomers() = App.api.get("/api/data/customers")

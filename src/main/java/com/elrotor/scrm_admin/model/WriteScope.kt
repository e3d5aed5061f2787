package com.elrotor.scrm_admin.model

/**
 * 写操作所属的域：平台后台（PLATFORM）/ 租户后台（SCRM）。
 */
enum class WriteScope { PLATFORM, SCRM }

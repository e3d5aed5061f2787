package com.elrotor.scrm_admin.ui

/** 用户可选的主题模式 */
enum class ThemeMode { SYSTEM, LIGHT, DARK }

package com.elrotor.scrm_admin.ui

// Number of navigation levels of a screen; NONE has none.
enum class NavMode(val levels: Int) { NONE(0), TWO(2), THREE(3), FOUR(4) }

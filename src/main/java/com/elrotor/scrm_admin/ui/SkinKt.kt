@file:JvmName("SkinKt")

package com.elrotor.scrm_admin.ui

/**
 * 当前生效的皮肤，由 [SkinState] 读写。
 */
@Volatile
internal var activeSkin: Skin = Skin.DEFAULT

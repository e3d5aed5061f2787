/*
 * Startup activity that restores theme and skin preferences and initialises App. It then opens
 * login if the session token is empty, otherwise the main screen, and closes itself.
 */
package com.elrotor.scrm_admin.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.elrotor.scrm_admin.core.App

/**
 * 启动页：回填主题与皮肤后，按登录态直达登录页 / 主界面。
 */
class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Theme.apply(this)          // 回填主题调色板
        SkinState.apply(this)      // 回填皮肤
        App.init(this)
        val next = if (App.session.token.isEmpty()) LoginActivity::class.java else MainActivity::class.java
        startActivity(Intent(this, next))
        // Finishing removes the splash from the back stack, so Back never returns to it.
        finish()
    }
}

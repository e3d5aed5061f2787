/*
 * Tests the launch and sign-in flow: splash routing by stored token, captcha login, server and
 * local validation, the forced password change, and legacy server address migration. openLogin
 * waits until the test server has issued a captcha and the image has been drawn, because both load
 * asynchronously. fill writes values into the login inputs by position, in the order server
 * address, user, password and captcha. Success is judged by the activity finishing and the class
 * of the intent it started, with the session token and site code read back from App.session.
 */
package com.elrotor.scrm_admin

import android.widget.EditText
import android.widget.ImageView
import com.elrotor.scrm_admin.core.App
import com.elrotor.scrm_admin.core.Session
import com.elrotor.scrm_admin.ui.ChangePasswordActivity
import com.elrotor.scrm_admin.ui.LoginActivity
import com.elrotor.scrm_admin.ui.MainActivity
import com.elrotor.scrm_admin.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {

    private fun openLogin(): LoginActivity {
        val a = launch(LoginActivity::class.java)
        // Both conditions are needed: the server must have recorded a code and the ImageView must
        // hold the fetched picture.
        waitUntil("captcha") { server.lastCaptchaCode() != null && captcha(a).drawable != null }
        return a
    }

    private fun captcha(a: LoginActivity) = find(root(a), ImageView::class.java).first()

    /**
     * zip stops at the shorter side, so passing fewer values leaves the later inputs untouched.
     */
    private fun fill(a: LoginActivity, vararg values: String) =
        find(root(a), EditText::class.java).zip(values).forEach { (et, v) -> et.setText(v) }

    @Test
    fun splashOpensLoginWithoutTokenAndMainWithOne() {
        assertEquals(LoginActivity::class.java.name, nextStarted(launch(SplashActivity::class.java))!!.component!!.className)
        // Any non-empty token sends the splash to the main screen, without checking the token with
        // the server.
        App.session.token = "t"
        assertEquals(MainActivity::class.java.name, nextStarted(launch(SplashActivity::class.java))!!.component!!.className)
    }

    @Test
    fun rightCaptchaReachesMain() {
        val a = openLogin()
        // The first input is prefilled with the current server address.
        assertEquals(server.baseUrl, find(root(a), EditText::class.java).first().text.toString())
        // The server's latest captcha code is typed back, so this login is accepted.
        fill(a, server.baseUrl, "admin", "Admin@123", server.lastCaptchaCode()!!)
        click(a, "登录")
        waitUntil("login") { a.isFinishing }
        assertEquals(MainActivity::class.java.name, nextStarted(a)!!.component!!.className)
        assertTrue(App.session.token.isNotEmpty())
        // The site code comes from the login response for the admin account.
        assertEquals("hq-platform", App.session.siteCode)
    }

    @Test
    fun wrongCaptchaShowsServerMessageAndNewCaptcha() {
        val a = openLogin()
        val first = server.lastCaptchaCode()
        fill(a, server.baseUrl, "admin", "Admin@123", "0000")
        click(a, "登录")
        waitText(a, "验证码错误")
        waitUntil("new captcha") { captcha(a).drawable != null }
        // A rejected attempt consumes the captcha, so a different code has been issued.
        assertNotEquals(first, server.lastCaptchaCode())
        assertFalse(a.isFinishing)
        assertEquals("", App.session.token)
    }

    @Test
    fun emptyFieldSendsNothing() {
        val a = openLogin()
        val code = server.lastCaptchaCode()
        // The password is left empty, so the check happens locally before any request is sent.
        fill(a, server.baseUrl, "admin", "", code!!)
        click(a, "登录")
        assertTrue(hasText(a, "请填写密码"))
        // A request would have consumed the captcha and fetched another.
        Thread.sleep(200)
        assertEquals(code, server.lastCaptchaCode())
        assertNull(nextStarted(a))
    }

    @Test
    fun mustChangeUserGoesThroughChangePassword() {
        val a = openLogin()
        // This account is flagged to change its password, so login leads to ChangePasswordActivity
        // instead of the main screen.
        fill(a, server.baseUrl, "newbie", "Init@123", server.lastCaptchaCode()!!)
        click(a, "登录")
        waitUntil("login") { a.isFinishing }
        assertEquals(ChangePasswordActivity::class.java.name, nextStarted(a)!!.component!!.className)

        val c = launch(ChangePasswordActivity::class.java)
        val fields = find(root(c), EditText::class.java)
        // The new password and its confirmation differ, so the mismatch is caught locally.
        fields[0].setText("Init@123"); fields[1].setText("NewPass@1"); fields[2].setText("Other@1")
        click(c, "确认修改")
        assertTrue(hasText(c, "两次输入的新密码不一致"))
        // With the confirmation matching, the wrong old password reaches the server and comes back
        // as its error.
        fields[0].setText("wrong-old"); fields[2].setText("NewPass@1")
        click(c, "确认修改")
        waitText(c, "原密码错误")
        fields[0].setText("Init@123")
        click(c, "确认修改")
        waitUntil("password changed") { c.isFinishing }
        assertEquals(MainActivity::class.java.name, nextStarted(c)!!.component!!.className)
        // A successful change clears the must-change flag and moves on to the main screen.
        assertFalse(App.session.mustChange)
    }

    @Test
    fun legacyServerAddressReadsBackAsCurrent() {
        // Assigning a legacy address reads back as the current one, while migrateLegacy returns
        // any other address unchanged.
        App.session.baseUrl = "https://legacy-scrm.example:443/admin"
        assertEquals("https://scrm-current.example", App.session.baseUrl)
        assertEquals("http://127.0.0.1:8012", Session.migrateLegacy("http://127.0.0.1:8012"))
    }
}

package com.elrotor.scrm_admin

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.elrotor.scrm_admin.core.App
import com.elrotor.scrm_admin.core.Contract
import com.elrotor.scrm_admin.stubs.AdminServer
import com.elrotor.scrm_admin.ui.MainActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Starts the server stand-in per test, points the app's session at it and helps drive screens. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: AdminServer
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = AdminServer.start()
        App.init(app)
        // The session object outlives a test, so every test starts it from a clean state.
        App.session.clear()
        App.session.baseUrl = server.baseUrl
        App.session.username = ""
        App.session.siteCode = ""
        setUpdateChecked(true)
        MainActivity.savedTab = MainActivity.TAB_OVERVIEW
    }

    @After
    fun stopServer() = server.stop()

    /** MainActivity checks for an update once per process; tests turn that check off or on. */
    fun setUpdateChecked(v: Boolean) {
        MainActivity::class.java.getDeclaredField("updateChecked").apply { isAccessible = true }.setBoolean(null, v)
    }

    /** Signs in through the app's own ApiClient, answering the captcha the stand-in issued. */
    fun signIn(user: String = "admin", pass: String = "Admin@123") {
        val id = App.api.get(Contract.CAPTCHA).json()!!.getString("captchaId")
        val r = App.api.post(Contract.LOGIN, JSONObject().put("username", user).put("password", pass)
            .put("captchaId", id).put("captcha", server.lastCaptchaCode()))
        App.session.token = r.json()!!.getString("token")
        App.session.username = user
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup().get()

    /** Runs the main looper until [cond] holds; network calls run on real IO threads. */
    fun waitUntil(what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun root(a: Activity): View = a.window.decorView

    fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    fun hasText(a: Activity, s: String) = texts(root(a)).any { s in it }

    fun waitText(a: Activity, s: String) = waitUntil("\"$s\" in ${a.javaClass.simpleName}: ${texts(root(a))}") { hasText(a, s) }

    fun <T : View> find(v: View, cls: Class<T>, pred: (T) -> Boolean = { true }): List<T> {
        val own = if (cls.isInstance(v) && pred(cls.cast(v))) listOf(cls.cast(v)) else emptyList()
        return own + if (v is ViewGroup) (0 until v.childCount).flatMap { find(v.getChildAt(it), cls, pred) } else emptyList()
    }

    /** Clicks the nearest clickable view holding the text [s] (else the first text containing it). */
    fun click(a: Activity, s: String) {
        val all = find(root(a), TextView::class.java) { s in it.text.toString() }
        var v: View = all.firstOrNull { it.text.toString() == s } ?: all.firstOrNull()
            ?: error("no \"$s\" in ${texts(root(a))}")
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun dialogText(d: AlertDialog): String = texts(d.window!!.decorView).joinToString("\n")

    fun nextStarted(a: Activity): Intent? = shadowOf(a).nextStartedActivity
}

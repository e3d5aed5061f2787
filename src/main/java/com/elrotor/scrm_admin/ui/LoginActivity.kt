/*
 * Login screen that collects a server address, a username, a password and a captcha answer, and
 * writes the address into the session before each request. fetchCaptcha runs at startup and on
 * every captcha tap: it drops the held captcha, requests a new one, and stores the id and Base64
 * only after the image actually decodes. submit checks the fields and refuses to send without a
 * complete captcha. It then posts the credentials with the captcha id and, on receiving a token,
 * fills the session and opens either the password change screen or the main screen.
 */
package com.elrotor.scrm_admin.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.InputType
import android.util.Base64
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.elrotor.scrm_admin.BuildConfig
import com.elrotor.scrm_admin.R
import com.elrotor.scrm_admin.core.App
import com.elrotor.scrm_admin.core.CaptchaLogic
import com.elrotor.scrm_admin.core.Contract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 登录页：服务器地址 + 账号 + 密码 + 图形验证码。成功后写入会话，
 * 需改密的账号先进 [ChangePasswordActivity]，否则进 [MainActivity]。
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var etServer: EditText
    private lateinit var etUser: EditText
    private lateinit var etPass: EditText
    private lateinit var etCaptcha: EditText
    private lateinit var ivCaptcha: ImageView
    private lateinit var tvMsg: TextView
    /**
     * Id and Base64 of the captcha on screen. Both are emptied at the start of every fetch and set
     * together only after a successful decode, so a complete pair means a captcha is actually
     * displayed.
     */
    private var captchaId = ""
    private var captchaB64 = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Theme.apply(this); SkinState.apply(this); App.init(this)

        val body = Ui.wrap(this)
        body.addView(Ui.text(this, getString(R.string.login_title), 22f, Ui.INK, true).apply { setPadding(0, Ui.dp(this@LoginActivity, 24), 0, 0) })
        body.addView(Ui.note(this, getString(R.string.login_subtitle)))
        val card = Ui.card(this).apply { (layoutParams as LinearLayout.LayoutParams).topMargin = Ui.dp(this@LoginActivity, 16) }
        card.addView(Ui.fieldLabel(this, getString(R.string.login_server)))
        etServer = Ui.input(this, getString(R.string.login_server_hint)).apply {
            setSingleLine(true); inputType = InputType.TYPE_TEXT_VARIATION_URI
            // A saved address takes precedence; the build default is used only when the session's
            // address is blank.
            setText(App.session.baseUrl.ifBlank { BuildConfig.DEFAULT_BASE })
        }
        card.addView(etServer)
        card.addView(Ui.fieldLabel(this, getString(R.string.login_username)))
        etUser = Ui.input(this, getString(R.string.login_username)).apply { setSingleLine(true); setText(App.session.username) }
        card.addView(etUser)
        card.addView(Ui.fieldLabel(this, getString(R.string.login_password)))
        etPass = Ui.input(this, getString(R.string.login_password)).apply {
            setSingleLine(true); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        card.addView(etPass)
        card.addView(Ui.fieldLabel(this, getString(R.string.login_captcha)))
        etCaptcha = Ui.input(this, getString(R.string.login_captcha)).apply { setSingleLine(true) }
        // Tapping the image requests a new captcha, just like the text link below it.
        ivCaptcha = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER; setBackgroundColor(Ui.CHIP_BG)
            contentDescription = getString(R.string.login_refresh_captcha)
            setOnClickListener { fetchCaptcha() }
        }
        card.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(etCaptcha, LinearLayout.LayoutParams(0, -2, 1f))
            addView(ivCaptcha, LinearLayout.LayoutParams(Ui.dp(this@LoginActivity, 120), Ui.dp(this@LoginActivity, 48)).apply {
                marginStart = Ui.dp(this@LoginActivity, 10)
            })
        })
        card.addView(Ui.text(this, getString(R.string.login_refresh_captcha), 12.5f, Ui.BRAND, true).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL; minimumHeight = Ui.dp(this@LoginActivity, 44)
            setOnClickListener { fetchCaptcha() }
        })
        tvMsg = Ui.text(this, "", 12.5f, Ui.DANGER_FG)
        card.addView(tvMsg)
        card.addView(Ui.btnBlue(this, getString(R.string.login_submit)) { submit() })
        body.addView(card)

        setContentView(ScrollView(this).apply { setBackgroundColor(Ui.BG); addView(body) })
        // The first captcha request uses whatever address the server field was pre-filled with.
        fetchCaptcha()
    }

    /** 保存地址后拉新验证码；不可用时按 [CaptchaLogic] 归类给出提示。 */
    private fun fetchCaptcha() {
        // Saved first so that the blank-address check passed to classify below sees the address
        // just typed.
        App.session.baseUrl = etServer.text.toString()
        // Cleared up front so that a failed fetch leaves no stale id, and submit will not log in
        // until a later fetch succeeds.
        captchaId = ""; captchaB64 = ""; ivCaptcha.setImageDrawable(null)
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { App.api.get(Contract.CAPTCHA) }
            // The server's own error text is read before classifying so that hintFor can include
            // it in the message.
            val serverMsg = r.json()?.optString("error").orEmpty()
            // A non-null outcome means the fetch is unusable and ends here with a hint; null means
            // the payload is checked next.
            CaptchaLogic.classify(r.ok, r.status, App.session.baseUrl.isBlank())?.let {
                showMsg(CaptchaLogic.hintFor(it, r.status, serverMsg)); return@launch
            }
            val j = r.json()
            val id = j?.optString("captchaId").orEmpty()
            val b64 = CaptchaLogic.extractBase64(j?.optString("image"))
            // Even an ok response is rejected when payloadComplete finds the image or the id
            // missing.
            if (!CaptchaLogic.payloadComplete(b64, id)) {
                showMsg(CaptchaLogic.hintFor(CaptchaLogic.Outcome.BAD_PAYLOAD, r.status, serverMsg)); return@launch
            }
            // A Base64 decoding exception becomes null, as do bytes BitmapFactory cannot read;
            // both cases are reported as DECODE_FAIL.
            val bytes = runCatching { Base64.decode(b64, Base64.DEFAULT) }.getOrNull()
            val bmp = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            if (bmp == null) {
                showMsg(CaptchaLogic.hintFor(CaptchaLogic.Outcome.DECODE_FAIL, r.status, serverMsg)); return@launch
            }
            // This is the only place the pair is stored, and it runs only once a bitmap exists.
            captchaId = id; captchaB64 = b64
            ivCaptcha.setImageBitmap(bmp)
        }
    }

    private fun submit() {
        val user = etUser.text.toString().trim()
        // The password is not trimmed, unlike the username and the captcha, so surrounding spaces
        // are sent as typed.
        val pass = etPass.text.toString()
        val code = etCaptcha.text.toString().trim()
        // Only the first empty field is reported, in on-screen order, and its label string is
        // reused in the message, e.g. 请填写 followed by the password label.
        val empty = when {
            etServer.text.isBlank() -> R.string.login_server
            user.isEmpty() -> R.string.login_username
            pass.isEmpty() -> R.string.login_password
            code.isEmpty() -> R.string.login_captcha
            else -> null
        }
        if (empty != null) { showMsg("请填写" + getString(empty)); return }
        // Without a fully fetched captcha no login is sent; a fresh fetch is started instead.
        if (!CaptchaLogic.payloadComplete(captchaB64, captchaId)) { showMsg("验证码未就绪，已重新获取"); fetchCaptcha(); return }
        // Written again because the field may have changed since the last captcha fetch.
        App.session.baseUrl = etServer.text.toString()
        val payload = JSONObject().put("username", user).put("password", pass)
            .put("captchaId", captchaId).put("captcha", code)
        showMsg("登录中…", Ui.INK_2)
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { App.api.post(Contract.LOGIN, payload) }
            val j = r.json()
            val token = j?.optString("token").orEmpty()
            // An ok status without a token also counts as failure. Every failure clears the typed
            // code and fetches a new captcha, which replaces the held id.
            if (!r.ok || token.isEmpty()) {
                showMsg(r.errorText()); etCaptcha.setText(""); fetchCaptcha(); return@launch
            }
            val u = j?.optJSONObject("user")
            App.session.token = token
            // Falls back to the typed name when the response has no user object or a blank
            // username.
            App.session.username = u?.optString("username").orEmpty().ifBlank { user }
            // A missing user object or flag means no forced password change.
            App.session.mustChange = u?.optBoolean("mustChangePassword") ?: false
            App.session.siteCode = u?.optString("siteCode").orEmpty()
            // The flag just stored decides the next screen, and this screen finishes so back does
            // not return to it.
            val next = if (App.session.mustChange) ChangePasswordActivity::class.java else MainActivity::class.java
            startActivity(Intent(this@LoginActivity, next))
            finish()
        }
    }

    /**
     * Defaults to the danger colour; only the in-progress message passes the neutral secondary
     * ink.
     */
    private fun showMsg(s: String, color: Int = Ui.DANGER_FG) { tvMsg.setTextColor(color); tvMsg.text = s }
}

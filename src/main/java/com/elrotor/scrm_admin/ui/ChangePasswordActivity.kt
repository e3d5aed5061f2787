/*
 * Screen for a forced password change. Three masked fields are checked locally before anything is
 * sent, then only the old and new passwords are posted off the main thread. On success the
 * session's mustChange flag is cleared, MainActivity is started and this screen finishes. On
 * failure the server's error text appears in the message line under the fields, and the typed
 * values stay in place for another try.
 */
package com.elrotor.scrm_admin.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.elrotor.scrm_admin.R
import com.elrotor.scrm_admin.core.App
import com.elrotor.scrm_admin.core.Contract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 首登强制改密：旧密码 + 新密码（两次一致）提交成功后进入主界面。 */
class ChangePasswordActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Theme.apply(this); SkinState.apply(this); App.init(this)

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Ui.BG) }
        val header = Ui.headerBar(this, "修改密码",
            Ui.iconButton(this, "←", getString(R.string.action_back)) { finish() }, emptyList())
        root.addView(header)
        val body = Ui.wrap(this)
        body.addView(Ui.note(this, "首次登录须先修改初始密码，完成后进入管理端。"))
        val card = Ui.card(this)
        // Local helper that adds a label and then a masked single-line field to the card and
        // returns the field, so fields appear in the order of the calls below.
        fun pwd(label: String) = Ui.input(this, label).apply {
            setSingleLine(true); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            card.addView(Ui.fieldLabel(this@ChangePasswordActivity, label)); card.addView(this)
        }
        val etOld = pwd("原密码")
        val etNew = pwd("新密码")
        val etAgain = pwd("再次输入新密码")
        val tvMsg = Ui.text(this, "", 12.5f, Ui.DANGER_FG)
        card.addView(tvMsg)
        card.addView(Ui.btnBlue(this, "确认修改") {
            val old = etOld.text.toString(); val new = etNew.text.toString()
            // Checks stop at the first problem, in the order: old empty, new empty, confirmation
            // differs. The confirmation field is compared here but never sent.
            val err = when {
                old.isEmpty() -> "请填写原密码"
                new.isEmpty() -> "请填写新密码"
                new != etAgain.text.toString() -> "两次输入的新密码不一致"
                else -> null
            }
            if (err != null) { tvMsg.text = err; return@btnBlue }
            tvMsg.text = "提交中…"
            lifecycleScope.launch {
                // The request runs on the IO dispatcher; lifecycleScope resumes on the main thread
                // afterwards, so the views can be updated directly from the result.
                val r = withContext(Dispatchers.IO) {
                    App.api.post(Contract.CHANGE_PASSWORD, JSONObject().put("oldPassword", old).put("newPassword", new))
                }
                // A failed response ends here, leaving the session flag and the fields unchanged.
                if (!r.ok) { tvMsg.text = r.errorText(); return@launch }
                // Reached only after an ok response; the flag is cleared before MainActivity is
                // started.
                App.session.mustChange = false
                startActivity(Intent(this@ChangePasswordActivity, MainActivity::class.java))
                finish()
            }
        })
        body.addView(card)
        root.addView(ScrollView(this).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        Ui.applySystemBarInsets(this, root, header)
    }
}

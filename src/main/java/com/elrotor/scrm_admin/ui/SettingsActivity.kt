/*
 * Builds an admin settings screen: on refresh it loads the integrations, compliance and lifecycle
 * configs one after another, then renders a writable push-integration form, three read-only
 * key-value cards and a skin picker. addJpushForm stores the form inputs in nullable fields, and
 * jpValidate and jpSave read them later, so the form must exist before saving. Write access starts
 * as allowed, and a later navigation request may turn it off and disable the save button after the
 * form is already on screen. jpErrs is shared by local validation and server error handling to
 * show errors under each field.
 */
package com.elrotor.scrm_admin.ui

import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.elrotor.scrm_admin.R
import com.elrotor.scrm_admin.core.App
import com.elrotor.scrm_admin.core.Contract
import com.elrotor.scrm_admin.model.AdminNav
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 设置：极光推送 Android 平台表单直连
 * POST /api/admin/integrations（category=jpush，启用时三项必填，AppKey 24hex，
 * APK 包名正则）。保存按钮按导航里「设置」项的 integration 权限点亮。其他配置只读
 * 展示：
 *  - /api/admin/integrations    集成连接
 *  - /api/scrm/compliance-config 会话与合规
 *  - /api/scrm/lifecycle-config  生命周期
 */
class SettingsActivity : BaseScreen("系统配置") {

    /**
     * These stay null until addJpushForm builds the form, and each refresh replaces them with new
     * views.
     */
    private var jpEnabled: CheckBox? = null
    private var jpName: EditText? = null
    private var jpPkg: EditText? = null
    private var jpKey: EditText? = null
    private var jpMsg: TextView? = null
    /**
     * Starts true, so the form is editable until the navigation check says otherwise; a later
     * refresh reuses whatever value that check left.
     */
    private var jpWritable = true
    // 校验口径：
    private val JP_PKG_RE = Regex("^[a-zA-Z][a-zA-Z0-9_]*(?:[.][a-zA-Z][a-zA-Z0-9_]*)+$") // APK 包名
    /**
     * The package pattern above needs at least two dot-separated segments, each starting with a
     * letter: "com.app" passes, while "app" and "com.1app" fail. The AppKey must be exactly 24 hex
     * digits.
     */
    private val JP_KEY_RE = Regex("^[0-9a-fA-F]{24}$")                                      // AppKey 24hex
    /**
     * Keys match the field names the server reports in its "field" error, so jpSave can mark a
     * field from a server reply; jpField overwrites entries on each rebuild.
     */
    private val jpErrs = HashMap<String, TextView>()

    /**
     * The three GETs run in sequence, not in parallel, and the body is cleared only after all
     * three return, so old content stays visible while loading.
     */
    override fun onRefresh() {
        reset()
        lifecycleScope.launch {
            val integ = withContext(Dispatchers.IO) { App.api.get(Contract.ADMIN_INTEGRATIONS) }
            val compliance = withContext(Dispatchers.IO) { App.api.get(Contract.collection("compliance-config")) }
            val lifecycle = withContext(Dispatchers.IO) { App.api.get(Contract.collection("lifecycle-config")) }

            body.removeAllViews()
            body.addView(Ui.text(this@SettingsActivity, "只读视图：含密钥的配置在移动端不提供写入（降低泄露面），修改请回桌面后台。", 12f, Ui.WARN_FG).apply {
                setPadding(0, 0, 0, Ui.dp(this@SettingsActivity, 8))
            })

            // 极光推送：表单（可写），回填用当次 GET 拿到的配置
            body.addView(Ui.sectionTitle(this@SettingsActivity, "极光推送 · Android 平台"))
            body.addView(Ui.note(this@SettingsActivity, "四项须与极光控制台一致。AppKey 为 24 位十六进制（非机密，会明文回显以便核对）；Master Secret 只放服务端 .env，请勿填在此处。"))
            // The form reuses the integrations response, so it and the "集成连接" card show the same
            // fetch.
            addJpushForm(integ.body)

            body.addView(Ui.sectionTitle(this@SettingsActivity, "集成连接"))
            body.addView(kvCard(integ.body, "admin/integrations"))
            body.addView(Ui.sectionTitle(this@SettingsActivity, "会话与合规"))
            body.addView(kvCard(compliance.body, "scrm/compliance-config"))
            body.addView(Ui.sectionTitle(this@SettingsActivity, "生命周期"))
            body.addView(kvCard(lifecycle.body, "scrm/lifecycle-config"))

            // 皮肤 / 风格：纯客户端偏好，选中持久化 + 立即重建生效。
            body.addView(Ui.sectionTitle(this@SettingsActivity, getString(R.string.me_sec_skin)))
            body.addView(Ui.note(this@SettingsActivity, getString(R.string.skin_hint)))
            body.addView(Ui.subTitle(this@SettingsActivity, getString(R.string.skin_scene_presets)))
            // 三列场景预设块：选中项加 "✓" 并用品牌色。
            val grid = LinearLayout(this@SettingsActivity).apply { orientation = LinearLayout.VERTICAL }
            // Seven presets, for example, give rows of 3, 3 and 1.
            for (row in Skin.SCENE_PRESETS.chunked(3)) {
                val hl = LinearLayout(this@SettingsActivity).apply { orientation = LinearLayout.HORIZONTAL }
                row.forEachIndexed { i, (label, skin) ->
                    val active = skin == activeSkin
                    val cell = Ui.chip(this@SettingsActivity, (if (active) "✓ " else "") + label,
                        if (active) Ui.ChipStyle.BRAND else Ui.ChipStyle.PLAIN).apply {
                        isClickable = true
                        minimumHeight = Ui.dp(this@SettingsActivity, 44)
                        gravity = Gravity.CENTER
                        setOnClickListener {
                            // Tapping the current skin does nothing, which avoids a needless
                            // recreate.
                            if (skin == activeSkin) return@setOnClickListener
                            SkinState.set(this@SettingsActivity, skin)
                            recreate()
                        }
                    }
                    // Zero width with weight 1 makes equal columns; only cells after the first get
                    // a left gap.
                    hl.addView(cell, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                        if (i > 0) marginStart = Ui.dp(this@SettingsActivity, 8)
                    })
                }
                // 末行不足三列时补空位，已有格不被撑宽。
                for (k in row.size until 3) hl.addView(View(this@SettingsActivity).apply {
                    // A one-cell last row gets two weighted spacers, so the chip keeps a third of
                    // the width.
                    layoutParams = LinearLayout.LayoutParams(0, 1, 1f)
                })
                hl.setPadding(0, 0, 0, Ui.dp(this@SettingsActivity, 8))
                grid.addView(hl)
            }
            body.addView(grid)
            // 风格列表：同一张卡，配色代码 + 主题名，下行 tagline；整行可点。
            // 选中行成品牌淡底 + "✓"。
            body.addView(Ui.skinCard(this@SettingsActivity).apply {
                // A divider goes before every row except the first.
                Skin.entries.forEachIndexed { i, skin ->
                    if (i > 0) addView(Ui.skinDivider(this@SettingsActivity))
                    val active = skin == activeSkin
                    addView(LinearLayout(this@SettingsActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        isClickable = true; minimumHeight = Ui.dp(this@SettingsActivity, 44)
                        setPadding(0, Ui.dp(this@SettingsActivity, 8), 0, Ui.dp(this@SettingsActivity, 8))
                        if (active) background = Ui.rounded(currentPalette.primaryLight, 12, currentPalette.primary, 1)
                        setOnClickListener {
                            // Uses the active flag captured when the row was built, not a fresh
                            // lookup.
                            if (active) return@setOnClickListener
                            SkinState.set(this@SettingsActivity, skin)
                            recreate()
                        }
                        addView(Ui.text(this@SettingsActivity, "${skin.schemeCode}  ${if (active) "✓ " else ""}${skin.label}", 14.5f, Ui.INK, true))
                        addView(Ui.text(this@SettingsActivity, skin.tagline, 12f, Ui.INK_2))
                    })
                }
            })
        }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    /** 平台表单行：标签 + 输入框 + 内嵌报错；返 EditText 供回填 / 取值。 */
    private fun jpField(card: LinearLayout, label: String, hint: String, key: String, initial: String): EditText {
        // The error view starts hidden and is registered under key, and the cursor is placed after
        // the prefilled text.
        card.addView(Ui.fieldLabel(this, label))
        val et = Ui.input(this, hint).apply { setSingleLine(true); setText(initial); setSelection(initial.length) }
        card.addView(et)
        val err = Ui.text(this, "", 11.5f, Ui.DANGER_FG).apply { visibility = View.GONE }
        card.addView(err)
        jpErrs[key] = err
        return et
    }

    /** 极光推送平台表单（可写）：从既有配置回填（未启用也回填），走 /integrations。 */
    private fun addJpushForm(integBody: String) {
        // An unparsable body gives an empty jpush object, so the inputs start blank and unchecked,
        // and encryption counts as available when the flag is missing.
        val json = runCatching { JSONObject(integBody) }.getOrNull()
        val jp = json?.optJSONObject("data")?.optJSONObject("jpush") ?: JSONObject()
        val available = json?.optBoolean("encAvailable", true) ?: true
        val card = Ui.card(this)
        card.addView(Ui.text(this, "Android 平台", 14.5f, Ui.INK, true))
        jpEnabled = CheckBox(this).apply {
            text = "已在极光控制台配置并启用（勾选后三项必填）"; isChecked = jp.optBoolean("enabled", false)
            textSize = 12f; setTextColor(Ui.INK_2); minimumHeight = Ui.dp(this@SettingsActivity, 44)
        }
        card.addView(jpEnabled)
        jpName = jpField(card, "Android 应用名", "如：搭子私域", "androidAppName", jp.optString("androidAppName", ""))
        jpPkg = jpField(card, "Android 包名", "如：com.elrotor.scrm_app", "androidPackageName", jp.optString("androidPackageName", ""))
        jpKey = jpField(card, "AppKey", "24 位十六进制", "appKey", jp.optString("appKey", ""))
        jpMsg = Ui.text(this, "", 12f, Ui.INK_3); card.addView(jpMsg)
        val save = Ui.btnBlue(this, "保存 Android 平台配置") { jpSave() }
        // 两种禁用原因：加密未装配 ≠ 无权限，优先提示前者。
        when {
            // Branch order sets the priority: missing encryption wins, so its message shows even
            // when the account also lacks write access.
            !available -> {
                save.isEnabled = false; save.alpha = 0.5f
                jpMsg!!.text = "已禁用：服务端未配置加密主密钥（SETTINGS_ENC_KEY）"
                jpMsg!!.setTextColor(Ui.WARN_FG)
            }
            !jpWritable -> {
                save.isEnabled = false; save.alpha = 0.5f
                jpMsg!!.text = "只读：当前账号无「设置中心」写权限"
                jpMsg!!.setTextColor(Ui.WARN_FG)
            }
        }
        card.addView(save)
        body.addView(card)

        // 写权限按导航里「设置」项的 integration 动作判定；无动作表时视为可写。
        lifecycleScope.launch {
            // Runs after the form is on screen; a failed or unparsable reply leaves jpWritable and
            // the button as they are.
            val nav = withContext(Dispatchers.IO) { App.api.get(Contract.ADMIN_NAV) }
            if (!nav.ok) return@launch
            val root = runCatching { JSONObject(nav.body) }.getOrNull() ?: return@launch
            val platform = AdminNav.from(root).platformItems
            // Prefers the item whose id is "settings" and falls back to one whose module is
            // "settings".
            val item = platform.firstOrNull { it.id == "settings" } ?: platform.firstOrNull { it.module == "settings" } ?: return@launch
            // An empty action table counts as writable. Otherwise only true under "integration"
            // enables saving, so a missing value makes the form read-only.
            jpWritable = if (item.actions.isEmpty()) true else item.actions["integration"] ?: false
            // This can disable the button after the initial check above allowed it.
            if (!jpWritable) {
                save.isEnabled = false; save.alpha = 0.5f
                jpMsg!!.setTextColor(Ui.WARN_FG)
                jpMsg!!.text = "只读：当前账号无「设置中心」写权限"
            }
        }
    }

    /** 内联校验：启用时必填 + 按控制台口径校格式；首条错误的文本返回（无则 null）。 */
    private fun jpValidate(): String? {
        // Hides errors from the previous attempt first, so only current problems stay visible.
        jpErrs.values.forEach { it.visibility = View.GONE }
        val on = jpEnabled?.isChecked ?: false
        // A blank field is an error only while the checkbox is ticked, but a non-blank value is
        // format-checked even when the checkbox is off.
        fun need(key: String, et: EditText?, label: String, re: Regex?, reMsg: String): String? {
            val v = et?.text?.toString()?.trim().orEmpty()
            val msg = when {
                on && v.isEmpty() -> "启用 Android 平台时「$label」必填"
                v.isNotEmpty() && re != null && !re.matches(v) -> reMsg
                else -> ""
            }
            // Shows the message under its field and returns it, so the caller can stop at the
            // first failure.
            if (msg.isNotEmpty()) { jpErrs[key]?.text = msg; jpErrs[key]?.visibility = View.VISIBLE; return msg }
            return null
        }
        // The elvis chain stops at the first failure: with the box ticked, a blank name and a bad
        // AppKey flag only the name.
        return need("androidAppName", jpName, "Android 应用名", null, "")
            ?: need("androidPackageName", jpPkg, "Android 包名", JP_PKG_RE, "包名格式不正确（示例 com.elrotor.scrm_app）")
            ?: need("appKey", jpKey, "AppKey", JP_KEY_RE, "AppKey 须为 24 位十六进制")
    }

    private fun jpSave() {
        // Validation runs before the permission check, so a read-only user still sees format
        // errors.
        jpValidate()?.let { first ->
            jpMsg?.setTextColor(Ui.DANGER_FG); jpMsg?.text = "请修正：$first"; toast("校验未通过：$first"); return
        }
        if (!jpWritable) { jpMsg?.setTextColor(Ui.WARN_FG); jpMsg?.text = "只读：当前账号无「设置中心」写权限"; return }
        // Values are trimmed before sending, and the checkbox state is always sent, even when the
        // other three fields are blank.
        val payload = JSONObject().put("category", "jpush")
            .put("fields", JSONObject()
                .put("enabled", jpEnabled?.isChecked ?: false)
                .put("androidAppName", jpName?.text?.toString()?.trim().orEmpty())
                .put("androidPackageName", jpPkg?.text?.toString()?.trim().orEmpty())
                .put("appKey", jpKey?.text?.toString()?.trim().orEmpty()))
        jpMsg?.setTextColor(Ui.INK_3); jpMsg?.text = "保存中…"
        lifecycleScope.launch {
            // Runs on the IO dispatcher; the code below touches views back on the lifecycle
            // scope's context.
            val r = withContext(Dispatchers.IO) { App.api.post(Contract.ADMIN_INTEGRATIONS, payload) }
            if (r.ok) {
                jpMsg?.setTextColor(Ui.OK_FG); jpMsg?.text = "已保存 ✓（两端读到的是同一份配置）"; toast("已保存：极光 Android 平台")
                // 回显服务端返回的字段。
                r.json()?.optJSONObject("fields")?.let { f ->
                    jpName?.setText(f.optString("androidAppName", ""))
                    jpPkg?.setText(f.optString("androidPackageName", ""))
                    jpKey?.setText(f.optString("appKey", ""))
                    jpEnabled?.isChecked = f.optBoolean("enabled", false)
                }
            } else {
                // errorText falls back to the status code when the response gives no error text.
                val msg = r.errorText()
                // The server's field name is looked up in jpErrs, and a name not found there shows
                // only the overall message.
                val f = r.json()?.optString("field").orEmpty()
                if (f.isNotEmpty()) { jpErrs[f]?.text = msg; jpErrs[f]?.visibility = View.VISIBLE }
                jpMsg?.setTextColor(Ui.DANGER_FG); jpMsg?.text = "保存失败：$msg"; toast("保存失败：$msg")
            }
        }
    }

    /** 扁平键值行（标量逐行；嵌套/数组跳过）；密钥类值脱敏。 */
    private fun kvCard(integBody: String, src: String): LinearLayout {
        val card = Ui.card(this)
        // A body that is not a JSON object yields a card holding only the failure line.
        val json = runCatching { JSONObject(integBody) }.getOrNull()
            ?: return card.apply { addView(Ui.text(this@SettingsActivity, "取数失败（${srcLabel(src)}）", 12.5f, Ui.DANGER_FG)) }
        card.addView(Ui.text(this, "数据来源：${srcLabel(src)}", 11f, Ui.INK_3))
        var n = 0
        // Only top-level scalar values are listed: for {"ok":true,"data":{…}}, only "ok" is shown.
        // org.json returns JSONObject.NULL for JSON null, which is not null here, so it shows as
        // text.
        for (k in Ui.keysOf(json)) {
            val v = json.opt(k)
            if (v == null || v is JSONObject || v is JSONArray) continue
            card.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, Ui.dp(this@SettingsActivity, 6), 0, Ui.dp(this@SettingsActivity, 6))
                addView(Ui.text(this@SettingsActivity, k, 12.5f, Ui.INK_2), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(Ui.text(this@SettingsActivity, maskIfSecret(k, v.toString()), 12.5f, Ui.INK))
            }); n++
        }
        // Shown when every top-level value was nested or skipped.
        if (n == 0) card.addView(Ui.text(this, "无可展示配置", 12.5f, Ui.INK_3))
        return card
    }

    /** 密钥类字段脱敏：展示尾 4 位。 */
    private fun maskIfSecret(key: String, v: String): String {
        // Matching is a case-insensitive substring test, so names like "apiKey" or "monkey" are
        // masked too. "abcdef123456" becomes "••••3456", and values of four characters or fewer
        // are returned as they are.
        val k = key.lowercase()
        val isSecret = k.contains("secret") || k.contains("key") || k.contains("token") || k.contains("password")
        if (!isSecret) return v
        return if (v.length > 4) "••••" + v.takeLast(4) else v
    }
}

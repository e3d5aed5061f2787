/*
 * Builds a create/edit form at runtime from a FormSpec, then submits it through upsertItem or
 * removes the record through deleteItem. onCreate resolves the spec and the record being edited
 * from the launch extras. fieldView turns each Field into a widget and registers it in inputs, and
 * collect later reads inputs back into one JSONObject layered over the original record. save
 * validates required fields and formats before collecting. A snapshot of collect, taken once the
 * layout is built, drives the unsaved-changes check on back, and image fields upload through the
 * system document picker, passing their target views to onActivityResult through the pending
 * fields.
 */
package com.elrotor.scrm_admin.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.elrotor.scrm_admin.model.Catalog
import com.elrotor.scrm_admin.model.Field
import com.elrotor.scrm_admin.model.FieldType
import com.elrotor.scrm_admin.model.FormCatalog
import com.elrotor.scrm_admin.model.FormSpec
import com.elrotor.scrm_admin.model.WriteScope
import com.elrotor.scrm_admin.core.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 通用新增/编辑表单。传入 [FormSpec]，按字段渲染，
 * 提交 [upsertItem]（服务端 upsert）。编辑场景预填已有值并沿用原主键；权限由服务端判定。
 */
class FormActivity : AppCompatActivity() {

    /**
     * Set once in onCreate, either from the static catalog or inferred from the launch extras;
     * every later method reads fields, scope, collection and idKey from it.
     */
    internal lateinit var spec: FormSpec
    /**
     * The record being edited, or null for a new record; a blank or unparsable item extra both end
     * up as null, so the form opens in create mode.
     */
    private var editing: JSONObject? = null
    /**
     * Insertion-ordered map from field key to the view collect reads; image fields map to their
     * URL box and rich fields to the hidden HTML box, not to their outer columns.
     */
    private val inputs = linkedMapOf<String, View>()   // field.key -> EditText/Switch/Spinner
    private lateinit var tvMsg: TextView
    private lateinit var btnSave: Button
    /**
     * True while an upsert is in flight; it blocks a second save and makes back presses do nothing
     * until the request fails.
     */
    private var saving = false
    /**
     * String form of collect() taken once the form is filled in; isDirty compares against it.
     */
    private var initialSnap: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Theme.apply(this); SkinState.apply(this)
        App.init(this)
        // Without a session token the activity closes before building any view.
        if (App.session.token.isEmpty()) { finish(); return }

        val fieldsKey = intent.getStringExtra(K_COLL) ?: ""
        val scopeName = intent.getStringExtra(K_SCOPE) ?: WriteScope.PLATFORM.name
        val itemJson  = intent.getStringExtra(K_ITEM) ?: ""
        editing = if (itemJson.isBlank()) null else runCatching { JSONObject(itemJson) }.getOrNull()
        // An unknown scope name falls back to PLATFORM rather than throwing.
        val scope = runCatching { WriteScope.valueOf(scopeName) }.getOrDefault(WriteScope.PLATFORM)
        // 优先用静态目录，未命中时再按列表动态字段兜底
        val catalog = FormCatalog.of(fieldsKey, scope == WriteScope.PLATFORM)
        // When the catalog has no entry, the spec is inferred from the item JSON, with the title
        // extra or, failing that, the collection key as its title.
        spec = catalog ?: FormSpec.inferFrom(
            itemJson, fieldsKey, scope,
            intent.getStringExtra(K_TITLE) ?: fieldsKey)
        val isEdit = editing != null

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Ui.BG)
        }
        // 顶栏（带返回）
        val top = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Ui.SURFACE)
            setPadding(Ui.dp(this@FormActivity,12), Ui.dp(this@FormActivity,8), Ui.dp(this@FormActivity,10), Ui.dp(this@FormActivity,8))
            minimumHeight = Ui.dp(this@FormActivity,56)
        }
        top.addView(Button(this).apply {
            text = "‹"; isAllCaps = false; textSize = 20f
            minimumWidth = Ui.dp(this@FormActivity,48); minimumHeight = Ui.dp(this@FormActivity,44)
            setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        })
        // The title reads edit or new depending on whether a record was parsed.
        top.addView(Ui.text(this, (if (isEdit) "编辑" else "新增") + " · " + spec.title, 16f, Ui.INK, true),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(top)

        val scroll = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@FormActivity,16), Ui.dp(this@FormActivity,12), Ui.dp(this@FormActivity,16), Ui.dp(this@FormActivity,28))
        }
        val body = ScrollView(this).also { it.addView(scroll) }
        root.addView(body)

        val card = Ui.card(this).also { c ->
            c.addView(Ui.text(this,
                if (isEdit) "修改后将通过服务端 upsert 覆盖该记录" else "保存后由服务端生成主键（若留空）",
                11.5f, Ui.INK_3))
            // Each field becomes one row; fieldView also fills inputs as a side effect, so this
            // loop must run before collect is first called.
            for (f in spec.fields) c.addView(fieldView(f))
        }
        scroll.addView(card)
        tvMsg = Ui.text(this, "", 12.5f, Ui.DANGER_FG).also { it.setPadding(0, Ui.dp(this,10), 0, 0) }
        scroll.addView(tvMsg)
        btnSave = Button(this).apply { text = "保存"; isAllCaps = false
            layoutParams = LinearLayout.LayoutParams(0, Ui.dp(this@FormActivity,44), 1f)
            setOnClickListener { save() }
        }
        val actionRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(btnSave)
            // The delete button exists only in edit mode, since confirmDelete needs the original
            // primary key.
            if (isEdit) addView(Button(this@FormActivity).apply {
                text = "删除"; isAllCaps = false
                layoutParams = LinearLayout.LayoutParams(0, Ui.dp(this@FormActivity,44), 1f).also {
                    it.leftMargin = Ui.dp(this@FormActivity,10)
                }
                setOnClickListener { confirmDelete() }
            })
        }
        scroll.addView(actionRow)
        // The footer shows the text from writeEndpoint; it is display only.
        scroll.addView(Ui.text(this, "接口：${writeEndpoint()}　权限由服务端判定（被拒时显示服务端原文）",
            11f, Ui.INK_3).also { it.setPadding(0, Ui.dp(this,12), 0, 0) })

        setContentView(root)
        Ui.applySystemBarInsets(this, root, top)

        // 返回拦截：有未保存修改时确认放弃（保存中不拦截）
        initialSnap = collect().toString()
        // The snapshot above is taken only after every field view is built and prefilled, so an
        // untouched form is never dirty. The callback ignores back while saving and asks for
        // confirmation when dirty. Otherwise it disables itself and re-dispatches so the default
        // back behaviour closes the activity; the top bar button goes through this same path.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (saving) return
                if (isDirty()) { confirmDiscard() } else { isEnabled = false; onBackPressedDispatcher.onBackPressed() }
            }
        })
    }

    /**
     * Dirty means the current collect() output differs as a string from the initial snapshot;
     * before the snapshot exists the form is never dirty.
     */
    private fun isDirty(): Boolean = initialSnap != null && collect().toString() != initialSnap

    private fun confirmDiscard() {
        Ui.dialog(this)
            .setTitle("放弃修改？")
            .setMessage("当前填写的内容尚未保存，返回将丢失本次修改。")
            .setPositiveButton("放弃") { _, _ -> finish() }
            .setNegativeButton("继续编辑", null)
            .show()
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    /**
     * Only builds the label shown in the footer.
     */
    private fun writeEndpoint(): String = when (spec.scope) {
        WriteScope.PLATFORM -> "POST /api/data/upsert"
        WriteScope.SCRM -> "POST /api/scrm/${spec.collection}"
    }

    private fun fieldView(f: Field): LinearLayout {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, Ui.dp(this@FormActivity,8), 0, Ui.dp(this@FormActivity,4))
        }
        row.addView(Ui.text(this, f.label + (if (f.required) " *" else ""), 12.5f,
            if (f.required) Ui.INK else Ui.INK_2, f.required))
        if (f.hint.isNotBlank()) row.addView(Ui.text(this, f.hint, 11f, Ui.INK_3))

        // current is the record's raw value for this key; for a new record it is null and every
        // widget starts empty.
        val current = editing?.opt(f.key)
        val view: View = when (f.type) {
            FieldType.MULTILINE -> EditText(this).apply {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                minLines = 3; gravity = Gravity.TOP; hint = f.hint
                setText(current?.toString() ?: "")
                isEnabled = !f.readOnly
            }
            FieldType.NUMBER -> EditText(this).apply {
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                hint = f.hint
                setText(current?.toString() ?: "")
                isEnabled = !f.readOnly
            }
            FieldType.SELECT -> Spinner(this).also { sp ->
                val opts = (listOf("") + f.options).distinct()
                sp.tag = opts
                val display = opts.map { o -> if (o.isBlank()) "" else (Catalog.ENUM_LABELS[o.lowercase()] ?: o) }
                sp.adapter = Ui.spinnerAdapter(this, display)
                val cur = current?.toString() ?: ""
                val idx = opts.indexOf(cur)
                // A stored value not among the options selects the blank entry, and collect then
                // leaves the prefilled original value untouched.
                sp.setSelection(if (idx < 0) 0 else idx)
                sp.isEnabled = !f.readOnly
            }
            FieldType.SWITCH -> Switch(this).also {
                // Accepts a JSON boolean true or the string true; anything else, including null,
                // starts unchecked.
                val on = (current == true) || (current?.toString() == "true")
                it.isChecked = on; it.isEnabled = !f.readOnly
            }
            FieldType.DATE -> EditText(this).apply {
                inputType = InputType.TYPE_CLASS_TEXT
                // Not focusable, so the keyboard never opens; a tap opens the year/month/day
                // dialog instead.
                isFocusable = false; isClickable = true
                hint = f.hint.ifBlank { "点击选择日期" }
                setText(normalizeDate(current?.toString()))
                setOnClickListener { openDatePicker(this, this@FormActivity) }
            }
            // Image and rich fields build their own columns and register their inner input in
            // inputs themselves.
            FieldType.IMAGE -> buildImageField(f, current?.toString() ?: "")
            FieldType.RICH -> buildRichField(f, current?.toString() ?: "")
            FieldType.TEXT -> EditText(this).apply {
                inputType = InputType.TYPE_CLASS_TEXT; hint = f.hint
                setText(current?.toString() ?: "")
                isEnabled = !f.readOnly
                if (f.readOnly) setBackgroundColor(Ui.BG)
            }
        }
        // Minimum height in dp: 96 for multiline and rich fields, 44 for the rest.
        view.minimumHeight = Ui.dp(this, if (f.type == FieldType.MULTILINE || f.type == FieldType.RICH) 96 else 44)
        // After styling, only a direct EditText gets a length filter from maxLenOf; image and rich
        // rows are LinearLayouts, so their inner inputs carry no limit.
        Ui.styleInputs(view)
        // 输入长度上限（未列出的键兜底 200）
        (view as? EditText)?.filters = arrayOf(InputFilter.LengthFilter(maxLenOf(f.key)))
        row.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // Skipping image and rich fields keeps the inner inputs their builders registered from
        // being replaced by the outer column.
        if (f.type != FieldType.IMAGE && f.type != FieldType.RICH) inputs[f.key] = view
        return row
    }


    // ===== 日期：归一化 + 输入框式选择 =====

    private fun normalizeDate(raw: String?): String {
        // A blank value, or the literal text null that JSON null prints as, yields an empty field.
        val s = raw?.trim().orEmpty()
        if (s.isEmpty() || s == "null") return ""
        // A value starting with a yyyy-MM-dd pattern keeps just those ten characters, dropping any
        // time or zone suffix; anything else is shown unchanged.
        Regex("^(\\d{4}-\\d{2}-\\d{2})").find(s)?.let { return it.groupValues[1] }
        return s
    }

    private fun openDatePicker(target: EditText, ctx: Context) {
        val cur = target.text.toString()
        val cal = java.util.Calendar.getInstance()
        // The dialog starts from the field's value only when that value is exactly yyyy-MM-dd;
        // otherwise it starts from today.
        Regex("^(\\d{4})-(\\d{2})-(\\d{2})$").find(cur)?.let {
            // Calendar months are zero-based, hence the minus one.
            cal.set(it.groupValues[1].toInt(), it.groupValues[2].toInt() - 1, it.groupValues[3].toInt())
        }
        // 年 / 月 / 日 三个数字输入框
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(Ui.dp(this@FormActivity, 20), Ui.dp(this@FormActivity, 14), Ui.dp(this@FormActivity, 20), Ui.dp(this@FormActivity, 6))
        }
        fun numBox(value: String, maxLen: Int, weight: Float) = EditText(this@FormActivity).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(maxLen))
            setText(value)
            gravity = Gravity.CENTER
            Ui.styleInputs(this)
            layoutParams = LinearLayout.LayoutParams(0, Ui.dp(this@FormActivity, 44), weight)
        }
        // Boxes are prefilled with zero-padded numbers formatted under Locale.US, so the digits
        // are ASCII and toIntOrNull can read them back.
        val y = numBox(String.format(java.util.Locale.US, "%04d", cal.get(java.util.Calendar.YEAR)), 4, 1.5f)
        val m = numBox(String.format(java.util.Locale.US, "%02d", cal.get(java.util.Calendar.MONTH) + 1), 2, 1f)
        val d = numBox(String.format(java.util.Locale.US, "%02d", cal.get(java.util.Calendar.DAY_OF_MONTH)), 2, 1f)
        row.addView(y)
        row.addView(Ui.text(this, " 年 ", 12f, Ui.INK_3).also {
            it.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        })
        row.addView(m)
        row.addView(Ui.text(this, " 月 ", 12f, Ui.INK_3))
        row.addView(d)
        row.addView(Ui.text(this, " 日", 12f, Ui.INK_3))
        Ui.dialog(this)
            .setTitle("选择日期")
            .setView(row)
            .setPositiveButton("确定") { _, _ ->
                val yy = y.text.toString().toIntOrNull() ?: 0
                val mm = m.text.toString().toIntOrNull() ?: 0
                val dd = d.text.toString().toIntOrNull() ?: 0
                // A blank or non-numeric box reads as 0 and fails this check; the year must lie in
                // 1900 to 2100 and the month in 1 to 12.
                if (yy in 1900..2100 && mm in 1..12 && dd >= 1) {
                    // The day is clamped to the month's real length, found from the first of that
                    // month: day 31 in month 4 becomes 30, and day 30 in month 2 of a non-leap
                    // year becomes 28.
                    val c = java.util.Calendar.getInstance().apply { set(yy, mm - 1, 1) }
                    val maxD = c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)
                    target.setText(String.format(java.util.Locale.US, "%04d-%02d-%02d", yy, mm, dd.coerceAtMost(maxD)))
                } else toast("日期不完整：请填 年 / 月 / 日")
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // ===== 图片上传：选本地文件(OPEN_DOCUMENT) → 上传 → 拿 URL 填入 =====
    private var pendingUrlInput: EditText? = null
    /**
     * These three hold the target views of the image field whose picker is open, because
     * onActivityResult receives only the returned intent; starting a pick from another image field
     * replaces them.
     */
    private var pendingStatus: TextView? = null
    private var pendingPreview: ImageView? = null

    private fun buildImageField(f: Field, value: String): LinearLayout {
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The text null, which is how JSON null prints, is treated as empty.
        val initialUrl = if (value == "null") "" else value
        // 预览图（仅图片 URL 时加载）
        val preview = ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(Ui.dp(this@FormActivity,96), Ui.dp(this@FormActivity,96))
            setBackgroundColor(Ui.BG); scaleType = ImageView.ScaleType.CENTER_CROP
        }
        col.addView(preview)
        val status = Ui.text(this, if (initialUrl.isBlank()) "尚未上传" else initialUrl, 11f, Ui.INK_3)
            .also { it.setPadding(0, Ui.dp(this,6), 0, Ui.dp(this,6)) }
        col.addView(status)
        val urlInput = EditText(this).apply {
            inputType = InputType.TYPE_TEXT_VARIATION_URI
            hint = f.hint.ifBlank { "图片/文件 URL" }
            setText(initialUrl)
            isFocusable = !f.readOnly
            isEnabled = !f.readOnly
        }
        col.addView(urlInput, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        Ui.styleInputs(urlInput)
        if (!f.readOnly) {
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            row.addView(Button(this).apply {
                text = "选择文件并上传"; isAllCaps = false; textSize = 12.5f
                layoutParams = LinearLayout.LayoutParams(0, Ui.dp(this@FormActivity,44), 1f)
                setOnClickListener { pickAndUpload(f, urlInput, status, preview) }
            })
            col.addView(row)
        } else status.text = "（只读字段）" + status.text
        // Also runs for prefilled values; loadPreview itself skips anything that is not an image
        // URL.
        loadPreview(preview, initialUrl, status)   // 编辑时预载图片
        // Registering the URL box makes the upload result, or a typed URL, what collect submits
        // for this key.
        inputs[f.key] = urlInput
        return col
    }


    private fun pickAndUpload(f: Field, urlInput: EditText, status: TextView, preview: ImageView) {
        pendingUrlInput = urlInput; pendingStatus = status; pendingPreview = preview
        // Any MIME type is offered; the type and size checks happen after the pick, in
        // onActivityResult.
        val pick = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE); type = "*/*"
        }
        // With no picker app, startActivityForResult throws; the message goes to the status line.
        try { startActivityForResult(pick, REQ_PICK_FILE) } catch (e: Exception) {
            status.text = "无法打开文件选择器：" + e.message
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks, other request codes and missing data are ignored, as is a result with
        // no pending status view.
        if (requestCode == REQ_PICK_FILE && resultCode == RESULT_OK && data != null) {
            val uri = data.data ?: return
            val st = pendingStatus ?: return
            st.text = "读取中…"
            // 读取失效/不可读的 uri 时会抛异常，这里统一兜住并显示在状态行
            lifecycleScope.launch {
                runCatching {
                    // 上传前校验类型/大小
                    val mime = contentResolver.getType(uri) ?: "image/png"
                    // 文件名缺失时按 mime 给默认后缀
                    val fallbackExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "bin"
                    // A resolver that reports no type is treated as image/png; a missing display
                    // name becomes upload plus the extension MimeTypeMap gives for that type, or
                    // bin.
                    val name = queryDisplayName(uri) ?: "upload.$fallbackExt"
                    // The size stays -1 when no descriptor is returned, so a file of unknown size
                    // passes the 8MB check below.
                    val size = contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1L
                    // Only image types and PDF are accepted; returning from runCatching ends the
                    // attempt with the status line already set.
                    val allowed = mime.startsWith("image/") || mime == "application/pdf"
                    if (!allowed) { st.text = "仅支持图片或 PDF"; return@runCatching }
                    if (size > UPLOAD_MAX_BYTES) { st.text = "文件超过 8MB 上限，请压缩后重试"; return@runCatching }
                    val appCtx = applicationContext
                    val res = withContext(Dispatchers.IO) {
                        runCatching {
                            // Runs on the IO dispatcher; an empty base URL raises an error that
                            // this inner runCatching turns into a failed result.
                            val base = App.session.baseUrl.trim().trimEnd('/')
                            if (base.isEmpty()) error("尚未连接服务器")
                            // The extension comes from the display name after its last dot,
                            // lower-cased and cut to 8 characters, so a name ending in .JPEG gives
                            // jpeg; a name without a dot gives bin.
                            val ext = name.substringAfterLast('.', "bin").lowercase().take(8)
                            val siteCode = App.session.siteCode.ifBlank { "site" }
                            // The folder is the current time in milliseconds written in base 36
                            // after a fixed prefix. The path has the form
                            // scrm/<folder>/<siteCode>.<ext>, using site when no site code is set.
                            val folder = "hotel-" + System.currentTimeMillis().toString(36)
                            val path = "scrm/$folder/$siteCode.$ext"
                            SbStorage.upload(base, App.session.token, appCtx, uri, path, mime).publicUrl
                        }
                    }
                    // On success the URL replaces the field text and the preview reloads; on
                    // failure the error message from either runCatching is shown on the status
                    // line.
                    if (res.isSuccess) {
                        pendingUrlInput?.setText(res.getOrNull())
                        st.text = "已上传：" + name
                        pendingPreview?.let { loadPreview(it, res.getOrNull().orEmpty(), st) }
                    } else st.text = "上传失败：" + (res.exceptionOrNull()?.message ?: "未知错误")
                }.onFailure { st.text = "上传失败：" + (it.message ?: "无法读取该文件（可能已失效）") }
            }
        }
    }

    /** 从内容解析器读取文件显示名；读取失败返回 null。 */
    private fun queryDisplayName(uri: Uri): String? = runCatching {
        // A null cursor, a missing DISPLAY_NAME column or an empty cursor all yield null, as does
        // any exception through runCatching.
        contentResolver.query(uri, null, null, null, null)?.use { c ->
            val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (idx >= 0 && c.moveToFirst()) c.getString(idx) else null
        }
    }.getOrNull()

    private fun loadPreview(iv: ImageView, url: String, status: TextView) {
        // Only URLs ending in png, jpg, jpeg, gif, webp or bmp are loaded, matched
        // case-insensitively and optionally followed by a query string. A .JPG?w=1 URL loads,
        // while a .pdf URL returns here without touching the view.
        if (url.isBlank() || !Regex("""(?i)\.(png|jpe?g|gif|webp|bmp)(\?|$)""").containsMatchIn(url)) return
        lifecycleScope.launch { loadPreviewImage(iv, status, url) }
    }

    // ===== 富文本（基础 HTML 子集：编辑器 + 工具栏）=====
    private fun buildRichField(f: Field, current: String): LinearLayout {
        // Builds a visible editor that shows the rendered HTML, plus a hidden EditText holding the
        // HTML that is actually submitted.
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // 编辑器：渲染后的可见文本（加粗/斜体/下划线实时可见）。真值为下方隐藏 HTML 输入框
        val editor = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 4; gravity = Gravity.TOP; hint = f.hint
            isEnabled = !f.readOnly
            // The text is set before the watcher is attached, so the hidden box keeps the original
            // HTML exactly until the first edit.
            setText(if (current.isBlank()) "" else Html.fromHtml(current, Html.FROM_HTML_MODE_LEGACY))
        }
        col.addView(editor, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        if (!f.readOnly) {
            val bar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, Ui.dp(this@FormActivity, 6), 0, 0) }
            // One toolbar button per supported tag; RichText.label supplies each caption.
            for (tag in listOf("b", "i", "u", "h3")) {
                val btn = Button(this).apply {
                    text = RichText.label(tag); isAllCaps = false; textSize = 13f
                    minimumWidth = Ui.dp(this@FormActivity, 48); minimumHeight = Ui.dp(this@FormActivity, 44)
                    layoutParams = LinearLayout.LayoutParams(Ui.dp(this@FormActivity, 48), Ui.dp(this@FormActivity, 44)).also { it.rightMargin = Ui.dp(this@FormActivity, 6) }
                    setOnClickListener { applyRichTag(editor, tag) }
                }
                bar.addView(btn)
            }
            col.addView(bar)
            col.addView(Ui.text(this, "工具栏作用于选中文本；仅支持加粗/斜体/下划线/标题（基础 HTML 子集）。", 10.5f, Ui.INK_3))
        }
        // 真值 HTML 输入（用户不直接编辑；提交读取它），编辑器内容实时同步
        val src = EditText(this).apply {
            visibility = View.GONE
            setText(current)
        }
        editor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every change to the editor re-serializes its spanned text to HTML in the hidden
                // box, so collect and the dirty check see the editor's current formatting.
                if (s != null) src.setText(Html.toHtml(s, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE))
            }
        })
        col.addView(src)   // 隐藏但纳入布局，供 collect() 取值
        inputs[f.key] = src
        return col
    }

    private fun applyRichTag(editor: EditText, tag: String) {
        // Negative selection indexes are raised to 0.
        val a = editor.selectionStart.coerceAtLeast(0); val b = editor.selectionEnd.coerceAtLeast(0)
        // With nothing selected the two ends are equal, so nothing is formatted.
        if (a == b) { toast("请先选中要格式化的文本"); return }
        // The editor's formatted text is turned into HTML with a mark at each end of the selection,
        // so RichText.wrapSelection gets HTML that keeps the earlier formatting, and the marks give
        // the selection's place in it. The returned HTML is rendered back into the editor (without
        // the paragraph's trailing newlines), which fires the watcher and updates the hidden HTML.
        val marked = Html.toHtml(SpannableStringBuilder(editor.text).insert(b, "\u0002").insert(a, "\u0001"), Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE)
        val s = marked.replace("&#1;", "").replace("&#2;", "")
        val html = RichText.wrapSelection(s, marked.indexOf("&#1;"), marked.indexOf("&#2;") - "&#1;".length, tag).first
        editor.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).trimEnd('\n'))
        // The cursor moves to the selection's end, which tags do not shift in the editor's text.
        editor.setSelection(b.coerceIn(0, editor.text.length))
    }

    companion object {
        /**
         * Extra keys written by start and read back in onCreate. Only the title, collection, scope
         * and item JSON travel, and onCreate rebuilds the field list from them.
         */
        private const val K_COLL = "fc"
        private const val K_SCOPE = "fs"
        private const val K_ITEM = "fi"
        private const val K_TITLE = "ft"
        /**
         * 8 * 1024 * 1024 = 8388608 bytes, matching the 8MB message shown when it is exceeded.
         */
        private const val UPLOAD_MAX_BYTES = 8 * 1024 * 1024
        private const val REQ_PICK_FILE = 2001
        /** 新增。[spec] 传该集合的写入范围（平台/SCRM）。 */
        fun startCreate(ctx: Context, spec: FormSpec) = start(ctx, spec, null)
        /** 编辑（预填 [itemJson]，沿用原主键）。 */
        fun startEdit(ctx: Context, spec: FormSpec, itemJson: String) = start(ctx, spec, itemJson)
        /**
         * A null item is sent as an empty string, which onCreate reads as create mode.
         */
        private fun start(ctx: Context, spec: FormSpec, itemJson: String?) {
            ctx.startActivity(Intent(ctx, FormActivity::class.java).apply {
                putExtra(K_TITLE, spec.title); putExtra(K_COLL, spec.collection)
                putExtra(K_SCOPE, spec.scope.name); putExtra(K_ITEM, itemJson.orEmpty())
            })
        }
    }

    /** 收集：预填已有键（保主键/未展示字段）→ 表单值覆盖。 */
    private fun collect(): JSONObject {
        // Copies every original key first, skipping values whose text is null, so the primary key
        // and fields the form does not show are sent back unchanged.
        val out = JSONObject()
        editing?.let { src -> for (k in Ui.keysOf(src)) {
            val v = src.opt(k); if (v != null && v.toString() != "null") out.put(k, v) } }
        // Read-only fields are skipped here and keep their original value from the copy above.
        for (f in spec.fields) {
            if (f.readOnly) continue
            // Spinners submit the raw option from their tag at the selected position, never the
            // displayed label, and a blank choice is omitted; switches always submit true or
            // false.
            when (val v = inputs[f.key]) {
                is EditText -> {
                    // An empty text input is skipped, so in edit mode clearing a field leaves the
                    // original value in place.
                    val s = v.text.toString().trim()
                    if (s.isEmpty()) continue
                    // Number text that parses becomes a Double, so 12 is sent as 12.0; unparsable
                    // text is sent as a string.
                    if (f.type == FieldType.NUMBER) out.put(f.key, s.toDoubleOrNull() ?: s) else out.put(f.key, s)
                }
                is Spinner -> { val s = ((v.tag as? List<*>)?.getOrNull(v.selectedItemPosition)?.toString() ?: ""); if (s.trim().isNotEmpty()) out.put(f.key, s.trim()) }
                is Switch -> out.put(f.key, v.isChecked)
            }
        }
        return out
    }

    /** 按字段 key 的输入上限（无则兜底 200）。 */
    private fun maxLenOf(key: String): Int = when (key.lowercase()) {
        "name", "plan", "title", "label" -> 40
        "mobile", "phone", "tel" -> 20
        "email" -> 60
        "description", "detail", "remark", "note", "content" -> 500
        else -> 200
    }

    /** 返回首个格式不合法的可见字段及提示；全部合法返回 null。 */
    private fun firstFormatError(): String? {
        // Only editable fields whose input is an EditText with non-empty trimmed text are checked;
        // keys match case-insensitively, and keys outside the three groups are not checked.
        for (f in spec.fields.filter { !it.readOnly }) {
            val et = inputs[f.key] as? EditText ?: continue
            val v = et.text.toString().trim()
            if (v.isEmpty()) continue
            val (re, hint) = when (f.key.lowercase()) {
                "mobile", "phone", "tel" -> Regex("^1[3-9]\\d{9}$") to "手机号格式不正确（应为 11 位数字、以 1 开头）"
                "email" -> Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$") to "邮箱格式不正确"
                "quota", "seats", "seat" -> Regex("^\\d+$") to "应为不小于 0 的整数"
                else -> null
            } ?: continue
            // Returns the first failing field as its label in corner brackets followed by the
            // hint; a phone value with 10 digits, or one starting 12, fails the phone pattern.
            if (!re.matches(v)) return "「${f.label}」$hint"
        }
        return null
    }

    private fun firstMissingRequired(): String? {
        // Walks required, editable fields in spec order and returns the label of the first empty
        // one; switches never count as missing, and a spinner is empty when its displayed entry is
        // blank.
        for (f in spec.fields.filter { it.required && !it.readOnly }) {
            val missing = when (val v = inputs[f.key]) {
                is EditText -> v.text.toString().trim().isEmpty()
                is Spinner -> (v.selectedItem?.toString() ?: "").trim().isEmpty()
                else -> false
            }
            if (missing) return f.label
        }
        return null
    }

    private fun save() {
        // Checks run in a fixed order: required fields, then formats, then collecting; each
        // failure shows one message and leaves the form editable.
        if (saving) return
        firstMissingRequired()?.let { tvMsg.text = "请填写必填项：$it"; return }
        firstFormatError()?.let { tvMsg.text = it; return }
        // After collecting, a non-blank original primary key under spec.idKey is written back into
        // the item.
        val item = collect()
        // 编辑：沿用原主键
        editing?.let { src -> src.optString(spec.idKey).takeIf { it.isNotBlank() }?.let { item.put(spec.idKey, it) } }
        // saving is set before the request starts and cleared only on failure, since success
        // finishes the activity.
        saving = true
        btnSave.isEnabled = false; btnSave.text = "提交中…"
        tvMsg.setTextColor(Ui.INK_2); tvMsg.text = "提交中…"
        lifecycleScope.launch {
            // The upsert runs on the IO dispatcher; its result is handled back on the main thread
            // where the launch started.
            val r = withContext(Dispatchers.IO) { upsertItem(this@FormActivity, item) }
            // RESULT_OK tells the caller that the record changed.
            if (r.ok) { setResult(Activity.RESULT_OK); finish() }
            else {
                saving = false; btnSave.isEnabled = true; btnSave.text = "保存"
                tvMsg.setTextColor(Ui.DANGER_FG); tvMsg.text = "保存失败：" + r.errorText()
            }
        }
    }

    /** 删除当前记录：先确认（显示标识 + 软/物理删除说明 + 服务端鉴权口径），再调 [deleteItem]。 */
    private fun confirmDelete() {
        val src = editing
        // Deleting needs the original primary key; without one, only a message is shown.
        val id = src?.optString(spec.idKey).orEmpty()
        if (id.isBlank()) { tvMsg.text = "缺少主键，无法删除"; return }
        // The dialog names the record by the value of its first required field, or by the id when
        // there is no such field or its value is blank.
        val label = spec.fields.firstOrNull { it.required }?.let { src?.optString(it.key).orEmpty() }.orEmpty().ifBlank { id }
        Ui.dialog(this)
            .setTitle("确认删除")
            .setMessage("将删除：$label\n\n· SCRM 集合为**软删**（服务端标记，不物理删除）；\n· 平台集合为**物理删除**（服务端 DELETE）；\n· 是否可删由服务端权限判定。")
            .setPositiveButton("删除") { _, _ -> doDelete(id) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doDelete(id: String) {
        // Runs deleteItem on the IO dispatcher; success returns RESULT_OK and closes, while
        // failure shows the error text in the danger color and keeps the form open.
        tvMsg.setTextColor(Ui.INK_2); tvMsg.text = "删除中…"
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { deleteItem(this@FormActivity, id) }
            if (r.ok) { setResult(Activity.RESULT_OK); finish() }
            else { tvMsg.setTextColor(Ui.DANGER_FG); tvMsg.text = "删除失败：" + r.errorText() }
        }
    }
}

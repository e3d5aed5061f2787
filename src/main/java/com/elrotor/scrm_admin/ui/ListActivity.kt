/*
 * Shows a backend list as tappable rows and offers create, edit and delete when a write collection
 * and scope resolve to a FormSpec that the action gate allows. onCreate rebuilds a ListSpec from
 * the Intent extras written by start, resolves writeSpec, builds the header and scroll container,
 * then calls load. load fetches spec.path off the main thread, finds the array with extractArray
 * and renders each object with rowFor. Tapping a row opens showDetail, which leads to FormActivity
 * or to confirmDelete and doDelete. canWriteNow reads spec and writeSpec each time a button, hint
 * or badge is drawn, and onResume reloads on every resume after the first while a session token
 * exists.
 */
package com.elrotor.scrm_admin.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.elrotor.scrm_admin.R
import com.elrotor.scrm_admin.core.App
import com.elrotor.scrm_admin.model.Catalog
import com.elrotor.scrm_admin.model.Catalog.ListSpec
import com.elrotor.scrm_admin.model.FormCatalog
import com.elrotor.scrm_admin.model.FormSpec
import com.elrotor.scrm_admin.model.WriteScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * 通用"列表"页：请求后端列表并逐行渲染，点行查看详情；
 * 按 Catalog.WRITE_GATE 与注入的动作门控决定是否可新增/编辑/删除。
 *
 * Intent 扩展参数（不传 → 纯只读行为）：
 *   x  (String) 动作门控表 gateKey → boolean
 *   c  (String) 写业务集合；有则允许写
 *   s  (String) 写域，名为 WriteScope.name（PLATFORM / SCRM）
 *   g  (boolean) 是否分页
 */
class ListActivity : AppCompatActivity() {

    /**
     * Holds the loading state, the permission hint and the rows; load clears it before each
     * request.
     */
    private lateinit var container: LinearLayout
    /**
     * Assigned by the headerBar callback; load writes the count into it, so the header must exist
     * before the first load.
     */
    private lateinit var tvTitle: TextView
    private lateinit var spec: ListSpec

    // 写配置（由 resolveWriteSpec 按写集合与写域推导）
    private var writeSpec: FormSpec? = null
    /**
     * Length of the whole array, including entries that are not objects and are skipped when
     * rendering, so the title count can exceed the visible rows.
     */
    private var count: Int = 0
    /**
     * onResume also runs right after onCreate, which has already loaded, so the first call is
     * skipped.
     */
    private var firstResume: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Theme.apply(this); SkinState.apply(this); App.init(this)

        val title    = intent.getStringExtra(K_TITLE) ?: "列表"
        val path     = intent.getStringExtra(K_PATH) ?: ""
        val key      = intent.getStringExtra(K_KEY) ?: ""
        val pri      = intent.getStringArrayListExtra(K_PRIMARY) ?: arrayListOf()
        val sec      = intent.getStringArrayListExtra(K_SECONDARY) ?: arrayListOf()
        val wColl    = intent.getStringExtra(K_COLL) ?: ""
        // A blank or unknown scope name becomes null, e.g. "FOO" fails valueOf and gives null, so
        // resolveWriteSpec returns null and the page stays read-only.
        val wScope   = intent.getStringExtra(K_SCOPE)?.takeIf { it.isNotBlank() }
            ?.let { runCatching { WriteScope.valueOf(it) }.getOrNull() }
        val wPaged   = intent.getBooleanExtra(K_PAGED, false)
        val acts     = parseActions(intent.getStringExtra(K_ACTS))

        spec = ListSpec(title, path, key, pri, sec, wColl, wScope, wPaged, acts)
        // Must be resolved before the header is built, because the create button depends on it.
        writeSpec = resolveWriteSpec()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Ui.BG)
        }

        val btnBack = Ui.iconButton(this, "←", getString(R.string.action_back)) { finish() }
        // 右上动作区：有写权限 → "＋新增"；始终 "⟳刷新"
        val actions = mutableListOf<View>()
        // The create button is decided once here and is not rebuilt when the list reloads.
        writeSpec?.let { ws ->
            if (canWriteNow()) {
                actions += Ui.iconButton(this, "＋", "新增") {
                    FormActivity.startCreate(this, ws)
                }
            }
        }
        actions += Ui.iconButton(this, "⟳", getString(R.string.action_refresh)) { load() }

        val header = Ui.headerBar(this, spec.title, btnBack, actions) { tvTitle = it }
        root.addView(header)

        container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@ListActivity, 16), Ui.dp(this@ListActivity, 10),
                       Ui.dp(this@ListActivity, 16), Ui.dp(this@ListActivity, 28))
        }
        val sv = ScrollView(this).apply { addView(container) }
        root.addView(sv)
        setContentView(root)
        Ui.applySystemBarInsets(this, root, header)

        load()
    }

    /** 按写集合与写域推导 FormSpec：先查 FormCatalog，没有则 inferFrom 推断。 */
    private fun resolveWriteSpec(): FormSpec? {
        val coll = spec.writeCollection
        // No write collection means no FormSpec, so every write control is hidden.
        if (coll.isBlank()) return null
        return when (spec.writeScope) {
            WriteScope.PLATFORM -> {
                // Platform collections must pass platformWritable; a catalog entry is preferred,
                // otherwise a spec is inferred from the collection and the page title.
                if (!FormCatalog.platformWritable(coll)) null
                else FormCatalog.of(coll, true)
                    ?: FormSpec.inferFrom(
                        null, coll, WriteScope.PLATFORM, spec.title)
            }
            // SCRM collections skip the platformWritable check; a null scope falls to the else
            // branch.
            WriteScope.SCRM -> FormCatalog.of(coll, false)
                ?: FormSpec.inferFrom(
                    null, coll, WriteScope.SCRM, spec.title)
            else -> null
        }
    }

    /** 请求 spec.path，取出列表数组逐行渲染。 */
    private fun load() {
        container.removeAllViews()
        container.addView(Ui.state(this, getString(R.string.state_loading)))
        lifecycleScope.launch {
            // The request runs on the IO dispatcher, and the code after it resumes on
            // lifecycleScope's main dispatcher to touch views.
            val r = withContext(Dispatchers.IO) { App.api.get(spec.path) }
            container.removeAllViews()

            val arr = extractArray(r.body)
            // The array is checked before r.ok, so a failed response whose body still holds an
            // array is rendered as a list; a successful response with an unrecognised shape still
            // fails and shows its HTTP status.
            if (arr == null) {
                val msg = if (!r.ok) r.errorText()
                          else "响应结构无法识别（HTTP ${r.status}）"
                container.addView(Ui.state(this@ListActivity, "加载失败：$msg", Ui.DANGER_FG))
                container.addView(Button(this@ListActivity).apply {
                    text = getString(R.string.action_retry); isAllCaps = false
                    minimumHeight = Ui.dp(this@ListActivity, 44)
                    setOnClickListener { load() }
                })
                return@launch
            }

            count = arr.length()
            tvTitle.text = "${spec.title}（$count）"

            // 写权限提示（灰色小字，告诉用户这页能不能写）
            val can = canWriteNow()
            // Three cases: writable, FormSpec present but denied by the gate, or no FormSpec at
            // all.
            val hint = if (can) "可新增 / 编辑 / 删除"
            else if (writeSpec != null) "当前角色仅可查看（无写入权限）"
            else              "仅供查看"
            container.addView(Ui.text(this@ListActivity, hint, 11f, if (can) Ui.OK_FG else Ui.INK_3).apply {
                setPadding(0, 0, 0, Ui.dp(this@ListActivity, 8))
            })

            // The hint is added before this check, so an empty list still shows it above the empty
            // state.
            if (count == 0) {
                container.addView(Ui.state(this@ListActivity, getString(R.string.state_empty)))
                return@launch
            }

            for (i in 0 until count) {
                // Entries that are not JSON objects are skipped without a message.
                val o = arr.optJSONObject(i) ?: continue
                container.addView(rowFor(o))
            }
        }
    }

    /**
     * 从后端响应里取出"该页的数据数组"，依次尝试：
     *   顶层即数组
     *   body.list
     *   body.data.<key>（有 collectionKey 且 data 为对象时直接以此为准）
     *   body.data 直接是数组
     *   body.data 对象里按键名排序的第一个数组字段
     * 都没拿到数组或解析失败就返回 null（走失败态）。
     */
    private fun extractArray(body: String): JSONArray? {
        try {
            // trimStart lets a body with leading whitespace still count as a top-level array.
            if (body.trimStart().startsWith("[")) return JSONArray(body)
            val o = JSONObject(body)
            // A top-level "list" array takes priority over anything under "data".
            o.optJSONArray("list")?.let { return it }
            if (spec.collectionKey.isNotEmpty()) {
                // With a collectionKey and an object "data", this returns even when the key is
                // missing, e.g. key "rows" with data {"items":[]} yields null and the failure
                // state, with no fallback to later branches.
                o.optJSONObject("data")?.let { return it.optJSONArray(spec.collectionKey) }
            }
            when (val d = o.opt("data")) {
                is JSONArray -> return d
                is JSONObject -> {
                    val keys = mutableListOf<String>()
                    d.keys().forEachRemaining { keys.add(it) }
                    // Sorting keeps the choice stable: data {"b":[1],"a":[2]} yields the "a"
                    // array.
                    for (k in keys.sorted()) {
                        d.optJSONArray(k)?.let { return it }
                    }
                }
            }
        } catch (_: Exception) { }
        return null
    }

    /** 取主/副字段：先 spec 指定，再兜底默认字段；取首个非空值。 */
    private fun pick(o: JSONObject, cands: List<String>, fallback: List<String>): String {
        // Spec candidates are tried before the fallback list; the "null" comparison rejects JSON
        // null values, while numbers are returned as text, e.g. 42 gives "42".
        for (k in cands + fallback) {
            val v = o.opt(k)
            if (v != null && v.toString().isNotBlank() && v.toString() != "null") return v.toString()
        }
        return ""
    }

    /** 列表行：主标 + 副标（最多 3 段拼接）+ 可选权限徽章，点击进详情。 */
    private fun rowFor(o: JSONObject): LinearLayout {
        // An empty candidate list from the Intent falls back to the ListSpec defaults.
        val primaryCands = spec.primary.ifEmpty { ListSpec.DEFAULT_PRIMARY }
        val secondaryCands = spec.secondary.ifEmpty { ListSpec.DEFAULT_SECONDARY }

        val main = pick(o, primaryCands, ListSpec.DEFAULT_PRIMARY).ifBlank { "(无主字段)" }
        // subLine returns null for keys it does not render, and at most three of the remaining
        // lines are kept, e.g. five keys with two nulls leave three.
        val subs = secondaryCands.mapNotNull { k ->
            Catalog.subLine(k, o.opt(k))
        }.take(3)
        // The badge appears only on pages with a FormSpec; read-only pages show no badge.
        val highlight: View? = if (writeSpec != null) {
            if (canWriteNow()) Ui.badge(this, "可写", Ui.OK_BG, Ui.OK_FG)
            else               Ui.badge(this, "只读权限", Ui.WARN_BG, Ui.WARN_FG)
        } else null

        return Ui.row(this, main, subs.joinToString("　·　"), highlight,
                divider = true).apply {
            // The row keeps the parsed object, and the detail dialog, edit and delete all use it.
            setOnClickListener { showDetail(o) }
        }
    }

    /**
     * 点行弹出详情（展开可见字段），有写权限时可编辑/删除。
     */
    private fun showDetail(o: JSONObject) {
        val sb = StringBuilder()
        // 跳过 Catalog.subLine 不渲染的键
        for (key in Ui.keysOf(o)) {
            val line = Catalog.subLine(key, o.opt(key))
            line?.let { sb.append(it).append("\n") }
        }
        val dlg = Ui.dialog(this)
            .setTitle("${spec.title} · 详情")
            .setMessage(sb.toString().trim())
            .setPositiveButton("关闭", null)
        // Edit and delete buttons exist only while canWriteNow is true; edit passes the record as
        // a JSON string.
        writeSpec?.takeIf { canWriteNow() }?.let { ws ->
            dlg.setNeutralButton("编辑") { _, _ ->
                FormActivity.startEdit(this, ws, o.toString())
            }
            dlg.setNegativeButton("删除") { _, _ -> confirmDelete(o) }
        }
        dlg.show()
    }

    /** 删除二次确认，弹窗明示"平台物理删 / SCRM 软删"语义差异。 */
    private fun confirmDelete(o: JSONObject) {
        // optString gives an empty string when "id" is absent, which the blank check below
        // rejects.
        val id = o.optString("id")
        if (id.isBlank()) { toast("该记录缺少主键，无法删除"); return }
        // When spec.primary is empty only the defaults are tried, and the id is shown if they are
        // all blank.
        val name = pick(o, spec.primary, ListSpec.DEFAULT_PRIMARY).ifBlank { id }
        Ui.dialog(this)
            .setTitle("确认删除")
            .setMessage("将删除：$name\n\n" +
                "· SCRM 集合为软删（服务端标记，不物理删除）；\n" +
                "· 平台集合为物理删除（服务端 DELETE）；\n" +
                "· 是否可删由服务端权限判定。")
            .setPositiveButton("删除") { _, _ -> doDelete(id) }
            .setNegativeButton("取消", null)
            .show()
    }

    /** 删除成功就提示并重载列表，失败弹出错误。 */
    private fun doDelete(id: String) {
        // Without a FormSpec the delete is ignored.
        val ws = writeSpec ?: return
        lifecycleScope.launch {
            // Scope and collection come from writeSpec, not from the list path.
            val r = withContext(Dispatchers.IO) { deleteRecord(ws.scope, ws.collection, id) }
            // Success reloads the list, so the deleted row disappears and the count is updated.
            if (r.ok) { toast("已删除"); load() }
            else {
                Ui.dialog(this@ListActivity)
                    .setTitle("删除失败").setMessage(r.errorText())
                    .setPositiveButton("知道了", null).show()
            }
        }
    }

    /** 动作门控：解析 x 注入的布尔表；空或解析失败返回空表。 */
    private fun parseActions(json: String?): Map<String, Boolean> {
        // start always writes the map as JSON, so an empty map arrives as "{}" and is
        // short-circuited here.
        if (json.isNullOrBlank() || json == "{}") return emptyMap()
        // Malformed JSON yields an empty map instead of an exception.
        return runCatching {
            val o = JSONObject(json)
            val m = mutableMapOf<String, Boolean>()
            // optBoolean keeps only real booleans or "true"/"false" strings; any other value, e.g.
            // "yes", is stored as false.
            o.keys().forEach { m[it] = o.optBoolean(it) }
            m
        }.getOrDefault(emptyMap())
    }

    /** 当前动作门控下是否有写权限；仅有 FormSpec 且角色门控允许。 */
    private fun canWriteNow(): Boolean {
        val ws = writeSpec ?: return false
        // spec.actions 空表视为"放行"（未注入门控）
        if (spec.actions.isEmpty()) return true
        // For PLATFORM, a collection without a WRITE_GATE entry is writable; with an entry, its
        // gate key must be present and true, e.g. actions {"k":false} or a missing "k" both deny.
        return when (ws.scope) {
            WriteScope.PLATFORM -> {
                val key = Catalog.WRITE_GATE[ws.collection] ?: return true
                spec.actions[key] == true
            }
            // SCRM writes defer to the ListSpec's "manage" gate.
            WriteScope.SCRM     -> spec.allowWrite("manage")
        }
    }

    private fun toast(msg: String) =
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    override fun onResume() {
        super.onResume()
        // 非首次回到前台（如从表单页返回）时刷新列表
        if (firstResume) { firstResume = false; return }
        // Reloads only while the session holds a token.
        if (App.session.token.isNotEmpty()) load()
    }

    companion object {
        /**
         * These short keys are shared by start and onCreate; renaming one side breaks the round
         * trip.
         */
        private const val K_TITLE = "t"
        private const val K_PATH = "p"
        private const val K_KEY = "k"
        private const val K_PRIMARY = "a"
        private const val K_SECONDARY = "b"
        private const val K_COLL = "c"
        private const val K_SCOPE = "s"
        private const val K_PAGED = "g"
        private const val K_ACTS = "x"
        private const val REQ_FORM = 1001

        /**
         * Serializes the ListSpec into extras; onCreate rebuilds an equivalent spec from them.
         */
        fun start(ctx: Context, spec: ListSpec) {
            ctx.startActivity(Intent(ctx, ListActivity::class.java).apply {
                putExtra(K_TITLE, spec.title)
                putExtra(K_PATH, spec.path)
                putExtra(K_KEY, spec.collectionKey)
                putStringArrayListExtra(K_PRIMARY, ArrayList(spec.primary))
                putStringArrayListExtra(K_SECONDARY, ArrayList(spec.secondary))
                putExtra(K_COLL, spec.writeCollection)
                // A null scope is written as an empty string, which onCreate turns back into null.
                putExtra(K_SCOPE, spec.writeScope?.name ?: "")
                putExtra(K_PAGED, spec.paged)
                // The action map travels as a JSON object string and is parsed back by
                // parseActions.
                putExtra(K_ACTS, JSONObject(spec.actions).toString())
            })
        }
    }
}

/*
 * Turns dashboard statistics JSON into Chinese display text. Known keys become labels, known enum
 * and status values are translated, numbers are trimmed, and UTC timestamps are reformatted into
 * the device's time zone. Public helpers take JSON objects for domains, range, funnel and
 * contacts, and return strings or label/value tuples. They all rely on labelOf, valueOf and the
 * private trimNumber, isoLocal and isoDate. The object holds only read-only lookup maps, so calls
 * can happen in any order.
 */
package com.elrotor.scrm_admin.ui

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

/**
 * 仪表盘统计 JSON 格式化助手：字段名转中文标签、枚举值翻译、数值与时间格式化。
 */
object DashFormat {

    // 字段名 → 中文标签
    private val LABELS = mapOf(
        "bucket" to "统计周期", "generatedAt" to "生成时间",
        "range" to "时间范围", "preset" to "预设", "from" to "开始", "to" to "结束",
        "domains" to "业务域", "deployment" to "部署", "links" to "链接",
        "permissions" to "权限", "customers" to "客户", "tenants" to "租户",
        "orders" to "订单", "revenue" to "收入", "tickets" to "工单",
        "total" to "总数", "activity" to "活跃度", "byStatus" to "按状态", "status" to "状态",
        "contacts" to "联系人", "growth" to "增长", "modules" to "模块",
        "staff" to "员工", "active7d" to "近 7 日活跃", "newWeek" to "本周新增",
        "funnel" to "转化漏斗", "totalContacts" to "进入漏斗", "byChannel" to "按渠道",
        "stage" to "阶段", "value" to "数量", "rate" to "环节转化", "overallRate" to "整体转化",
        "cnt" to "数量", "key" to "标识", "label" to "名称", "count" to "数量",
        "pct" to "占比", "name" to "名称", "type" to "类型", "amount" to "金额", "at" to "时间",
    )

    // bucket 枚举
    private val BUCKETS = mapOf("day" to "按日", "week" to "按周", "month" to "按月", "year" to "按年")
    // range.preset 枚举
    private val PRESETS = mapOf(
        "today" to "今天", "week" to "近 7 天",
        "month" to "近 30 天", "quarter" to "近 90 天", "all" to "全部时间",
    )
    // byStatus 状态值
    private val STATUS = mapOf(
        "active" to "在用", "pending" to "待审", "suspended" to "停用", "expired" to "已过期",
        "trial" to "试用", "paid" to "已支付", "unpaid" to "未支付", "refunded" to "已退款",
        "open" to "进行中", "closed" to "已关闭",
    )

    /**
     * Unknown keys fall back to the raw key, so a new server field still shows with its own name.
     */
    fun labelOf(key: String): String = LABELS[key] ?: key

    /** 统一值格式化——已知枚举翻译、生成时间转本地时间、布尔转是/否、其余原样。 */
    fun valueOf(key: String, raw: Any?): String {
        // JSONObject.NULL is the org.json marker for a JSON null and differs from Kotlin null;
        // both render as a dash.
        if (raw == null || raw == JSONObject.NULL) return "—"
        // bucket and generatedAt are matched by key before the type switch, so they are translated
        // whatever their JSON type.
        if (key == "bucket") return BUCKETS[raw.toString()] ?: raw.toString()
        if (key == "generatedAt") return isoLocal(raw.toString())
        // A Double goes through trimNumber, so 3.0 shows "3" and 12.34 shows "12.3".
        return when (raw) {
            is Double -> trimNumber(raw)
            is Int, is Long -> raw.toString()
            is Boolean -> if (raw) "是" else "否"
            else -> raw.toString()
        }
    }

    /** 时间范围摘要：预设 / 自定义起止。 */
    fun rangeText(o: JSONObject?): String {
        if (o == null) return "—"
        val preset = o.optString("preset", "")
        val from = o.optString("from", "")
        val to = o.optString("to", "")
        // With neither from nor to, the preset is shown: "week" gives 近 7 天, an unknown preset
        // shows as is, and a blank one gives 全部时间.
        if (from.isBlank() && to.isBlank()) return PRESETS[preset] ?: preset.ifBlank { "全部时间" }
        val a = isoDate(from)
        val b = isoDate(to)
        // Only from gives "<from> 起" and only to gives "截至 <to>". isoDate returns unparsable text
        // unchanged, so such text appears verbatim.
        if (a.isNotBlank() && b.isNotBlank()) return "$a ~ $b"
        return if (a.isNotBlank()) "$a 起" else "截至 $b"
    }

    /** 把业务域抽成 KPI 卡：[(标签, 总数, 状态分布摘要)]。 */
    fun domainKpis(domains: JSONObject?): List<Triple<String, String, String>> {
        if (domains == null) return emptyList()
        val out = ArrayList<Triple<String, String, String>>()
        val keys = domains.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Non-object entries are skipped, as are domains with a missing or null total. Card
            // order follows the keys() iteration order.
            val d = domains.opt(key) as? JSONObject ?: continue
            val total = d.opt("total") ?: continue
            if (total == JSONObject.NULL) continue
            val label = labelOf(key)
            val tv = valueOf("total", total)
            val sub = statusSummary(d)
            out.add(Triple(label, tv, sub))
        }
        return out
    }

    /**
     * Summarises at most the first three byStatus entries. For example, five entries starting
     * active 3, trial 1.0 and expired 2 give "在用 3 · 试用 1 · 已过期 2 等 5 项". The suffix counts every
     * array item, including skipped ones.
     */
    private fun statusSummary(domain: JSONObject): String {
        val arr = domain.optJSONArray("byStatus") ?: return ""
        if (arr.length() == 0) return ""
        val parts = ArrayList<String>()
        for (i in 0 until minOf(arr.length(), 3)) {
            val s = arr.optJSONObject(i) ?: continue
            val key = s.optString("key", "")
            // Entries with no count or a blank key are dropped but still use up one of the three
            // slots.
            val cnt = s.opt("count") ?: continue
            if (key.isBlank()) continue
            parts.add("${statusLabel(key)} ${trimNumber(cnt)}")
        }
        // Returns empty when all of the first three entries were dropped, even if later entries
        // are valid.
        if (parts.isEmpty()) return ""
        val rest = if (arr.length() > 3) " 等 ${arr.length()} 项" else ""
        return parts.joinToString(" · ") + rest
    }

    private fun statusLabel(key: String): String = STATUS[key] ?: key

    // ---- detail 渲染：数组/对象 → N 项 ----

    fun isDetail(raw: Any?): Boolean = raw is JSONObject || raw is JSONArray

    /**
     * Counts only top-level elements or keys. A value that is not a container gives 0, which
     * matches isDetail being false.
     */
    fun detailCount(raw: Any?): Int = when (raw) {
        is JSONArray -> raw.length()
        is JSONObject -> raw.length()
        else -> 0
    }

    /** 漏斗 stage 扁平化：每节点 {stage, value, rate, overallRate}。 */
    data class FunnelStage(
        val stage: String,
        val value: String,
        val rate: Int,
        val overallRate: Int,
    )

    /**
     * Reads the array stored under "funnel" inside the given object. Entries without a stage are
     * dropped, a missing value shows "0", and rate and overallRate fall back to 0 via optInt.
     */
    fun funnelStages(funnel: JSONObject?): List<FunnelStage> {
        if (funnel == null) return emptyList()
        val arr = funnel.optJSONArray("funnel") ?: return emptyList()
        val out = ArrayList<FunnelStage>()
        for (i in 0 until arr.length()) {
            val n = arr.optJSONObject(i) ?: continue
            val st = n.optString("stage", "")
            if (st.isBlank()) continue
            out.add(FunnelStage(
                st,
                trimNumber(n.opt("value") ?: 0),
                n.optInt("rate", 0),
                n.optInt("overallRate", 0),
            ))
        }
        return out
    }

    fun funnelEntry(funnel: JSONObject?): String {
        if (funnel == null) return ""
        // Returns an empty string when totalContacts is absent, so the caller can hide the entry
        // line.
        val v = funnel.opt("totalContacts") ?: return ""
        return trimNumber(v)
    }

    /** 联系人增长 KPI：先按 total / active7d / newWeek 顺序，再补其余字段 →
     * [(标签, 值)]；对象/数组值跳过。 */
    fun contactKpis(contacts: JSONObject?): List<Pair<String, String>> {
        if (contacts == null) return emptyList()
        // The fixed keys come first, then the remaining keys in keys() order, with nested objects
        // and arrays skipped. Each label is prefixed, so total 120 becomes ("联系人 · 总数", "120").
        val order = listOf("total", "active7d", "newWeek")
        val out = ArrayList<Pair<String, String>>()
        val prefix = labelOf("contacts") + " · "
        for (k in order) {
            val v = contacts.opt(k) ?: continue
            out.add(prefix + labelOf(k) to trimNumber(v))
        }
        val keys = contacts.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (order.contains(key)) continue
            val v = contacts.opt(key) ?: continue
            if (v is JSONObject || v is JSONArray) continue
            out.add(prefix + labelOf(key) to trimNumber(v))
        }
        return out
    }

    // ---- utils ----
    private fun trimNumber(v: Any): String = when (v) {
        is Double -> if (v == floor(v) && !v.isInfinite()) v.toInt().toString() else "%.1f".format(Locale.CHINA, v)
        is Int -> v.toString()
        is Long -> v.toString()
        else -> v.toString()
    }

    /**
     * Accepts only millisecond-precision UTC text ending in a literal Z. The output uses the
     * device's default zone, so 08:30Z shows as 16:30 on a UTC+8 device. Any parse failure returns
     * the input.
     */
    private fun isoLocal(s: String): String {
        if (s.isBlank()) return "—"
        return try {
            // A new formatter is built on every call, so no SimpleDateFormat state is shared
            // between callers.
            val src = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            val d = src.parse(s) ?: return s
            val out = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
            out.format(d)
        } catch (_: Exception) {
            s
        }
    }

    /**
     * Keeps only the date in the device zone, so a late-evening UTC time can show as the next day.
     * Blank input gives "", which rangeText checks.
     */
    private fun isoDate(s: String): String {
        if (s.isBlank()) return ""
        return try {
            val src = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            val d = src.parse(s) ?: return s
            SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(d)
        } catch (_: Exception) {
            s
        }
    }
}

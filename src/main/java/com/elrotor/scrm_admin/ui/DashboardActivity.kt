/*
 * Builds a dashboard screen that fetches two overview JSON payloads off the main thread and
 * renders each one as a card of metric rows. onRefresh clears the screen, requests both endpoints
 * on the IO dispatcher, then rebuilds the body. kpiCard parses each body and makes two passes over
 * the same keys. The first pass shows top-level scalars as label and value rows. The second
 * expands the domains, contacts, funnel and range objects and sums up any other container by its
 * item count. A counter of the rows it adds decides whether an empty-state notice is added.
 */
package com.elrotor.scrm_admin.ui

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import androidx.lifecycle.lifecycleScope

import com.elrotor.scrm_admin.core.App
import com.elrotor.scrm_admin.core.Contract

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

// 仪表盘：移动端以 KPI 数字卡片为主（平台经营 + 私域 SCRM），不内联图表。
class DashboardActivity : BaseScreen("仪表盘") {

    override fun onRefresh() {
        reset()
        lifecycleScope.launch {
            // The two requests run one after the other. The second starts only when the first has
            // returned, and both must finish before any view is touched.
            val ov = withContext(Dispatchers.IO) { App.api.get(Contract.ADMIN_ANALYTICS_OVERVIEW) }
            val sc = withContext(Dispatchers.IO) { App.api.get(Contract.SCRM_OVERVIEW) }
            // Old views are cleared only after both responses arrive, so the layout is replaced in
            // one pass on lifecycleScope's main dispatcher.
            body.removeAllViews()
            body.addView(Ui.sectionTitle(this@DashboardActivity, "平台经营"))
            body.addView(kpiCard(ov.body, "admin/analytics/overview"))
            body.addView(Ui.sectionTitle(this@DashboardActivity, "私域（SCRM）"))
            body.addView(kpiCard(sc.body, "scrm/overview"))
            body.addView(Ui.text(this@DashboardActivity, "说明：移动端只呈现 KPI 数字，图表与下钻保留在桌面端（小屏上密集图表的可读性差）。", 11.5f, Ui.INK_3).apply { setPadding(0, Ui.dp(this@DashboardActivity, 12), 0, 0) })
        }
    }

    // 单张 KPI 汇总卡：把一个接口里的标量 / 嵌套对象（domains、contacts、funnel 计数）展平成"指标名 ~ 值"。
    private fun kpiCard(bodyText: String, src: String): LinearLayout {
        val card = Ui.card(this)
        // Any parse failure yields null and a single error line. This covers an empty body or a
        // top-level JSON array. The card is still returned, so the other section renders normally.
        val obj = try { JSONObject(bodyText) } catch (_: Exception) { null }
        if (obj == null) {
            card.addView(Ui.text(this, "取数失败（${srcLabel(src)}）", 12.5f, Ui.DANGER_FG))
            return card
        }
        // Every metric row raises this count: scalars, domains, contacts, funnel stages, range and
        // the detail rows in the else branch.
        var shown = 0
        card.addView(Ui.text(this, "数据来源：${srcLabel(src)}", 11f, Ui.INK_3))
        // First pass: nested objects and arrays are skipped here and handled below.
        // JSONObject.NULL is neither, so it is formatted through valueOf like any scalar.
        for (k in Ui.keysOf(obj)) {
            val v = obj.opt(k)
            if (v == null || v is JSONObject || v is JSONArray) continue
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(0, Ui.dp(this@DashboardActivity, 6), 0, Ui.dp(this@DashboardActivity, 6))
            }
            row.addView(Ui.text(this, DashFormat.labelOf(k), 13f, Ui.INK_2), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(Ui.text(this, DashFormat.valueOf(k, v), 15f, Ui.INK, true))
            card.addView(row)
            shown++
        }
        // domains：每个领域一行，下方附说明
        for (k in Ui.keysOf(obj)) {
            // Second pass: containers are matched by key name. Every other key falls to the else
            // branch, where isDetail drops scalars already shown by the first pass.
            val v = obj.opt(k) ?: continue
            when (k) {
                "domains" -> for ((name, hit, sub) in DashFormat.domainKpis(v as? JSONObject)) {
                    val row = LinearLayout(this).apply {
                        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                        setPadding(0, Ui.dp(this@DashboardActivity, 8), 0, Ui.dp(this@DashboardActivity, 8))
                    }
                    row.addView(Ui.text(this, name, 13f, Ui.INK_2), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    row.addView(Ui.text(this, hit, 17f, Ui.INK, true))
                    // Only the main row counts toward shown. The optional sub-line below it is
                    // indented with a full-width space and is skipped when blank.
                    card.addView(row); shown++
                    if (sub.isNotBlank()) card.addView(Ui.text(this, "　$sub", 11f, Ui.INK_3))
                }
                // contacts：逐项渲染成"指标~值"行
                "contacts" -> for ((name, hit) in DashFormat.contactKpis(v as? JSONObject)) {
                    val row = LinearLayout(this).apply {
                        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                        setPadding(0, Ui.dp(this@DashboardActivity, 6), 0, Ui.dp(this@DashboardActivity, 6))
                    }
                    row.addView(Ui.text(this, name, 13f, Ui.INK_2), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    row.addView(Ui.text(this, hit, 15f, Ui.INK, true))
                    card.addView(row); shown++
                }
                // funnel：入口人数做提示，各阶段渲染成指标行 + 横向占比条
                "funnel" -> {
                    val f = v as? JSONObject
                    val dep = DashFormat.funnelEntry(f)
                    // The entry-count hint does not raise shown. A funnel with an entry count but
                    // no stages can therefore still end with the empty-state notice if nothing
                    // else rendered.
                    if (dep.isNotBlank()) card.addView(Ui.text(this, "进入漏斗 $dep 人", 11f, Ui.INK_3))
                    for (fs in DashFormat.funnelStages(f)) {
                        val row = LinearLayout(this).apply {
                            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                            setPadding(0, Ui.dp(this@DashboardActivity, 8), 0, 0)
                        }
                        row.addView(Ui.text(this, fs.stage, 13f, Ui.INK_2), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                        row.addView(Ui.text(this, fs.value, 15f, Ui.INK, true))
                        row.addView(Ui.text(this, "  ${fs.rate}%", 12.5f, Ui.INK_3))
                        card.addView(row); shown++
                        // 占比条：蓝色表示占比，浅灰 CHIP_BG 表示剩余
                        val barPx = Ui.dp(this, 6)
                        val bar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                        // The two weighted views split the bar width in the ratio rate to 100
                        // minus rate. For example, rate 30 gives weights 30 and 70, so 30% is
                        // blue. Both weights floor at 1, so rate 0 gives 1 to 100 and rate 100
                        // gives 100 to 1, keeping a sliver of each colour.
                        bar.addView(View(this).apply { setBackgroundColor(H5Design.PRIMARY) },
                            LinearLayout.LayoutParams(0, barPx, fs.rate.coerceAtLeast(1).toFloat()))
                        bar.addView(View(this).apply { setBackgroundColor(Ui.CHIP_BG) },
                            LinearLayout.LayoutParams(0, barPx, (100 - fs.rate).coerceAtLeast(1).toFloat()))
                        // The container uses the same barPx height as its segments. The 3dp
                        // margins separate it from the stage rows above and below.
                        card.addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, barPx).apply {
                            topMargin = Ui.dp(this@DashboardActivity, 3); bottomMargin = Ui.dp(this@DashboardActivity, 3)
                        })
                    }
                }
                "range" -> {
                    val row = LinearLayout(this).apply {
                        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                        setPadding(0, Ui.dp(this@DashboardActivity, 6), 0, Ui.dp(this@DashboardActivity, 6))
                    }
                    row.addView(Ui.text(this, DashFormat.labelOf(k), 13f, Ui.INK_2), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    // When range is not a JSON object, rangeText receives null.
                    row.addView(Ui.text(this, DashFormat.rangeText(v as? JSONObject), 15f, Ui.INK, true))
                    card.addView(row); shown++
                }
                // 其它嵌套对象/数组：展示"xxx（明细）"与"N 项"提示
                else -> {
                    val n = DashFormat.detailCount(v)
                    // Only containers pass, so this filters out scalars. Empty objects and arrays
                    // still get a row reading "0 项".
                    if (DashFormat.isDetail(v)) {
                        val row = LinearLayout(this).apply {
                            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                            setPadding(0, Ui.dp(this@DashboardActivity, 6), 0, Ui.dp(this@DashboardActivity, 6))
                        }
                        row.addView(Ui.text(this, DashFormat.labelOf(k) + "（明细）", 13f, Ui.INK_2), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                        row.addView(Ui.badge(this, "$n 项"))
                        card.addView(row)
                        shown++
                    }
                }
            }
        }
        // The notice appears only when neither pass added a counted row. The data-source line at
        // the top is always present but is not counted.
        if (shown == 0) card.addView(Ui.text(this, "无可展示指标", 12.5f, Ui.INK_3))
        return card
    }
}

/*
 * Shows one of three directory screens, chosen by a mode string in the launching intent. A header
 * with a back button sits above a scrolling list. One branch per mode fills that list with
 * resource groups, SCRM modules grouped by stage, or analytics views. Rows with data open
 * ListActivity with a Catalog.ListSpec, while SCRM modules without a collection only show a toast.
 * Other screens launch it through startFrom, which stores the mode under the private extra key.
 */
package com.elrotor.scrm_admin.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.elrotor.scrm_admin.R
import com.elrotor.scrm_admin.core.App
import com.elrotor.scrm_admin.core.Contract
import com.elrotor.scrm_admin.model.Catalog
import com.elrotor.scrm_admin.model.WriteScope

/** 通用二级目录页（资源管理 / SCRM 系统 / 分析报告）：分组列项，点击 → 通用列表页。 */
class DirectoryActivity : AppCompatActivity() {

    /**
     * Read from the intent on each access. A missing extra means MODE_RESOURCES, and any unmatched
     * string, not only MODE_ANALYTICS, reaches the analytics branches.
     */
    private val mode: String get() = intent.getStringExtra(K_MODE) ?: MODE_RESOURCES

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Theme.apply(this)
        SkinState.apply(this)
        App.init(this)

        val title = when (mode) {
            MODE_RESOURCES -> "资源管理"
            MODE_SCRM -> "SCRM 系统"
            else -> "分析报告"
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Ui.BG)
        }
        // Added outside the ScrollView, so the header stays fixed while the list scrolls.
        val header = Ui.headerBar(this, title,
            Ui.iconButton(this, "←", getString(R.string.action_back)) { finish() }, emptyList())
        root.addView(header)
        val list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@DirectoryActivity, 16), Ui.dp(this@DirectoryActivity, 12),
                Ui.dp(this@DirectoryActivity, 16), Ui.dp(this@DirectoryActivity, 28))
        }
        root.addView(ScrollView(this).apply { addView(list) })

        when (mode) {
            MODE_RESOURCES -> {
                list.addView(Ui.text(this, "可维护的资源分组，每个分组支持新增 / 编辑 / 删除。", 11.5f, Ui.INK_3).apply {
                    setPadding(0, 0, 0, Ui.dp(this@DirectoryActivity, 8))
                })
                for ((label, spec) in Catalog.RESOURCE_SPECS)
                    list.addView(Ui.row(this, label, "查看与维护").apply { setOnClickListener { ListActivity.start(this@DirectoryActivity, spec) } })
            }
            MODE_SCRM -> {
                list.addView(Ui.text(this,
                    "按运营阶段分组，共 ${Catalog.MODULE_LABELS.size} 个模块；可写的模块在列表内可直接新增/编辑。",
                    11.5f, Ui.INK_3).apply { setPadding(0, 0, 0, Ui.dp(this@DirectoryActivity, 8)) })
                val shown = HashSet<String>()          // 同一模块只挂到首个出现的阶段
                for ((stage, codes) in Catalog.FLOW_STAGES) {
                    // shown.add returns false for a code already seen, so each module appears only
                    // once: with stages A [x, y] and B [y, z], A lists x and y and B lists only z.
                    val unique = codes.filter { shown.add(it) }
                    // A stage whose codes all appeared earlier gets no heading.
                    if (unique.isEmpty()) continue
                    list.addView(Ui.text(this, stage, 13f, Ui.INK, true).apply { setPadding(0, Ui.dp(this@DirectoryActivity, 10), 0, Ui.dp(this@DirectoryActivity, 4)) })
                    for (code in unique) {
                        val label = Catalog.MODULE_LABELS[code] ?: code
                        val coll = Catalog.MODULE_COLLECTION[code].orEmpty()
                        // orEmpty turns a missing entry into an empty string, so missing and empty
                        // collections both land here and the row only toasts its hint.
                        if (coll.isEmpty()) {
                            val hint = Catalog.SCRM_SPECIAL_HINT[code] ?: "以配置/聚合形式呈现"
                            list.addView(Ui.row(this, label, hint).apply { setOnClickListener { Toast.makeText(this@DirectoryActivity, hint, Toast.LENGTH_LONG).show() } })
                        } else {
                            list.addView(Ui.row(this, label, "查看数据").apply {
                                setOnClickListener {
                                    // Reads through the path Contract.collection builds, and
                                    // writes to the raw collection name under the SCRM scope.
                                    ListActivity.start(this@DirectoryActivity,
                                        Catalog.ListSpec(label, Contract.collection(coll), "", writeCollection = coll, writeScope = WriteScope.SCRM))
                                }
                            })
                        }
                    }
                }
            }
            else -> {
                list.addView(Ui.text(this, "平台经营数据的 4 个视角（只读汇总，不支持修改）。", 11.5f, Ui.INK_3).apply {
                    setPadding(0, 0, 0, Ui.dp(this@DirectoryActivity, 8))
                })
                for ((label, ep) in Catalog.ANALYTICS_DIMS)
                    list.addView(Ui.row(this, label, "查看聚合数据").apply {
                        // Passes only the endpoint and the default field pair, with no write
                        // collection or scope.
                        setOnClickListener { ListActivity.start(this@DirectoryActivity, Catalog.ListSpec(label, ep, primary = Catalog.ListSpec.DEFAULT_PRIMARY, secondary = Catalog.ListSpec.DEFAULT_SECONDARY)) }
                    })
            }
        }

        // The view tree is attached once fully built, and only then are insets applied to root and
        // header.
        setContentView(root)
        Ui.applySystemBarInsets(this, root, header)
    }

    companion object {
        private const val K_MODE = "m"
        const val MODE_RESOURCES = "resources"
        const val MODE_ANALYTICS = "analytics"
        const val MODE_SCRM = "scrm"

        fun startFrom(ctx: Context, mode: String) {
            ctx.startActivity(Intent(ctx, DirectoryActivity::class.java).putExtra(K_MODE, mode))
        }
    }
}

/*
 * Drives the admin main screen: a header bar, a scrolling content area rebuilt from one cached
 * AdminNav, and a bottom tab bar whose keys come from the active skin. onCreate checks the session
 * first. Then load() fetches the nav payload on the IO dispatcher, caches it in nav and calls
 * renderCurrent(), which clears content and picks a render builder from the skin flags and
 * activeTab. Tab clicks, back and the SCRM_HOME shortcut update activeTab and savedTab together
 * before calling renderTabs() and renderCurrent(). Rows built from NavItem all lead to open(),
 * which starts a list screen or shows an explanatory dialog, and skin or theme changes are
 * persisted and then applied by recreate().
 */
package com.elrotor.scrm_admin.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.elrotor.scrm_admin.R
import com.elrotor.scrm_admin.core.App
import com.elrotor.scrm_admin.core.Contract
import com.elrotor.scrm_admin.core.Updater
import com.elrotor.scrm_admin.model.AdminNav
import com.elrotor.scrm_admin.model.Catalog
import com.elrotor.scrm_admin.model.NavItem
import com.elrotor.scrm_admin.model.WriteScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 主界面：顶栏 + 按当前皮肤渲染的内容区 + 底栏页签。
 * 未映射的入口以对话框明示，不静默失效。
 */
class MainActivity : AppCompatActivity() {

    /**
     * savedTab and updateChecked live in the companion, so they are shared by every instance in
     * the process and keep their values across recreate(). onCreate seeds activeTab from savedTab,
     * which is how a skin or theme switch returns to the same tab.
     */
    companion object {
        // 底栏页签键
        const val TAB_OVERVIEW = "overview"
        /**
         * These keys are matched against activeSkin.tabKeys, in tabMeta() and in renderCurrent().
         * A new key needs a branch in both functions; otherwise it gets the generic bullet and
         * label and falls through to the Mine page.
         */
        const val TAB_SCRM = "scrm"
        const val TAB_CUSTOMERS = "customers"
        const val TAB_PLATFORM = "platform"
        const val TAB_MINE = "mine"
        // 可选页签（各皮肤 tabs 按需挂载）
        const val TAB_FLOW = "flow"
        /**
         * In renderCurrent, TAB_FLOW, TAB_SEARCH and TAB_REGISTER all render the skin's home view,
         * the same as TAB_OVERVIEW. Only their icon and label in tabMeta differ.
         */
        const val TAB_SEARCH = "search"
        const val TAB_REGISTER = "register"

        /** 客户 Tab 预览条数上限（整列表用 ListActivity）。 */
        private const val PREVIEW_CUSTOMERS = 5

        /** 最近所在的页签。 */
        var savedTab = TAB_OVERVIEW

        /** 本进程内只在启动时检查一次更新。 */
        private var updateChecked = false
    }

    /**
     * Null until the first successful load(). While it is null, renderCurrent() calls load()
     * instead of drawing, and once it is set load() reuses it unless refresh is requested.
     */
    private var nav: AdminNav? = null
    /** 当前底栏键；不在当前皮肤 tabs 内时取首项。 */
    private var activeTab = savedTab
    /** 内容区滚动容器：每次渲染后复位到顶。 */
    private lateinit var scroller: ScrollView
    /** 内容区容器：切 Tab 时整体重渲染。 */
    private lateinit var content: LinearLayout
    /** 底栏容器。 */
    private lateinit var tabHost: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // App.session is read right after this call, so initialization must come first.
        App.init(this)
        // 首登强制改密：未改完不进主界面
        if (App.session.mustChange) {
            // The redirect happens before any theme or view setup. finish() plus return means
            // nothing of this screen is built for a session that still has to change its password.
            startActivity(Intent(this, ChangePasswordActivity::class.java))
            finish()
            return
        }
        // Theme and skin state are applied before applySystemBars() and the view tree, both of
        // which read currentPalette or activeSkin.
        Theme.apply(this)
        SkinState.apply(this)
        applySystemBars()

        // Worked case: savedTab is "mine" but the skin's tabKeys are [overview, scrm]. indexOf
        // gives -1, so activeTab becomes "overview". With an empty tabKeys list,
        // activeTabNotInSkin() is false and the stored key is kept unchanged.
        activeTab = if (activeTabNotInSkin()) (activeSkin.tabKeys.firstOrNull() ?: TAB_OVERVIEW) else activeTab
        savedTab = activeTab

        // The token check runs after the tab correction but before any view is built. An empty
        // token sends the user to login and closes this screen.
        if (App.session.token.isEmpty()) { toLogin(); return }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Ui.BG)
        }
        // The back icon uses nativeBack, which is tab-aware. The refresh icon passes refresh =
        // true so the payload is refetched even when nav is already cached.
        val backBtn = Ui.iconButton(this, "←", getString(R.string.action_back)) { nativeBack() }
        val homeBtn = Ui.iconButton(this, "⌂", getString(R.string.action_open_site)) { openSite() }
        val refreshBtn = Ui.iconButton(this, "⟳", getString(R.string.action_refresh)) { load(refresh = true) }
        val logoutBtn = Ui.iconButton(this, "⏻", getString(R.string.action_logout)) { confirmLogout() }
        val header = Ui.headerBar(
            this,
            title = getString(R.string.nav_title),
            leading = backBtn,
            trailing = listOf(homeBtn, refreshBtn, logoutBtn),
        )
        root.addView(header)

        content = Ui.wrap(this)
        scroller = ScrollView(this).apply {
            addView(content)
            isFillViewport = true
        }
        // Width -1 is MATCH_PARENT. Height 0 with weight 1 lets the scroller take all the space
        // left over, which keeps the tab bar added below it pinned at the bottom.
        root.addView(scroller, LinearLayout.LayoutParams(-1, 0, 1f))

        // 底栏挂在内容区下方（按当前皮肤 tabs 渲染）
        tabHost = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // tabHost is added after the scroller so it sits under the content. renderTabs() fills it
        // or hides it depending on the skin.
        root.addView(tabHost)
        setContentView(root)
        Ui.applySystemBarInsets(this, root, header)
        renderTabs()

        // load() shows a skeleton and fetches asynchronously. The update check runs independently
        // of it, and only on the first onCreate in the process.
        load()
        checkUpdateOnLaunch()
    }

    /** 进入主界面后静默查一次更新；有更新弹提示可去更新页。 */
    private fun checkUpdateOnLaunch() {
        // The flag is set before the coroutine starts, so a check that fails, finds nothing or is
        // cancelled is not retried while the process lives.
        if (updateChecked) return
        updateChecked = true
        lifecycleScope.launch {
            val result = Updater.check(this@MainActivity)
            // No dialog appears for a failed check, for no update, or when latest is missing.
            if (!result.ok || !result.hasUpdate) return@launch
            val m = result.latest ?: return@launch
            // The check is asynchronous, so the activity may be closing by the time it returns;
            // the dialog is skipped in that case.
            if (isFinishing) return@launch
            val msg = buildString {
                append("新版本 ").append(m.versionName).append("（").append(m.versionCode).append("）\n")
                append(Updater.fmtMb(m.size))
                if (m.changelog.isNotEmpty()) {
                    append("\n\n")
                    // At most five changelog lines are listed, each ending in a newline. trim() on
                    // the message later drops the trailing newline.
                    m.changelog.take(5).forEach { append("· ").append(it).append("\n") }
                }
                if (result.mustUpdate) append("\n此版本为必需更新。")
            }
            Ui.dialog(this@MainActivity)
                .setTitle("发现新版本")
                .setMessage(msg.trim())
                .setPositiveButton("去更新") { _, _ -> UpdateActivity.start(this@MainActivity, autoCheck = true) }
                .setNegativeButton("稍后", null)
                .show()
        }
    }

    /** 状态栏取当前调色板的顶栏色；浅色调色板用深色状态栏图标。 */
    private fun applySystemBars() {
        val palette = currentPalette
        // OR-ing 0xff000000 forces full alpha, so a translucent headerBg still gives an opaque
        // status bar. For example, 0x00336699 becomes 0xff336699.
        window.statusBarColor = palette.headerBg or 0xff000000.toInt()
        // Assigning 0 clears every system UI flag, which leaves light status icons for dark
        // palettes. Light palettes request dark icons through SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.
        window.decorView.systemUiVisibility = if (palette.isDark) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    private fun toLogin() {
        // finish() removes this screen, so pressing back from login does not return to it.
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    /** 右上角：用系统浏览器打开服务器站点 `/index.html`。 */
    private fun openSite() {
        // trimEnd avoids a double slash. For example, a base ending in "/api/" opens
        // "/api/index.html".
        val base = App.session.baseUrl.trimEnd('/')
        if (base.isBlank()) {
            toast(getString(R.string.site_unavailable))
            return
        }
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$base/index.html")))
        } catch (_: Exception) {
            toast(getString(R.string.site_open_failed))
        }
    }

    /** 返回键：不在首个页签 → 回首个页签；否则结束页面。 */
    private fun nativeBack() {
        // With an empty tabKeys list there is no first tab, so back always finishes the activity.
        val keys = activeSkin.tabKeys
        if (keys.isNotEmpty() && activeTab != keys.first()) {
            haptic()
            // activeTab and savedTab move together so that a later recreate() or onCreate reopens
            // this tab.
            activeTab = keys.first()
            savedTab = activeTab
            renderTabs()
            renderCurrent()
            return
        }
        finish()
    }

    private fun toast(msg: String) =
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /** 退出登录前确认。 */
    private fun confirmLogout() {
        // Only the positive button clears the session and goes to login. Cancel just dismisses the
        // dialog.
        Ui.dialog(this)
            .setTitle(getString(R.string.action_logout))
            .setMessage("将清除本地登录凭据。")
            .setPositiveButton("退出") { _, _ -> haptic(); App.session.clear(); toLogin() }
            .setNegativeButton("取消", null)
            .show()
    }

    /** 轻触觉反馈；任何异常都吞掉。 */
    private fun haptic() = runCatching {
        // content is the view that performs the feedback. runCatching also catches the exception
        // raised when the lateinit content is not yet initialized.
        content.performHapticFeedback(android.view.HapticFeedbackConstants.CONTEXT_CLICK)
    }

    /** 底栏分发表：页签键 → (key, icon, label)。 */
    private fun tabMeta(key: String): Triple<String, String, String> = when (key) {
        // Every label comes from string resources except customers, which uses a literal. Unknown
        // keys reach the else branch, which shows a bullet and uses the key as the label.
        TAB_OVERVIEW -> Triple(TAB_OVERVIEW, "◱", getString(R.string.tab_overview))
        TAB_SCRM -> Triple(TAB_SCRM, "☰", getString(R.string.tab_scrm))
        TAB_CUSTOMERS -> Triple(TAB_CUSTOMERS, "◉", "客户")
        TAB_PLATFORM -> Triple(TAB_PLATFORM, "▤", getString(R.string.tab_platform))
        TAB_MINE -> Triple(TAB_MINE, "◍", getString(R.string.tab_mine))
        TAB_FLOW -> Triple(TAB_FLOW, "◇", getString(R.string.tab_flow))
        TAB_SEARCH -> Triple(TAB_SEARCH, "⌕", getString(R.string.tab_search))
        TAB_REGISTER -> Triple(TAB_REGISTER, "▦", getString(R.string.tab_register))
        // 未知 key → 用 key 本身兜底显示
        else -> Triple(key, "•", key)
    }

    /** 当前 activeTab 是否已不在皮肤 tabKeys 内。 */
    private fun activeTabNotInSkin(): Boolean {
        val keys = activeSkin.tabKeys
        // An empty tabKeys list counts as "in skin" because the function returns false. A skin
        // without a tab bar therefore never forces activeTab back to a default.
        return keys.isNotEmpty() && keys.indexOf(activeTab) < 0
    }

    /** 渲染底栏：用当前皮肤 tabKeys；无页签时隐藏。点击切 Tab → renderCurrent。 */
    private fun renderTabs() {
        // Existing views are cleared first, so repeated calls rebuild the bar instead of stacking
        // a second one.
        tabHost.removeAllViews()
        val keys = activeSkin.tabKeys
        if (keys.isEmpty()) {
            tabHost.visibility = View.GONE
            return
        }
        tabHost.visibility = View.VISIBLE
        // Each key is mapped through tabMeta to (key, icon, label), and activeTab marks the
        // selected entry.
        val tabs = keys.map { tabMeta(it) }
        // Clicking the already selected tab does nothing. Any other key rebuilds the bar to move
        // the highlight and then redraws the content.
        tabHost.addView(Ui.tabBar(this, tabs, activeTab) { key ->
            if (key != activeTab) { haptic(); activeTab = key; savedTab = key; renderTabs(); renderCurrent() }
        })
    }

    /** 拉导航数据并渲染；已有数据且非强制刷新时直接渲染。 */
    private fun load(refresh: Boolean = false) {
        // A cached nav skips the network unless refresh is true; renderCurrent() then redraws from
        // the cache.
        if (nav != null && !refresh) { renderCurrent(); return }
        content.removeAllViews()
        // A five-row skeleton fills content until the response arrives. Every outcome below clears
        // it first.
        content.addView(Ui.skeletonList(this, 5))
        lifecycleScope.launch {
            // Only fetchAdminNav runs on the IO dispatcher. The rest of the coroutine runs in
            // lifecycleScope on the main thread, where it can touch views.
            val resp = withContext(Dispatchers.IO) { fetchAdminNav() }
            content.removeAllViews()
            when {
                // 401 is tested before ok, so an expired session goes to login instead of showing
                // an error box.
                resp.status == 401 -> { toLogin(); return@launch }
                !resp.ok -> {
                    // The message combines the HTTP status, the server's error text and a hint.
                    // The retry button forces a refetch.
                    content.addView(Ui.errorBox(this@MainActivity,
                        getString(R.string.nav_menu_failed) + "（HTTP ${resp.status}）：${resp.errorText()}\n${getString(R.string.nav_menu_failed_hint)}"))
                    content.addView(retryButton())
                    return@launch
                }
                else -> {
                    val data = resp.json()
                    // An ok response whose json() is null is treated like an error, with its own
                    // message and a retry button.
                    if (data == null) {
                        content.addView(Ui.errorBox(this@MainActivity,
                            getString(R.string.nav_menu_failed) + "：响应无法解析\n${getString(R.string.nav_menu_failed_hint)}"))
                        content.addView(retryButton())
                        return@launch
                    }
                    // nav is assigned only here, after a successful parse. A failed refresh leaves
                    // any earlier value in place, so later tab switches can still draw it.
                    nav = AdminNav.from(data)
                    // 按角色采纳推荐皮肤；采纳后修正越界的 activeTab 并重渲底栏
                    if (SkinState.applyRecommendation(this@MainActivity, nav?.roleId)) {
                        if (activeTabNotInSkin()) {
                            activeTab = activeSkin.tabKeys.firstOrNull() ?: TAB_OVERVIEW
                            savedTab = activeTab
                        }
                        renderTabs()
                    }
                    renderCurrent()
                }
            }
        }
    }

    /** 用户未手动保存过皮肤时，当前皮肤来自推荐。 */
    private fun usingRecommendation(): Boolean = !SkinState.hasSaved(this)

    /**
     * The retry forces refresh, so it always goes to the network.
     */
    private fun retryButton(): TextView =
        Ui.btnOutline(this, getString(R.string.action_retry)) { load(refresh = true) }

    /** 按当前页签（或皮肤合并模式）渲染内容区，完成后滚回顶部。 */
    private fun renderCurrent() {
        // nav is copied into a local so the builders get a non-null value. With no data yet, it
        // falls back to load(), which calls back here after a successful fetch.
        val n = nav
        if (n == null) { load(); return }
        content.removeAllViews()
        // Skins that merge Mine into Home ignore activeTab and always show the home view followed
        // by the Mine section.
        if (activeSkin.mergesMineIntoHome) {
            renderHomeBySkin(n)      // 首页主区…
            renderMine(n)            // …下方追加「我的」区块
        } else when (activeTab) {
            TAB_OVERVIEW -> renderHomeBySkin(n)
            TAB_SEARCH -> renderHomeBySkin(n)
            TAB_REGISTER -> renderHomeBySkin(n)
            TAB_FLOW -> renderHomeBySkin(n)
            TAB_SCRM -> renderScrm(n)
            TAB_PLATFORM -> renderPlatform(n)
            // 客户 Tab：客户预览 + 客户相关入口
            TAB_CUSTOMERS -> { renderCustomerList(); renderCustomers(n) }
            else -> renderMine(n)  // TAB_MINE 及其余
        }
        // post() runs the reset after the current message, so it applies to the freshly added
        // children.
        scroller.post { scroller.scrollTo(0, 0) }
    }

    /** 按皮肤 [HomeMode] 选择首页渲染方式。 */
    private fun renderHomeBySkin(n: AdminNav) {
        // Every builder in this when starts with skinBadge(), so the scheme badge heads the home
        // view in every mode.
        when (activeSkin.homeMode) {
            HomeMode.QUAD -> renderOverview(n)
            HomeMode.LINEAR_GROUPS -> renderLinearGroups(n)
            HomeMode.SEARCH_HUB -> renderSearchHub(n)
            HomeMode.BENTO -> renderBento(n)
            HomeMode.REGISTER -> renderRegister(n)
            HomeMode.TIMELINE -> renderTimeline(n)
        }
    }

    /** 顶部小标：当前皮肤 scheme_code + 名 + 密度。 */
    private fun skinBadge() {
        val s = activeSkin
        content.addView(Ui.note(this, getString(R.string.skin_current_badge, s.schemeCode, s.label, s.density.label)))
    }

    /** LINEAR_GROUPS：平台入口在上，其下按 SCRM 分组平铺全部可见入口。 */
    private fun renderLinearGroups(n: AdminNav) {
        skinBadge()
        content.addView(Ui.sectionTitle(this, getString(R.string.nav_sec_platform)))
        for (item in n.visiblePlatform) content.addView(itemRow(item, scrm = false))
        content.addView(Ui.sectionTitle(this, getString(R.string.nav_sec_scrm)))
        // Groups with no visible item are dropped so no empty headers appear. Within the kept
        // groups, only visible items get rows.
        val groups = n.groups.filter { it.items.any { ni -> ni.visible } }
        for (g in groups) {
            content.addView(Ui.groupTitle(this, g.group))
            for (item in g.items.filter { it.visible }) content.addView(itemRow(item, scrm = true))
        }
        // The empty state depends on n.hasAny rather than on what was drawn above, and it is added
        // after both section titles.
        if (!n.hasAny) content.addView(Ui.empty(this, getString(R.string.state_empty)))
    }

    /** SEARCH_HUB：搜索框本地即时筛选 SCRM + 平台入口（名/id/模块/分组匹配），空查询列前几项。 */
    private fun renderSearchHub(n: AdminNav) {
        skinBadge()
        // Each item is paired with an origin flag (true means SCRM) so open() can route it later.
        // SCRM items come first.
        val all = (n.visibleScrm.map { item -> item to true } + n.visiblePlatform.map { item -> item to false })
        val search = Ui.searchBar(this, getString(R.string.skin_search_hint))
        content.addView(search)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(list)
        // The watcher gets the same result container and item pairs that the initial render below
        // uses.
        search.addTextChangedListener(SearchHubWatcher(list, this, all))
        // The first call uses an empty query, which shows the default list before the user types.
        renderSearchResults(list, all, "")
    }

    /** SEARCH_HUB 本地筛选 + 结果行渲染；点击按 SCRM/平台打开。 */
    internal fun renderSearchResults(
        container: LinearLayout,
        all: List<Pair<NavItem, Boolean>>,
        query: String,
    ) {
        container.removeAllViews()
        // The query is trimmed and lowercased, and so is each field, which makes the match a
        // case-insensitive substring test. For example, " Tag " matches a module named "tags".
        val q = query.trim().lowercase()
        // An empty query shows the first 12 items. A non-empty query filters the whole list; the
        // count title shows every match, but at most 30 rows are drawn. For example, 45 matches
        // give a title of 45 and 30 rows.
        val filtered = if (q.isEmpty()) all.take(12) else all.filter { (item, _) ->
            listOf(item.label, item.id, item.module, item.group).any { it.lowercase().contains(q) }
        }
        if (filtered.isEmpty()) {
            container.addView(Ui.empty(this, getString(R.string.skin_search_empty))); return
        }
        container.addView(Ui.subTitle(this, getString(R.string.skin_search_count, filtered.size)))
        for ((item, scrm) in filtered.take(30)) {
            container.addView(Ui.skinRow(this, item.label,
                ActionLabels.summary(this, item.actions)) { open(item, scrm) })
        }
    }

    /** BENTO：KPI 便当格 + 前几个入口的便当格。 */
    private fun renderBento(n: AdminNav) {
        skinBadge()
        content.addView(Ui.sectionTitle(this, getString(R.string.ov_sec_kpi)))
        // Only the first card carries a real value, the visible entry count; the other three show
        // a dash.
        val kpis = listOf(
            Ui.kpiCard(this, getString(R.string.ov_kpi_customers), n.visibleCount.toString(), "本端可见", accent = true),
            Ui.kpiCard(this, getString(R.string.ov_kpi_new), "—"),
            Ui.kpiCard(this, getString(R.string.ov_kpi_sessions), "—"),
            Ui.kpiCard(this, getString(R.string.ov_kpi_groups), "—"),
        )
        content.addView(Ui.bentoGrid(this, kpis))
        content.addView(Ui.sectionTitle(this, getString(R.string.ov_sec_quick)))
        // Platform items come first here, and at most 8 tiles are made in total.
        val quick = (n.visiblePlatform + n.visibleScrm).take(8)
        val tiles = quick.map { item ->
            val scrm = n.visibleScrm.any { it.id == item.id }
            Ui.skinCard(this).apply {
                isClickable = true
                setOnClickListener { haptic(); open(item, scrm) }
                addView(Ui.text(this@MainActivity, item.label, 14.5f, Ui.INK, bold = true))
                addView(Ui.text(this@MainActivity, if (scrm) "SCRM" else "平台", 11.5f, Ui.INK_3)
                    .apply { setPadding(0, Ui.dp(this@MainActivity, 4), 0, 0) })
            }
        }
        if (tiles.isEmpty()) content.addView(Ui.empty(this, getString(R.string.state_empty)))
        else content.addView(Ui.bentoGrid(this, tiles))
    }

    /** REGISTER：台账行表（名称 / 归属 / 可用操作列，隔行着色）。 */
    private fun renderRegister(n: AdminNav) {
        skinBadge()
        val all = (n.visibleScrm.map { it to true } + n.visiblePlatform.map { it to false })
        // With nothing visible, the empty state replaces both the section title and the ledger.
        if (all.isEmpty()) { content.addView(Ui.empty(this, getString(R.string.state_empty))); return }
        content.addView(Ui.sectionTitle(this, getString(R.string.skin_register_sec, all.size)))
        val ledger = Ui.skinCard(this)
        ledger.addView(Ui.registerHeader(this, listOf("名称", "归属", "可用操作"), listOf(0.46f, 0.18f, 0.36f)))
        // At most 60 rows are drawn. alt is true on odd indices (1, 3, 5, ...) for striping. The
        // weights 0.46/0.18/0.36 sum to 1 and match the header's columns. A null action summary
        // shows a dash.
        all.take(60).forEachIndexed { i, (item, scrm) ->
            ledger.addView(Ui.registerRow(this, listOf(
                item.label, if (scrm) "SCRM" else "平台", ActionLabels.summary(this, item.actions) ?: "—",
            ), listOf(0.46f, 0.18f, 0.36f), alt = i % 2 == 1) { haptic(); open(item, scrm) })
        }
        content.addView(ledger)
    }

    /** TIMELINE：SCRM 入口 + 少量平台入口排成垂直时间线，点击打开对应入口。 */
    private fun renderTimeline(n: AdminNav) {
        skinBadge()
        // At most 10 SCRM events and 4 platform events are built, each as (icon, title,
        // description).
        val scrmEv = n.visibleScrm.take(10).map { Triple("▹", it.label, it.group) }
        val platEv = n.visiblePlatform.take(4).map { Triple("◈", it.label, "平台") }
        val events = scrmEv + platEv
        if (events.isEmpty()) { content.addView(Ui.empty(this, getString(R.string.state_empty))); return }
        content.addView(Ui.sectionTitle(this, getString(R.string.skin_flow_sec, events.size)))
        events.forEachIndexed { i, (icon, title, desc) ->
            // Rows follow the events' order: the SCRM events first, then the platform ones.
            val scrm = i < scrmEv.size
            // Index mapping example: with 3 SCRM events, i = 4 maps to visiblePlatform[1]. This
            // works because both event lists were taken from the start of their source lists.
            val item = if (scrm) n.visibleScrm[i] else n.visiblePlatform[i - scrmEv.size]
            val last = i == events.lastIndex
            content.addView(Ui.timelineRow(this, icon, title, desc, last) { haptic(); open(item, scrm) })
        }
    }

    /** QUAD 总览：KPI 网格 → 更新时间 → 待办（空态）→ 常用入口。 */
    private fun renderOverview(n: AdminNav) {
        skinBadge()
        content.addView(Ui.sectionTitle(this, getString(R.string.ov_sec_kpi)))
        // 仅可见入口数为真值，其余 KPI 显示占位
        val kpis = listOf(
            Ui.kpiCard(this, getString(R.string.ov_kpi_customers), n.visibleCount.toString(), "本端可见", accent = true),
            Ui.kpiCard(this, getString(R.string.ov_kpi_new), "—"),
            Ui.kpiCard(this, getString(R.string.ov_kpi_sessions), "—"),
            Ui.kpiCard(this, getString(R.string.ov_kpi_groups), "—"),
        )
        content.addView(Ui.kpiGrid(this, kpis))
        // This is the render time, not the fetch time, so redrawing from the cached nav also
        // refreshes the stamp.
        val now = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        content.addView(Ui.note(this, getString(R.string.ov_updated, now)))
        // 待办：显示空态卡
        content.addView(Ui.sectionTitle(this, getString(R.string.ov_sec_todo)))
        content.addView(Ui.empty(this, getString(R.string.ov_todo_none)))
        // 常用：前 2 个平台入口 + 前 2 个 SCRM 入口
        val scrmIds = n.visibleScrm.map { it.id }.toSet()
        // At most four rows: two platform items, then two SCRM items. For example, 1 platform item
        // and 5 SCRM items give 3 rows.
        val quick = n.visiblePlatform.take(2) + n.visibleScrm.take(2)
        if (quick.isNotEmpty()) {
            content.addView(Ui.sectionTitle(this, getString(R.string.ov_sec_quick)))
            for (item in quick) content.addView(itemRow(item, scrmIds.contains(item.id)))
        }
    }

    /**
     * SCRM：按分组平铺可见入口，分组可折叠（折叠状态由 [Theme] 记住）。
     * 皮肤没有独立平台页签时，在末尾追加平台入口。
     */
    private fun renderScrm(n: AdminNav) {
        // The set of collapsed group names is read once per render. A toggle calls
        // renderCurrent(), which reads the updated set.
        val collapsed = Theme.collapsedGroups(this)
        val scrmGroups = n.groups.filter { g -> g.items.any { it.visible } }
        if (scrmGroups.isEmpty()) {
            content.addView(Ui.empty(this, getString(R.string.state_empty))); return
        }
        content.addView(Ui.sectionTitle(this, getString(R.string.nav_sec_scrm)))
        for (g in scrmGroups) {
            val items = g.items.filter { it.visible }
            val isCollapsed = collapsed.contains(g.group)
            // hidden marks groups with at least one hidden item. The title gets the visible and
            // total counts, for example 3 of 5.
            val hidden = g.hidden > 0
            content.addView(Ui.collapsibleGroupTitle(this, g.group, items.size, g.items.size,
                collapsed = isCollapsed, hidden = hidden) {
                    haptic()
                    // Toggling rebuilds all of the content, and renderCurrent() also scrolls back
                    // to the top.
                    Theme.toggleGroup(this, g.group); renderCurrent()
                })
            if (!isCollapsed) {
                for (item in items) content.addView(itemRow(item, scrm = true))
            }
        }
        // 皮肤有独立平台页签时，不在此重复平台入口
        if (activeSkin.tabKeys.contains(TAB_PLATFORM)) return
        if (n.visiblePlatform.isNotEmpty()) {
            content.addView(Ui.sectionTitle(this, getString(R.string.nav_sec_platform)))
            for (item in n.visiblePlatform) content.addView(itemRow(item, scrm = false))
        }
    }

    /**
     * 客户 Tab 入口：平台的 customers 入口 + 名称含「客户」的 SCRM 分组；
     * 都没有时明示无客户相关权限。
     */
    private fun renderCustomers(n: AdminNav) {
        var any = false
        // Only the platform entry with id "customers" is taken.
        val platformCust = n.visiblePlatform.firstOrNull { it.id == "customers" }
        if (platformCust != null) {
            content.addView(Ui.sectionTitle(this, "客户档案"))
            content.addView(itemRow(platformCust, scrm = false))
            any = true
        }
        for (g in n.groups) {
            // Groups are matched by a substring of their name. A matching group with no visible
            // items is skipped and does not set any.
            if (g.group.contains("客户")) {
                val items = g.items.filter { it.visible }
                if (items.isEmpty()) continue
                content.addView(Ui.sectionTitle(this, g.group))
                for (item in items) content.addView(itemRow(item, scrm = true))
                any = true
            }
        }
        // any stays false only when neither source added rows; a plain explanatory text is shown
        // instead.
        if (!any) content.addView(Ui.text(this,
            "当前账号没有客户相关模块的可见权限。\n可在「平台」或「SCRM」里看到全部入口与不可见原因。",
            13f, Ui.INK_3))
    }

    /** 客户 Tab：拉客户列表，预览前几户；超出时给「查看全部」入口。 */
    private fun renderCustomerList() {
        // live is added to content synchronously, so its place above the entry rows is fixed
        // before the asynchronous fill.
        val live = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(live)
        live.addView(Ui.state(this, "加载客户…"))
        lifecycleScope.launch {
            val resp = withContext(Dispatchers.IO) { fetchCustomers() }
            // 加载期间已切走页签则不再渲染
            if (activeTab != TAB_CUSTOMERS) return@launch
            live.removeAllViews()
            // The body is parsed whether or not resp.ok is true. The error detail then tells an ok
            // but unrecognized body apart from a failed request.
            val arr = parseCustomerArray(resp.body)
            if (arr == null) {
                val detail = if (resp.ok) "响应结构无法识别（HTTP ${resp.status}）" else resp.errorText()
                live.addView(Ui.state(this@MainActivity, "客户加载失败：$detail", Ui.DANGER_FG))
                return@launch
            }
            val total = arr.length()
            live.addView(Ui.sectionTitle(this@MainActivity, "客户名单（$total）"))
            // An empty array shows a hint and no preview or link.
            if (total == 0) { live.addView(Ui.state(this@MainActivity, "还没有客户。点下方「客户管理」可以新增。")); return@launch }
            // The preview covers the first min(5, total) elements. Elements that are not objects
            // are skipped, so fewer rows may show. For example, total 12 shows 5 rows plus a link
            // to all 12.
            for (i in 0 until minOf(PREVIEW_CUSTOMERS, total)) arr.optJSONObject(i)?.let { live.addView(customerRow(it)) }
            if (total > PREVIEW_CUSTOMERS) {
                live.addView(Ui.text(this@MainActivity, "查看全部 $total 位客户 ›", 13.5f, Ui.BRAND, bold = true)
                    .apply { val p = Ui.dp(this@MainActivity, 10); setPadding(0, p, 0, Ui.dp(this@MainActivity, 6)); minimumHeight = Ui.dp(this@MainActivity, 44); gravity = Gravity.CENTER_VERTICAL; setOnClickListener { openCustomerList() } })
            }
        }
    }

    /** 从响应 body 取客户数组（兼容 `[..]`/`{list}`/`{data:{customers}}`/`{data:[..]}`/`{data:{任一数组}}`）；取不到返回 null。 */
    private fun parseCustomerArray(body: String): JSONArray? = try {
        // Shapes are tried in order and the first non-null wins. A leading "[" means a bare array.
        // Otherwise the order is top-level list, data.customers, data as an array, then the first
        // array value met while iterating data's keys. Any parse exception yields null.
        if (body.trimStart().startsWith("[")) JSONArray(body) else {
            val o = JSONObject(body)
            o.optJSONArray("list")
                ?: o.optJSONObject("data")?.optJSONArray("customers")
                ?: o.optJSONArray("data")
                ?: o.optJSONObject("data")?.let { d -> d.keys().asSequence().mapNotNull { d.opt(it) as? JSONArray }.firstOrNull() }
        }
    } catch (_: Exception) { null }

    /** 客户预览行：名 + 状态徽，下方联系人 · 电话 · 套餐。 */
    private fun customerRow(o: JSONObject): LinearLayout {
        // Each field tries alternative key names in order. name falls back to a placeholder; the
        // other fields fall back to an empty string.
        val name = pickStr(o, listOf("name", "company", "customerName"), "(未命名客户)")
        val contact = pickStr(o, listOf("contact", "contactName", "linkman", "owner"), "")
        val phone = pickStr(o, listOf("phone", "mobile", "tel"), "")
        val plan = pickStr(o, listOf("plan", "planName", "package"), "")
        val status = pickStr(o, listOf("status", "state"), "")
        val card = Ui.card(this)
        card.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(Ui.text(this@MainActivity, name, 15f, Ui.INK, bold = true),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            if (status.isNotBlank()) {
                // Known status codes map to Chinese labels, and unknown codes are shown as they
                // are. Only "active" gets the OK colors.
                val cn = when (status) { "active" -> "正常"; "trial" -> "试用"; "suspended" -> "停用"; "disabled" -> "已禁用"; "expired" -> "已过期"; "pending" -> "待审"; else -> status }
                val ok = status == "active"
                addView(Ui.badge(this@MainActivity, cn, if (ok) Ui.OK_BG else Ui.CHIP_BG, if (ok) Ui.OK_FG else Ui.INK_2))
            }
        })
        // Blank parts are dropped before joining. For example, a blank contact with phone and plan
        // present gives "phone · plan".
        val sub = listOf(contact, phone, plan).filter { it.isNotBlank() }.joinToString(" · ")
        if (sub.isNotBlank()) card.addView(Ui.text(this, sub, 12f, Ui.INK_3).apply { setPadding(0, Ui.dp(this@MainActivity, 4), 0, 0) })
        // Tapping any preview row opens the full list, not that customer's record.
        card.setOnClickListener { openCustomerList() }
        return card
    }

    /** 按候选字段名取首个非空字符串；都没有返回 fallback。 */
    private fun pickStr(o: JSONObject, keys: List<String>, fallback: String): String {
        for (k in keys) {
            // Missing keys, JSON null, blank strings and the literal text "null" are all skipped.
            // Non-string values pass through toString, so a numeric field 42 yields "42".
            val v = o.opt(k) ?: continue
            if (v == JSONObject.NULL) continue
            val s = v.toString().trim(); if (s.isNotEmpty() && s != "null") return s
        }
        return fallback
    }

    /** 打开客户完整列表。 */
    private fun openCustomerList() { Catalog.PLATFORM["customers"]?.list?.let { ListActivity.start(this, it) } }

    /** 平台：可见平台入口 + 移动端额外平台列表。 */
    private fun renderPlatform(n: AdminNav) {
        var any = false
        if (n.visiblePlatform.isNotEmpty()) {
            content.addView(Ui.sectionTitle(this, getString(R.string.nav_sec_platform)))
            for (item in n.visiblePlatform) content.addView(itemRow(item, scrm = false))
            any = true
        }
        if (Catalog.EXTRA_PLATFORM.isNotEmpty()) {
            content.addView(Ui.sectionTitle(this, getString(R.string.nav_sec_extra, Catalog.EXTRA_PLATFORM.size)))
            for (spec in Catalog.EXTRA_PLATFORM) {
                // A spec counts as writable when writeCollection is non-blank. This only picks the
                // badge; ListActivity receives the spec unchanged.
                val canWrite = spec.writeCollection.isNotBlank()
                val row = Ui.row(this, spec.title, spec.path, Ui.badge(this,
                    if (canWrite) "可写" else "只读",
                    if (canWrite) Ui.OK_BG else Ui.CHIP_BG,
                    if (canWrite) Ui.OK_FG else Ui.INK_2))
                row.setOnClickListener { ListActivity.start(this, spec) }
                content.addView(row)
            }
            any = true
        }
        // The empty state appears only when there are neither visible platform entries nor extra
        // specs.
        if (!any) content.addView(Ui.empty(this, getString(R.string.state_empty)))
    }

    /**
     * 我的：账号 + 主题 + 皮肤 + 权限汇总与不可见原因 + 应用更新 + 服务器 + 退出。
     */
    private fun renderMine(n: AdminNav) {
        content.addView(Ui.sectionTitle(this, getString(R.string.me_sec_account)))
        content.addView(Ui.card(this).apply {
            addView(Ui.text(this@MainActivity, App.session.username.ifBlank { "—" }, 14.5f, Ui.INK, bold = true))
            addView(Ui.text(this@MainActivity,
                "${getString(R.string.me_role)}：${n.roleId ?: getString(R.string.nav_role_none)} · " +
                    "${getString(R.string.me_scope)}：${scopeLabel(n.scope)}",
                12f, Ui.INK_2).apply { setPadding(0, Ui.dp(this@MainActivity, 6), 0, 0) })
        })

        // 主题：跟随系统 / 浅色 / 深色，选中即切换并重建页面
        content.addView(Ui.sectionTitle(this, getString(R.string.me_sec_display)))
        val modes = listOf(ThemeMode.SYSTEM, ThemeMode.LIGHT, ThemeMode.DARK)
        // The selected index is the current mode's position in modes. Picking a mode stores it and
        // calls recreate() so the whole activity is themed again.
        content.addView(Ui.segmented(this, modes.map { Theme.labelOf(it) }, modes.indexOf(Theme.currentMode())) { idx ->
            haptic(); Theme.setMode(this, modes[idx]); recreate()
        })
        content.addView(Ui.note(this, getString(R.string.me_theme_hint)))

        // 皮肤：场景预设快切 + 全部皮肤列表
        content.addView(Ui.sectionTitle(this, getString(R.string.me_sec_skin)))
        content.addView(Ui.note(this, getString(R.string.skin_hint)))
        content.addView(Ui.subTitle(this, getString(R.string.skin_scene_presets)))
        // 横排等宽 chip（weight=1）
        val llScene = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Each preset pair is destructured into label and skin. The active preset gets a check
        // mark and the brand chip style.
        Skin.SCENE_PRESETS.forEachIndexed { idx, (label, skin) ->
            val isActive = skin == activeSkin
            val chip = Ui.chip(this, if (isActive) "✓ $label" else label,
                if (isActive) Ui.ChipStyle.BRAND else Ui.ChipStyle.PLAIN)
            chip.isClickable = true
            chip.minimumHeight = Ui.dp(this, 44)
            chip.gravity = Gravity.CENTER
            chip.setOnClickListener {
                if (skin == activeSkin) return@setOnClickListener   // 已选不重复触发
                haptic()
                SkinState.set(this, skin)
                // savedTab is set before recreate() so the new instance reopens the current tab.
                // onCreate falls back to the first tab if the new skin lacks it.
                savedTab = activeTab
                recreate()
            }
            // Width 0 with weight 1 gives chips of equal width. An 8dp start margin separates
            // every chip except the first.
            llScene.addView(chip, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                if (idx > 0) marginStart = Ui.dp(this@MainActivity, 8)
            })
        }
        content.addView(llScene)
        content.addView(Ui.note(this, getString(R.string.skin_scene_hint)))
        val skinCard = Ui.skinCard(this)
        // Dividers go only between rows, never before the first.
        Skin.entries.forEachIndexed { idx, s ->
            if (idx > 0) skinCard.addView(Ui.skinDivider(this))
            skinCard.addView(skinOptionRow(s))
        }
        content.addView(skinCard)
        // 说明当前皮肤来源：采纳推荐（附推荐理由）或用户已保存
        val using = if (usingRecommendation()) {
            // When no skin has been saved, the role's recommendation reason is appended after " ·
            // ", but only if it is non-blank.
            getString(R.string.skin_saved_no) +
                (Skin.reasonFor(nav?.roleId)?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: "")
        } else getString(R.string.skin_saved_yes)
        content.addView(Ui.note(this, using))

        // 可见/不可见权限汇总
        content.addView(Ui.sectionTitle(this, getString(R.string.me_sec_perm)))
        content.addView(Ui.card(this).apply {
            addView(Ui.text(this@MainActivity, getString(R.string.nav_head_desc), 12f, Ui.INK_2))
            // The visible count is shown against platformItems plus scrmTotal as the total.
            addView(Ui.chips(this@MainActivity, listOf(
                Ui.chip(this@MainActivity, getString(R.string.nav_scope_label, scopeLabel(n.scope)), Ui.ChipStyle.BRAND),
                Ui.chip(this@MainActivity, getString(R.string.nav_role_label, n.roleId ?: getString(R.string.nav_role_none))),
                Ui.chip(this@MainActivity, getString(R.string.nav_visible_count, n.visibleCount, n.platformItems.size + n.scrmTotal)),
            )))
            // 优先显示后端附注，其次显示不可见计数
            val noteMsg = if (n.note.isNotBlank()) n.note
                else if (n.hiddenCount > 0) getString(R.string.nav_hidden_count, n.hiddenCount) else ""
            if (noteMsg.isNotBlank()) addView(Ui.note(this@MainActivity, "ℹ️ $noteMsg"))
        })

        // 不可见入口逐项列出原因（套餐 / 角色）
        if (n.hiddenItems.isNotEmpty()) {
            content.addView(Ui.sectionTitle(this, getString(R.string.nav_hidden_sec, n.hiddenItems.size)))
            content.addView(Ui.card(this).apply {
                for (h in n.hiddenItems) {
                    // Any reason other than "plan" is shown as a role reason, and only plan
                    // reasons get the plan flag on the row.
                    val reasonText = if (h.reason == "plan") getString(R.string.nav_reason_plan) else getString(R.string.nav_reason_role)
                    addView(Ui.hiddenRow(this@MainActivity, h.label, reasonText, h.reason == "plan"))
                }
                addView(Ui.note(this@MainActivity, getString(R.string.nav_hidden_note)))
            })
        }

        // 应用更新：入口 → UpdateActivity
        content.addView(Ui.sectionTitle(this, "应用更新"))
        content.addView(Ui.card(this).also { card ->
            val (vn, vc) = Updater.currentVersion(this)
            // Opens UpdateActivity with true, the same value the launch dialog passes as
            // autoCheck.
            card.addView(Ui.row(this, "检查更新", "当前版本 $vn（$vc）", Ui.text(this, "›", 18f, Ui.CHEVRON), false).apply {
                setOnClickListener { UpdateActivity.start(this@MainActivity, true) }
            })
        })

        // 服务器地址
        content.addView(Ui.sectionTitle(this, getString(R.string.me_sec_server)))
        content.addView(Ui.card(this).apply {
            addView(Ui.fieldLabel(this@MainActivity, getString(R.string.me_server)))
            // baseUrl is read live from the session, and a blank value shows a dash.
            val base = App.session.baseUrl
            addView(Ui.text(this@MainActivity, base.ifBlank { "—" }, 12f, Ui.INK_2))
            addView(Ui.text(this@MainActivity, getString(R.string.login_server_hint), 11.5f, Ui.INK_3).apply {
                setLineSpacing(0f, 1.7f)
                setPadding(0, Ui.dp(this@MainActivity, 6), 0, 0)
            })
        })

        content.addView(Ui.sectionTitle(this, getString(R.string.me_sec_more)))
        content.addView(Ui.btnOutline(this, getString(R.string.action_logout)) { confirmLogout() })
    }

    /** 皮肤列表行：色码 + 名 + 当前/推荐标记 + 标语 + 场景，点击切换。 */
    private fun skinOptionRow(s: Skin): LinearLayout {
        val active = s == activeSkin
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            isClickable = true
            minimumHeight = Ui.dp(this@MainActivity, 44)
            setPadding(0, Ui.dp(this@MainActivity, 8), 0, Ui.dp(this@MainActivity, 8))
            // The active row gets a rounded primaryLight background with a primary border of width
            // 1; other rows get no background.
            if (active) background = Ui.rounded(currentPalette.primaryLight, 12, currentPalette.primary, 1)
            setOnClickListener {
                // Tapping the skin that is already active does nothing, so it causes no
                // recreate().
                if (active) return@setOnClickListener
                haptic()
                SkinState.set(this@MainActivity, s)   // 用户显式选定
                savedTab = activeTab
                recreate()
            }
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(Ui.chip(this@MainActivity, s.schemeCode, Ui.ChipStyle.BRAND))
                addView(Ui.text(this@MainActivity, (if (active) "✓ " else "") + s.label, 14.5f, Ui.INK, bold = true)
                    .apply { setPadding(Ui.dp(this@MainActivity, 10), 0, 0, 0) },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // The current marker takes priority: a skin that is both active and recommended
                // shows only "current".
                if (active) addView(Ui.chip(this@MainActivity, getString(R.string.skin_current)))
                else if (recommendedSkin() == s) addView(Ui.chip(this@MainActivity, getString(R.string.skin_recommended)))
            })
            addView(Ui.text(this@MainActivity, s.tagline, 12f, Ui.INK_2)
                .apply { setPadding(0, Ui.dp(this@MainActivity, 4), 0, 0) })
            addView(Ui.text(this@MainActivity, getString(R.string.skin_scene, s.scene), 11.5f, if (active) Ui.INK_2 else Ui.INK_3)
                .apply { setPadding(0, Ui.dp(this@MainActivity, 2), 0, 0) })
        }
    }

    /** 当前角色的推荐皮肤；无导航数据、无角色或角色无推荐时为 null。 */
    private fun recommendedSkin(): Skin? =
        nav?.roleId?.takeIf { Skin.hasRoleRecommendation(it) }?.let { Skin.recommendFor(it) }

    /**
     * Unknown scopes are shown as they are, and a blank scope shows a dash.
     */
    private fun scopeLabel(scope: String): String = when (scope) {
        "platform" -> getString(R.string.nav_scope_platform)
        "tenant" -> getString(R.string.nav_scope_tenant)
        "customer" -> getString(R.string.nav_scope_customer)
        else -> scope.ifBlank { "—" }
    }

    /** 一个入口行（副标题为 [ActionLabels] 汇总的可用操作）。 */
    private fun itemRow(item: NavItem, scrm: Boolean): LinearLayout {
        // A null summary leaves sub null as well, so the row has no subtitle.
        val actions = ActionLabels.summary(this, item.actions)
        val sub = actions?.let { getString(R.string.nav_actions_prefix, it) }
        val row = Ui.row(this, item.label, sub)
        // The row adds no haptic of its own; open() triggers it.
        row.setOnClickListener { open(item, scrm) }
        return row
    }

    /** 入口分发：SCRM 走 [openScrm]；平台按 [Catalog.PLATFORM] 的专属页或列表打开，未映射则明示。 */
    private fun open(item: NavItem, scrm: Boolean) {
        haptic()
        // SCRM items never consult Catalog.PLATFORM; openScrm routes them by collection name.
        if (scrm) { openScrm(item); return }
        // Platform specs are looked up by item id, and a missing spec shows the not-mapped dialog.
        val spec = Catalog.PLATFORM[item.id]
        if (spec == null) {
            notMapped(item.label, "该入口在移动端尚未映射"); return
        }
        // A special kind takes precedence over any list in the same spec, and every kind returns
        // after it is handled.
        spec.special?.let { kind ->
            when (kind) {
                Catalog.Special.DASHBOARD -> startActivity(Intent(this, DashboardActivity::class.java))
                Catalog.Special.SCRM_HOME -> {
                    // 皮肤没有底栏时无 SCRM 页签可切，改开目录页
                    if (activeSkin.tabKeys.isEmpty()) { DirectoryActivity.startFrom(this, DirectoryActivity.MODE_SCRM); return }
                    // This switches tabs in place, in the same order as a tab click: activeTab and
                    // savedTab first, then the bar, then the content.
                    activeTab = TAB_SCRM; savedTab = TAB_SCRM; renderTabs(); renderCurrent()
                }
                Catalog.Special.SETTINGS -> startActivity(Intent(this, SettingsActivity::class.java))
                Catalog.Special.RESOURCES -> DirectoryActivity.startFrom(this, DirectoryActivity.MODE_RESOURCES)
                // NONE still opens the directory screen, in analytics mode.
                Catalog.Special.NONE -> DirectoryActivity.startFrom(this, DirectoryActivity.MODE_ANALYTICS)
            }
            return
        }
        val list = spec.list
        // A spec with neither a special kind nor a list shows the dialog.
        if (list == null) {
            notMapped(item.label, "该入口暂无列表视图")
            return
        }
        // 带上该条目的可用操作
        ListActivity.start(this, list.copy(actions = item.actions))
    }

    /**
     * SCRM 条目分发：按条目 id、再按 `module` 查 [Catalog.MODULE_COLLECTION] 得集合名；
     * 查不到则用 [notMapped] 说明该模块在移动端的呈现方式。
     */
    private fun openScrm(item: NavItem) {
        // The collection is looked up by item id first, then by module. For example, an id missing
        // from the map whose module is present uses the module's collection. An empty string means
        // the item is unmapped.
        val collection = Catalog.MODULE_COLLECTION[item.id]
            ?: Catalog.MODULE_COLLECTION[item.module]
            ?: ""
        if (collection.isEmpty()) {
            // The hint lookup follows the same id-then-module order and ends in a generic fallback
            // text.
            notMapped(item.label, Catalog.SCRM_SPECIAL_HINT[item.id]
                ?: Catalog.SCRM_SPECIAL_HINT[item.module]
                ?: "该模块在移动端以配置/聚合形式呈现")
            return
        }
        // The spec is built here rather than taken from the catalog. It passes
        // Contract.collection(collection) as the second argument and an empty third argument,
        // scopes writes to SCRM on the same collection, and carries the item's actions.
        ListActivity.start(
            this,
            Catalog.ListSpec(
                item.label,
                Contract.collection(collection),
                "",
                writeCollection = collection,
                writeScope = WriteScope.SCRM,
                actions = item.actions,
            ),
        )
    }

    /** 说明该入口在移动端的呈现方式。 */
    private fun notMapped(label: String, why: String) {
        // The dialog has a single dismiss button, and closing it triggers nothing else.
        Ui.dialog(this)
            .setTitle(label)
            .setMessage(why + "\n\n说明：移动端与平台端**共用同一批接口与同一套权限**，差异只在「界面与交互形式」；未做专属页面的模块在此如实标注，不会静默失效。")
            .setPositiveButton("知道了", null).show()
    }
}

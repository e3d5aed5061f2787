/*
 * Covers the dashboard, directory, settings, open-site and in-app update screens against the
 * server's real data. The expected numbers come from the same API, so a KPI must equal the "total"
 * of the matching list endpoint. Small helpers find adjacent texts, open a directory from a bare
 * host activity, follow a directory row into its list, and pick a clickable button by its text
 * prefix. The update tests hold the server's monitor to freeze a download mid-way, then check the
 * saved file's size and SHA-256 against the version record before installing.
 */
package com.elrotor.scrm_admin

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.elrotor.scrm_admin.core.App
import com.elrotor.scrm_admin.model.Catalog
import com.elrotor.scrm_admin.ui.DashboardActivity
import com.elrotor.scrm_admin.ui.DirectoryActivity
import com.elrotor.scrm_admin.ui.FormActivity
import com.elrotor.scrm_admin.ui.ListActivity
import com.elrotor.scrm_admin.ui.MainActivity
import com.elrotor.scrm_admin.ui.SettingsActivity
import com.elrotor.scrm_admin.ui.UpdateActivity
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

class ScreensTest : AppTest() {

    /** True when [a] shows the texts [s] one right after another (e.g. a row's label and value). */
    private fun adjacent(a: Activity, vararg s: String) = texts(root(a)).windowed(s.size).any { it == s.toList() }

    /**
     * The "total" field of a list endpoint gives the count a KPI on the screen must show.
     */
    private fun total(path: String) = App.api.get(path).json()!!.getInt("total")

    /**
     * A bare host starts the directory, which is then launched from the intent it sent.
     */
    private fun openDirectory(mode: String): DirectoryActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        DirectoryActivity.startFrom(host, mode)
        return launch(DirectoryActivity::class.java, nextStarted(host))
    }

    /** Clicks the row [label] in [dir], launches the ListActivity it starts and waits for its loaded title. */
    private fun openList(dir: Activity, label: String, title: String = label): ListActivity {
        // The wait also stops on "加载失败", so a failed load returns here and the caller's assertion
        // reports it.
        click(dir, label)
        val i = nextStarted(dir)!!
        assertEquals(ListActivity::class.java.name, i.component!!.className)
        val l = launch(ListActivity::class.java, i)
        waitUntil("$title list in ${texts(root(l))}") { texts(root(l)).any { it.startsWith("$title（") } || hasText(l, "加载失败") }
        return l
    }

    /**
     * single() fails unless exactly one clickable TextView starts with the text.
     */
    private fun button(a: Activity, text: String) = find(root(a), TextView::class.java) { it.isClickable && it.text.startsWith(text) }.single()

    // ---- 1. dashboard ----

    @Test
    fun dashboardShowsPlatformAndScrmKpis() {
        signIn()
        val a = launch(DashboardActivity::class.java)
        waitText(a, "联系人 · 总数")
        // Each KPI value sits right after its label and equals the server's total for that
        // collection.
        assertTrue(adjacent(a, "客户", total("/api/data/customers").toString()))
        assertTrue(adjacent(a, "工单", total("/api/data/tickets").toString()))
        assertTrue(adjacent(a, "联系人 · 总数", total("/api/scrm/contacts").toString()))
        assertTrue(hasText(a, "联系人 · 近 7 日活跃"))
        // The new-customer stage shows the full contact total followed by "  100%", so every
        // contact counts as new.
        assertTrue(adjacent(a, "新客", total("/api/scrm/contacts").toString(), "  100%"))
        for (stage in listOf("意向", "成交", "复购")) assertTrue(stage, texts(root(a)).contains(stage))
        assertFalse(hasText(a, "取数失败"))
    }

    @Test
    fun dashboardBodyThatIsNotJsonShowsFetchFailure() {
        // A loopback server on a free port (port 0) answers every path with 200 and an HTML body,
        // so parsing it as JSON fails.
        val junk = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> val b = "<html>not json</html>".toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
            start()
        }
        try {
            App.session.baseUrl = "http://127.0.0.1:${junk.address.port}"
            val a = launch(DashboardActivity::class.java)
            // Both overview sections report their fetch failure, and the data-source line is never
            // shown.
            waitText(a, "取数失败（私域概览）")
            assertTrue(hasText(a, "取数失败（平台概览）"))
            assertFalse(hasText(a, "数据来源"))
        } finally { junk.stop(0) }
    }

    // ---- 2. directories ----

    @Test
    fun resourceRowsOpenTheirListsAndARecordCanBeAdded() {
        signIn()
        val dir = openDirectory(DirectoryActivity.MODE_RESOURCES)
        for ((label, spec) in Catalog.RESOURCE_SPECS) {
            val l = openList(dir, label, spec.title)
            assertFalse(label, hasText(l, "加载失败"))
        }
        // A controller is kept here, unlike openList, so the list can be paused and resumed after
        // the form closes.
        val c = Robolectric.buildActivity(ListActivity::class.java, run { click(dir, "白皮书下载"); nextStarted(dir) }).setup()
        val list = c.get()
        waitText(list, "2025 私域增长白皮书")
        // The count goes from 3 to 4 once the added record appears after resume.
        assertTrue(hasText(list, "白皮书下载（3）"))
        find(root(list), View::class.java) { it.contentDescription == "新增" }.single().performClick()
        val form = launch(FormActivity::class.java, nextStarted(list))
        // The first enabled input takes the title; disabled inputs are skipped.
        find(root(form), EditText::class.java) { it.isEnabled }.first().setText("测试白皮书 A")
        click(form, "保存")
        waitUntil("form saved") { form.isFinishing }
        c.pause().resume()
        waitText(list, "测试白皮书 A")
        assertTrue(hasText(list, "白皮书下载（4）"))
    }

    @Test
    fun scrmModulesOpenTheirListsOrShowTheirHint() {
        signIn()
        val dir = openDirectory(DirectoryActivity.MODE_SCRM)
        // The modules of all flow stages are gathered and de-duplicated; only those mapped to a
        // non-empty collection are expected to open a list.
        val modules = Catalog.FLOW_STAGES.flatMap { it.second }.distinct()
        for (m in modules.filter { Catalog.MODULE_COLLECTION[it].orEmpty().isNotEmpty() }) {
            val label = Catalog.MODULE_LABELS.getValue(m)
            val l = openList(dir, label)
            assertFalse("$m: ${texts(root(l))}", hasText(l, "加载失败"))
        }
        val channels = openList(dir, "渠道码")
        assertTrue(hasText(channels, "门店前台海报码"))
        // An overview module with no list shows its hint as a toast and starts nothing.
        click(dir, "总览看板")
        assertEquals(Catalog.SCRM_SPECIAL_HINT["overview"], ShadowToast.getTextOfLatestToast())
        assertNull(nextStarted(dir))
    }

    @Test
    fun analyticsDimensionsOpenListsOfRows() {
        signIn()
        val dir = openDirectory(DirectoryActivity.MODE_ANALYTICS)
        for ((label, _) in Catalog.ANALYTICS_DIMS) {
            val l = openList(dir, label)
            assertFalse(label, hasText(l, "加载失败"))
            // Each analytics list must hold rows, so its title count is never 0.
            assertFalse(label, texts(root(l)).contains("$label（0）"))
        }
        assertTrue(hasText(openList(dir, "经营总览"), "客户 · "))
    }

    // ---- 3. settings ----

    private fun openSettings(): Pair<SettingsActivity, List<EditText>> {
        // The wait lasts until the Android card is built; the inputs come back in screen order:
        // app name, package name, AppKey.
        val a = launch(SettingsActivity::class.java)
        waitText(a, "Android 平台")
        return a to find(root(a), EditText::class.java)
    }

    @Test
    fun settingsFormFillsValidatesAndSaves() {
        signIn()
        val (a, f) = openSettings()
        assertEquals(listOf("搭子私域管理", "com.elrotor.scrm_admin", "3f2a9c1b7d4e5f60a1b2c3d4"), f.map { it.text.toString() })
        assertTrue(find(root(a), CheckBox::class.java).single().isChecked)

        val save = "保存 Android 平台配置"
        // With the Android platform enabled (the checkbox is checked), an empty app name fails
        // validation with both an inline message and a toast.
        f[0].setText("")
        click(a, save)
        assertTrue(hasText(a, "启用 Android 平台时「Android 应用名」必填"))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("校验未通过"))
        // A package name whose first segment starts with a digit is rejected.
        f[0].setText("私域助手"); f[1].setText("1bad.pkg")
        click(a, save)
        assertTrue(hasText(a, "包名格式不正确"))
        // 23 hex characters fail the 24-character AppKey rule.
        f[1].setText("com.example.app"); f[2].setText("0123456789abcdef0123456")
        click(a, save)
        assertTrue(hasText(a, "AppKey 须为 24 位十六进制"))
        // After three failed saves the server still holds the original app name.
        assertEquals("搭子私域管理", App.api.get("/api/admin/integrations").json()!!.getJSONObject("data").getJSONObject("jpush").getString("androidAppName"))

        // Surrounding spaces are trimmed, and upper-case hex is accepted and stored as typed.
        f[2].setText("  0123456789ABCDEF01234567 ")
        click(a, save)
        waitText(a, "已保存")
        assertEquals(listOf("私域助手", "com.example.app", "0123456789ABCDEF01234567"), f.map { it.text.toString() })
        val jp = App.api.get("/api/admin/integrations").json()!!.getJSONObject("data").getJSONObject("jpush")
        assertEquals("com.example.app", jp.getString("androidPackageName"))
        assertEquals("0123456789ABCDEF01234567", jp.getString("appKey"))
    }

    @Test
    fun settingsReadOnlyCardsMaskSecrets() {
        signIn()
        val (a, _) = openSettings()
        assertTrue(adjacent(a, "smsProvider", "aliyun"))
        assertTrue(adjacent(a, "wecomCorpId", "ww6f2c8a91d3b4e570"))
        // A secret is shown as bullets plus its last four characters, and the full value never
        // appears.
        assertTrue(adjacent(a, "wecomAgentSecret", "••••7035"))
        assertTrue(adjacent(a, "archiveRetentionDays", "180"))
        assertTrue(adjacent(a, "archiveSecretKey", "••••8e03"))
        assertTrue(adjacent(a, "stages", "新客 → 意向 → 成交 → 复购"))
        assertTrue(adjacent(a, "webhookToken", "••••c0b3"))
        assertFalse(hasText(a, "wsec_b81f6e2a9c4d7035"))
        assertFalse(hasText(a, "取数失败"))
    }

    @Test
    fun settingsSaveIsDisabledForOps() {
        signIn("ops", "Ops@123")
        val (a, _) = openSettings()
        val save = button(a, "保存 Android 平台配置")
        // The button is disabled once the permissions load, which is asynchronous, hence the wait.
        waitUntil("save disabled") { !save.isEnabled }
        assertTrue(hasText(a, "只读：当前账号无「设置中心」写权限"))
    }

    // ---- 4. open site ----

    private fun openSiteButton(a: Activity) = find(root(a), View::class.java) { it.contentDescription == "打开站点" }.single()

    @Test
    fun headerHomeOpensSiteInBrowser() {
        signIn()
        val a = launch(MainActivity::class.java)
        openSiteButton(a).performClick()
        val i = nextStarted(a)!!
        assertEquals(Intent.ACTION_VIEW, i.action)
        // The site opens in a browser by ACTION_VIEW on the server address followed by
        // /index.html.
        assertEquals("${server.baseUrl}/index.html", i.dataString)
    }

    @Test
    fun headerHomeWithoutServerAddressOnlyToasts() {
        signIn()
        val a = launch(MainActivity::class.java)
        // The address is cleared after launch, so the click only shows a toast and starts nothing.
        App.session.baseUrl = ""
        openSiteButton(a).performClick()
        assertEquals(a.getString(R.string.site_unavailable), ShadowToast.getTextOfLatestToast())
        assertNull(nextStarted(a))
    }

    // ---- 5. in-app update ----

    @Test
    fun firstMainLaunchOffersUpdate() {
        signIn()
        // Clearing the checked flag makes this launch query for an update again.
        setUpdateChecked(false)
        val a = launch(MainActivity::class.java)
        // runCatching treats a failing latestDialog() as "not shown yet".
        waitUntil("update dialog") { runCatching { latestDialog().isShowing }.getOrDefault(false) }
        val t = dialogText(latestDialog())
        assertTrue(t, "发现新版本" in t && "1.0.4" in t)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(UpdateActivity::class.java.name, nextStarted(a)!!.component!!.className)
    }

    private fun startDownload(): UpdateActivity {
        ShadowStatFs.registerStats(app.cacheDir, 1000, 1000, 1000) // Robolectric reports 0 free bytes otherwise
        val a = launch(UpdateActivity::class.java)
        waitText(a, "发现新版本")
        // Holding the stand-in's monitor keeps the .apk request waiting, so the progress state can be seen.
        synchronized(server) {
            button(a, "立即更新").performClick()
            // While the lock is held the screen shows the downloading state at 0% with one
            // progress bar.
            assertTrue(texts(root(a)).toString(), hasText(a, "正在下载…") && hasText(a, "0%"))
            assertEquals(1, find(root(a), ProgressBar::class.java).size)
        }
        return a
    }

    @Test
    fun updateDownloadsVerifiesAndInstalls() {
        val a = startDownload()
        waitText(a, "下载完成，可安装")
        // The download lands in the cache's apk folder under a versioned name.
        val f = File(app.cacheDir, "apk/admin-1.0.4.apk")
        val latest = App.api.get("/api/app/version?app=admin").json()!!.getJSONObject("latest")
        // The file's size and lower-case hex SHA-256 must equal the server's version record.
        assertEquals(latest.getLong("size"), f.length())
        assertEquals(latest.getString("sha256"), MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) })

        // Installs are allowed, so the install button starts the installer intent at once.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        button(a, "安装").performClick()
        val i = nextStarted(a)!!
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        assertEquals("content", i.data!!.scheme)
        assertEquals("${app.packageName}.fileprovider", i.data!!.authority)
        // The installer receives a FileProvider content uri with a read grant.
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(hasText(a, "已调起系统安装器"))

        // A fresh screen finds the verified file and offers to install it again.
        val again = launch(UpdateActivity::class.java)
        assertTrue(hasText(again, "上次已下载完成"))
        assertTrue(button(again, "安装").isEnabled)
    }

    @Test
    fun corruptedDownloadFailsVerification() {
        // The server now serves altered bytes, so the hash check fails: the file is deleted, retry
        // is enabled, and a later screen offers no finished download.
        server.corruptApk()
        val a = startDownload()
        waitText(a, "安装包校验失败")
        assertTrue(button(a, "重试").isEnabled)
        assertFalse(File(app.cacheDir, "apk/admin-1.0.4.apk").exists())
        assertFalse(hasText(launch(UpdateActivity::class.java), "上次已下载完成"))
    }
}

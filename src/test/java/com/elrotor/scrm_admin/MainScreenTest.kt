/*
 * Drives MainActivity under each skin and checks what its home layouts, tabs and entries show and
 * which screens they start. openMain signs in and saves the skin through SkinState before
 * launching, so the activity is built with that skin. It then waits for any of three texts, which
 * together cover the menu layouts. openedList checks that the started intent targets ListActivity,
 * launches it and waits for a row text. Other tests cover search filtering, theme and skin
 * switching on the 我的 tab, redirecting on a rejected token, and hidden entries with their reasons.
 */
package com.elrotor.scrm_admin

import android.widget.EditText
import com.elrotor.scrm_admin.core.App
import com.elrotor.scrm_admin.ui.DARK_PALETTE
import com.elrotor.scrm_admin.ui.ListActivity
import com.elrotor.scrm_admin.ui.LoginActivity
import com.elrotor.scrm_admin.ui.MainActivity
import com.elrotor.scrm_admin.ui.Skin
import com.elrotor.scrm_admin.ui.SkinState
import com.elrotor.scrm_admin.ui.Theme
import com.elrotor.scrm_admin.ui.ThemeMode
import com.elrotor.scrm_admin.ui.currentPalette
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class MainScreenTest : AppTest() {

    /** Signs in, saves [skin] as the user's choice and opens the main screen once the menu shows. */
    private fun openMain(skin: Skin, user: String = "admin", pass: String = "Admin@123"): MainActivity {
        signIn(user, pass)
        SkinState.set(app, skin)
        val a = launch(MainActivity::class.java)
        // The skin banner, the SCRM group and the platform group cover the layouts, because any
        // one appears once the menu has loaded.
        waitUntil("menu") { hasText(a, "当前皮肤") || hasText(a, "私域运营") || hasText(a, "平台管理") }
        return a
    }

    /** Opens the list screen that [a] started and waits for its rows. */
    private fun openedList(a: MainActivity, rowText: String): ListActivity {
        val intent = nextStarted(a)!!
        assertEquals(ListActivity::class.java.name, intent.component!!.className)
        return launch(ListActivity::class.java, intent).also { waitText(it, rowText) }
    }

    @Test
    fun eachSkinRendersTheMenuInItsHomeMode() {
        // Each skin maps to texts that only its home mode shows; the trailing comments name that
        // mode.
        val marks = mapOf(
            Skin.S1 to listOf("平台管理", "客户运营", "联系人", "可执行：查看"),   // LINEAR_GROUPS
            Skin.S2 to listOf("核心指标", "常用入口", "暂无待办事项"),           // QUAD
            Skin.S3 to listOf("共 12 个匹配"),                                   // SEARCH_HUB
            Skin.S4 to listOf("核心指标", "SCRM", "平台"),                        // BENTO
            Skin.S5 to listOf("入口台账（39）", "可用操作", "归属"),              // REGISTER
            Skin.S6 to listOf("动态（14）", "渠道码", "仪表盘"),                  // TIMELINE
        )
        signIn()
        for ((skin, expected) in marks) {
            // The skin is saved before each launch, and the wait on the banner with scheme code
            // and label makes sure the new skin was applied before its marks are checked.
            SkinState.set(app, skin)
            val a = launch(MainActivity::class.java)
            waitText(a, "当前皮肤：${skin.schemeCode} ${skin.label}")
            for (t in expected) assertTrue("$skin: $t in ${texts(root(a))}", hasText(a, t))
        }
    }

    @Test
    fun searchHubFiltersAsYouType() {
        val a = openMain(Skin.S3)
        val search = find(root(a), EditText::class.java).single()
        // "租户" matches exactly one entry, and unrelated entries such as 渠道码 disappear from the
        // results.
        search.setText("租户")
        assertTrue(texts(root(a)).toString(), hasText(a, "共 1 个匹配") && hasText(a, "租户管理") && !hasText(a, "渠道码"))
        search.setText("不存在的入口")
        assertTrue(hasText(a, "没有匹配的入口"))
    }

    @Test
    fun scrmEntryOpensItsListWithData() {
        val a = openMain(Skin.S2)
        click(a, "私域")
        click(a, "联系人")
        openedList(a, "联系人（")
    }

    @Test
    fun customersTabPreviewsCustomers() {
        val a = openMain(Skin.S4)
        click(a, "客户")
        waitText(a, "客户名单（")
        assertTrue(hasText(a, "客户档案") && hasText(a, "客户运营"))
        click(a, "查看全部")
        openedList(a, "客户管理（")
    }

    @Test
    fun platformTabOpensPlatformLists() {
        val a = openMain(Skin.S2)
        click(a, "平台")
        // The platform tab shows a heading with its count of further entries (8).
        assertTrue(hasText(a, "更多平台功能（8）"))
        click(a, "租户管理")
        openedList(a, "租户管理（")
        click(a, "敏感词库")
        openedList(a, "敏感词库（")
    }

    @Test
    fun mineTabSwitchesThemeAndSkin() {
        signIn()
        SkinState.set(app, Skin.S2)
        // A controller is used so c.get() follows the activity through the recreate() that
        // switching the theme causes.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitText(c.get(), "核心指标")
        click(c.get(), "我的")
        click(c.get(), "始终深色")                   // recreate(): the rebuilt page stays on 我的
        assertEquals(ThemeMode.DARK, Theme.currentMode())
        assertEquals(DARK_PALETTE, currentPalette)
        waitText(c.get(), "场景预设")
        click(c.get(), "值班交接")                   // S6 has 我的 too
        // Picking a scene preset switches to S6 and saves it, and the page stays on 我的.
        assertEquals(Skin.S6, SkinState.current())
        assertTrue(SkinState.hasSaved(app))
        waitUntil("S6 on 我的") { hasText(c.get(), "动态") && hasText(c.get(), "场景预设") }
        click(c.get(), "私域")
        // The 私域 tab was last selected, but S3 has no such tab, so a fresh launch opens S3's first
        // tab, the search hub.
        SkinState.set(app, Skin.S3)                  // no 私域 tab: the skin's first tab opens
        waitText(launch(MainActivity::class.java), "共 12 个匹配")
    }

    @Test
    fun rejectedTokenSendsUserToLogin() {
        // The server rejects this token, so MainActivity finishes and starts the login screen.
        App.session.token = "expired"
        val a = launch(MainActivity::class.java)
        waitUntil("redirect") { a.isFinishing }
        assertEquals(LoginActivity::class.java.name, nextStarted(a)!!.component!!.className)
    }

    @Test
    fun hiddenEntriesShowTheirReason() {
        // The ops role sees fewer entries; 我的 lists the 14 hidden ones with their reasons (plan
        // not enabled, role lacks permission).
        val a = openMain(Skin.S2, "ops", "Ops@123")
        click(a, "我的")
        assertTrue(hasText(a, "不可见入口（14）"))
        assertTrue(hasText(a, "套餐未开通") && hasText(a, "角色无权限"))
        assertFalse(hasText(a, "当前使用角色推荐皮肤"))
    }
}

/*
 * Base activity that builds a fixed layout: a header bar with back and refresh buttons above a
 * scrolling vertical body. Subclasses fill the body only through onRefresh, which runs once at the
 * very end of onCreate and again on every refresh tap. reset swaps the body's contents for a
 * single loading message.
 */
package com.elrotor.scrm_admin.ui

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import com.elrotor.scrm_admin.R
import com.elrotor.scrm_admin.core.App

/**
 * 二级页面骨架：顶栏（返回 + 刷新）+ 可滚动的 [body]。视图建好后调用一次 [onRefresh]，
 * 顶栏刷新按钮再次调用它；[reset] 把 body 换成加载态。
 */
abstract class BaseScreen(private val screenTitle: String) : AppCompatActivity() {

    /**
     * Assigned in onCreate just before onRefresh first runs, so subclasses can use it from
     * onRefresh but not before super.onCreate.
     */
    protected lateinit var body: LinearLayout

    /** 拉取数据并重建 [body]。 */
    abstract fun onRefresh()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Views built below take the palette and skin current at the moment they are created, so
        // this setup has to run first.
        Theme.apply(this); SkinState.apply(this); App.init(this)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Ui.BG) }
        val header = Ui.headerBar(this, screenTitle,
            Ui.iconButton(this, "←", getString(R.string.action_back)) { finish() },
            listOf(Ui.iconButton(this, "⟳", getString(R.string.action_refresh)) { onRefresh() }))
        root.addView(header)
        body = Ui.wrap(this)
        root.addView(ScrollView(this).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        Ui.applySystemBarInsets(this, root, header)
        // Called last, so the body, the header and the insets listener all exist before the
        // subclass starts filling the body.
        onRefresh()
    }

    /** 清空 body，显示加载态。 */
    protected fun reset() {
        // Existing children are removed first, so the loading message is the only view left until
        // the subclass adds new content.
        body.removeAllViews()
        body.addView(Ui.state(this, getString(R.string.state_loading)))
    }
}

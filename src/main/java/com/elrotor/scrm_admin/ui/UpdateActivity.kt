/*
 * Runs the app update screen as a small state machine that goes from check to download with
 * progress to install. Each action sets the state fields and calls render, which rebuilds the
 * whole content area; the check and download calls run in lifecycleScope and call render again
 * when they finish. If Updater.loadPending returns an earlier download in onCreate, the screen
 * goes straight to READY. Download progress only touches the progress bar and its label through
 * updateProgressUi. The main button's label and action come from the current state, and
 * failedStage decides which step retry repeats.
 */
package com.elrotor.scrm_admin.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.elrotor.scrm_admin.R
import com.elrotor.scrm_admin.core.App
import com.elrotor.scrm_admin.core.Updater

import java.io.File

import kotlinx.coroutines.launch

/**
 * 应用更新页：检查 → 下载（进度）→ 安装。
 */
class UpdateActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra read in onCreate with a default of true, so a launch without this extra
         * checks automatically.
         */
        const val K_AUTO_CHECK = "auto_check"   // 启动参数：自动检查（默认 true）
        /**
         * Passing autoCheck = false opens the screen in IDLE, where nothing runs until the check
         * button is tapped.
         */
        fun start(ctx: Context, autoCheck: Boolean = true) {
            ctx.startActivity(Intent(ctx, UpdateActivity::class.java).apply { putExtra(K_AUTO_CHECK, autoCheck) })
        }
    }

    private lateinit var root: LinearLayout
    private lateinit var bar: LinearLayout          // header，含系统栏内边距
    private lateinit var content: LinearLayout      // 中部内容区（可滚动）
    /**
     * Assigned only when render builds the DOWNLOADING view; reading this lateinit before that
     * throws, and the try in updateProgressUi absorbs that.
     */
    private lateinit var pb: ProgressBar
    /**
     * Set back to null on every render, so a late progress callback cannot write into a label that
     * is no longer shown.
     */
    private var tvProgress: TextView? = null

    // —— 状态 ——
    private enum class State { IDLE, CHECKING, UP_TO_DATE, HAS_UPDATE, DOWNLOADING, READY, FAILED }
    private var state = State.IDLE
    private var statusText = ""        // 当前状态摘要（更新区顶部一行）
    private var errorText = ""         // FAILED 时的错误详情
    private var curName = "—"
    private var curCode = 0
    private var latest: Updater.Info? = null
    private var mustUpdate = false
    /**
     * Only download() sets "download"; install failures leave it unchanged, and any value other
     * than "download" makes retry run a check.
     */
    private var failedStage = ""       // "check" / "download"：决定按钮重试哪一步
    private var progressDone = 0L
    /**
     * Starts as info.size and is replaced only when the download callback reports a positive
     * total.
     */
    private var progressTotal = 0L
    /**
     * When this is non-null in FAILED, the main button offers install again instead of retry.
     */
    private var apkFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before any view is built and before render reads App.session.
        Theme.apply(this); SkinState.apply(this); App.init(this)

        val pair = Updater.currentVersion(this)
        curName = pair.first; curCode = pair.second

        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Ui.BG) }
        bar = Ui.headerBar(
            this, "应用更新",
            Ui.iconButton(this, "←", getString(R.string.action_back)) { onBackPressedDispatcher.onBackPressed() },
            emptyList()
        )
        root.addView(bar)
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@UpdateActivity, 16), Ui.dp(this@UpdateActivity, 10), Ui.dp(this@UpdateActivity, 16), Ui.dp(this@UpdateActivity, 28))
        }
        root.addView(ScrollView(this).apply { addView(content) })
        setContentView(root)
        Ui.applySystemBarInsets(this, root, bar)

        // 若上次已下载尚未安装，直接进入"就绪"态，免重复下载
        val pending = Updater.loadPending(this)
        // This branch returns before the auto-check, so a saved download is never checked again on
        // open; mustUpdate stays false here, so the required-update notice is not shown.
        if (pending != null) {
            latest = pending.first; apkFile = pending.second
            state = State.READY; statusText = "上次已下载完成，可直接安装"
            render(); return
        }
        // With automatic checking turned off the screen stays idle until the check button is tapped.
        if (intent.getBooleanExtra(K_AUTO_CHECK, true)) check() else render()
    }

    // —— 动作 ——
    private fun check() {
        // Rendering before launching shows a disabled "checking" button, so the check cannot be
        // started twice while it runs.
        state = State.CHECKING; statusText = "正在检查更新…"; render()
        lifecycleScope.launch {
            val r = Updater.check(this@UpdateActivity)
            // On failure latest is left unchanged; the release card stays hidden because render
            // shows it only in HAS_UPDATE, DOWNLOADING or READY.
            if (!r.ok) {
                state = State.FAILED; errorText = r.error ?: "检查失败"; failedStage = "check"
                render(); return@launch
            }
            latest = r.latest; mustUpdate = r.mustUpdate
            state = if (r.hasUpdate) State.HAS_UPDATE else State.UP_TO_DATE
            statusText = if (r.hasUpdate) "发现新版本" else "已是最新版本"
            render()
        }
    }

    private fun download() {
        // Returns without doing anything if no version info has been loaded yet.
        val info = latest ?: return
        // Seeding the total from info.size gives the bar a denominator before the first callback
        // arrives.
        state = State.DOWNLOADING; progressDone = 0; progressTotal = info.size; statusText = "正在下载…"; render()
        lifecycleScope.launch {
            try {
                // The callback only stores the counts and posts updateProgressUi to the UI thread;
                // it never calls a full render.
                val f = Updater.download(this@UpdateActivity, info) { done, total ->
                    progressDone = done; if (total > 0) progressTotal = total
                    runOnUiThread { updateProgressUi() }
                }
                apkFile = f
                // 持久化待安装信息：重开页面可直接安装，避免重下
                Updater.savePending(this@UpdateActivity, info, f)
                // failedStage is cleared so a later failure is not retried as a download.
                state = State.READY; statusText = "下载完成，可安装"; failedStage = ""; render()
            } catch (e: Updater.UpdateError) {
                // UpdateError messages are shown as they are; any other exception is shown only by
                // its class name.
                state = State.FAILED; errorText = e.message ?: "下载失败"; failedStage = "download"; render()
            } catch (e: Exception) {
                state = State.FAILED; errorText = "下载失败：" + e.javaClass.simpleName; failedStage = "download"; render()
            }
        }
    }

    private fun install() {
        val f = apkFile ?: return
        // Without install permission this shows a dialog and returns with the state unchanged, so
        // the user comes back and taps install again.
        if (!Updater.canInstall(this)) {
            Ui.dialog(this)
                .setTitle("需要安装权限")
                .setMessage("系统当前禁止本应用安装其他应用。\n请到「设置 › 安装未知应用」中允许本应用，然后回来点「安装」。")
                .setPositiveButton("去设置") { _, _ -> Updater.openInstallPermission(this) }
                .setNegativeButton("取消", null).show()
            return
        }
        try {
            // The state is not changed, so the button still offers install if the system installer
            // is dismissed.
            Updater.install(this, f)
            statusText = "已调起系统安装器，按提示完成安装"; render()
        } catch (e: Updater.UpdateError) {
            // apkFile is kept, so the FAILED button offers install again instead of retry.
            state = State.FAILED; errorText = e.message ?: "安装失败"; render()
        }
    }

    // —— 渲染：每次按当前状态整体重建内容区 ——
    private fun render() {
        content.removeAllViews(); tvProgress = null

        // ① 当前信息卡
        content.addView(Ui.sectionTitle(this, "当前版本"))
        val cur = Ui.card(this)
        cur.addView(Ui.text(this, "$curName（$curCode）", 14.5f, Ui.INK, true))
        // A blank base URL is shown as the "not set" placeholder instead of an empty line.
        val server = App.session.baseUrl
        cur.addView(Ui.text(this, "服务器：" + (if (server.isBlank()) "未设置" else server), 12f, Ui.INK_3).apply {
            setPadding(0, Ui.dp(this@UpdateActivity, 6), 0, 0)
        })
        content.addView(cur)

        // ② 更新动作区（状态摘要 + 主按钮 + 下载进度）
        content.addView(Ui.sectionTitle(this, "更新"))
        val act = Ui.card(this)
        act.addView(Ui.text(this, currentStatusLine(), 12f, Ui.INK_2))

        // The progress bar and label exist only in DOWNLOADING; pb is rebuilt on each render with
        // the current percentage.
        if (state == State.DOWNLOADING) {
            pb = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 100; progress = pct()
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this@UpdateActivity, 10)
                ).apply { topMargin = Ui.dp(this@UpdateActivity, 12) }
            }
            act.addView(pb)
            tvProgress = Ui.text(this, progressLine(), 12f, Ui.INK_3).apply {
                setPadding(0, Ui.dp(this@UpdateActivity, 8), 0, 0)
            }
            act.addView(tvProgress)
        }
        if (state == State.FAILED && errorText.isNotBlank()) {
            act.addView(Ui.text(this, errorText, 12f, Ui.DANGER_FG).apply {
                setPadding(0, Ui.dp(this@UpdateActivity, 10), 0, 0)
            })
        }
        act.addView(primaryButton())
        content.addView(act)

        // ③ 更新说明卡（仅在拿到新版本信息后显示）
        val info = latest
        // The release card needs both a known latest version and one of these three states.
        if (info != null && (state == State.HAS_UPDATE || state == State.DOWNLOADING || state == State.READY)) {
            content.addView(Ui.sectionTitle(this, "新版本 " + info.versionName))
            val log = Ui.card(this)
            val meta = buildString {
                append("版本号 ").append(info.versionCode)
                append("　·　").append(Updater.fmtMb(info.size))
                // take(10) keeps the first ten characters, for example the date part of an
                // ISO-8601 timestamp.
                if (info.publishedAt.isNotBlank()) append("　·　").append(info.publishedAt.take(10))
            }
            log.addView(Ui.text(this, meta, 12f, Ui.INK_3))
            if (mustUpdate) {
                log.addView(Ui.text(this, "此版本为必需更新", 12f, Ui.WARN_FG).apply {
                    setPadding(0, Ui.dp(this@UpdateActivity, 8), 0, 0)
                })
            }
            if (info.changelog.isNotEmpty()) {
                for (line in info.changelog) {
                    log.addView(Ui.text(this, "· " + line, 12f, Ui.INK_2).apply {
                        setPadding(0, Ui.dp(this@UpdateActivity, 8), 0, 0)
                    })
                }
            }
            if (info.sha256.isNotBlank()) {
                // Only the first 16 characters of the checksum are shown, followed by an ellipsis.
                log.addView(Ui.text(this, "校验 " + info.sha256.take(16) + "…", 11f, Ui.INK_3).apply {
                    setPadding(0, Ui.dp(this@UpdateActivity, 10), 0, 0)
                })
            }
            content.addView(log)
        }
    }

    private fun currentStatusLine(): String = when (state) {
        State.IDLE -> "尚未检查。点击下方按钮检查是否有新版本。"
        State.CHECKING -> "正在检查更新…"
        State.UP_TO_DATE -> "已是最新版本（$curName）"
        State.HAS_UPDATE -> (statusText.ifBlank { "发现新版本" }) + "（${latest?.versionName}）"
        State.DOWNLOADING -> statusText.ifBlank { "正在下载…" }
        State.READY -> statusText.ifBlank { "下载完成，可安装" }
        State.FAILED -> "操作未完成，请按下方提示处理后重试"
    }

    /** 主按钮：按状态切换文案与动作。 */
    private fun primaryButton(): Button {
        // A null action leaves the button disabled, as in CHECKING and DOWNLOADING.
        val (label, action) = when (state) {
            State.IDLE -> "检查更新" to { check() }
            State.CHECKING -> "检查中…" to null
            State.UP_TO_DATE -> "重新检查" to { check() }
            State.HAS_UPDATE -> "立即更新（${Updater.fmtMb(latest?.size ?: 0)}）" to { download() }
            State.DOWNLOADING -> "下载中…" to null
            State.READY -> "安装" to { install() }
            State.FAILED -> {
                // A file that was already downloaded takes priority, so an install failure never
                // leads to a new download.
                if (apkFile != null) "安装" to { install() } else "重试" to { retry() }
            }
        }
        return Button(this).apply {
            text = label; isAllCaps = false
            isEnabled = action != null
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this@UpdateActivity, 44)
            ).apply { topMargin = Ui.dp(this@UpdateActivity, 12) }
            // Safe call because disabled buttons carry a null action.
            setOnClickListener { action?.invoke() }
        }
    }

    /** 失败重试：下载失败→重下；检查失败→重查。 */
    private fun retry() {
        // latest is required because download() returns at once without it; in that case this
        // falls back to a check.
        if (failedStage == "download" && latest != null) download() else check()
    }

    // —— 进度 ——
    private fun pct(): Int {
        // A zero or unknown total gives 0% instead of dividing by zero.
        if (progressTotal <= 0) return 0
        // For example, 3,500,000 of 10,000,000 bytes gives 350,000,000 / 10,000,000 = 35;
        // 12,000,000 of 10,000,000 gives 120, which coerceIn clamps to 100.
        return ((progressDone * 100) / progressTotal).toInt().coerceIn(0, 100)
    }
    private fun progressLine(): String =
        "${pct()}%　${Updater.fmtMb(progressDone)} / ${Updater.fmtMb(progressTotal)}"
    private fun updateProgressUi() {
        // Ignores progress that is posted after the state has left DOWNLOADING.
        if (state != State.DOWNLOADING) return
        try { pb.progress = pct() } catch (_: Throwable) {}
        tvProgress?.text = progressLine()
    }
}

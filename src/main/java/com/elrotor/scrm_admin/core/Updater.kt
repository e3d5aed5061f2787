/*
 * Runs the in-app update flow in stages: `check` asks the server for the latest release,
 * `download` streams the APK into the cache and verifies it, and `install` hands the file to the
 * system installer. Both network calls build their URLs from `App.session.baseUrl`. `check`
 * returns failures as a Chinese message inside `Result`, while `download` and `install` throw
 * `UpdateError`. A downloaded APK can be recorded with `savePending` and later reused through
 * `loadPending`, which returns it only while its versionCode is above the installed one.
 */
package com.elrotor.scrm_admin.core

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.StatFs
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 应用内更新：
 *   检查 → 下载 APK（流式 + 进度 + SHA-256 校验）→ 系统安装器安装。
 *
 * App Key 固定为 "admin"；服务器地址取自 session。
 * 全部网络 IO 在 Dispatchers.IO；[check] 把异常转成中文错误文案，[download] 抛中文 [UpdateError]。
 */
object Updater {

    /**
     * Sent as the `app` query parameter of the version request in `check`.
     */
    const val APP_KEY = "admin"

    /** 最新版本（来自 GET /api/app/version 的 latest） */
    data class Info(
        val versionName: String,
        val versionCode: Int,
        val minSupportedCode: Int,
        val size: Long,               // 字节数
        val sha256: String,
        val url: String,              // 相对路径，拼 baseUrl
        val filename: String,
        val changelog: List<String>,
        val publishedAt: String,
        val force: Boolean,
    )

    /** [check] 的结果：既带可展示的错误文案，也带是否有更新 */
    data class Result(
        val latest: Info?,
        val hasUpdate: Boolean,
        val mustUpdate: Boolean,      // 必须更新
        val error: String? = null,    // 非 null=检查失败（中文原因）
    ) {
        /**
         * True whenever no error was set, even when `hasUpdate` is false.
         */
        val ok get() = error == null
    }

    /** 面向用户的中文错误（UI 直接展示 message） */
    class UpdateError(message: String) : Exception(message)

    /** 当前安装版本（名称 + 内部代码） */
    fun currentVersion(ctx: Context): Pair<String, Int> = runCatching {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        /**
         * On API 28+ the long version code is truncated to Int. Any failure in this block yields
         * "—" and 0, so `check` then reports versionCode=0.
         */
        val code = if (android.os.Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt()
        else @Suppress("DEPRECATION") pi.versionCode
        (pi.versionName ?: "—") to code
    }.getOrDefault("—" to 0)

    /**
     * 检查最新版本。无网/无服务器/超时返回 error=中文原因。
     * channel 固定 release。
     */
    suspend fun check(ctx: Context): Result = withContext(Dispatchers.IO) {
        val baseUrl = App.session.baseUrl
        // Returns before opening any connection.
        if (baseUrl.isBlank()) return@withContext Result(null, false, false, "未设置服务器地址")
        val code = currentVersion(ctx).second
        val url = baseUrl + "/api/app/version?app=$APP_KEY&versionCode=$code&channel=release"

        var conn: HttpURLConnection? = null
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8000
                readTimeout = 12000
                setRequestProperty("Accept", "application/json")
            }
            val status = conn.responseCode
            // The error stream can be null, and then `body` is an empty string.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

            if (status in 200..299) {
                // A malformed 2xx body throws `JSONException`, which the final generic catch turns
                // into "版本检查失败，请稍后重试".
                val json = JSONObject(body)
                val lj = json.optJSONObject("latest")
                    ?: return@withContext Result(null, false, false, "版本信息格式异常")
                val changelog = mutableListOf<String>()
                lj.optJSONArray("changelog")?.let { arr ->
                    for (i in 0 until arr.length()) changelog.add(arr.optString(i))
                }
                // Missing fields fall back to opt* defaults (empty string, 0 or false); only
                // `filename` gets "update.apk".
                val info = Info(
                    versionName = lj.optString("versionName"),
                    versionCode = lj.optInt("versionCode"),
                    minSupportedCode = lj.optInt("minSupportedCode"),
                    size = lj.optLong("size"),
                    sha256 = lj.optString("sha256"),
                    url = lj.optString("url"),
                    filename = lj.optString("filename", "update.apk"),
                    changelog = changelog,
                    publishedAt = lj.optString("publishedAt"),
                    force = lj.optBoolean("force"),
                )
                // `hasUpdate` and `mustUpdate` are read from the top-level object, not from
                // `latest`, and are false when absent.
                Result(info, json.optBoolean("hasUpdate"), json.optBoolean("mustUpdate"))
            } else {
                // Parsing here tolerates non-JSON bodies, which leave `err` empty and give the
                // HTTP status message. For example, a 404 with {"error":"NO_RELEASE"} and no
                // reason gives "暂无可更新的版本".
                val errJson = runCatching { JSONObject(body) }.getOrNull()
                val err = errJson?.optString("error").orEmpty()
                val reason = errJson?.optString("reason").orEmpty()
                val msg = when (err) {
                    "NO_RELEASE", "APK_NOT_PUBLISHED" ->
                        reason.ifBlank { "暂无可更新的版本" }
                    "UNKNOWN_APP" -> "服务端未配置该应用"
                    else -> "版本检查失败（HTTP $status）"
                }
                Result(null, false, false, msg)
            }
        } catch (e: java.net.UnknownHostException) {
            Result(null, false, false, "网络不可用：无法解析服务器地址")
        } catch (e: java.net.SocketTimeoutException) {
            Result(null, false, false, "网络超时：请检查网络后重试")
        } catch (e: java.net.ConnectException) {
            Result(null, false, false, "网络不可用：无法连接服务器，请检查网络后重试")
        } catch (e: IOException) {
            Result(null, false, false, "网络不稳定：连接已中断，请重试")
        } catch (e: Exception) {
            Result(null, false, false, "版本检查失败，请稍后重试")
        } finally {
            // Runs on every path, including the early returns inside the try.
            conn?.disconnect()
        }
    }

    /** 空闲空间（字节） */
    fun freeBytes(ctx: Context): Long = runCatching {
        // Measures the filesystem holding the cache directory. A failure returns 0, which makes
        // the space check in `download` fail.
        StatFs(ctx.cacheDir.absolutePath).availableBytes
    }.getOrDefault(0L)

    /**
     * 下载 APK 到缓存目录，流式反馈进度（读流增量回调 onProgress(已下载,总数)），
     * 下载完成做 SHA-256 校验，不一致删除并报错。返回 APK 文件。
     */
    suspend fun download(
        ctx: Context,
        info: Info,
        onProgress: (Long, Long) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        // 预检存储空间（需要约 size × 1.2，留 20% 安全余量）
        if (info.size > 0) {
            val free = freeBytes(ctx)
            // 20% margin. For example, size 50,000,000 needs 60,000,000 bytes, which `fmtMb` shows
            // as "57.2 MB".
            val need = (info.size * 1.2).toLong()
            if (free < need) throw UpdateError(
                "存储空间不足：需要约 ${fmtMb(need)}，当前可用 ${fmtMb(free)}"
            )
        }

        val dir = File(ctx.cacheDir, "apk").apply { mkdirs() }
        // `.name` drops any directory part, so "../../x.apk" becomes "x.apk"; blank, "." and ".."
        // fall back to "update.apk".
        val name = File(info.filename).name
            .takeUnless { it.isBlank() || it == "." || it == ".." } ?: "update.apk"
        val target = File(dir, name)
        // Canonical paths make sure the target sits directly inside the apk directory.
        if (target.canonicalFile.parentFile != dir.canonicalFile) throw UpdateError("安装包文件名无效")
        if (target.exists()) target.delete()

        // `info.url` is relative and is joined to the session baseUrl without a separator.
        val url = App.session.baseUrl + info.url
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10000
                readTimeout = 20000
            }
            val status = conn.responseCode
            // This `UpdateError` leaves the method unchanged through the first catch below.
            if (status !in 200..299) throw UpdateError("下载失败（HTTP $status）")

            // Content-Length is -1 when unknown, so `info.size` is used instead; `total` can be 0
            // if both are unknown.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: info.size
            var done = 0L
            var lastTick = 0L
            conn.inputStream.use { input ->
                target.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        // A return of -1 marks end of stream; 0 is treated the same way.
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        done += n
                        val now = System.currentTimeMillis()
                        // Reports progress at most every 100 ms. Because `lastTick` starts at 0,
                        // the first chunk always reports. The callback runs on an IO thread, so UI
                        // updates must switch threads.
                        if (now - lastTick >= 100) {
                            lastTick = now
                            onProgress(done, total)
                        }
                    }
                    // A final report guarantees the caller sees the full count even if the last
                    // chunk fell inside the 100 ms window.
                    onProgress(done, total)
                }
            }

            // 大小校验（快速失败，避免对残缺包算哈希）
            if (info.size > 0 && target.length() != info.size) {
                target.delete()
                throw UpdateError("下载不完整（${fmtMb(target.length())} / ${fmtMb(info.size)}），请重试")
            }
            // SHA-256 校验
            if (info.sha256.isNotBlank()) {
                val hash = sha256(target)
                if (!hash.equals(info.sha256, ignoreCase = true)) {
                    target.delete()
                    throw UpdateError("安装包校验失败（可能被截断或篡改），请重试")
                }
            }
            target
        } catch (e: UpdateError) {
            // Rethrown as is, so only the network exceptions below are mapped to new messages.
            throw e
        } catch (e: java.net.UnknownHostException) {
            throw UpdateError("网络不可用：请检查网络后重试")
        } catch (e: java.net.SocketTimeoutException) {
            throw UpdateError("下载超时：请重试")
        } catch (e: java.net.ConnectException) {
            throw UpdateError("网络不可用：无法连接服务器，请检查网络后重试")
        } catch (e: java.io.EOFException) {
            throw UpdateError("下载中断：连接被中断，请重试")
        } catch (e: IOException) {
            throw UpdateError("下载中断：网络不稳定，请重试")
        } finally {
            conn?.disconnect()
        }
    }

    internal fun sha256(f: File): String {
        // Reads in 64 KB blocks so large APKs are never held in memory.
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = ins.read(buf)
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // Produces 64 lowercase hex characters; the comparison in `download` ignores case.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** 检查是否可安装未知应用；否则可拉起授权设置页 */
    fun canInstall(ctx: Context): Boolean =
        if (android.os.Build.VERSION.SDK_INT >= 26) ctx.packageManager.canRequestPackageInstalls() else true

    /** 拉起「安装未知应用」授权设置页 */
    fun openInstallPermission(ctx: Context) {
        // Below API 26 there is no per-app setting for unknown sources.
        if (android.os.Build.VERSION.SDK_INT < 26) return
        // A failure to open the settings screen is silently ignored.
        runCatching {
            ctx.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${ctx.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /**
     * 用 FileProvider content Uri 拉起系统安装器。文件不存在 / 无安装权限 /
     * 无安装器时抛 [UpdateError]（中文）。
     */
    fun install(ctx: Context, file: File) {
        // Rejects a missing or zero-length file before checking permissions.
        if (!file.exists() || file.length() == 0L) throw UpdateError("安装包不存在或为空，请重新下载")
        if (!canInstall(ctx)) throw UpdateError("需要先允许「安装未知应用」")
        // The authority must match a FileProvider declared under that name, otherwise
        // `getUriForFile` throws `IllegalArgumentException`.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI. `NEW_TASK` is needed because
            // `ctx` may not be an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            ctx.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            throw UpdateError("未找到安装程序：请检查系统是否禁用了「应用安装器」")
        }
    }

    // ---- 已下载待安装：持久化以便复用（免重复下载）----

    private const val P_PREF = "dazi_admin_update"

    /**
     * Stores only what `loadPending` needs to rebuild an `Info`; the changelog, filename and flags
     * are not kept.
     */
    fun savePending(ctx: Context, info: Info, file: File) {
        ctx.getSharedPreferences(P_PREF, Context.MODE_PRIVATE).edit()
            .putString("path", file.absolutePath)
            .putString("name", info.versionName)
            .putInt("code", info.versionCode)
            .putLong("size", info.size)
            .putString("sha", info.sha256)
            .putString("url", info.url)
            .apply()
    }

    fun loadPending(ctx: Context): Pair<Info, File>? {
        val p = ctx.getSharedPreferences(P_PREF, Context.MODE_PRIVATE)
        // Returns null when nothing has been saved.
        val path = p.getString("path", null) ?: return null
        val f = File(path)
        if (!f.exists() || f.length() == 0L) { clearPending(ctx); return null }
        val code = p.getInt("code", 0)
        val cur = currentVersion(ctx).second
        // For example, a stored code of 15 with 15 installed clears the record and returns null.
        if (code <= cur) { clearPending(ctx); return null }   // 已安装或更旧，清理
        // The rebuilt `Info` has `minSupportedCode` 0, `force` false and an empty changelog, and
        // takes its filename from the file on disk.
        val info = Info(
            versionName = p.getString("name", "") ?: "",
            versionCode = code,
            minSupportedCode = 0,
            size = p.getLong("size", 0L),
            sha256 = p.getString("sha", "") ?: "",
            url = p.getString("url", "") ?: "",
            filename = f.name,
            changelog = emptyList(),
            publishedAt = "",
            force = false,
        )
        return info to f
    }

    fun clearPending(ctx: Context) {
        // Clears every key in this preferences file.
        ctx.getSharedPreferences(P_PREF, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /** 字节数 → 可读大小（如 12.3 MB） */
    fun fmtMb(bytes: Long): String {
        // Zero and negative sizes both print "0 B".
        if (bytes <= 0) return "0 B"
        val kb = bytes / 1024.0
        val mb = kb / 1024.0
        // For example, 1,572,864 bytes gives 1.5 MB, so "1.5 MB"; 512,000 bytes gives 500 KB, so
        // "500 KB".
        return when {
            mb >= 1024 -> String.format(java.util.Locale.US, "%.1f GB", mb / 1024)
            mb >= 1 -> String.format(java.util.Locale.US, "%.1f MB", mb)
            else -> String.format(java.util.Locale.US, "%.0f KB", kb)
        }
    }
}

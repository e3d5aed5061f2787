// Stand-in for the admin REST server (used by tests and manual runs): an in-memory HTTP server on
// 127.0.0.1 with login/captcha, the admin menu, platform and SCRM collections, dashboards, uploads,
// integrations and the in-app update feed. Each instance starts from its own fresh seed data.
package com.elrotor.scrm_admin.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Thrown by handlers; becomes a {"error": …} response with [status]. */
internal class ApiError(val status: Int, val body: JSONObject) : RuntimeException(body.optString("error"))

internal fun fail(status: Int, msg: String, vararg extra: Pair<String, String>): Nothing {
    val body = JSONObject().put("error", msg)
    extra.forEach { body.put(it.first, it.second) }
    throw ApiError(status, body)
}

/** A field as trimmed text; missing and JSON null give "". */
internal fun str(o: JSONObject, key: String): String =
    o.opt(key)?.takeIf { it != JSONObject.NULL }?.toString()?.trim().orEmpty()

private class Reply(val status: Int, val type: String, val bytes: ByteArray)

private fun json(o: JSONObject, status: Int = 200) = Reply(status, "application/json; charset=utf-8", o.toString().toByteArray())

private class Rule(val key: String, val label: String, val re: Regex?, val msg: String)

/** Same checks as the app's SettingsActivity.jpValidate. */
private val JPUSH_RULES = listOf(
    Rule("androidAppName", "Android 应用名", null, ""),
    Rule("androidPackageName", "Android 包名", Regex("^[a-zA-Z][a-zA-Z0-9_]*(?:[.][a-zA-Z][a-zA-Z0-9_]*)+$"), "包名格式不正确（示例 com.elrotor.scrm_app）"),
    Rule("appKey", "AppKey", Regex("^[0-9a-fA-F]{24}$"), "AppKey 须为 24 位十六进制"),
)

private const val CAPTCHA_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
private const val MAX_UPLOAD = 10 * 1024 * 1024

class AdminServer {
    companion object {
        const val VERSION_NAME = "1.0.4"
        const val VERSION_CODE = 6
        const val APK_PATH = "/files/admin-$VERSION_NAME.apk"

        /** A new server with fresh seed data, started on [port] (0 = any free port). */
        fun start(port: Int = 0): AdminServer = AdminServer().start(port)
    }

    private var http: HttpServer? = null
    val port: Int get() = http?.address?.port ?: error("AdminServer is not started")
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** When set, GET of the release .apk serves these bytes while the version feed keeps the real size/SHA-256. */
    @Volatile private var apkBytesOverride: ByteArray? = null
    /** Clients whose versionCode is below this get mustUpdate = true. */
    private val minSupportedCode = 3
    /** Print every issued captcha code to stdout (main turns this on). */
    @Volatile var logCaptcha = false

    private val platform = platformSeed()
    private val scrm = scrmSeed()
    private val users = seedUsers()
    private val tokens = HashMap<String, User>()
    private val captchas = HashMap<String, String>()
    @Volatile private var lastCaptcha: String? = null
    private val uploads = HashMap<String, Part>()
    private val rnd = SecureRandom()
    private var nextId = 1000
    private val apk = buildApk(VERSION_NAME, VERSION_CODE)
    private val publishedAt = isoDays(-2)
    private var jpush = JSONObject().put("enabled", true).put("androidAppName", "搭子私域管理")
        .put("androidPackageName", "com.elrotor.scrm_admin").put("appKey", "3f2a9c1b7d4e5f60a1b2c3d4")
    private var integrationsUpdatedAt = isoDays(-7)

    fun start(port: Int = 0): AdminServer {
        System.setProperty("java.awt.headless", "true")
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        server.createContext("/") { serve(it) }
        server.start()
        http = server
        return this
    }

    fun stop() { http?.stop(0); http = null }

    /** The code of the most recently issued captcha. */
    fun lastCaptchaCode(): String? = lastCaptcha

    /** Serves the .apk with one byte flipped (same size), so the client's SHA-256 check fails. */
    fun corruptApk() {
        apkBytesOverride = apk.copyOf().also { it[it.size / 2] = (it[it.size / 2].toInt() xor 0xFF).toByte() }
    }

    private fun serve(ex: HttpExchange) {
        val reply = try {
            synchronized(this) { route(ex) }
        } catch (e: ApiError) {
            json(e.body, e.status)
        } catch (e: Exception) {
            json(JSONObject().put("error", "服务器内部错误：${e.message}"), 500)
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        ex.responseBody.use { it.write(reply.bytes) }
    }

    private fun route(ex: HttpExchange): Reply {
        val m = ex.requestMethod.uppercase()
        val p = ex.requestURI.path.trimEnd('/')
        val q = query(ex.requestURI.rawQuery)
        // Public endpoints (the app's Updater sends no Authorization header).
        when {
            m == "GET" && p == "/api/auth/captcha" -> return captcha()
            m == "POST" && p == "/api/auth/login" -> return login(body(ex))
            m == "GET" && p == "/api/app/version" -> return version(q)
            m == "GET" && p == APK_PATH -> return Reply(200, "application/vnd.android.package-archive", apkBytesOverride ?: apk)
            m == "GET" && p.startsWith("/uploads/") ->
                return uploads[p.removePrefix("/uploads/")]?.let { Reply(200, it.type, it.bytes) } ?: fail(404, "文件不存在")
        }
        val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        val u = tokens[token] ?: fail(401, "未登录或登录已过期，请重新登录")
        val api = if (p.startsWith("/api/")) p.removePrefix("/api/").split('/') else emptyList()
        return when {
            m == "POST" && p == "/api/auth/password" -> changePassword(u, body(ex))
            m == "GET" && p == "/api/scrm/admin-nav" -> json(navJson(u))
            m == "GET" && p == "/api/scrm/overview" -> json(scrmOverviewJson(::live))
            m == "GET" && p == "/api/scrm/compliance-config" -> json(complianceJson(::live))
            m == "GET" && p == "/api/scrm/lifecycle-config" -> json(lifecycleJson(::live))
            m == "GET" && p == "/api/data" ->
                json(JSONObject().put("data", JSONObject().also { d -> platform.forEach { (c, l) -> d.put(c, jsonArrayOf(l)) } }))
            m == "POST" && p == "/api/data/upsert" -> platformWrite(u, body(ex), delete = false)
            m == "POST" && p == "/api/data/delete" -> platformWrite(u, body(ex), delete = true)
            m == "GET" && api.size == 2 && api[0] == "data" -> platformList(u, api[1])
            m == "GET" && api.size == 3 && api[0] == "admin" && api[1] == "analytics" ->
                json(analyticsJson(api[2], q, platform) ?: fail(404, "未知的分析维度：${api[2]}"))
            m == "GET" && p == "/api/admin/integrations" -> json(integrations())
            m == "POST" && p == "/api/admin/integrations" -> saveIntegrations(u, body(ex))
            m == "POST" && p == "/api/upload" -> upload(ex)
            m == "GET" && api.size == 2 && api[0] == "scrm" -> scrmList(u, api[1])
            m == "POST" && api.size == 2 && api[0] == "scrm" -> scrmUpsert(u, api[1], body(ex))
            m == "DELETE" && api.size == 3 && api[0] == "scrm" -> scrmDelete(u, api[1], api[2])
            else -> fail(404, "接口不存在：$m $p")
        }
    }

    private fun body(ex: HttpExchange): JSONObject {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (text.isBlank()) return JSONObject()
        return try { JSONObject(text) } catch (e: Exception) { fail(400, "请求体不是合法的 JSON") }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    // ---- auth ----

    private fun captcha(): Reply {
        val code = (1..4).map { CAPTCHA_CHARS[rnd.nextInt(CAPTCHA_CHARS.length)] }.joinToString("")
        val id = UUID.randomUUID().toString()
        captchas[id] = code
        lastCaptcha = code
        if (logCaptcha) println("[captcha] $id -> $code")
        return json(JSONObject().put("captchaId", id).put("image", captchaImage(code, rnd)))
    }

    private fun login(b: JSONObject): Reply {
        val expected = captchas.remove(str(b, "captchaId")) // consumed by any attempt
        val name = str(b, "username")
        val pw = b.optString("password")
        if (name.isEmpty() || pw.isEmpty()) fail(400, "请输入用户名和密码")
        if (expected == null || !expected.equals(str(b, "captcha"), ignoreCase = true)) fail(400, "验证码错误或已失效，请刷新后重试")
        val u = users[name]?.takeIf { it.passHash == passHash(name, pw) } ?: fail(401, "用户名或密码错误")
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = u
        audit(u, "login", u.username, "后台登录")
        return json(JSONObject().put("token", token).put("user", u.json()))
    }

    private fun changePassword(u: User, b: JSONObject): Reply {
        val old = b.optString("oldPassword")
        val new = b.optString("newPassword")
        if (u.passHash != passHash(u.username, old)) fail(400, "原密码错误")
        if (new.length < 6) fail(400, "新密码至少 6 位")
        if (new == old) fail(400, "新密码不能与原密码相同")
        u.passHash = passHash(u.username, new)
        u.mustChange = false
        return json(JSONObject().put("ok", true).put("user", u.json()))
    }

    // ---- collections ----

    private fun audit(u: User, action: String, target: String, detail: String) {
        platform.getValue("auditLogs").add(0, JSONObject().put("id", "auditLogs-${nextId++}").put("action", action)
            .put("target", target).put("username", u.username).put("createdAt", isoNow()).put("detail", detail))
    }

    /** Creates (new id when blank) or replaces by id; keeps createdAt, stamps updatedAt. */
    private fun upsert(c: String, list: MutableList<JSONObject>, item: JSONObject, required: List<String>): JSONObject {
        required.firstOrNull { str(item, it).isEmpty() }?.let { fail(400, "缺少必填字段：$it") }
        val id = str(item, "id").ifEmpty { "$c-${nextId++}" }
        val i = list.indexOfFirst { it.optString("id") == id }
        val created = listOfNotNull(item, list.getOrNull(i)).map { str(it, "createdAt") }.firstOrNull { it.isNotEmpty() }
        item.put("id", id).put("createdAt", created ?: isoNow()).put("updatedAt", isoNow())
        if (i >= 0) list[i] = item else list.add(0, item)
        return item
    }

    private fun platformList(u: User, c: String): Reply {
        val list = platform[c] ?: fail(404, "未知集合：$c")
        u.require(platformItemOf(c))
        return json(JSONObject().put("list", jsonArrayOf(list)).put("total", list.size))
    }

    private fun platformWrite(u: User, b: JSONObject, delete: Boolean): Reply {
        val c = str(b, "collection")
        val list = platform[c] ?: fail(404, "未知集合：$c")
        val required = REQUIRED_PLATFORM[c] ?: fail(403, "「${PLATFORM_TITLES[c]}」为只读集合")
        u.require(platformItemOf(c), WRITE_GATE[c])
        val title = PLATFORM_TITLES[c]
        if (delete) {
            val id = str(b, "id")
            if (!list.removeAll { it.optString("id") == id }) fail(404, "记录不存在：$id")
            audit(u, "delete", "$c/$id", "删除$title")
            return json(JSONObject().put("ok", true).put("id", id))
        }
        val item = upsert(c, list, b.optJSONObject("item") ?: fail(400, "缺少 item"), required)
        audit(u, "upsert", "$c/${item.optString("id")}", "保存$title")
        return json(JSONObject().put("ok", true).put("item", item))
    }

    private fun live(c: String): List<JSONObject> = scrm.getValue(c).filter { !it.optBoolean("deleted") }

    /** The SCRM data set after the module check: visible to read, "manage" to write. */
    private fun scrmData(u: User, c: String, act: String?): MutableList<JSONObject> {
        val module = SCRM_COLLECTIONS[c] ?: fail(404, "未知集合：$c")
        u.require(module.id, act)
        return scrm.getValue(c)
    }

    private fun scrmList(u: User, c: String): Reply {
        scrmData(u, c, null)
        val list = live(c)
        return json(JSONObject().put("list", jsonArrayOf(list)).put("total", list.size))
    }

    private fun scrmUpsert(u: User, c: String, item: JSONObject): Reply =
        json(JSONObject().put("ok", true).put("item", upsert(c, scrmData(u, c, "manage"), item, REQUIRED_SCRM[c].orEmpty())))

    private fun scrmDelete(u: User, c: String, id: String): Reply {
        val rec = scrmData(u, c, "manage").firstOrNull { it.optString("id") == id && !it.optBoolean("deleted") }
            ?: fail(404, "记录不存在：$id")
        rec.put("deleted", true).put("deletedAt", isoNow())
        return json(JSONObject().put("ok", true).put("id", id))
    }

    // ---- settings, files, updates ----

    private fun integrations(): JSONObject = JSONObject().put("encAvailable", true)
        .put("data", JSONObject().put("jpush", jpush).put("sms", JSONObject().put("provider", "aliyun").put("signName", "搭子私域")))
        .put("smsProvider", "aliyun").put("mailProvider", "smtp").put("storageProvider", "local")
        .put("wecomCorpId", "ww6f2c8a91d3b4e570").put("wecomAgentSecret", "wsec_b81f6e2a9c4d7035")
        .put("updatedAt", integrationsUpdatedAt)

    private fun saveIntegrations(u: User, b: JSONObject): Reply {
        if (!u.can("settings", "integration")) fail(403, "当前账号无「设置中心」写权限")
        val category = str(b, "category")
        if (category != "jpush") fail(400, "不支持的配置类别：$category", "field" to "category")
        val f = b.optJSONObject("fields") ?: fail(400, "缺少 fields")
        val on = f.optBoolean("enabled")
        for (r in JPUSH_RULES) {
            val v = str(f, r.key)
            if (on && v.isEmpty()) fail(400, "启用 Android 平台时「${r.label}」必填", "field" to r.key)
            if (v.isNotEmpty() && r.re != null && !r.re.matches(v)) fail(400, r.msg, "field" to r.key)
        }
        jpush = JSONObject().put("enabled", on)
        JPUSH_RULES.forEach { jpush.put(it.key, str(f, it.key)) }
        integrationsUpdatedAt = isoNow()
        return json(JSONObject().put("ok", true).put("fields", jpush))
    }

    private fun upload(ex: HttpExchange): Reply {
        val raw = ex.requestBody.readBytes()
        if (raw.size > MAX_UPLOAD) fail(413, "文件超过 10MB 上限")
        val part = fileOfMultipart(ex.requestHeaders.getFirst("Content-Type").orEmpty(), raw)
            ?: fail(400, "请以 multipart/form-data 上传，文件字段名为 file")
        val path = safeUploadPath(part.filename)
        uploads[path] = part
        return json(JSONObject().put("ok", true).put("url", "/uploads/$path").put("size", part.bytes.size).put("contentType", part.type))
    }

    private fun version(q: Map<String, String>): Reply {
        if (q["app"] != "admin") fail(404, "UNKNOWN_APP", "reason" to "服务端未配置该应用")
        val channel = q["channel"] ?: "release"
        if (channel != "release") fail(404, "NO_RELEASE", "reason" to "「$channel」渠道暂无发布版本")
        val code = q["versionCode"]?.toIntOrNull() ?: 0
        val latest = JSONObject().put("versionName", VERSION_NAME).put("versionCode", VERSION_CODE)
            .put("minSupportedCode", minSupportedCode).put("size", apk.size).put("sha256", sha256Hex(apk))
            .put("url", APK_PATH).put("filename", APK_PATH.substringAfterLast('/'))
            .put("changelog", JSONArray().put("安装包 SHA-256 校验失败后可重新下载").put("列表页返回后自动刷新").put("新增极光推送配置表单"))
            .put("publishedAt", publishedAt).put("force", false)
        return json(JSONObject().put("hasUpdate", code < VERSION_CODE).put("mustUpdate", code < minSupportedCode).put("latest", latest))
    }
}

/** Manual run: port from args[0], else $ADMIN_STUB_PORT, else 8012. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getenv("ADMIN_STUB_PORT")?.toIntOrNull() ?: 8012
    val server = AdminServer().apply { logCaptcha = true }.start(port)
    println("Admin stub server: ${server.baseUrl}")
    for (u in SEED_USERS) {
        println("  ${u.username} / ${u.password}  role=${u.role} plan=${u.plan} siteCode=${u.siteCode}" +
            if (u.mustChange) "  (must change password at first login)" else "")
    }
    println("Captcha codes are printed as they are issued.")
    Thread.currentThread().join()
}

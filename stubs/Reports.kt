// Stand-in for the admin REST server (used by tests and manual runs): aggregates computed from the
// in-memory data (analytics, SCRM overview, config views) plus captcha images, the generated
// release .apk and multipart parsing.
package com.elrotor.scrm_admin.stubs

import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.LocalDateTime
import java.util.Base64
import java.util.Random
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

internal fun jsonArrayOf(list: List<JSONObject>): JSONArray = JSONArray().also { a -> list.forEach { a.put(it) } }

/** Counts records by one field, in first-seen order: [{key, count}]. */
internal fun countBy(list: List<JSONObject>, field: String): JSONArray {
    val counts = LinkedHashMap<String, Int>()
    list.forEach { val k = it.optString(field).ifBlank { "unknown" }; counts[k] = (counts[k] ?: 0) + 1 }
    return JSONArray().also { a -> counts.forEach { (k, n) -> a.put(JSONObject().put("key", k).put("count", n)) } }
}

/** GET /api/admin/analytics/<name>; null for an unknown name. */
internal fun analyticsJson(name: String, q: Map<String, String>, data: Map<String, List<JSONObject>>): JSONObject? {
    val domains = when (name) {
        "overview" -> listOf("customers", "tenants", "orders", "tickets")
        "customers" -> listOf("customers", "renewReminders", "exportRequests")
        "tenants" -> listOf("tenants", "plans")
        "meta" -> data.keys.toList()
        else -> return null
    }
    val out = JSONObject().put("bucket", q["bucket"] ?: "day").put("generatedAt", isoNow())
        .put("range", JSONObject().put("preset", q["preset"] ?: "month"))
    val doms = JSONObject()
    val rows = JSONArray()
    fun rowsBy(c: String, field: String, label: String) {
        val by = countBy(data.getValue(c), field)
        for (i in 0 until by.length()) {
            val r = by.optJSONObject(i)!!
            rows.put(JSONObject().put("name", "$label · ${r.optString("key")}").put("type", c).put(field, r.optString("key")).put("count", r.optInt("count")))
        }
    }
    for (c in domains) {
        val list = data.getValue(c)
        doms.put(c, JSONObject().put("total", list.size).put("byStatus", countBy(list, "status")))
        if (name == "meta") rows.put(JSONObject().put("name", PLATFORM_TITLES[c] ?: c).put("type", c).put("count", list.size))
        else rowsBy(c, "status", PLATFORM_TITLES[c] ?: c)
    }
    val customers = data.getValue("customers")
    when (name) {
        "overview" -> {
            val paid = data.getValue("orders").filter { it.optString("status") == "paid" }
            out.put("revenue", paid.sumOf { it.optString("amount").toDoubleOrNull() ?: 0.0 }).put("paidOrders", paid.size)
            out.put("newCustomers7d", customers.count { withinDays(it.optString("createdAt"), 7) })
        }
        "customers" -> {
            out.put("activeCustomers", customers.count { it.optString("status") == "active" })
            out.put("seats", customers.sumOf { it.optInt("seats") })
            rowsBy("customers", "industry", "行业"); rowsBy("customers", "plan", "套餐")
        }
        "tenants" -> rowsBy("tenants", "isolation", "隔离级别")
        "meta" -> out.put("collections", domains.size).put("buckets", "day,week,month,year")
    }
    return out.put("domains", doms).put("list", rows)
}

private val FUNNEL = listOf("新客", "意向", "成交", "复购")

/** GET /api/scrm/overview over the live (not soft-deleted) SCRM records. */
internal fun scrmOverviewJson(live: (String) -> List<JSONObject>): JSONObject {
    val contacts = live("contacts")
    val reached = FUNNEL.indices.map { i -> contacts.count { FUNNEL.indexOf(it.optString("stage")).coerceAtLeast(0) >= i } }
    val funnel = JSONArray()
    reached.forEachIndexed { i, v ->
        val prev = if (i == 0) contacts.size else reached[i - 1]
        funnel.put(JSONObject().put("stage", FUNNEL[i]).put("value", v)
            .put("rate", if (prev == 0) 0 else v * 100 / prev).put("overallRate", if (contacts.isEmpty()) 0 else v * 100 / contacts.size))
    }
    return JSONObject().put("generatedAt", isoNow())
        .put("leads", live("leads").size)
        .put("channels", live("channels").count { it.optString("status") == "active" })
        .put("groups", live("groups").size)
        .put("openTasks", live("tasks").count { it.optString("status") != "done" })
        .put("pendingSensitiveHits", live("sensitive-hits").count { it.optString("status") == "pending" })
        .put("openSupportTickets", live("support-tickets").count { it.optString("status") in setOf("open", "processing") })
        .put("contacts", JSONObject().put("total", contacts.size)
            .put("active7d", contacts.count { withinDays(it.optString("lastActiveAt"), 7) })
            .put("newWeek", contacts.count { withinDays(it.optString("createdAt"), 7) }))
        .put("funnel", JSONObject().put("totalContacts", contacts.size).put("funnel", funnel))
}

internal fun complianceJson(live: (String) -> List<JSONObject>): JSONObject = JSONObject()
    .put("sessionArchiveEnabled", true).put("archiveRetentionDays", 180).put("archiveSecretKey", "arch_7c1e9b2f4a6d8e03")
    .put("maskPhone", true).put("sensitiveFilter", "block")
    .put("archivedSessions", live("sessions").size).put("pendingSensitiveHits", live("sensitive-hits").count { it.optString("status") == "pending" })

internal fun lifecycleJson(live: (String) -> List<JSONObject>): JSONObject = JSONObject()
    .put("stages", FUNNEL.joinToString(" → ")).put("silentDays", 30).put("churnDays", 90).put("autoTag", true)
    .put("trackedEvents", live("behavior-events").size).put("webhookToken", "whk_5d2a8f61c0b3")

/** A random 4-character code drawn into a PNG, as a data URL. */
internal fun captchaImage(code: String, rnd: Random): String {
    val img = BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = Color(244, 246, 250); g.fillRect(0, 0, 120, 44)
    repeat(6) { g.color = Color(rnd.nextInt(200), rnd.nextInt(200), rnd.nextInt(200)); g.drawLine(rnd.nextInt(120), rnd.nextInt(44), rnd.nextInt(120), rnd.nextInt(44)) }
    runCatching { // a machine without fonts still gets a (noise-only) image; tests read lastCaptchaCode()
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 28)
        code.forEachIndexed { i, ch -> g.color = Color(rnd.nextInt(120), rnd.nextInt(120), 80 + rnd.nextInt(120)); g.drawString(ch.toString(), 10 + i * 26, 30 + rnd.nextInt(8)) }
    }
    g.dispose()
    val out = ByteArrayOutputStream()
    ImageIO.write(img, "png", out)
    return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray())
}

/** The release package: a small deterministic zip (a few KB) standing in for admin-1.0.4.apk. */
internal fun buildApk(versionName: String, versionCode: Int): ByteArray {
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { z ->
        fun entry(name: String, bytes: ByteArray) {
            z.putNextEntry(ZipEntry(name).apply { setTimeLocal(LocalDateTime.of(2025, 1, 1, 0, 0)) }); z.write(bytes); z.closeEntry()
        }
        // The manifest is written as plain-text XML. In an APK built by the Android toolchain,
        // AndroidManifest.xml is stored in Android's compiled binary XML form, which is the form
        // the platform's package parser reads.
        entry("AndroidManifest.xml", "<manifest package=\"com.elrotor.scrm_admin\" versionCode=\"$versionCode\" versionName=\"$versionName\"/>".toByteArray())
        // classes.dex is 6000 bytes of random data seeded by versionCode, so it is not a DEX file
        // with a DEX header. The archive also gets no signing entries, and Android installs only
        // signed APKs, so this zip cannot be installed on a device.
        entry("classes.dex", ByteArray(6000).also { Random(versionCode.toLong()).nextBytes(it) })
    }
    return out.toByteArray()
}

/** One uploaded part: its filename, content type and bytes. */
internal class Part(val filename: String, val type: String, val bytes: ByteArray)

/** Finds the part named "file" in a multipart/form-data body; null when absent or malformed. */
internal fun fileOfMultipart(contentType: String, raw: ByteArray): Part? {
    val boundary = Regex("boundary=\"?([^\";]+)").find(contentType)?.groupValues?.get(1) ?: return null
    val text = String(raw, Charsets.ISO_8859_1) // one char per byte, so indexes are byte offsets
    val delim = "--$boundary"
    var pos = text.indexOf(delim)
    while (pos >= 0 && !text.startsWith("--", pos + delim.length)) {
        val headEnd = text.indexOf("\r\n\r\n", pos).takeIf { it >= 0 } ?: return null
        val end = text.indexOf("\r\n$delim", headEnd).takeIf { it >= 0 } ?: return null
        val head = String(raw.copyOfRange(pos + delim.length, headEnd), Charsets.UTF_8)
        if (Regex(";\\s*name=\"file\"").containsMatchIn(head)) {
            val name = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: "file"
            val type = Regex("(?i)content-type:\\s*([^\\r\\n]+)").find(head)?.groupValues?.get(1)?.trim() ?: ""
            return Part(name, type.ifBlank { "application/octet-stream" }, raw.copyOfRange(headEnd + 4, end))
        }
        pos = end + 2
    }
    return null
}

/** "scrm/hotel-abc/site.png" stays; anything outside [A-Za-z0-9._-] becomes "_", and "." / ".." segments are dropped. */
internal fun safeUploadPath(name: String): String =
    name.split('/', '\\').map { it.replace(Regex("[^A-Za-z0-9._-]"), "_") }
        .filter { it.isNotEmpty() && it != "." && it != ".." }.joinToString("/").ifEmpty { "file" }

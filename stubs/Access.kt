// Stand-in for the admin REST server (used by tests and manual runs): menu catalog, roles, seeded
// users, the admin-nav computation and the permission checks the endpoints apply.
package com.elrotor.scrm_admin.stubs

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** One menu entry: platform item (collection "") or SCRM module (collection = its data set). */
internal class Entry(val id: String, val label: String, val group: String, val acts: List<String>, val collection: String = "")

internal val PLATFORM_ITEMS: List<Entry> = listOf(
    "dashboard|仪表盘|view", "scrm|SCRM 系统|view", "customers|客户管理|view,audit",
    "tenants|租户管理|view,create,edit", "plans|套餐管理|view,edit", "orders|订单管理|view,export",
    "analytics|分析报告|view,export", "tickets|工单系统|view,assign,process", "resources|资源管理|view,edit,publish",
    "settings|系统配置|view,integration,company,sensitive,template,key,role,renew,exportApprove",
    "releases|版本管理|view,publish,manage",
).map { val p = it.split('|'); Entry(p[0], p[1], "平台", p[2].split(',')) }

/** module|collection|label|group|extra actions — modules without a collection only carry "view". */
internal val SCRM_MODULES: List<Entry> = """
    channels|channels|渠道码|客户运营|scan
    leads|leads|线索|客户运营|assign
    forms|forms|表单|客户运营|submit
    contacts|contacts|联系人|客户运营|viewPhone,merge,assign,message
    tags|tags|标签|客户运营|
    lifecycle|behavior-events|生命周期|客户运营|
    scripts|scripts|话术|营销触达|template
    broadcasts|broadcasts|群发|营销触达|send,approve
    sops|sops|SOP 流程|营销触达|publish
    coupons|coupons|优惠券|营销触达|issue,redeem
    automation|automation-rules|自动化规则|营销触达|test
    tasks|tasks|跟进任务|营销触达|submit
    invites|invites|裂变邀请|营销触达|publish
    materials|materials|素材库|营销触达|publish
    groups|groups|客户群|社群与会话|join,message
    groupReplies|group-replies|群回复|社群与会话|
    sessions|sessions|会话存档|社群与会话|inspect
    inspections|inspections|质检|风控合规|inspect
    sensitive|sensitive-hits|敏感词命中|风控合规|sensitive
    privacy||隐私策略|风控合规|sensitive
    overview||总览看板|系统与数据|
    report||自定义报表|系统与数据|
    staff|staff-accounts|员工账号|系统与数据|role
    roles||权限设置|系统与数据|role
    webhooks|webhooks|Webhook|系统与数据|test,key
    integrations||连接配置|系统与数据|integration,key
    onboarding|onboarding|开户引导|系统与数据|process
    support|support-tickets|客服工单|系统与数据|process
""".trim().lines().map { line ->
    val p = line.trim().split('|')
    val base = if (p[1].isEmpty()) listOf("view") else listOf("view", "create", "manage", "export")
    Entry(p[0], p[2], p[3], base + p[4].split(',').filter { it.isNotEmpty() }, p[1])
}

internal val SCRM_COLLECTIONS: Map<String, Entry> = SCRM_MODULES.filter { it.collection.isNotEmpty() }.associateBy { it.collection }

/** Copy of the app's Catalog.WRITE_GATE: platform collection -> action key that allows writing it. */
internal val WRITE_GATE = mapOf(
    "customers" to "audit", "renewReminders" to "renew", "exportRequests" to "exportApprove",
    "tenants" to "edit", "plans" to "edit", "tickets" to "process", "sensitiveWords" to "sensitive",
    "messageTemplates" to "template", "apiKeys" to "key", "roles" to "role", "settings" to "company",
    "releases" to "manage", "resourcePosts" to "edit", "resourceWhitepapers" to "edit", "resourceHelpDocs" to "edit",
    "resourceVideos" to "edit", "resourceChangelogs" to "edit", "resourceSupportServices" to "edit", "resourceFaqs" to "edit",
)

/** Copy of the app's RequiredFields tables; a platform collection missing here is read-only. */
internal val REQUIRED_PLATFORM = mapOf(
    "customers" to listOf("name"), "tenants" to listOf("name"), "plans" to listOf("name"), "tickets" to listOf("subject"),
    "sensitiveWords" to listOf("word"), "messageTemplates" to listOf("name"), "apiKeys" to listOf("name", "key"),
    "renewReminders" to emptyList(), "exportRequests" to emptyList(), "releases" to listOf("version"), "roles" to listOf("name"),
    "resourcePosts" to listOf("title"), "resourceWhitepapers" to listOf("title"), "resourceHelpDocs" to listOf("title"),
    "resourceVideos" to listOf("title"), "resourceChangelogs" to listOf("title", "version"),
    "resourceSupportServices" to listOf("title"), "resourceFaqs" to listOf("title"),
)
internal val REQUIRED_SCRM = mapOf(
    "channels" to listOf("name"), "tags" to listOf("name"), "scripts" to listOf("name"), "broadcasts" to listOf("title"),
    "sops" to listOf("name"), "coupons" to listOf("name"), "groups" to listOf("name"), "materials" to listOf("title"),
    "staff-accounts" to listOf("name"), "webhooks" to listOf("name"), "onboarding" to listOf("customer"),
    "automation-rules" to listOf("name"), "invites" to listOf("name"), "support-tickets" to listOf("customer"),
    "behavior-events" to listOf("event_type"),
)

/** Platform menu item that guards a platform collection (reads need it visible, writes its gate key). */
internal fun platformItemOf(collection: String): String = when {
    collection in setOf("customers", "tenants", "plans", "orders", "tickets", "releases") -> collection
    collection.startsWith("resource") -> "resources"
    collection == "leads" -> "customers"
    else -> "settings"
}

/** Modules a plan does not include (shown hidden with reason "plan"). */
internal val PLAN_MISSING = mapOf(
    "enterprise" to emptySet(),
    "standard" to setOf("analytics", "sessions", "inspections", "sensitive", "report"),
)

/**
 * A role: ids it cannot see at all, and switched-off actions as "id:action", "id:*" (every action
 * except view) or "*:action" (that action everywhere).
 */
internal class Role(val id: String, val scope: String, val hidden: Set<String>, val denied: Set<String>) {
    fun allows(id: String, act: String) = "$id:$act" !in denied && "*:$act" !in denied && !(act != "view" && "$id:*" in denied)
}

internal val ROLES = listOf(
    Role("SR-ADMIN", "platform", emptySet(), emptySet()),
    Role("SR-OPS", "tenant",
        setOf("tenants", "plans", "orders", "releases", "staff", "roles", "privacy", "webhooks", "integrations"),
        setOf("customers:audit", "settings:*", "leads:manage", "broadcasts:manage", "broadcasts:send", "coupons:manage", "*:export")),
).associateBy { it.id }

/** Seeded accounts: username, password, role, plan, siteCode, must change password at first login. */
internal class SeedUser(val username: String, val password: String, val role: String, val plan: String, val siteCode: String, val mustChange: Boolean)

internal val SEED_USERS = listOf(
    SeedUser("admin", "Admin@123", "SR-ADMIN", "enterprise", "hq-platform", false),
    SeedUser("ops", "Ops@123", "SR-OPS", "standard", "hotel-sh01", false),
    SeedUser("newbie", "Init@123", "SR-OPS", "standard", "hotel-hz02", true),
)

internal fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

internal fun passHash(user: String, pw: String) = sha256Hex("$user:$pw".toByteArray())

internal class User(val username: String, var passHash: String, val role: Role, val plan: String, val siteCode: String, var mustChange: Boolean) {
    private val entries = (PLATFORM_ITEMS + SCRM_MODULES).associateBy { it.id }

    fun hideReason(id: String) = when {
        id in role.hidden -> "role"
        id in PLAN_MISSING[plan].orEmpty() -> "plan"
        else -> ""
    }

    fun can(id: String, act: String) = hideReason(id).isEmpty() && act in entries[id]?.acts.orEmpty() && role.allows(id, act)

    /** 403 unless [id] is visible (and, when given, [act] is allowed on it). */
    fun require(id: String, act: String? = null) {
        val label = entries[id]?.label ?: id
        when (hideReason(id)) {
            "role" -> fail(403, "当前角色无权访问「$label」")
            "plan" -> fail(403, "当前套餐未开通「$label」")
        }
        if (act != null && !can(id, act)) fail(403, "当前角色没有「$label」的写入权限（$act）")
    }

    fun json(): JSONObject = JSONObject().put("username", username).put("mustChangePassword", mustChange)
        .put("siteCode", siteCode).put("roleId", role.id).put("scope", role.scope).put("plan", plan)
}

internal fun seedUsers(): Map<String, User> = SEED_USERS.associate {
    it.username to User(it.username, passHash(it.username, it.password), ROLES.getValue(it.role), it.plan, it.siteCode, it.mustChange)
}

/** GET /api/scrm/admin-nav for [u]. */
internal fun navJson(u: User): JSONObject {
    fun item(e: Entry, route: String): JSONObject {
        val reason = u.hideReason(e.id)
        val acts = JSONObject()
        if (reason.isEmpty()) e.acts.forEach { acts.put(it, u.can(e.id, it)) }
        return JSONObject().put("id", e.id).put("label", e.label).put("visible", reason.isEmpty())
            .put("module", e.id).put("group", e.group).put("route", route).put("icon", "ic_" + e.id)
            .put("reason", reason).put("actions", acts)
    }
    val platform = JSONArray()
    PLATFORM_ITEMS.forEach { platform.put(item(it, "/admin/${it.id}")) }
    val groups = JSONArray()
    for ((name, mods) in SCRM_MODULES.groupBy { it.group }) {
        val items = JSONArray()
        mods.forEach { items.put(item(it, "/scrm/${it.id}")) }
        groups.put(JSONObject().put("group", name).put("items", items).put("hidden", mods.count { u.hideReason(it.id).isNotEmpty() }))
    }
    val all = PLATFORM_ITEMS + SCRM_MODULES
    val byRole = all.count { u.hideReason(it.id) == "role" }
    val byPlan = all.count { u.hideReason(it.id) == "plan" }
    val note = if (byRole + byPlan == 0) "" else "角色 ${u.role.id} 不可见 $byRole 项；套餐 ${u.plan} 未开通 $byPlan 项"
    return JSONObject().put("version", 1).put("scope", u.role.scope).put("roleId", u.role.id)
        .put("platform", JSONObject().put("items", platform).put("hidden", PLATFORM_ITEMS.count { u.hideReason(it.id).isNotEmpty() }))
        .put("scrm", JSONObject().put("total", SCRM_MODULES.size).put("hidden", SCRM_MODULES.count { u.hideReason(it.id).isNotEmpty() })
            .put("groups", groups))
        .put("note", note)
}

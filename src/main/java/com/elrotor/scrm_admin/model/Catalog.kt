/*
 * Holds the static catalog that describes the admin list views and turns raw JSON field values
 * into Chinese display text. PLATFORM, RESOURCE_SPECS and EXTRA_PLATFORM describe data-driven
 * lists through ListSpec: endpoint path, collection key, which fields to show, the write target
 * and optional action gates. MODULE_COLLECTION, FLOW_STAGES, GUARD_MODULES, MODULE_LABELS and
 * SCRM_SPECIAL_HINT all use the same SCRM module names as keys. SCRM_SPECIAL_HINT covers exactly
 * the five modules whose collection is empty, plus lifecycle. Rendering goes through subLine,
 * which calls fmtValue and prefixes the fieldLabel result; fmtValue recurses into nested objects
 * and uses ENUM_LABELS for plain values. Every value here is immutable and lives in a singleton
 * object, so no call order is required.
 */
package com.elrotor.scrm_admin.model

import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * 移动端功能目录：平台/SCRM 模块、列表规格与中文字段渲染。
 */
object Catalog {

    /**
     * Picks the non-list view for a PlatformSpec. In PLATFORM, every entry sets exactly one of
     * list or special. NONE is used by the analytics entry, which carries no list either.
     */
    enum class Special { DASHBOARD, SCRM_HOME, SETTINGS, RESOURCES, NONE }

    /** 平台目录项（区分“数据驱动列表 / 特殊视图”）。 */
    data class PlatformSpec(
        val list: ListSpec?,
        val special: Special?,
    )

    /**
     * The order of these parameters matters. EXTRA_PLATFORM builds its specs positionally as
     * title, path, collectionKey, primary, secondary, writeCollection, writeScope, paged, so
     * inserting or reordering a parameter would silently shift those values. Entries that stop
     * after secondary get an empty writeCollection, a null writeScope and paged false. No spec in
     * this file sets actions, so every one of them passes allowWrite for any gate key.
     */
    data class ListSpec(
        val title: String,
        val path: String,
        val collectionKey: String = "",
        val primary: List<String> = emptyList(),
        val secondary: List<String> = emptyList(),
        val writeCollection: String = "",
        val writeScope: WriteScope? = null,
        /** true = 该接口为分页响应。 */
        val paged: Boolean = false,
        val actions: Map<String, Boolean> = emptyMap(),
    ) {
        /** actions 为空时不限制写操作，否则按门控键取值（缺省为 false）。 */
        fun allowWrite(gateKey: String): Boolean = actions.isEmpty() || (actions[gateKey] ?: false)

        companion object {
            // The constructor does not fall back to these lists. A ListSpec built without primary
            // or secondary keeps emptyList, so these values apply only where code reads them
            // directly.
            val DEFAULT_PRIMARY: List<String> = listOf("name", "title", "subject", "nickname", "word", "label", "version", "id")
            // Contains both created_at and createdAt, so either spelling of the creation key is
            // covered. Only createdAt has a FIELD_LABELS entry, so fieldLabel returns created_at
            // unchanged.
            val DEFAULT_SECONDARY: List<String> = listOf("status", "type", "role", "phone", "contact", "industry", "plan", "created_at", "createdAt")
        }
    }

    /** 模块 → 集合键（空字串 = 无对应集合）。 */
    val MODULE_COLLECTION: Map<String, String> = mapOf(
        "overview" to "",
        "channels" to "channels",
        "leads" to "leads",
        "forms" to "forms",
        "contacts" to "contacts",
        "tags" to "tags",
        "scripts" to "scripts",
        "broadcasts" to "broadcasts",
        "sops" to "sops",
        "coupons" to "coupons",
        "automation" to "automation-rules",
        "tasks" to "tasks",
        "invites" to "invites",
        "groups" to "groups",
        "materials" to "materials",
        "groupReplies" to "group-replies",
        "sessions" to "sessions",
        "inspections" to "inspections",
        "sensitive" to "sensitive-hits",
        "staff" to "staff-accounts",
        "report" to "",
        "lifecycle" to "behavior-events",
        "webhooks" to "webhooks",
        "integrations" to "",
        "onboarding" to "onboarding",
        "support" to "support-tickets",
        "privacy" to "",
        "roles" to "",
    )

    /** 闭环场景：阶段名 → 相关模块。 */
    val FLOW_STAGES: List<Pair<String, List<String>>> = listOf(
        "SaaS 配置基建" to listOf("overview", "roles", "staff", "tags", "scripts", "materials", "automation", "channels", "forms", "integrations"),
        "公域引流（渠道码追踪）" to listOf("channels", "forms", "leads"),
        "自动打标签分层" to listOf("tags", "automation", "lifecycle"),
        "社群 + 私聊 SOP 培育" to listOf("groups", "groupReplies", "sops", "broadcasts", "scripts", "sessions"),
        "成交转化" to listOf("coupons", "leads", "tasks"),
        "售后复购唤醒" to listOf("support", "broadcasts", "lifecycle", "tasks"),
        "老客裂变" to listOf("invites", "coupons"),
        "数据看板复盘迭代" to listOf("report", "overview"),
    )

    /** 横切风控/合规模块，独立于闭环阶段。 */
    val GUARD_MODULES: List<String> = listOf("sensitive", "inspections", "groups", "staff", "sessions")

    /** 平台目录：数据驱动列表或特殊视图。 */
    val PLATFORM: Map<String, PlatformSpec> = mapOf(
        // === 总览 / 概览（特殊视图）===
        "dashboard" to PlatformSpec(null, Special.DASHBOARD),
        "scrm" to PlatformSpec(null, Special.SCRM_HOME),

        // === 平台 · 数据集合（数据驱动）===
        "customers" to PlatformSpec(
            ListSpec(
                "客户管理", "/api/data/customers", "customers",
                primary = listOf("name"),
                secondary = listOf("contact", "phone", "industry", "plan", "status", "expireAt"),
                writeCollection = "customers", writeScope = WriteScope.PLATFORM,
                paged = true,
            ), null,
        ),
        "tenants" to PlatformSpec(
            ListSpec(
                "租户管理", "/api/data/tenants", "tenants",
                primary = listOf("name"),
                secondary = listOf("domain", "brand", "isolation", "status", "createdAt"),
                writeCollection = "tenants", writeScope = WriteScope.PLATFORM,
                paged = true,
            ), null,
        ),
        "plans" to PlatformSpec(
            ListSpec(
                "套餐管理", "/api/data/plans", "plans",
                primary = listOf("name"),
                secondary = listOf("price", "period", "status", "id"),
                writeCollection = "plans", writeScope = WriteScope.PLATFORM,
                paged = true,
            ), null,
        ),
        "orders" to PlatformSpec(
            ListSpec(
                "订单管理", "/api/data", "orders",
                primary = listOf("id", "orderNo"),
                secondary = listOf("amount", "status", "customer", "plan", "createdAt"),
                paged = false,
            ), null,
        ),
        "analytics" to PlatformSpec(null, Special.NONE),
        "tickets" to PlatformSpec(
            ListSpec(
                "工单系统", "/api/data/tickets", "tickets",
                primary = listOf("title", "subject"),
                secondary = listOf("status", "priority", "customer", "createdAt"),
                writeCollection = "tickets", writeScope = WriteScope.PLATFORM,
                paged = true,
            ), null,
        ),
        "resources" to PlatformSpec(null, Special.RESOURCES),
        "settings" to PlatformSpec(null, Special.SETTINGS),
        "releases" to PlatformSpec(
            ListSpec(
                "版本管理", "/api/data/releases", "releases",
                primary = listOf("version", "name"),
                secondary = listOf("channel", "status", "createdAt"),
                writeCollection = "releases", writeScope = WriteScope.PLATFORM,
                paged = true,
            ), null,
        ),
    )

    /** “资源管理”分区：各资源集合的列表规格。 */
    val RESOURCE_SPECS: List<Pair<String, ListSpec>> = listOf(
        "总览（以博客集合计数）" to ListSpec(
            "资源总览", "/api/data/resourcePosts", "resourcePosts",
            primary = listOf("title"), secondary = listOf("status", "category", "createdAt"),
            writeCollection = "resourcePosts", writeScope = WriteScope.PLATFORM,
            paged = true,
        ),
        "博客 / 资讯" to ListSpec(
            "博客 / 资讯", "/api/data/resourcePosts", "resourcePosts",
            primary = listOf("title", "name"), secondary = listOf("status", "category", "createdAt"),
            writeCollection = "resourcePosts", writeScope = WriteScope.PLATFORM,
            paged = true,
        ),
        "白皮书下载" to ListSpec(
            "白皮书下载", "/api/data/resourceWhitepapers", "resourceWhitepapers",
            primary = listOf("title"), secondary = listOf("status", "category", "createdAt"),
            writeCollection = "resourceWhitepapers", writeScope = WriteScope.PLATFORM,
            paged = true,
        ),
        "帮助文档" to ListSpec(
            "帮助文档", "/api/data/resourceHelpDocs", "resourceHelpDocs",
            primary = listOf("title"), secondary = listOf("status", "category", "createdAt"),
            writeCollection = "resourceHelpDocs", writeScope = WriteScope.PLATFORM,
            paged = true,
        ),
        "视频教程" to ListSpec(
            "视频教程", "/api/data/resourceVideos", "resourceVideos",
            primary = listOf("title"), secondary = listOf("status", "category", "createdAt"),
            writeCollection = "resourceVideos", writeScope = WriteScope.PLATFORM,
            paged = true,
        ),
        "更新日志" to ListSpec(
            "更新日志", "/api/data/resourceChangelogs", "resourceChangelogs",
            primary = listOf("title"), secondary = listOf("status", "category", "createdAt"),
            writeCollection = "resourceChangelogs", writeScope = WriteScope.PLATFORM,
            paged = true,
        ),
        "支持服务" to ListSpec(
            "支持服务", "/api/data/resourceSupportServices", "resourceSupportServices",
            primary = listOf("title"), secondary = listOf("status", "category", "createdAt"),
            writeCollection = "resourceSupportServices", writeScope = WriteScope.PLATFORM,
            paged = true,
        ),
        "常见问题" to ListSpec(
            "常见问题", "/api/data/resourceFaqs", "resourceFaqs",
            primary = listOf("title"), secondary = listOf("status", "category", "createdAt"),
            writeCollection = "resourceFaqs", writeScope = WriteScope.PLATFORM,
            paged = true,
        ),
    )

    /** 分析报告：维度名 → 后端聚合接口。 */
    val ANALYTICS_DIMS: List<Pair<String, String>> = listOf(
        "经营总览" to "/api/admin/analytics/overview",
        "平台客户" to "/api/admin/analytics/customers",
        "平台租户" to "/api/admin/analytics/tenants",
        "维度元数据" to "/api/admin/analytics/meta",
    )

    /** 额外平台数据集合（数据驱动）。 */
    val EXTRA_PLATFORM: List<ListSpec> = listOf(
        ListSpec("敏感词库", "/api/data/sensitiveWords", "sensitiveWords", listOf("word"), listOf("level", "category", "status"), "sensitiveWords", WriteScope.PLATFORM, true),
        ListSpec("消息模板", "/api/data/messageTemplates", "messageTemplates", listOf("name", "title"), listOf("channel", "status"), "messageTemplates", WriteScope.PLATFORM, true),
        ListSpec("API 密钥", "/api/data/apiKeys", "apiKeys", listOf("name"), listOf("scopes", "status"), "apiKeys", WriteScope.PLATFORM, true),
        ListSpec("续费提醒", "/api/data/renewReminders", "renewReminders", listOf("customer"), listOf("remindAt", "channel", "status"), "renewReminders", WriteScope.PLATFORM, true),
        ListSpec("导出申请", "/api/data/exportRequests", "exportRequests", listOf("customer"), listOf("scope", "status", "reason"), "exportRequests", WriteScope.PLATFORM, true),
        ListSpec("角色权限", "/api/data/roles", "roles", listOf("name"), listOf("description", "id"), "roles", WriteScope.PLATFORM, true),
        ListSpec("审计日志（只读）", "/api/data/auditLogs", "auditLogs", listOf("action", "target", "username"), listOf("createdAt", "detail")),
        ListSpec("站点线索（只读，平台侧）", "/api/data", "leads", listOf("name"), listOf("phone", "source", "status")),
    )

    /** 写集合 → 写操作门控键。 */
    val WRITE_GATE: Map<String, String> = mapOf(
        "customers" to "audit", "renewReminders" to "renew", "exportRequests" to "exportApprove",
        "tenants" to "edit", "plans" to "edit", "tickets" to "process",
        "sensitiveWords" to "sensitive", "messageTemplates" to "template", "apiKeys" to "key", "roles" to "role",
        "settings" to "company", "releases" to "manage",
        "resourcePosts" to "edit", "resourceWhitepapers" to "edit", "resourceHelpDocs" to "edit",
        "resourceVideos" to "edit", "resourceChangelogs" to "edit", "resourceSupportServices" to "edit", "resourceFaqs" to "edit",
    )

    /** SCRM 专用视图模块 → 说明文案。 */
    val SCRM_SPECIAL_HINT: Map<String, String> = mapOf(
        "overview" to "总览看板（指标聚合，已在「仪表盘」呈现）",
        "report" to "自定义报表（已并入「分析报告」的 4 个维度）",
        "integrations" to "连接配置（含密钥，移动端只读展示）",
        "privacy" to "敏感字段策略（属系统配置，已在「系统配置」呈现）",
        "roles" to "权限设置（见「平台数据集合 › 角色权限」）",
        "lifecycle" to "生命周期流转（以事件流列表呈现）",
    )

    // ---- 中文字段渲染 ----

    val FIELD_LABELS: Map<String, String> = mapOf(
        "id" to "编号", "name" to "名称", "title" to "标题", "code" to "编码",
        "contact" to "联系人", "phone" to "手机号", "email" to "邮箱", "industry" to "行业", "plan" to "套餐",
        "status" to "状态", "priority" to "优先级", "level" to "级别", "type" to "类型", "channel" to "渠道",
        "owner" to "负责人", "assignee" to "处理人", "amount" to "金额", "price" to "价格", "remark" to "备注",
        "content" to "内容", "createdAt" to "创建时间", "updatedAt" to "更新时间", "expireAt" to "到期时间",
        "startAt" to "开始时间", "endAt" to "结束时间", "lastLoginAt" to "最近登录",
        "tenantId" to "租户", "customerId" to "客户", "userId" to "用户", "orgUnitId" to "组织",
        "lastLogin" to "最近登录", "planId" to "套餐编号", "quota" to "配额", "seats" to "席位数",
        "customers" to "客户数", "messages" to "消息数", "storage" to "存储", "industryName" to "行业",
        "contactName" to "联系人", "mobile" to "手机号", "enabled" to "启用",
        "role" to "角色", "roleId" to "角色", "note" to "备注",
    )

    /**
     * Looked up with the lowercased value text, so every key must stay lowercase. A Boolean
     * renders through its toString, which is why true and false have entries. Both pending and
     * open map to the same label.
     */
    val ENUM_LABELS: Map<String, String> = mapOf(
        "active" to "启用", "inactive" to "停用", "disabled" to "已禁用", "enabled" to "已启用",
        "pending" to "待处理", "open" to "待处理", "processing" to "处理中", "closed" to "已关闭",
        "resolved" to "已解决", "done" to "已完成", "expired" to "已到期", "trial" to "试用中",
        "suspended" to "已暂停", "high" to "高", "medium" to "中", "low" to "低", "urgent" to "紧急",
        "draft" to "草稿", "published" to "已发布", "archived" to "已归档", "paid" to "已支付",
        "unpaid" to "未支付", "refunded" to "已退款", "failed" to "失败", "true" to "是", "false" to "否",
    )

    /**
     * Uses the same 28 module keys as MODULE_COLLECTION. Every module named in FLOW_STAGES,
     * GUARD_MODULES and SCRM_SPECIAL_HINT is among them, so a module added to one of those maps
     * without an entry here breaks that match.
     */
    val MODULE_LABELS: Map<String, String> = mapOf(
        "overview" to "总览看板", "channels" to "渠道码", "leads" to "线索", "forms" to "表单",
        "contacts" to "联系人", "tags" to "标签", "scripts" to "话术", "broadcasts" to "群发",
        "sops" to "SOP 流程", "coupons" to "优惠券", "automation" to "自动化规则",
        "tasks" to "跟进任务", "invites" to "裂变邀请", "groups" to "客户群",
        "materials" to "素材库", "groupReplies" to "群回复", "sessions" to "会话存档",
        "inspections" to "质检", "sensitive" to "敏感词命中", "staff" to "员工账号",
        "report" to "自定义报表", "lifecycle" to "生命周期", "webhooks" to "Webhook",
        "integrations" to "连接配置", "onboarding" to "开户引导", "support" to "客服工单",
        "privacy" to "隐私策略", "roles" to "权限设置",
    )

    /** 中文字段名，未收录原样兜底。 */
    fun fieldLabel(key: String): String = FIELD_LABELS[key] ?: key

    /**
     * 规范化渲染一个字段值：枚举词典化、ISO/DB 时间格式化、
     * 嵌套 JSON 递归渲染（用 " / " 拼接），数组显示项数。返回空串 = 该字段不展示。
     */
    fun fmtValue(key: String, raw: Any?): String {
        // Only Kotlin null stops here. An explicit JSON null arrives as JSONObject.NULL, whose
        // text null is dropped further down.
        if (raw == null) return ""
        // Nested objects render as label-value pairs joined by " / ", in keys() iteration order.
        // Each child is formatted with its own key, so deeper objects flatten into the same
        // string. Example: {status: active, plan: trial} gives 状态 启用 / 套餐 试用中, with the order
        // following the iterator.
        if (raw is JSONObject) {
            val parts = raw.keys().asSequence().mapNotNull { k ->
                val v = raw.opt(k) ?: return@mapNotNull null
                // The recursion applies the same rules to the child, so a nested array becomes a
                // count and a nested timestamp becomes local time.
                val s = fmtValue(k, v)
                // A child whose value renders empty is left out entirely, so a null or blank child
                // adds no stray label.
                if (s.isNotEmpty()) "${fieldLabel(k)} $s" else null
            }.toList()
            // If every child was dropped, joinToString on an empty list yields an empty string,
            // and the caller hides the whole field.
            return parts.joinToString(" / ")
        }
        // Arrays show only their length; for example, three elements give "3 项". An empty array
        // gives "0 项", which is non-empty and is therefore still shown.
        if (raw is JSONArray) return "${raw.length()} 项"
        // Numbers and Booleans go through toString, so a Double such as 12.0 keeps its ".0".
        // Surrounding whitespace is removed before any of the checks below.
        val s = raw.toString().trim()
        // A blank string, or the literal text null (which is how JSONObject.NULL prints), means
        // the field is not displayed.
        if (s.isEmpty() || s == "null") return ""
        // ISO/DB 时间戳 → 本地时间
        if (Regex("^\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}").containsMatchIn(s)) {
            // The pattern only requires a date and an hour:minute at the very start, so longer or
            // partial timestamps also enter this try. Anything the parsers reject falls back
            // instead of throwing to the caller.
            return try {
                // Swaps a database-style space separator for the ISO "T" that both parsers need.
                // In the local branch, take(19) keeps at most yyyy-MM-ddTHH:mm:ss, so fractional
                // seconds on a zone-less value are cut off. A value without seconds is shorter and
                // is parsed whole.
                val iso = s.replace(' ', 'T')
                // A trailing "Z", a "+" anywhere in the string or a trailing "-hh:mm" offset sends
                // the value through Instant.parse. Everything else is read as local wall time by
                // the branch below. If either parse throws, the catch returns the trimmed original
                // string.
                val inst = if (iso.endsWith("Z") || iso.contains('+') || Regex("-\\d{2}:\\d{2}$").containsMatchIn(iso))
                    Instant.parse(iso)
                else
                    LocalDateTime.parse(iso.take(19)).atZone(ZoneId.systemDefault()).toInstant()
                // A new formatter per call means SimpleDateFormat's mutable state is never shared
                // between calls. The output has minute precision, so seconds are dropped.
                val f = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
                // Formatting in the default zone matches ZoneId.systemDefault() in the local
                // branch. A zone-less value therefore shows the same hour and minute it came in
                // with, while a value carrying Z or an offset is shifted into the default time
                // zone.
                f.timeZone = TimeZone.getDefault()
                // Date.from bridges the java.time Instant to the legacy formatter.
                f.format(Date.from(inst))
            } catch (e: Exception) { s }
        }
        // The lookup ignores case: "Active" and "ACTIVE" both give 启用. A value with no entry comes
        // back as the trimmed text with its case kept.
        return ENUM_LABELS[s.lowercase()] ?: s
    }

    /** "中文字段名 值"，空值返回 null（由调用方跳过）。 */
    fun subLine(key: String, raw: Any?): String? {
        // Examples: subLine("status", "pending") gives "状态 待处理". A two-element array under key
        // tags gives "tags 2 项", because tags has no FIELD_LABELS entry. A null or blank value
        // yields null.
        val v = fmtValue(key, raw)
        return if (v.isEmpty()) null else "${fieldLabel(key)} $v"
    }
}

/*
 * Holds a static registry that maps collection names to form specifications for generated admin
 * edit forms, with each spec tagged by WriteScope as a platform collection or a tenant SCRM
 * collection. The specs are built once when the object initializes, and every field goes through
 * buildField, so labels come from FormSpec.labelOf and the defaults stay the same everywhere.
 * Callers read specs through of, which takes the stored spec and merges in the required-field list
 * from RequiredFields for the platform or tenant side. That merge marks listed fields required and
 * appends any listed field the spec lacks. platformWritable is a separate check that callers
 * consult to turn off writes on the platform side for leads and auditLogs, and it does not change
 * any spec.
 */
package com.elrotor.scrm_admin.model

// 自动表单生成：字段规格注册表。
// 平台端对 leads / auditLogs 禁用写（见 platformWritable）。
object FormCatalog {

    /**
     * Shared option list for the generic status SELECT. Collections with their own lifecycle, such
     * as tickets, exportRequests, leads, sensitive-hits and the CMS resources, pass their own
     * lists instead. Editing this list changes the dropdown in every spec that uses it.
     */
    private val STATUS = listOf("active", "inactive", "suspended", "pending", "archived")

    /**
     * Built once by buildMap when the object initializes. Each map key is also passed as the
     * FormSpec's second argument, so keep the two identical when adding an entry. A repeated key
     * in put would silently replace the earlier spec. Keys mix camelCase and hyphenated forms
     * (sensitiveWords and sensitive-hits), and of looks them up exactly, so a key must match the
     * caller's collection string character for character.
     */
    val SPECS: Map<String, FormSpec> = buildMap {
        // ── 客户 / 租户 / 套餐 / 工单 ─────────────────────────────────────
        put("customers", FormSpec(
            "客户", "customers", WriteScope.PLATFORM, listOf(
                buildField("id", readOnly = true, hint = "新建可留空，由服务端生成"),
                buildField("name", required = true),
                buildField("contact"),
                buildField("phone"),
                buildField("industry"),
                buildField("plan"),
                buildField("seats", FieldType.NUMBER),
                buildField("status", FieldType.SELECT, options = STATUS),
                buildField("expireAt", FieldType.DATE),
                buildField("note", FieldType.MULTILINE)
            )
        ))
        // The isolation options are fixed strings sent as chosen. Adding a mode means extending
        // this list, because a SELECT only offers what is listed here.
        put("tenants", FormSpec(
            "租户", "tenants", WriteScope.PLATFORM, listOf(
                buildField("id", readOnly = true),
                buildField("name", required = true),
                buildField("domain"),
                buildField("brand"),
                buildField("logo", FieldType.IMAGE),
                buildField("isolation", FieldType.SELECT, options = listOf("shared", "schema", "database")),
                buildField("status", FieldType.SELECT, options = STATUS),
                buildField("customerId")
            )
        ))
        // The hint states that the backend price is in yuan, not cents. So 99 entered here means
        // 99 yuan, and nothing in this spec converts units.
        put("plans", FormSpec(
            "套餐", "plans", WriteScope.PLATFORM, listOf(
                buildField("id", readOnly = true),
                buildField("name", required = true),
                buildField("price", FieldType.NUMBER, hint = "单位：元（后端 price 为元，非分）"),
                buildField("period", hint = "如 monthly / yearly"),
                buildField("status", FieldType.SELECT, options = STATUS)
            )
        ))
        put("tickets", FormSpec(
            "工单", "tickets", WriteScope.PLATFORM, listOf(
                buildField("id", readOnly = true),
                buildField("title", required = true),
                buildField("subject"),
                buildField("status", FieldType.SELECT, options = listOf("open", "processing", "resolved", "closed")),
                buildField("priority", FieldType.SELECT, options = listOf("low", "medium", "high", "urgent")),
                buildField("customer"),
                buildField("assignee"),
                buildField("content", FieldType.RICH)
            )
        ))

        // ── 平台资源的最小 CRUD 表单 ─────────────────────────────────────
        put("sensitiveWords", FormSpec(
            "敏感词", "sensitiveWords", WriteScope.PLATFORM, listOf(
                buildField("id", readOnly = true),
                buildField("word", required = true),
                buildField("level", FieldType.SELECT, options = listOf("low", "medium", "high")),
                buildField("category"),
                buildField("status", FieldType.SELECT, options = STATUS)
            )
        ))
        put("messageTemplates", FormSpec(
            "消息模板", "messageTemplates", WriteScope.PLATFORM, listOf(
                buildField("id", readOnly = true),
                buildField("name", required = true),
                buildField("title"),
                buildField("channel"),
                buildField("content", FieldType.MULTILINE, required = true)
            )
        ))
        // key is required and is not marked readOnly. The hint mentions only creation, but the
        // required flag applies to every form built from this spec, including edits.
        put("apiKeys", FormSpec(
            "API 密钥", "apiKeys", WriteScope.PLATFORM, listOf(
                buildField("id", readOnly = true),
                buildField("name", required = true),
                buildField("key", required = true, hint = "平台密钥；新建时必填"),
                buildField("scopes"),
                buildField("status", FieldType.SELECT, options = STATUS)
            )
        ))
        put("renewReminders", FormSpec(
            "续费提醒", "renewReminders", WriteScope.PLATFORM, listOf(
                buildField("id", readOnly = true),
                buildField("customer", required = true),
                buildField("remindAt", FieldType.DATE),
                buildField("channel"),
                buildField("status", FieldType.SELECT, options = STATUS)
            )
        ))
        put("exportRequests", FormSpec(
            "导出申请", "exportRequests", WriteScope.PLATFORM, listOf(
                buildField("id", readOnly = true),
                buildField("customer", required = true),
                buildField("scope"),
                buildField("reason", FieldType.MULTILINE),
                buildField("status", FieldType.SELECT, options = listOf("pending", "approved", "rejected"))
            )
        ))
        put("releases", FormSpec(
            "版本", "releases", WriteScope.PLATFORM, listOf(
                buildField("id", readOnly = true),
                buildField("version", required = true),
                buildField("channel", FieldType.SELECT, options = listOf("dev", "gray", "prod")),
                buildField("status", FieldType.SELECT, options = STATUS),
                buildField("notes", FieldType.MULTILINE)
            )
        ))
        // Unlike every other spec here, roles takes id as required, editable input instead of a
        // read-only server-generated value, so the user chooses the role identifier.
        put("roles", FormSpec(
            "角色", "roles", WriteScope.PLATFORM, listOf(
                buildField("id", required = true),
                buildField("name", required = true),
                buildField("description", FieldType.MULTILINE),
                buildField("permissions", FieldType.MULTILINE, hint = "数组或逗号分隔；服务端按白名单过滤")
            )
        ))

        // ── CMS 资源（统一模板） ─────────────────────────────────────────
        // content 用 RICH 图文，status 走发布流（draft / published / archived）。
        for ((col, label) in listOf(
            "resourcePosts" to "博客 / 资讯",
            "resourceWhitepapers" to "白皮书",
            "resourceHelpDocs" to "帮助文档",
            "resourceVideos" to "视频教程",
            "resourceChangelogs" to "更新日志",
            "resourceSupportServices" to "支持服务",
            "resourceFaqs" to "常见问题"
        )) {
            // resourcePosts gets an extra name field, and below its title is not required. That
            // leaves posts with no required field at all unless the required table in of adds one,
            // while the other CMS collections require title.
            val keys = if (col == "resourcePosts")
                listOf("id", "title", "name", "category", "cover", "summary", "content", "status")
            else
                listOf("id", "title", "category", "cover", "summary", "content", "status")
            // Each key is turned into a field by the when. Keys without a branch, here only
            // category, fall through to else and become plain TEXT. Fields appear in the same
            // order as the keys list.
            put(col, FormSpec(
                label, col, WriteScope.PLATFORM,
                keys.map { k ->
                    when (k) {
                        "id" -> buildField("id", readOnly = true)
                        "title" -> buildField("title", required = col != "resourcePosts")
                        "name" -> buildField("name")
                        "cover" -> buildField(k, FieldType.IMAGE)
                        "summary" -> buildField(k, FieldType.MULTILINE)
                        "content" -> buildField(k, FieldType.RICH)
                        "status" -> buildField("status", FieldType.SELECT,
                            options = listOf("draft", "published", "archived"),
                            hint = "发布态流转需 resource:publish（服务端判定）")
                        else -> buildField(k)
                    }
                }
            ))
        }

        // ── 租户（SCRM）──────────────────────────────────────────────────────
        put("contacts", FormSpec(
            "客户", "contacts", WriteScope.SCRM, listOf(
                buildField("id", readOnly = true),
                buildField("name", required = true),
                buildField("phone"),
                buildField("tags"),
                buildField("source"),
                buildField("remark", FieldType.MULTILINE)
            )
        ))
        // leads is an editable SCRM spec, but platformWritable returns false for leads.
        // Platform-side callers that check it won't offer writes, even though of still returns
        // this spec.
        put("leads", FormSpec(
            "线索", "leads", WriteScope.SCRM, listOf(
                buildField("id", readOnly = true),
                buildField("name", required = true),
                buildField("phone"),
                buildField("source"),
                buildField("score", FieldType.NUMBER),
                buildField("status", FieldType.SELECT, options = listOf("new", "following", "converted", "lost")),
                buildField("owner")
            )
        ))
        put("channels", FormSpec(
            "获客渠道", "channels", WriteScope.SCRM, listOf(
                buildField("id", readOnly = true),
                buildField("name", required = true),
                buildField("type"),
                buildField("scene"),
                buildField("status", FieldType.SELECT, options = STATUS)
            )
        ))
        put("forms", FormSpec(
            "留资表单", "forms", WriteScope.SCRM, listOf(
                buildField("id", readOnly = true),
                buildField("title", required = true),
                buildField("fields", FieldType.MULTILINE),
                buildField("status", FieldType.SELECT, options = STATUS)
            )
        ))
        put("tags", FormSpec(
            "标签", "tags", WriteScope.SCRM, listOf(
                buildField("id", readOnly = true),
                buildField("name", required = true),
                buildField("color"),
                buildField("category")
            )
        ))
        put("scripts", FormSpec(
            "AI 话术", "scripts", WriteScope.SCRM, listOf(
                buildField("id", readOnly = true),
                buildField("title", required = true),
                buildField("category"),
                buildField("content", FieldType.MULTILINE)
            )
        ))
        put("broadcasts", FormSpec(
            "定时群发", "broadcasts", WriteScope.SCRM, listOf(
                buildField("id", readOnly = true),
                buildField("title", required = true),
                buildField("content", FieldType.RICH),
                buildField("sendAt", FieldType.DATE),
                buildField("status", FieldType.SELECT, options = STATUS)
            )
        ))
        put("sops", FormSpec(
            "SOP 流程", "sops", WriteScope.SCRM, listOf(
                buildField("id", readOnly = true),
                buildField("name", required = true),
                buildField("trigger"),
                buildField("steps", FieldType.MULTILINE),
                buildField("status", FieldType.SELECT, options = STATUS)
            )
        ))
        put("coupons", FormSpec(
            "优惠券", "coupons", WriteScope.SCRM, listOf(
                buildField("id", readOnly = true),
                buildField("name", required = true),
                buildField("type"),
                buildField("amount", FieldType.NUMBER),
                buildField("stock", FieldType.NUMBER),
                buildField("expireAt", FieldType.DATE)
            )
        ))
        put("groups", FormSpec(
            "群管理", "groups", WriteScope.SCRM, listOf(
                buildField("id", readOnly = true),
                buildField("name", required = true),
                buildField("owner"),
                buildField("notice", FieldType.MULTILINE),
                buildField("status", FieldType.SELECT, options = STATUS)
            )
        ))
        // url is an IMAGE field and is required. Its hint tells the user to either upload a file
        // or paste a link.
        put("materials", FormSpec(
            "素材库", "materials", WriteScope.SCRM, listOf(
                buildField("id", readOnly = true),
                buildField("name", required = true),
                buildField("type"),
                buildField("url", FieldType.IMAGE, required = true, hint = "点击选择文件上传，或直接粘贴链接"),
                buildField("tags")
            )
        ))

        // ── 租户查询类集合的最小可写表单 ───────────────────────────────────
        put("sessions", FormSpec(
            "会话存档", "sessions", WriteScope.SCRM, listOf(
                buildField("id", readOnly = true),
                buildField("subject", required = true),
                buildField("type"),
                buildField("status", FieldType.SELECT, options = STATUS)
            )
        ))
        put("inspections", FormSpec(
            "质检记录", "inspections", WriteScope.SCRM, listOf(
                buildField("id", readOnly = true),
                buildField("subject", required = true),
                buildField("result"),
                buildField("score", FieldType.NUMBER)
            )
        ))
        // Hit handling uses its own status set (pending / handled / ignored) instead of STATUS,
        // while level reuses the same low/medium/high list as sensitiveWords.
        put("sensitive-hits", FormSpec(
            "敏感词命中", "sensitive-hits", WriteScope.SCRM, listOf(
                buildField("id", readOnly = true),
                buildField("word", required = true),
                buildField("level", FieldType.SELECT, options = listOf("low", "medium", "high")),
                buildField("status", FieldType.SELECT, options = listOf("pending", "handled", "ignored"))
            )
        ))
        put("staff-accounts", FormSpec(
            "员工账号", "staff-accounts", WriteScope.SCRM, listOf(
                buildField("id", readOnly = true),
                buildField("name", required = true),
                buildField("wecom_id"),
                buildField("role"),
                buildField("status", FieldType.SELECT, options = STATUS)
            )
        ))
        put("webhooks", FormSpec(
            "Webhook", "webhooks", WriteScope.SCRM, listOf(
                buildField("id", readOnly = true),
                buildField("name", required = true),
                buildField("url", required = true),
                buildField("events"),
                buildField("status", FieldType.SELECT, options = STATUS)
            )
        ))
        put("onboarding", FormSpec(
            "实施项目", "onboarding", WriteScope.SCRM, listOf(
                buildField("id", readOnly = true),
                buildField("name", required = true),
                buildField("stage"),
                buildField("owner"),
                buildField("status", FieldType.SELECT, options = STATUS)
            )
        ))
        put("automation-rules", FormSpec(
            "自动化规则", "automation-rules", WriteScope.SCRM, listOf(
                buildField("id", readOnly = true),
                buildField("name", required = true),
                buildField("trigger"),
                buildField("action"),
                buildField("status", FieldType.SELECT, options = STATUS)
            )
        ))
        put("invites", FormSpec(
            "裂变活动", "invites", WriteScope.SCRM, listOf(
                buildField("id", readOnly = true),
                buildField("name", required = true),
                buildField("type"),
                buildField("startAt", FieldType.DATE),
                buildField("endAt", FieldType.DATE),
                buildField("status", FieldType.SELECT, options = STATUS)
            )
        ))
        put("group-replies", FormSpec(
            "群自动回复", "group-replies", WriteScope.SCRM, listOf(
                buildField("id", readOnly = true),
                buildField("keyword", required = true),
                buildField("reply", FieldType.MULTILINE, required = true),
                buildField("scope")
            )
        ))
        // This priority list stops at high, while the platform tickets spec also offers urgent. A
        // value of urgent has no matching option in this form.
        put("support-tickets", FormSpec(
            "售后工单", "support-tickets", WriteScope.SCRM, listOf(
                buildField("id", readOnly = true),
                buildField("subject", required = true),
                buildField("status", FieldType.SELECT, options = listOf("open", "processing", "resolved", "closed")),
                buildField("priority", FieldType.SELECT, options = listOf("low", "medium", "high")),
                buildField("content", FieldType.RICH)
            )
        ))
    }

    /**
     * Every field in SPECS is made here, so labels always come from FormSpec.labelOf(key) and
     * cannot be set per spec. Two collections that share a key also share its label. With no
     * overrides, the result is an editable, optional TEXT field with no options and an empty hint.
     */
    private fun buildField(
        key: String,
        type: FieldType = FieldType.TEXT,
        required: Boolean = false,
        options: List<String> = emptyList(),
        readOnly: Boolean = false,
        hint: String = ""
    ): Field = Field(
        key = key,
        label = FormSpec.labelOf(key),
        type = type,
        required = required,
        options = options,
        hint = hint,
        readOnly = readOnly
    )

    /**
     * Returns null for an unregistered collection. isPlatform chooses which side's list
     * RequiredFields.of returns. Required flags can only be added here, never removed: a field
     * marked required in the spec stays required even if the list leaves it out.
     */
    fun of(collection: String, isPlatform: Boolean): FormSpec? {
        // Unknown collections stop here, before RequiredFields is consulted.
        val base = SPECS[collection] ?: return null
        // 必填覆盖：用必填表覆盖 required，并把规格中缺少的必填字段补成文本字段。
        val byTable = RequiredFields.of(isPlatform, collection)
        // With an empty list, the stored SPECS instance itself is returned rather than a copy.
        if (byTable.isEmpty()) return base
        // A set of the spec's own keys, used only for the membership test on the next line.
        val declared = base.fields.map { it.key }.toSet()
        // missing keeps the list's order and any repeats. A key listed twice that is absent from
        // the spec would be appended twice.
        val missing = byTable.filter { it !in declared }
        // This branch runs when the spec already declares every listed key. Only flags change, and
        // the field count and order stay as in the spec.
        if (missing.isEmpty()) {
            // Builds a new field list and copies the spec around it. The FormSpec stored in SPECS
            // keeps its original flags, so the next call starts from the unmerged spec again.
            return base.copy(fields = base.fields.map { f ->
                if (f.key in byTable) f.copy(required = true) else f
            })
        }
        // 规格漏列的必填字段追加在末尾
        val extra = missing.map {
            // Appended fields are always plain TEXT with a fixed hint and a label from labelOf.
            // Type, options and hints that a same-named field has in other specs are not reused.
            // Example: spec fields id, name, phone with list [name, owner] gives id, name (now
            // required), phone, then owner as a required TEXT field.
            Field(key = it, label = FormSpec.labelOf(it), type = FieldType.TEXT,
                required = true, hint = "后端必填字段（由实测必填表自动补充）")
        }
        // Runs the same flag pass as the branch above, then adds extra after the spec's own
        // fields. Declared fields keep their positions, and the added ones always come last.
        return base.copy(fields = base.fields.map { f ->
            if (f.key in byTable) f.copy(required = true) else f
        } + extra)
    }

    /**
     * The one-argument form always asks for the platform-side list. Tenant callers must pass false
     * to the two-argument form to get SCRM required fields. The platformWritable check below is
     * separate from both forms. It returns false only for leads and auditLogs, and auditLogs has
     * no entry in SPECS, so of returns null for it.
     */
    fun of(collection: String): FormSpec? = of(collection, true)

    /** 平台端对只读资源禁用写。 */
    fun platformWritable(collection: String): Boolean = when (collection) {
        "leads",
        "auditLogs"
            -> false
        else -> true
    }
}

/*
 * Derives an editable form from one sample JSON record. inferFrom parses the text, sorts its keys
 * and passes each key and value to inferField, which picks the control type, options, hint,
 * required flag and read-only flag. labelOf supplies display labels from the fixed LABELS map. The
 * resulting FormSpec carries the collection and scope that writes go to, and calls share only the
 * constant tables.
 */
package com.elrotor.scrm_admin.model

import org.json.JSONObject

data class FormSpec(
    val title: String,           // 资源显示名称
    val collection: String,      // 写入路径，例如 "voice_keywords"
    val scope: WriteScope,       // 写入作用域
    val fields: List<Field>,
    val idHint: String = "",     // 例如 "留空则由服务端生成"
) {
    /**
     * Computed on each read and always "id", whatever keys the fields list holds.
     */
    val idKey: String get() = "id"   // 主键字段名

    companion object {
        // 字段标签：只用于展示，用户可读。原始字段名仍用于写入。
        val LABELS = mapOf(
            "id" to "ID", "name" to "名称", "title" to "标题", "subject" to "主题", "contact" to "联系人",
            "phone" to "手机号", "industry" to "行业", "plan" to "套餐", "planId" to "套餐 ID", "seats" to "席位数",
            "status" to "状态", "note" to "备注", "expireAt" to "到期日", "createdAt" to "创建时间", "created_at" to "创建时间",
            "lastLogin" to "最后登录", "tenantId" to "租户 ID", "domain" to "域名", "brand" to "品牌", "logo" to "Logo",
            "isolation" to "隔离级别", "customerId" to "客户 ID", "price" to "价格", "period" to "周期", "amount" to "金额",
            "orderNo" to "订单号", "priority" to "优先级", "assignee" to "处理人", "channel" to "渠道", "url" to "链接",
            "category" to "分类", "cover" to "封面", "summary" to "摘要", "content" to "内容", "word" to "敏感词",
            "level" to "级别", "scopes" to "授权范围", "events" to "事件", "version" to "版本", "notes" to "说明",
            "description" to "描述", "permissions" to "权限", "role" to "角色", "score" to "评分", "owner" to "负责人",
            "stage" to "阶段", "trigger" to "触发条件", "action" to "动作", "steps" to "步骤", "stock" to "库存",
            "type" to "类型", "tags" to "标签", "remark" to "备注", "source" to "来源", "scene" to "场景",
            "notice" to "公告", "reply" to "回复内容", "keyword" to "关键词", "scope" to "范围", "result" to "结果",
            "wecom_id" to "企微 ID", "sendAt" to "发送时间", "startAt" to "开始时间", "endAt" to "结束时间",
            "remindAt" to "提醒时间", "reason" to "原因", "fields" to "表单字段", "color" to "颜色",
            "code" to "编码", "text" to "文本", "value" to "值"
        )
        /**
         * Keys missing from LABELS, including differently cased ones such as "Name", are shown as
         * the raw key.
         */
        fun labelOf(key: String): String = LABELS[key] ?: key

        /**
         * 根据一条记录的 JSON 对象推断表单。字段按 key 排序；某个 key 是否必填，
         * 由它是否属于常见的核心字段（名称、标题等）来判断。
         */
        fun inferFrom(rawJson: String?, collection: String, scope: WriteScope, title: String): FormSpec {
            // Only text starting with "{" is parsed; null, blank or array text, and any parse
            // exception, all give an empty object, which leads to the fallback fields below.
            val obj: JSONObject = try {
                val t = (rawJson ?: "").trim()
                when {
                    t.startsWith("{") -> JSONObject(t)
                    t.isEmpty() -> JSONObject()
                    else -> JSONObject()
                }
            } catch (e: Exception) { JSONObject() }

            val keys = mutableListOf<String>()
            obj.keys().forEach { keys.add(it) }
            // Sorting gives a stable field order independent of JSONObject iteration; the
            // comparison is case-sensitive, so "Zone" sorts before "area".
            keys.sort()

            val fields = keys.map { inferField(it, obj.opt(it)) }

            // 安全兜底：如果无法推断出任何字段（例如空记录、非对象），仍保留要求填写 name 的后备字段，
            // 用于创建操作。
            val finalFields = if (fields.isEmpty())
                listOf(
                    Field("name", "名称", FieldType.TEXT, required = true),
                    Field("status", "状态", FieldType.SELECT, options = STATUS_OPTS, hint = "留空由服务端取默认")
                )
            else fields

            return FormSpec(title, collection, scope, finalFields)
        }

        // 可能必填的字段 key。
        private val LIKELY_REQUIRED = setOf("name", "title", "subject", "word", "version", "url", "keyword")

        private val STATUS_OPTS = listOf("active", "inactive", "pending", "disabled", "archived")
        private val LEVEL_OPTS = listOf("low", "medium", "high")

        private fun inferField(key: String, value: Any?): Field {
            val k = key.lowercase()
            // Only "_at" suffixes and createdAt count as timestamps; these and id become read-only
            // TEXT before any other rule is checked.
            val isTime = k.endsWith("_at") || k == "createdat" || k == "created_at"
            val isId = k == "id"
            val isMedia = k in setOf("cover", "logo", "avatar", "icon", "banner", "thumbnail", "image",
                "qrcode", "poster")
            val isRich = k in setOf("content", "body", "detail", "richtext", "description")
            val isReadOnly = isId || isTime
            // The first matching branch wins, so a numeric status becomes NUMBER rather than
            // SELECT, and a long description stays RICH.
            val type = when {
                isReadOnly -> FieldType.TEXT
                isMedia -> FieldType.IMAGE          // 图片字段 → 上传按钮
                isRich -> FieldType.RICH            // rich-text 字段 → 轻量富文本编辑器
                // The bare "at" and "date" suffixes catch camelCase names: "expireAt" lowercases
                // to "expireat", is not a timestamp, and becomes DATE.
                k.endsWith("_at") || k.endsWith("at") || k.endsWith("_date") || k.endsWith("date") -> FieldType.DATE
                value is Boolean -> FieldType.SWITCH
                value is Int || value is Long || value is Double || value is Float -> FieldType.NUMBER
                k == "status" -> FieldType.SELECT
                k == "level" -> FieldType.SELECT
                // Strings over 60 characters become multiline even when the key is not in the list
                // below.
                value is String && value.length > 60 -> FieldType.MULTILINE
                k in setOf("summary", "notes", "reply", "notice", "reason", "steps", "text") -> FieldType.MULTILINE
                else -> FieldType.TEXT
            }
            val options = when {
                // The record's current status goes first and duplicates are dropped: "paused"
                // gives paused plus the five presets, while "active" leaves just the five presets.
                k == "status" && value is String -> (listOf(value) + STATUS_OPTS).distinct()
                // Level options are attached whatever type was chosen, so a numeric level is a
                // NUMBER field that still carries low, medium, high.
                k == "level" -> LEVEL_OPTS
                else -> emptyList()
            }
            val hint = when (type) {
                FieldType.IMAGE -> "点击选择图片上传（也可直接粘贴图片 URL）"
                FieldType.DATE -> "点击选择日期"
                FieldType.RICH -> "支持加粗 / 斜体 / 下划线 / 标题"
                else -> ""
            }
            // Required is checked against the original key, not the lowercased one, so "Title" is
            // not required while "title" is; read-only fields are never required.
            return Field(key, labelOf(key), type, required = !isReadOnly && key in LIKELY_REQUIRED,
                options = options, hint = hint, readOnly = isReadOnly)
        }
    }
}

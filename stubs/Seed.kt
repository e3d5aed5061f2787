// Stand-in for the admin REST server (used by tests and manual runs): the seed records each new
// server instance starts from. A string value "@-3" / "@+30" becomes the ISO time that many days
// from now, so "last 7 days" counts stay meaningful whenever the stub runs.
package com.elrotor.scrm_admin.stubs

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
internal fun isoAt(t: Instant): String = ISO.format(t)
internal fun isoNow(): String = isoAt(Instant.now())
internal fun isoDays(days: Long): String = isoAt(Instant.now().plusSeconds(days * 86_400))

/** True when [iso] parses and lies within the last [days] days. */
internal fun withinDays(iso: String, days: Long): Boolean = runCatching {
    Instant.parse(iso).isAfter(Instant.now().minusSeconds(days * 86_400))
}.getOrDefault(false)

/** Parses one seed array; records without an id get "<collection>-<n>". */
internal fun seedList(collection: String, json: String): MutableList<JSONObject> {
    val arr = JSONArray(json)
    return MutableList(arr.length()) { i ->
        val o = arr.optJSONObject(i)!!
        if (!o.has("id")) o.put("id", "$collection-${i + 1}")
        val keys = mutableListOf<String>().also { ks -> o.keys().forEach { ks.add(it) } }
        for (k in keys) {
            val m = Regex("^@([+-]?\\d+)$").find(o.optString(k)) ?: continue
            o.put(k, isoDays(m.groupValues[1].toLong()))
        }
        o
    }
}

internal val PLATFORM_TITLES = linkedMapOf(
    "customers" to "客户", "tenants" to "租户", "plans" to "套餐", "orders" to "订单", "tickets" to "工单",
    "releases" to "版本", "sensitiveWords" to "敏感词", "messageTemplates" to "消息模板", "apiKeys" to "API 密钥",
    "renewReminders" to "续费提醒", "exportRequests" to "导出申请", "roles" to "角色", "auditLogs" to "审计日志",
    "leads" to "站点线索", "resourcePosts" to "博客 / 资讯", "resourceWhitepapers" to "白皮书",
    "resourceHelpDocs" to "帮助文档", "resourceVideos" to "视频教程", "resourceChangelogs" to "更新日志",
    "resourceSupportServices" to "支持服务", "resourceFaqs" to "常见问题",
)

private val PLATFORM_SEED = mapOf(
    "customers" to """[
 {"name":"上海云帆科技有限公司","contact":"王磊","phone":"13800138000","industry":"软件服务","plan":"enterprise","seats":50,"status":"active","expireAt":"@+200","createdAt":"@-320"},
 {"name":"杭州青禾餐饮管理","contact":"李婷","phone":"13912345678","industry":"餐饮","plan":"standard","seats":12,"status":"trial","expireAt":"@+10","createdAt":"@-5"},
 {"name":"成都悦榕酒店","contact":"陈晓","phone":"13688886666","industry":"酒店","plan":"standard","seats":20,"status":"active","expireAt":"@+25","createdAt":"@-140"},
 {"name":"广州美妍医美诊所","contact":"赵敏","phone":"13566667777","industry":"医美","plan":"basic","seats":5,"status":"suspended","expireAt":"@-3","createdAt":"@-400"},
 {"name":"北京知行教育","contact":"孙强","phone":"13711112222","industry":"教育培训","plan":"enterprise","seats":80,"status":"active","expireAt":"@+300","createdAt":"@-60"},
 {"name":"深圳拾光零售连锁","contact":"周洁","phone":"15899990000","industry":"零售","plan":"basic","seats":8,"status":"expired","expireAt":"@-20","createdAt":"@-380"}]""",
    "tenants" to """[
 {"name":"云帆科技","domain":"yunfan.scrm.example","brand":"云帆","isolation":"schema","status":"active","customerId":"customers-1","createdAt":"@-318"},
 {"name":"悦榕酒店","domain":"yuerong.scrm.example","brand":"悦榕","isolation":"shared","status":"active","customerId":"customers-3","createdAt":"@-139"},
 {"name":"青禾餐饮","domain":"qinghe.scrm.example","brand":"青禾","isolation":"shared","status":"pending","customerId":"customers-2","createdAt":"@-4"}]""",
    "plans" to """[
 {"id":"basic","name":"基础版","price":999,"period":"yearly","seats":10,"status":"active"},
 {"id":"standard","name":"标准版","price":2999,"period":"yearly","seats":30,"status":"active"},
 {"id":"enterprise","name":"企业版","price":9999,"period":"yearly","seats":200,"status":"active"}]""",
    "orders" to """[
 {"orderNo":"SO202409010001","amount":9999,"status":"paid","customer":"上海云帆科技有限公司","plan":"enterprise","createdAt":"@-320"},
 {"orderNo":"SO202501150002","amount":2999,"status":"paid","customer":"成都悦榕酒店","plan":"standard","createdAt":"@-140"},
 {"orderNo":"SO202505200003","amount":9999,"status":"paid","customer":"北京知行教育","plan":"enterprise","createdAt":"@-60"},
 {"orderNo":"SO202507010004","amount":2999,"status":"unpaid","customer":"杭州青禾餐饮管理","plan":"standard","createdAt":"@-5"},
 {"orderNo":"SO202408080005","amount":999,"status":"refunded","customer":"广州美妍医美诊所","plan":"basic","createdAt":"@-400"}]""",
    "tickets" to """[
 {"title":"企微回调偶发超时","subject":"回调超时","status":"open","priority":"high","customer":"上海云帆科技有限公司","assignee":"刘工","content":"<p>回调接口 5 秒超时，约 2% 失败</p>","createdAt":"@-1"},
 {"title":"渠道码统计不一致","subject":"统计差异","status":"processing","priority":"medium","customer":"成都悦榕酒店","assignee":"王工","content":"<p>扫码数与新增好友数对不上</p>","createdAt":"@-3"},
 {"title":"申请增加席位","subject":"席位扩容","status":"resolved","priority":"low","customer":"北京知行教育","assignee":"刘工","content":"<p>需要扩容 20 个席位</p>","createdAt":"@-12"},
 {"title":"群发被拦截","subject":"群发失败","status":"closed","priority":"urgent","customer":"杭州青禾餐饮管理","assignee":"王工","content":"<p>含敏感词被拦截</p>","createdAt":"@-20"}]""",
    "releases" to """[
 {"version":"1.0.4","channel":"prod","status":"active","notes":"修复更新校验与列表刷新","createdAt":"@-2"},
 {"version":"1.0.3","channel":"gray","status":"archived","notes":"新增皮肤与客户页签","createdAt":"@-30"},
 {"version":"1.0.2","channel":"dev","status":"archived","notes":"首个内测版本","createdAt":"@-75"}]""",
    "sensitiveWords" to """[
 {"word":"加微信返现","level":"high","category":"营销违规","status":"active"},
 {"word":"最低价","level":"medium","category":"广告法","status":"active"},
 {"word":"内部渠道","level":"low","category":"风险提示","status":"inactive"}]""",
    "messageTemplates" to """[
 {"name":"续费提醒","title":"您的套餐即将到期","channel":"sms","content":"尊敬的客户，您的套餐将于 7 天后到期。","status":"active"},
 {"name":"工单回复","title":"工单已处理","channel":"email","content":"您提交的工单已处理完成。","status":"active"},
 {"name":"开户欢迎","title":"欢迎使用私域管理平台","channel":"wecom","content":"欢迎加入，专属顾问将联系您。","status":"pending"}]""",
    "apiKeys" to """[
 {"name":"官网留资对接","key":"sk_live_9f8e7d6c5b4a39281706","scopes":"leads:write","status":"active"},
 {"name":"BI 只读","key":"sk_live_0a1b2c3d4e5f60718293","scopes":"analytics:read","status":"inactive"}]""",
    "renewReminders" to """[
 {"customer":"杭州青禾餐饮管理","remindAt":"@+3","channel":"sms","status":"pending"},
 {"customer":"成都悦榕酒店","remindAt":"@+18","channel":"email","status":"pending"},
 {"customer":"广州美妍医美诊所","remindAt":"@-10","channel":"wecom","status":"archived"}]""",
    "exportRequests" to """[
 {"customer":"上海云帆科技有限公司","scope":"联系人全部字段","reason":"年度审计","status":"pending"},
 {"customer":"北京知行教育","scope":"线索（脱敏）","reason":"渠道复盘","status":"approved"},
 {"customer":"成都悦榕酒店","scope":"会话存档","reason":"未说明用途","status":"rejected"}]""",
    "roles" to """[
 {"id":"SR-ADMIN","name":"平台管理员","description":"平台全部权限","permissions":"*"},
 {"id":"SR-OPS","name":"运营专员","description":"客户运营与工单处理","permissions":"customers:view,tickets:process,resources:edit"},
 {"id":"SR-VIEWER","name":"只读观察员","description":"仅查看","permissions":"*:view"}]""",
    "auditLogs" to """[
 {"action":"login","target":"admin","username":"admin","createdAt":"@-1","detail":"后台登录"},
 {"action":"upsert","target":"customers/customers-2","username":"admin","createdAt":"@-5","detail":"新建客户"},
 {"action":"delete","target":"sensitiveWords/sensitiveWords-9","username":"admin","createdAt":"@-9","detail":"删除敏感词"}]""",
    "leads" to """[
 {"name":"吴先生","phone":"13600001111","source":"官网留资","status":"new","createdAt":"@-1"},
 {"name":"郑女士","phone":"13700002222","source":"白皮书下载","status":"following","createdAt":"@-4"},
 {"name":"冯经理","phone":"13900003333","source":"活动报名","status":"converted","createdAt":"@-15"},
 {"name":"何总","phone":"15000004444","source":"渠道推荐","status":"lost","createdAt":"@-40"}]""",
)

/** Three records per CMS collection: titles, category. */
private val RESOURCE_TITLES = mapOf(
    "resourcePosts" to ("行业洞察" to listOf("私域运营的 5 个关键指标", "酒店行业复购案例拆解", "企微 SCRM 选型指南")),
    "resourceWhitepapers" to ("白皮书" to listOf("2025 私域增长白皮书", "连锁零售会员运营白皮书", "教育行业获客白皮书")),
    "resourceHelpDocs" to ("使用手册" to listOf("如何创建渠道码", "配置自动打标签", "导出联系人数据")),
    "resourceVideos" to ("视频教程" to listOf("三分钟上手 SOP", "群发与定时任务", "质检与敏感词")),
    "resourceChangelogs" to ("版本发布" to listOf("1.0.4 更新说明", "1.0.3 更新说明", "1.0.2 更新说明")),
    "resourceSupportServices" to ("服务" to listOf("专属实施顾问", "7×12 在线客服", "季度运营复盘")),
    "resourceFaqs" to ("常见问题" to listOf("忘记密码怎么办", "渠道码有数量限制吗", "如何申请发票")),
)

internal fun platformSeed(): Map<String, MutableList<JSONObject>> = PLATFORM_TITLES.keys.associateWith { c ->
    PLATFORM_SEED[c]?.let { seedList(c, it) } ?: RESOURCE_TITLES.getValue(c).let { (cat, titles) ->
        titles.mapIndexedTo(mutableListOf()) { i, t ->
            val o = JSONObject().put("id", "$c-${i + 1}").put("title", t).put("category", cat)
                .put("summary", "$t —— 摘要").put("content", "<p>$t</p>")
                .put("status", if (i < 2) "published" else "draft").put("createdAt", isoDays(-10L * (i + 1)))
            if (c == "resourceChangelogs") o.put("version", "1.0.${4 - i}")
            if (c == "resourcePosts") o.put("name", t)
            o
        }
    }
}

private val SCRM_SEED = mapOf(
    "channels" to """[
 {"name":"门店前台海报码","type":"qrcode","scene":"到店","status":"active","scans":326},
 {"name":"公众号菜单码","type":"qrcode","scene":"公众号","status":"active","scans":181},
 {"name":"抖音直播间","type":"link","scene":"直播","status":"inactive","scans":57}]""",
    "leads" to """[
 {"name":"林小姐","phone":"13811112222","source":"门店前台海报码","score":82,"status":"new","owner":"小周","createdAt":"@-1"},
 {"name":"高先生","phone":"13922223333","source":"公众号菜单码","score":65,"status":"following","owner":"小李","createdAt":"@-3"},
 {"name":"罗女士","phone":"13633334444","source":"抖音直播间","score":90,"status":"converted","owner":"小周","createdAt":"@-9"},
 {"name":"梁先生","phone":"13744445555","source":"表单留资","score":30,"status":"lost","owner":"小李","createdAt":"@-20"}]""",
    "forms" to """[
 {"title":"会员入会登记","fields":"姓名,手机号,生日","status":"active","submissions":112},
 {"title":"试吃活动报名","fields":"姓名,手机号,到店日期","status":"archived","submissions":48},
 {"title":"满意度回访","fields":"评分,建议","status":"active","submissions":23}]""",
    "contacts" to """[
 {"name":"林小姐","phone":"13811112222","tags":"高意向,会员","source":"门店前台海报码","stage":"意向","owner":"小周","remark":"偏好周末到店","createdAt":"@-2","lastActiveAt":"@-1"},
 {"name":"高先生","phone":"13922223333","tags":"新客","source":"公众号菜单码","stage":"新客","owner":"小李","remark":"","createdAt":"@-3","lastActiveAt":"@-3"},
 {"name":"罗女士","phone":"13633334444","tags":"已成交,VIP","source":"抖音直播间","stage":"成交","owner":"小周","remark":"年卡用户","createdAt":"@-30","lastActiveAt":"@-2"},
 {"name":"梁先生","phone":"13744445555","tags":"沉默","source":"表单留资","stage":"新客","owner":"小李","remark":"","createdAt":"@-45","lastActiveAt":"@-40"},
 {"name":"谢女士","phone":"13555556666","tags":"复购,会员","source":"门店前台海报码","stage":"复购","owner":"小周","remark":"季度复购","createdAt":"@-90","lastActiveAt":"@-5"},
 {"name":"唐先生","phone":"13466667777","tags":"高意向","source":"公众号菜单码","stage":"意向","owner":"小李","remark":"咨询团购","createdAt":"@-12","lastActiveAt":"@-10"},
 {"name":"韩女士","phone":"13377778888","tags":"已成交","source":"裂变邀请","stage":"成交","owner":"小周","remark":"","createdAt":"@-6","lastActiveAt":"@-1"}]""",
    "tags" to """[
 {"name":"高意向","color":"#EF4444","category":"意向度","count":2},
 {"name":"会员","color":"#2563EB","category":"身份","count":2},
 {"name":"沉默","color":"#9CA3AF","category":"活跃度","count":1}]""",
    "scripts" to """[
 {"name":"首次欢迎语","title":"首次欢迎语","category":"欢迎","content":"您好，我是您的专属顾问，有任何问题随时找我～"},
 {"name":"价格异议","title":"价格异议处理","category":"成交","content":"理解您的顾虑，我们本周有会员专享价。"},
 {"name":"沉默唤醒","title":"沉默客户唤醒","category":"唤醒","content":"好久不见，给您留了一张回归券。"}]""",
    "broadcasts" to """[
 {"title":"周末会员日","content":"<p>周六会员全场 8 折</p>","sendAt":"@+2","status":"pending"},
 {"title":"新品上市","content":"<p>秋季新品到店</p>","sendAt":"@-7","status":"archived"},
 {"title":"节日问候","content":"<p>中秋快乐</p>","sendAt":"@+20","status":"active"}]""",
    "sops" to """[
 {"name":"新客 7 天培育","trigger":"添加好友","steps":"D0 欢迎语; D1 发送新人券; D3 邀请入群; D7 回访","status":"active"},
 {"name":"沉默 30 天唤醒","trigger":"30 天无互动","steps":"发送回归券; 3 天后电话回访","status":"active"},
 {"name":"成交后关怀","trigger":"订单完成","steps":"D1 使用指导; D15 满意度回访","status":"inactive"}]""",
    "coupons" to """[
 {"name":"新人 20 元券","type":"cash","amount":20,"stock":500,"expireAt":"@+60"},
 {"name":"回归 8 折券","type":"discount","amount":8,"stock":200,"expireAt":"@+30"},
 {"name":"邀请奖励券","type":"cash","amount":50,"stock":0,"expireAt":"@-1"}]""",
    "automation-rules" to """[
 {"name":"扫码自动打标签","trigger":"扫描渠道码","action":"打上渠道标签","status":"active"},
 {"name":"高分线索分配","trigger":"线索评分≥80","action":"分配给值班顾问","status":"active"},
 {"name":"沉默自动降级","trigger":"30 天无互动","action":"移入沉默分层","status":"inactive"}]""",
    "tasks" to """[
 {"title":"回访林小姐","owner":"小周","contact":"林小姐","dueAt":"@+1","status":"pending"},
 {"title":"给唐先生发团购方案","owner":"小李","contact":"唐先生","dueAt":"@+2","status":"processing"},
 {"title":"罗女士年卡续费提醒","owner":"小周","contact":"罗女士","dueAt":"@-1","status":"done"}]""",
    "invites" to """[
 {"name":"老带新得年卡","type":"邀请有礼","startAt":"@-10","endAt":"@+20","status":"active","joined":36},
 {"name":"拼团 3 人成团","type":"拼团","startAt":"@-40","endAt":"@-10","status":"archived","joined":88},
 {"name":"助力砍价","type":"助力","startAt":"@+5","endAt":"@+15","status":"pending","joined":0}]""",
    "groups" to """[
 {"name":"悦榕会员 1 群","owner":"小周","notice":"每周五发布会员福利","status":"active","members":186},
 {"name":"悦榕会员 2 群","owner":"小李","notice":"新人请先看群公告","status":"active","members":97},
 {"name":"试吃体验群","owner":"小周","notice":"活动已结束","status":"archived","members":45}]""",
    "materials" to """[
 {"title":"会员日海报","name":"会员日海报","type":"image","url":"/uploads/scrm/demo/member-day.png","tags":"海报,会员"},
 {"title":"门店介绍视频","name":"门店介绍视频","type":"video","url":"https://cdn.example/store.mp4","tags":"视频"},
 {"title":"价目表","name":"价目表","type":"pdf","url":"https://cdn.example/price.pdf","tags":"资料"}]""",
    "group-replies" to """[
 {"keyword":"营业时间","reply":"每天 10:00-22:00 营业","scope":"全部群"},
 {"keyword":"地址","reply":"成都市锦江区春熙路 88 号","scope":"全部群"},
 {"keyword":"优惠","reply":"本周会员日全场 8 折","scope":"会员群"}]""",
    "sessions" to """[
 {"subject":"林小姐咨询会员权益","type":"private","status":"active","staff":"小周","contact":"林小姐","messages":18},
 {"subject":"会员 1 群日常","type":"group","status":"active","staff":"小周","contact":"悦榕会员 1 群","messages":236},
 {"subject":"梁先生投诉处理","type":"private","status":"archived","staff":"小李","contact":"梁先生","messages":9}]""",
    "inspections" to """[
 {"subject":"林小姐咨询会员权益","result":"合格","score":92},
 {"subject":"梁先生投诉处理","result":"需改进：响应超时","score":61},
 {"subject":"唐先生团购咨询","result":"合格","score":88}]""",
    "sensitive-hits" to """[
 {"word":"加微信返现","level":"high","status":"pending","staff":"小李","contact":"唐先生","createdAt":"@-1"},
 {"word":"最低价","level":"medium","status":"handled","staff":"小周","contact":"会员 1 群","createdAt":"@-4"},
 {"word":"内部渠道","level":"low","status":"ignored","staff":"小李","contact":"高先生","createdAt":"@-8"}]""",
    "staff-accounts" to """[
 {"name":"小周","wecom_id":"zhou.yr","role":"顾问","status":"active"},
 {"name":"小李","wecom_id":"li.yr","role":"顾问","status":"active"},
 {"name":"陈店长","wecom_id":"chen.yr","role":"店长","status":"suspended"}]""",
    "behavior-events" to """[
 {"event_type":"add_friend","title":"添加好友","contact":"高先生","detail":"扫描公众号菜单码","createdAt":"@-3"},
 {"event_type":"stage_change","title":"阶段变更：新客→意向","contact":"林小姐","detail":"自动规则触发","createdAt":"@-2"},
 {"event_type":"purchase","title":"完成购买","contact":"韩女士","detail":"订单金额 1280 元","createdAt":"@-1"}]""",
    "webhooks" to """[
 {"name":"CRM 同步","url":"https://crm.example/hooks/scrm","events":"contact.created,lead.converted","status":"active"},
 {"name":"工单通知","url":"https://ops.example/hooks/ticket","events":"ticket.created","status":"inactive"}]""",
    "onboarding" to """[
 {"customer":"杭州青禾餐饮管理","name":"青禾餐饮开户实施","stage":"企微授权","owner":"刘工","status":"active"},
 {"customer":"成都悦榕酒店","name":"悦榕酒店二期","stage":"已上线","owner":"王工","status":"archived"},
 {"customer":"北京知行教育","name":"知行教育迁移","stage":"数据导入","owner":"刘工","status":"pending"}]""",
    "support-tickets" to """[
 {"customer":"林小姐","subject":"会员积分未到账","status":"open","priority":"high","content":"<p>消费后积分未增加</p>"},
 {"customer":"梁先生","subject":"预约时间修改","status":"processing","priority":"medium","content":"<p>希望改到周日</p>"},
 {"customer":"罗女士","subject":"发票开具","status":"resolved","priority":"low","content":"<p>需要增值税普票</p>"}]""",
)

internal fun scrmSeed(): Map<String, MutableList<JSONObject>> =
    SCRM_COLLECTIONS.keys.associateWith { seedList(it, SCRM_SEED.getValue(it)) }

/*
 * Turns a map of action keys to on/off flags into one readable line of the allowed actions. Only
 * keys whose flag is true are kept, in the map's own iteration order. Each kept key is looked up
 * in a fixed table of string resources and resolved through the given Context.
 */
package com.elrotor.scrm_admin.ui

import android.content.Context
import com.elrotor.scrm_admin.R

/** 导航项动作表 → 可读的可用操作摘要。 */
object ActionLabels {
    /**
     * Keys missing from this table are not dropped by summary but shown as the raw key, so an
     * unlisted action such as "foo" appears literally as foo in the joined line.
     */
    private val LABELS = mapOf(
        "approve" to R.string.act_approve, "assign" to R.string.act_assign, "audit" to R.string.act_audit,
        "company" to R.string.act_company, "create" to R.string.act_create, "edit" to R.string.act_edit,
        "export" to R.string.act_export, "exportApprove" to R.string.act_export_approve,
        "inspect" to R.string.act_inspect, "integration" to R.string.act_integration, "issue" to R.string.act_issue,
        "join" to R.string.act_join, "key" to R.string.act_key, "manage" to R.string.act_manage,
        "merge" to R.string.act_merge, "message" to R.string.act_message, "process" to R.string.act_process,
        "publish" to R.string.act_publish, "redeem" to R.string.act_redeem, "renew" to R.string.act_renew,
        "role" to R.string.act_role, "scan" to R.string.act_scan, "send" to R.string.act_send,
        "sensitive" to R.string.act_sensitive, "submit" to R.string.act_submit, "template" to R.string.act_template,
        "test" to R.string.act_test, "view" to R.string.act_view, "viewPhone" to R.string.act_view_phone,
    )

    /** 允许的动作名以「、」连成一行（未收录的键原样显示）；一个都不允许时为 null。 */
    fun summary(ctx: Context, actions: Map<String, Boolean>): String? =
        actions.filterValues { it }.keys.map { k -> LABELS[k]?.let { ctx.getString(it) } ?: k }
            .joinToString("、").ifEmpty { null }
}

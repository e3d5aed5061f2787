/*
 * Sends form saves and record deletions to the backend, choosing endpoint and body by the write
 * scope of the form spec. Saves build a FormActivitySaveRequest and run it, while deleteRecord
 * needs only scope, collection and id. PLATFORM calls post a JSON envelope to a shared data
 * endpoint, while SCRM calls target the path from Contract.collection.
 */
package com.elrotor.scrm_admin.ui

import com.elrotor.scrm_admin.core.ApiResult
import com.elrotor.scrm_admin.core.App
import com.elrotor.scrm_admin.core.Contract
import com.elrotor.scrm_admin.model.WriteScope
import org.json.JSONObject

/**
 * 表单保存请求。
 *
 * 按 `spec.scope` 选择 API 路径与请求体：
 *
 *  - PLATFORM: `POST /api/data/upsert` + `{ collection, item }`
 *  - SCRM:     `POST /api/scrm/<collection>` + item
 */
internal class FormActivitySaveRequest(
    private val activity: FormActivity,
    private val item: JSONObject,
) {
    /**
     * The when has no else branch, so a new WriteScope value needs its own branch here and in
     * deleteRecord.
     */
    suspend fun run(): ApiResult = when (activity.spec.scope) {
        WriteScope.PLATFORM ->
            App.api.post(
                "/api/data/upsert",
                JSONObject().put("collection", activity.spec.collection).put("item", item),
            )
        // The item goes as the whole body, with no collection wrapper.
        WriteScope.SCRM ->
            App.api.post(Contract.collection(activity.spec.collection), item)
    }
}

/** 保存表单记录：按表单规格的写域提交（见 [FormActivitySaveRequest]）。 */
internal suspend fun upsertItem(activity: FormActivity, item: JSONObject): ApiResult =
    FormActivitySaveRequest(activity, item).run()

/** 删除表单记录（见 [deleteRecord]）。 */
internal fun deleteItem(activity: FormActivity, id: String): ApiResult =
    deleteRecord(activity.spec.scope, activity.spec.collection, id)

/** 删除记录：平台集合物理删除，SCRM 集合软删；表单页与列表页共用。 */
internal fun deleteRecord(scope: WriteScope, collection: String, id: String): ApiResult = when (scope) {
    WriteScope.PLATFORM ->
        App.api.post("/api/data/delete", JSONObject().put("collection", collection).put("id", id))
    // The id becomes the last path segment as given, so id 42 gives the collection path followed
    // by /42.
    WriteScope.SCRM -> App.api.delete(Contract.collection(collection) + "/$id")
}

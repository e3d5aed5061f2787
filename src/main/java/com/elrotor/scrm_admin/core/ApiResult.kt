/*
 * Wraps an HTTP status and the raw body text, and parses the body as a JSON object or array only
 * on demand.
 */
package com.elrotor.scrm_admin.core

import org.json.JSONArray
import org.json.JSONObject

/** 统一响应：状态码 + 原始文本。status == 0 表示网络层失败（连接/超时/DNS 等）。 */
class ApiResult(val status: Int, val body: String) {

    val ok: Boolean get() = status in 200..299

    val isNetworkFailure: Boolean get() = status == 0

    fun json(): JSONObject? = try { JSONObject(body) } catch (_: Exception) { null }

    fun array(): JSONArray? = try { JSONArray(body) } catch (_: Exception) { null }

    /** 尽量从 {"error":"..."} 取出服务端消息；失败则给出可读默认文案。 */
    fun errorText(): String {
        // A body that does not parse, has no error key or has a blank message falls through to the
        // default, for example "HTTP 500".
        json()?.optString("error")?.takeIf { it.isNotBlank() }?.let { return it }
        return if (isNetworkFailure) "网络不可达（请检查服务器地址与网络）" else "HTTP $status"
    }
}

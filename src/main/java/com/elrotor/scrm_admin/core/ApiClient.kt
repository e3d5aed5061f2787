/*
 * Sends synchronous HTTP requests to the session's base URL and turns every outcome, thrown
 * exceptions included, into an ApiResult. get, post, send and delete all go through request, which
 * writes a JSON body only when a payload is given. uploadFile builds a multipart body instead and
 * allows longer timeouts. Both paths read baseUrl and token from the shared Session on every call,
 * so a change there applies to the next request.
 */
package com.elrotor.scrm_admin.core

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/** 通用 REST 客户端（同步，须在 IO 线程调用）。自动带 Bearer token。 */
class ApiClient(private val session: Session) {

    fun get(path: String) = request("GET", path, null)

    fun post(path: String, payload: JSONObject?) = request("POST", path, payload)

    fun send(method: String, path: String, payload: JSONObject?) = request(method, path, payload)

    fun delete(path: String) = request("DELETE", path, null)

    /**
     * multipart 上传单个文件到 POST /api/upload。
     * 同步，须在 IO 线程调用。失败时 ApiResult 的 isNetworkFailure/errorText 有意义。
     * mime 可空：传了就用，不传按文件名后缀推断。
     */
    fun uploadFile(fileName: String, content: ByteArray, mime: String? = null): ApiResult {
        val base = session.baseUrl
        // Returns before any connection is opened; status 0 makes ApiResult.isNetworkFailure true.
        if (base.isEmpty()) return ApiResult(0, """{"error":"未设置服务器地址"}""")
        val boundary = Multipart.newBoundary()
        // The whole body is built in memory so its exact size can be sent as Content-Length.
        val body = Multipart.buildSingleFile(boundary, fileName, mime ?: Multipart.guessMime(fileName), content)
        var conn: HttpURLConnection? = null
        return try {
            // The URL is plain string concatenation, so base and path are joined without adding or
            // removing a slash.
            conn = (URL(base + UPLOAD_PATH).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 60_000
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", Multipart.contentType(boundary))
                setRequestProperty("Content-Length", body.size.toString())
                if (session.token.isNotEmpty()) setRequestProperty("Authorization", "Bearer " + session.token)
            }
            conn.outputStream.use { it.write(body) }
            val status = conn.responseCode
            // Non-2xx responses are read from errorStream, which can be null, so the text falls
            // back to an empty string.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            ApiResult(status, text)
        } catch (e: Exception) {
            // Any exception, such as a malformed URL, a timeout or an IO error, becomes status 0
            // with its message in an error JSON that errorText can show.
            ApiResult(0, JSONObject().put("error", e.message ?: "上传异常").toString())
        } finally {
            // Runs on both success and failure, so the connection is always released.
            conn?.disconnect()
        }
    }

    private fun request(method: String, path: String, payload: JSONObject?): ApiResult {
        val base = session.baseUrl
        if (base.isEmpty()) return ApiResult(0, """{"error":"未设置服务器地址"}""")
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 12_000
                readTimeout = 20_000
                setRequestProperty("Accept", "application/json")
                if (session.token.isNotEmpty()) setRequestProperty("Authorization", "Bearer " + session.token)
                // A request without a payload, such as GET or DELETE, sends no body and no
                // Content-Type.
                if (payload != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
            if (payload != null) {
                val bytes = payload.toString().toByteArray(Charsets.UTF_8)
                conn.outputStream.use { it.write(bytes) }
            }
            val status = conn.responseCode
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            ApiResult(status, text)
        } catch (e: Exception) {
            ApiResult(0, JSONObject().put("error", e.message ?: "网络异常").toString())
        } finally {
            conn?.disconnect()
        }
    }

    companion object {
        private const val UPLOAD_PATH = "/api/upload"
    }
}

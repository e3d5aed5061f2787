/*
 * Sorts a captcha fetch result into an outcome, maps each outcome to a user hint, and pulls base64
 * image data out of a response field. It keeps no state and does no I/O.
 */
package com.elrotor.scrm_admin.core

/** 验证码拉取/解码的纯逻辑。 */
object CaptchaLogic {

    /** 拉取验证码的结局分类。 */
    enum class Outcome { OK, NO_SERVER, NETWORK, RATE_LIMITED, SERVER_ERROR, BAD_PAYLOAD, DECODE_FAIL }

    fun isUsable(httpOk: Boolean, status: Int): Boolean = httpOk && status in 200..299

    /** 把一次拉取（ok / 网络码 0 / baseUrl 是否为空）归类；可用时返回 null。 */
    fun classify(httpOk: Boolean, status: Int, baseUrlBlank: Boolean): Outcome? = when {
        // Order matters: a usable result comes first, then status 0 is split by whether the base
        // URL is blank, then 429. Any other status, including a 2xx with httpOk false, becomes
        // SERVER_ERROR.
        isUsable(httpOk, status) -> null
        status == 0 && baseUrlBlank -> Outcome.NO_SERVER
        status == 0 -> Outcome.NETWORK
        status == 429 -> Outcome.RATE_LIMITED
        else -> Outcome.SERVER_ERROR
    }

    /** 归类 → 提示文案。 */
    fun hintFor(outcome: Outcome, status: Int, serverMsg: String): String = when (outcome) {
        Outcome.OK -> ""
        Outcome.NO_SERVER -> "请先填写服务器地址（默认 https://scrm.example；局域网联调时填引擎所在电脑的 IP，形如 http://192.168.x.x:8012）"
        Outcome.NETWORK -> "网络不可达：${serverMsg.ifBlank { "连不上 127.0.0.1" }}\n　请确认手机与服务器在同一网络，且地址端口正确"
        Outcome.RATE_LIMITED -> "${serverMsg.ifBlank { "请求过于频繁" }}（稍等几秒会恢复，点图可重试）"
        Outcome.SERVER_ERROR -> "服务端返回 HTTP $status${if (serverMsg.isNotBlank()) "：$serverMsg" else ""}"
        Outcome.BAD_PAYLOAD -> "服务端未返回验证码图片（HTTP $status）"
        Outcome.DECODE_FAIL -> "验证码图片解码失败（点图重试）"
    }

    /** 去掉 "data:*;base64," 前缀，取出纯 base64 串。 */
    fun extractBase64(imageField: String?): String {
        // Null or blank input gives an empty string.
        val raw = imageField?.trim() ?: ""
        if (raw.isEmpty()) return ""
        val idx = raw.indexOf("base64,")
        // For example, "data:image/png;base64,AAAA" gives "AAAA"; input without the marker is
        // returned trimmed but otherwise unchanged.
        return if (idx >= 0) raw.substring(idx + "base64,".length).trim() else raw
    }

    /** base64 长度 ×3/4 ≈ 原始字节数。 */
    fun approxBytes(b64: String): Int = b64.length / 4 * 3

    /** 提交前的完整性：captchaId 与 base64 都得在。 */
    fun payloadComplete(base64: String, captchaId: String): Boolean =
        base64.isNotBlank() && captchaId.isNotBlank()
}

/*
 * Builds a multipart/form-data body that carries one file part. A caller makes a boundary with
 * newBoundary and writes the body with writeSingleFile, or gets it as bytes from buildSingleFile.
 * The request header comes from contentType with the same boundary, since body and header must
 * share one boundary for the server to split the parts. guessMime picks the part type from the
 * file extension.
 */
package com.elrotor.scrm_admin.core

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.UUID

/**
 * 最小 multipart/form-data 构造工具（单文件场景）。
 */
object Multipart {

    const val CRLF = "\r\n"
    const val FILE_FIELD = "file"

    /** 随机边界，尽量避免与文件内容撞车。 */
    fun newBoundary(): String =
        "----ScrmAdminBoundary" + UUID.randomUUID().toString().replace("-", "")

    /**
     * 构造仅含一个文件字段的 multipart body。
     * @param boundary   分隔符（不含前导 "--"）
     * @param fileName   上报给服务端的文件名
     * @param mime       文件 Content-Type（如 image/png）
     * @param content    文件原始字节
     * @param fieldName  表单字段名，默认 "file"
     */
    fun buildSingleFile(
        boundary: String,
        fileName: String,
        mime: String,
        content: ByteArray,
        fieldName: String = FILE_FIELD,
    ): ByteArray {
        // Initial capacity is the file size plus room for the header and closing line, so the
        // buffer rarely has to grow.
        val out = ByteArrayOutputStream(content.size + 512)
        writeSingleFile(out, boundary, fileName, mime, content, fieldName)
        return out.toByteArray()
    }

    /** 把仅含一个文件字段的 multipart body 写入 [out]；mime 为空白时用 application/octet-stream。 */
    fun writeSingleFile(
        out: OutputStream,
        boundary: String,
        fileName: String,
        mime: String,
        content: ByteArray,
        fieldName: String = FILE_FIELD,
    ) {
        // Part headers go in order: opening delimiter, Content-Disposition with the escaped
        // filename, Content-Type, then an empty line (double CRLF) that separates the headers from
        // the raw bytes.
        val header = "--$boundary$CRLF" +
            "Content-Disposition: form-data; name=\"$fieldName\"; filename=\"${escapeQuotes(fileName)}\"$CRLF" +
            "Content-Type: ${if (mime.isBlank()) "application/octet-stream" else mime}$CRLF$CRLF"
        out.write(header.toByteArray(Charsets.UTF_8))
        out.write(content)
        // The closing delimiter needs its own leading CRLF and a trailing "--" to mark the end of
        // the body.
        out.write("$CRLF--$boundary--$CRLF".toByteArray(Charsets.UTF_8))
        out.flush()
    }

    /** 返回完整的 Content-Type 头值（含 boundary）。 */
    fun contentType(boundary: String): String = "multipart/form-data; boundary=$boundary"

    /** 文件名做最小转义：双引号 / 回车 / 换行替换为下划线，防止 header 注入。 */
    fun escapeQuotes(name: String): String =
        name.replace("\"", "_").replace("\r", "_").replace("\n", "_")

    /**
     * 按扩展名猜 MIME（纯字符串映射）。
     * 未识别一律 application/octet-stream。
     */
    fun guessMime(fileName: String): String {
        // Only the text after the last dot counts, lowercased, so "Photo.TAR.PNG" gives "png"; a
        // name with no dot gives an empty extension and falls through to the default.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> ""
            "bmp" -> "image/bmp"
            "zip" -> "application/zip"
            "pdf" -> "application/pdf"
            "txt" -> "text/plain"
            "csv" -> "text/csv"
            "json" -> "application/json"
            else -> "application/octet-stream"
        }
    }
}

package com.elrotor.scrm_admin.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import com.elrotor.scrm_admin.core.App
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 表单文件上传：读取选中的文档，经 ApiClient 的 multipart 上传存到服务端。同步，须在 IO 线程调用。 */
object SbStorage {
    class Uploaded(val publicUrl: String)

    /** 以 [path] 为文件名上传；返回可公开访问的绝对 URL，失败抛出带服务端原文的异常。 */
    fun upload(base: String, token: String, ctx: Context, uri: Uri, path: String, mime: String): Uploaded {
        val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("无法读取该文件")
        val r = App.api.uploadFile(path, bytes, mime)
        if (!r.ok) error(r.errorText())
        val url = r.json()?.optString("url").orEmpty().ifBlank { error("服务端未返回文件地址") }
        return Uploaded(absoluteUrl(base, url))
    }
}

/** 在 IO 线程拉取并解码图片后设到 [iv]（相对 URL 按 Session.baseUrl 补全）；失败写在 [status] 上。 */
internal suspend fun loadPreviewImage(iv: ImageView, status: TextView, url: String) {
    val bmp = withContext(Dispatchers.IO) {
        runCatching { URL(absoluteUrl(App.session.baseUrl, url)).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
    }
    if (bmp != null) iv.setImageBitmap(bmp) else status.text = "预览加载失败：$url"
}

/** A relative URL joined to the server address; an absolute one as it is. */
private fun absoluteUrl(base: String, url: String) =
    if (url.startsWith("http://") || url.startsWith("https://")) url else base + url

package com.elrotor.scrm_admin.ui

object RichText {
    val ALLOWED_TAGS = setOf("b", "i", "u", "h3")

    fun label(tag: String) = when (tag) { "b" -> "B"; "i" -> "I"; "u" -> "U"; "h3" -> "H"; else -> tag }

    // Wrap the [start, end) selection in `text` with <tag>…</tag> (only tags on
    // the allowlist). If the selection is already wrapped by the same tag —
    // either with the tags just outside the range, or the range itself
    // including them — unwrap instead, so applying a tag twice restores the
    // original text. Returns the new text and the new selection bounds.
    fun wrapSelection(text: String, start: Int, end: Int, tag: String): Triple<String, Int, Int> {
        if (tag !in ALLOWED_TAGS) return Triple(text, start, end)
        // Bounds may arrive reversed or outside the text, so they are ordered and clamped first.
        val s = minOf(start, end).coerceIn(0, text.length)
        val e = maxOf(start, end).coerceIn(0, text.length)
        if (s == e) return Triple(text, start, end)
        val open = "<$tag>"; val close = "</$tag>"
        val before = text.substring(0, s); val after = text.substring(e)
        // Already wrapped: the range sits directly inside an <tag>…</tag> pair.
        if (before.endsWith(open) && after.startsWith(close)) {
            // Example: "a<b>xy</b>c" with selection 4..6 gives "axyc" and selection 1..3.
            val ns = s - open.length; val ne = e - open.length
            return Triple(before.substring(0, ns) + text.substring(s, e) + after.substring(close.length), ns, ne)
        }
        val selected = text.substring(s, e)
        // The length check keeps the open and close tags from overlapping in a short selection.
        if (selected.startsWith(open) && selected.endsWith(close) && selected.length >= open.length + close.length) {
            val inner = selected.substring(open.length, selected.length - close.length)
            return Triple(before + inner + after, s, s + inner.length)
        }
        // The selection shifts by the open tag's length so it still covers the same words.
        return Triple(before + open + selected + close + after, s + open.length, e + open.length)
    }

    // Strip every tag, turn &nbsp; into spaces and trim.
    fun toPlain(html: String): String =
        html.replace(Regex("<[^>]*>"), "").replace("&nbsp;", " ").trim()

    /**
     * Matches only bare opening tags, so a tag with attributes does not count.
     */
    fun isRich(html: String): Boolean = Regex("<(b|i|u|h3)>", RegexOption.IGNORE_CASE).containsMatchIn(html)
}

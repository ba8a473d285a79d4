package com.jetbrains.rdserver

import com.jetbrains.ide.model.uiautomation.RichTextPart

// A Swing text, plain or HTML, as rich-text parts: bold runs (<b>) apart, other tags dropped
fun toRichText(text: String?): List<RichTextPart> {
    // Only a leading html tag and a trailing one are stripped.
    val body = text.orEmpty().removePrefix("<html>").removeSuffix("</html>")
    // Alternatives are tried in order, so a bold run wins over a bare tag. For example,
    // "a<b>b</b><i>c</i>" gives "a", bold "b", then "c".
    return Regex("<b>(.*?)</b>|([^<]+)|<[^>]*>").findAll(body).mapNotNull { match ->
        val (bold, plain) = match.destructured
        when {
            bold.isNotEmpty() -> RichTextPart(bold, true)
            plain.isNotEmpty() -> RichTextPart(plain)
            else -> null
        }
    }.toList()
}

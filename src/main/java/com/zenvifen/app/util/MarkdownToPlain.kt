/*
 * Turns Markdown into one line of plain text: an ordered chain of regex replacements strips
 * markup, then line breaks and blank lines collapse into single spaces. Each step works on the
 * previous one's output, so the order of steps matters.
 */
package com.zenvifen.app.util

import java.util.regex.Pattern

/**
 * 基于规则剥离 Markdown 标记（代码块、链接、标题、粗体等），并压缩为单行可读纯文本；
 * 空白内容原样返回。
 */
fun String.strippingMarkdownForPlainTextDisplay(): String {
    // Input that is empty or only whitespace is returned as is, not trimmed.
    if (this.trim().isEmpty()) return this
    // Stripping runs first because the heading, rule and list patterns need the original line
    // starts.
    return normalizeWhitespaceForSingleLabel(fallbackStripMarkdown(this))
}

/** 单行 Text 展示时压短内部换行，避免过高。 */
private fun normalizeWhitespaceForSingleLabel(input: String): String =
    input
        .replace("\r\n", "\n")
        .replace("\r", "\n")
        .lines()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .joinToString(" ")
        .replace("  ", " ")
        .trim()

/**
 * Images must be handled before inline links, or "![a](u)" would become "!a".
 */
private fun fallbackStripMarkdown(s: String): String {
    var t = s
    // 围栏代码块（跨行）
    t = replaceRegex(t, "```[\\s\\S]*?```", " ")
    t = replaceRegex(t, "~~~[\\s\\S]*?~~~", " ")
    // 图片
    t = replaceRegex(t, "!\\[([^]]*)]\\([^)]*\\)", "$1")
    // 行内链接
    t = replaceRegex(t, "\\[([^]]+)]\\([^)]*\\)", "$1")
    // 引用式链接（简单）
    t = replaceRegex(t, "\\[([^]]+)]\\s*\\[[^]]*]", "$1")
    // 标题行首 #
    t = replaceRegex(t, "(?m)^#{1,6}\\s+", "")
    // 水平线
    t = replaceRegex(t, "(?m)^([-*_]\\s*){3,}\\s*$", " ")
    // 粗体、删除线（成对规则）
    t = replaceRegex(t, "\\*\\*([^*]+)\\*\\*", "$1")
    // Only paired markers are removed, so "__b__" becomes "b" while single "*i*" or "_i_" italics
    // stay.
    t = replaceRegex(t, "__([^_]+)__", "$1")
    t = replaceRegex(t, "~~([^~]+)~~", "$1")
    // 行内代码
    t = replaceRegex(t, "`([^`]+)`", "$1")
    // 列表前缀
    t = replaceRegex(t, "(?m)^\\s*[-*+]\\s+", "")
    // A numbered item such as "  2. x" becomes "x".
    t = replaceRegex(t, "(?m)^\\s*\\d+\\.\\s+", "")
    return t
}

/**
 * The pattern is compiled on each call, and "$1" in the template inserts the first captured group.
 */
private fun replaceRegex(string: String, pattern: String, template: String): String =
    Pattern.compile(pattern).matcher(string).replaceAll(template)

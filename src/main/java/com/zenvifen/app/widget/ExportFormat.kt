/*
 * Lists export choices, each pairing a label with its API value.
 */
package com.zenvifen.app.widget

enum class ExportFormat(val displayName: String, val apiValue: String) {
    WORD("Word文档格式", "docx"),
    MARKDOWN("Markdown格式", "md")
}

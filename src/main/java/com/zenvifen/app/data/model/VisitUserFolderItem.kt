/*
 * A folder entry with a required title, where visitUserId and fileCount may be null.
 */
package com.zenvifen.app.data.model

data class VisitUserFolderItem(
    val visitUserId: Int?,
    val title: String,
    val fileCount: Int?
)

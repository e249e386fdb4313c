/*
 * Deletes a conversation from the list screen; on success it reloads the list from the start, and
 * on failure it shows the error in a toast.
 */
package com.zenvifen.app

import android.widget.Toast

/** 确认删除记录：调删除接口并刷新。 */
internal suspend fun deleteRecordFromList(fragment: AIRecordFragment, cid: String) {
    val result = fragment.repository.deleteChatRecord(cid)
    if (result.isSuccess) {
        fragment.loadRecords(reset = true)
    } else {
        Toast.makeText(
            fragment.requireContext(),
            "删除失败：${result.exceptionOrNull()?.message}",
            Toast.LENGTH_SHORT
        ).show()
    }
}

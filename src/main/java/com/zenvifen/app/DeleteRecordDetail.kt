/*
 * Deletes a conversation from the detail screen behind a loading dialog; on success it finishes
 * the activity, and on failure it stays open and shows the error in a toast.
 */
package com.zenvifen.app

import android.widget.Toast
import com.zenvifen.app.widget.LoadingDialog

/** [AIRecordDetailActivity] 删除会话并关闭。 */
internal suspend fun deleteRecordDetail(activity: AIRecordDetailActivity, cid: String) {
    val dlg = LoadingDialog.create(activity, "删除中…")
    dlg.show()
    val result = activity.repository.deleteChatRecord(cid)
    dlg.dismiss()
    if (result.isSuccess) {
        activity.finish()
    } else {
        Toast.makeText(
            activity,
            "删除失败：${result.exceptionOrNull()?.message}",
            Toast.LENGTH_SHORT
        ).show()
    }
}

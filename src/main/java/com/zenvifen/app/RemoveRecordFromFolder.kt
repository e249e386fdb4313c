/*
 * Asks for confirmation before taking a conversation out of its folder; Cancel does nothing.
 * Confirming launches in the caller's scope, shows a loading dialog around
 * OrganizeRepository.rebindRemoveFromFolder, and then either calls onRemoved on success or toasts
 * the error message, with a fixed fallback text when the message is null.
 */
package com.zenvifen.app

import android.content.Context
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zenvifen.app.repository.OrganizeRepository
import com.zenvifen.app.widget.LoadingDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** AI 记录列表与详情：确认后把会话移出文件夹，成功后回调 [onRemoved]。 */
internal fun confirmRemoveRecordFromFolder(
    context: Context,
    scope: CoroutineScope,
    conversationId: String,
    onRemoved: () -> Unit,
) {
    MaterialAlertDialogBuilder(context)
        .setMessage(R.string.organize_remove_confirm_message)
        .setNegativeButton(R.string.organize_cancel, null)
        .setPositiveButton(R.string.organize_remove_confirm_action) { _, _ ->
            scope.launch {
                val loading = LoadingDialog.create(context, context.getString(R.string.organize_loading_submit))
                loading.show()
                val result = OrganizeRepository().rebindRemoveFromFolder(conversationId)
                // Dismissed before the result is looked at, whether it succeeded or failed.
                loading.dismiss()
                result
                    .onSuccess { onRemoved() }
                    .onFailure { e -> Toast.makeText(context, e.message ?: "移出失败", Toast.LENGTH_SHORT).show() }
            }
        }
        .show()
}

/*
 * Lets the user edit a conversation title and a message body passed in through the Intent built by
 * createIntent, then saves only what changed. onSave validates the input and closes without any
 * request when nothing differs. Otherwise one coroutine runs the title update before the body
 * update, and returns both new values with RESULT_OK only if every attempted update succeeded. The
 * isSaving flag blocks a second save while one is running.
 */
package com.zenvifen.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.zenvifen.app.base.BaseActivity
import com.zenvifen.app.repository.AIRecordRepository
import com.zenvifen.app.widget.LoadingDialog
import kotlinx.coroutines.launch

/**
 * AI 会话内容编辑页
 *
 * 功能：
 * - 编辑会话标题
 * - 编辑消息内容
 * - 保存后更新标题和内容，并将新值作为结果返回
 */
class AIRecordEditActivity : BaseActivity() {

    private lateinit var etTitle: EditText
    private lateinit var etBody: EditText

    /**
     * Original values kept so onSave can detect changes; a missing extra becomes an empty string.
     */
    private var initialTitle = ""
    private var initialBody = ""
    /**
     * Either ID may be null; a null ID only blocks saving when the field it belongs to has
     * actually changed.
     */
    private var conversationId: String? = null
    private var messageId: String? = null
    /**
     * Stops repeated taps from starting overlapping saves; cleared when the coroutine finishes,
     * whether it succeeded or failed.
     */
    private var isSaving = false

    private val repository = AIRecordRepository()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_record_edit)

        window.statusBarColor = getColor(R.color.app_page_bg)
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true

        // 读取传入数据
        initialTitle = intent.getStringExtra(EXTRA_TITLE) ?: ""
        initialBody  = intent.getStringExtra(EXTRA_BODY)  ?: ""
        conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID)
        messageId      = intent.getStringExtra(EXTRA_MESSAGE_ID)

        etTitle = findViewById(R.id.et_title)
        etBody  = findViewById(R.id.et_body)

        etTitle.setText(initialTitle)
        etBody.setText(initialBody)

        // ── 返回 ──────────────────────────────────────────────────────────────────
        findViewById<FrameLayout>(R.id.btn_back_container).apply {
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dp(15f)
            }
            elevation = dp(7.5f)
            setOnClickListener { finish() }
        }

        // ── 保存按钮 ──────────────────────────────────────────────────────────────
        findViewById<View>(R.id.btn_save).setOnClickListener { onSave() }

        // ── 导航栏适配状态栏高度 ──────────────────────────────────────────────────
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_nav_bar)) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingLeft, top, v.paddingRight, v.paddingBottom)
            // The bar height is a fixed 44dp plus the status bar inset, e.g. at density 3 that is
            // 132px, so a 72px inset gives 204px.
            v.layoutParams = v.layoutParams.also { lp -> lp.height = dp(44f).toInt() + top }
            insets
        }
    }

    /**
     * 保存修改：若标题或内容有变更则调用接口更新，完成后关闭页面并返回新值。
     */
    private fun onSave() {
        if (isSaving) return
        // The title is trimmed before saving, but the body keeps its whitespace; the body is
        // rejected only if it is blank after trimming.
        val newTitle = etTitle.text?.toString()?.trim() ?: ""
        val newBody  = etBody.text?.toString() ?: ""

        if (newTitle.isEmpty()) {
            Toast.makeText(this, "请输入标题", Toast.LENGTH_SHORT).show()
            return
        }
        if (newBody.trim().isEmpty()) {
            Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show()
            return
        }

        // Compared with the trimmed original, so e.g. an original " Hi" and an input "Hi " give
        // titleChanged false, while any whitespace edit in the body counts as a change.
        val titleChanged = newTitle != initialTitle.trim()
        val bodyChanged  = newBody  != initialBody

        // With nothing changed the page closes without setting a result, so the caller receives
        // the default canceled result.
        if (!titleChanged && !bodyChanged) {
            finish()
            return
        }

        // 参数校验
        if (titleChanged && conversationId.isNullOrBlank()) {
            Toast.makeText(this, "缺少会话ID，无法修改标题", Toast.LENGTH_SHORT).show()
            return
        }
        if (bodyChanged && messageId.isNullOrBlank()) {
            Toast.makeText(this, "缺少消息ID，无法修改内容", Toast.LENGTH_SHORT).show()
            return
        }

        isSaving = true
        val dlg = LoadingDialog.create(this, "保存中…")
        dlg.show()

        lifecycleScope.launch {
            var titleOk = true
            var bodyOk  = true
            var errorMsg: String? = null

            // 更新标题
            if (titleChanged) {
                // The not-null assertion holds because the blank check above returns early when
                // this ID is null.
                val r = repository.updateConversationTitle(conversationId!!, newTitle)
                titleOk = r.isSuccess
                if (!titleOk) errorMsg = "标题修改失败：${r.exceptionOrNull()?.message}"
            }

            // 更新内容
            if (bodyChanged) {
                val r = repository.updateWxMessage(messageId!!, newBody)
                bodyOk = r.isSuccess
                // Only the first failure message is kept: if the title update fails, the body
                // update still runs, but its own error message is dropped.
                if (!bodyOk && errorMsg == null) errorMsg = "内容修改失败：${r.exceptionOrNull()?.message}"
            }

            dlg.dismiss()
            isSaving = false

            // On failure the page stays open with the edits intact; initialTitle and initialBody
            // are not updated, so a retry sends both changes again.
            if (errorMsg != null) {
                Toast.makeText(this@AIRecordEditActivity, errorMsg, Toast.LENGTH_SHORT).show()
                return@launch
            }

            // 将新标题/内容作为结果返回
            setResult(
                RESULT_OK,
                Intent().apply {
                    putExtra("new_title", newTitle)
                    putExtra("new_body", newBody)
                }
            )
            finish()
        }
    }

    /**
     * Converts dp to pixels with the current display density and returns a Float, which is why the
     * layout height calls toInt.
     */
    private fun dp(dp: Float) =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics
        )

    /**
     * Extra keys shared by createIntent and onCreate; the result keys new_title and new_body are
     * written as separate literals in onSave.
     */
    companion object {
        private const val EXTRA_TITLE           = "title"
        private const val EXTRA_BODY            = "body"
        private const val EXTRA_CONVERSATION_ID = "conversation_id"
        private const val EXTRA_MESSAGE_ID      = "message_id"

        /**
         * 创建编辑页 Intent。
         *
         * @param context     上下文
         * @param title       当前标题
         * @param body        当前消息内容
         * @param conversationId 会话 ID（用于修改标题接口）
         * @param messageId      消息 ID（用于修改内容接口）
         */
        fun createIntent(
            context: Context,
            title: String,
            body: String,
            conversationId: String?,
            messageId: String?
        ): Intent = Intent(context, AIRecordEditActivity::class.java).apply {
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_BODY, body)
            putExtra(EXTRA_CONVERSATION_ID, conversationId)
            putExtra(EXTRA_MESSAGE_ID, messageId)
        }
    }
}

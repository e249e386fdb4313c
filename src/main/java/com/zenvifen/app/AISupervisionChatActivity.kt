/*
 * Shows a bottom-sheet chat tied to one source message, in which the user asks questions and
 * assistant replies stream in. On create it either reuses a chat id and history passed in the
 * intent, or fetches earlier messages for the source message from the repository and starts a new
 * conversation when that fails or returns nothing. Sending adds a user row and an empty assistant
 * row to rows, and the stream client appends chunks to that assistant row. A main-looper Handler
 * reveals the text 12 characters per 120 ms and runs a separate "thinking" animation until the
 * first chunk arrives. isStreaming, streamRevealRow and streamRevealShownCount are shared by
 * sending, both timers and the view holder's bind, which reads them to choose what to draw and
 * whether copying is allowed.
 */
package com.zenvifen.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenvifen.app.data.session.UserSessionManager
import com.zenvifen.app.network.AISupervisionStreamClient
import com.zenvifen.app.repository.AISupervisionRepository
import com.zenvifen.app.repository.SupervisionHistoryMessage
import io.noties.markwon.Markwon
import kotlinx.coroutines.launch
import org.json.JSONArray

class AISupervisionChatActivity : AppCompatActivity() {
    companion object {
        private const val EXTRA_SOURCE_MSG_ID = "source_msg_id"
        private const val EXTRA_VISIT_USER_ID = "visit_user_id"
        private const val EXTRA_PRELOADED_CHAT_ID = "preloaded_chat_id"
        private const val EXTRA_PRELOADED_HISTORY = "preloaded_history"

        /**
         * @param preloadedChatId 复用已有会话的 chatId，不再新建会话。
         * @param preloadedHistoryJson 预加载的对话行（JSON array of {role, message}），进入页面直接展示而不重新拉取。
         */
        fun start(
            context: Context,
            sourceMsgId: Int,
            visitUserId: Int? = null,
            preloadedChatId: String? = null,
            preloadedHistoryJson: String? = null
        ) {
            val intent = Intent(context, AISupervisionChatActivity::class.java).apply {
                putExtra(EXTRA_SOURCE_MSG_ID, sourceMsgId)
                // A null visitUserId is sent as -1; onCreate turns any non-positive value back
                // into null.
                putExtra(EXTRA_VISIT_USER_ID, visitUserId ?: -1)
                putExtra(EXTRA_PRELOADED_CHAT_ID, preloadedChatId)
                putExtra(EXTRA_PRELOADED_HISTORY, preloadedHistoryJson)
            }
            context.startActivity(intent)
            // The custom enter animation is applied only when the caller is an AppCompatActivity;
            // other contexts start the screen without it.
            if (context is AppCompatActivity) {
                context.overridePendingTransition(R.anim.bottom_push_in, R.anim.hold)
            }
        }
    }

    /**
     * text is a var so streamed chunks can be appended to an existing row in place.
     */
    private data class ChatRow(var isUser: Boolean, var text: String)

    private val repository = AISupervisionRepository()
    private var streamClient: AISupervisionStreamClient? = null
    /**
     * rows is the adapter's only data, so every index stored elsewhere (streamRevealRow, aiIndex)
     * is an adapter position into this list.
     */
    private val rows = mutableListOf<ChatRow>()
    private lateinit var adapter: ChatAdapter

    private var sourceMsgId: Int = 0
    private var visitUserId: Int? = null
    private var chatId: String? = null
    /** 当前流式写入（或渐显中）的助手行索引，null 表示无 */
    private var streamRevealRow: Int? = null
    /** 当前根据节流展示到 Markdown 助手气泡的字符数（与 [rows] 中 text 长度比较） */
    private var streamRevealShownCount: Int = 0
    /**
     * With 12 characters per 120 ms tick, a 30-character reply is shown as 12, then 24, then 30
     * characters over three ticks.
     */
    private val streamRevealChunkSize = 12
    private val streamRevealIntervalMs = 120L
    /**
     * Both the reveal timer and the thinking timer post to this one main-looper handler; each is
     * cancelled by removing its own runnable.
     */
    private val streamRevealHandler = Handler(Looper.getMainLooper())
    private var streamRevealRunnable: Runnable? = null
    private var markwon: Markwon? = null
    private var isStreaming = false

    // Views
    private lateinit var rootDim: View
    private lateinit var sheetContainer: View
    private lateinit var rvMessages: RecyclerView
    private lateinit var layoutEmpty: View
    private lateinit var tvEmptyTitle: TextView
    private lateinit var etInput: EditText
    private lateinit var btnSend: ImageButton
    private lateinit var btnClose: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_supervision_chat)
        // A missing extra gives 0, which makes loadInitialSession return without loading anything.
        sourceMsgId = intent.getIntExtra(EXTRA_SOURCE_MSG_ID, 0)
        val parsedVisitUserId = intent.getIntExtra(EXTRA_VISIT_USER_ID, -1)
        visitUserId = parsedVisitUserId.takeIf { it > 0 }
        bindViews()
        setupRecyclerView()
        setupListeners()
        val nick = UserSessionManager.currentUser
            ?.name
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: "用户昵称"
        tvEmptyTitle.text = "嗨，$nick。"
        // This must run after setupRecyclerView, because the history paths call adapter methods.
        loadPreloadedDataOrFetch()
    }

    private fun bindViews() {
        rootDim = findViewById(R.id.root_dim)
        sheetContainer = findViewById(R.id.sheet_container)
        rvMessages = findViewById(R.id.rv_messages)
        layoutEmpty = findViewById(R.id.layout_empty)
        tvEmptyTitle = findViewById(R.id.tv_empty_title)
        etInput = findViewById(R.id.et_input)
        btnSend = findViewById(R.id.btn_send)
        btnClose = findViewById(R.id.btn_close)
    }

    private fun setupRecyclerView() {
        adapter = ChatAdapter()
        val layoutManager = LinearLayoutManager(this)
        // stackFromEnd keeps a short conversation pinned to the bottom of the list, as in a chat.
        layoutManager.stackFromEnd = true
        rvMessages.layoutManager = layoutManager
        rvMessages.adapter = adapter
        // With no item animator, the frequent notifyItemChanged calls from the reveal and thinking
        // timers rebind in place without change animations.
        rvMessages.itemAnimator = null
        // 列表底部上移（如键盘弹出导致高度缩小）时重新滚到底部。
        rvMessages.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            if (bottom < oldBottom) {
                // The scroll is posted so it runs after the new, shorter layout has finished.
                rvMessages.post { scrollToBottom(animated = false) }
            }
        }
    }

    private fun setupListeners() {
        rootDim.setOnClickListener { closeWithAnimation() }
        // Setting a listener makes the sheet clickable, so taps on it are consumed by the sheet
        // itself instead of reaching the close handler on rootDim.
        sheetContainer.setOnClickListener { /* intercept */ }
        btnClose.setOnClickListener { closeWithAnimation() }
        btnSend.setOnClickListener { sendMessage() }

        etInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessage()
                true
            } else false
        }
        rvMessages.setOnTouchListener { _, _ ->
            hideKeyboard()
            // Returning false leaves the touch to the list, so scrolling still works while the
            // keyboard is hidden.
            false
        }
        layoutEmpty.setOnClickListener { hideKeyboard() }
    }

    /**
     * 若传入了 chatId，直接复用该 chatId 与预加载历史；否则拉取历史会话。
     */
    private fun loadPreloadedDataOrFetch() {
        // The value is trimmed, so a blank chat id counts as absent and leads to the fetch path.
        val preloadedChatId = intent.getStringExtra(EXTRA_PRELOADED_CHAT_ID)?.trim()
        val preloadedHistoryJson = intent.getStringExtra(EXTRA_PRELOADED_HISTORY)

        if (!preloadedChatId.isNullOrEmpty()) {
            chatId = preloadedChatId
            val seeded = if (!preloadedHistoryJson.isNullOrEmpty()) {
                deserializeHistory(preloadedHistoryJson)
            } else null
            // An empty result, whether from malformed JSON or from only blank messages, falls
            // through to the empty-state branch.
            if (!seeded.isNullOrEmpty()) {
                applyHistoryRows(seeded)
                return
            }
            // 没有预加载历史，但有 chatId，允许立即发送
            updateEmptyState()
            updateInputEnabled(true)
            return
        }
        // On this path the input is not enabled here; sendMessage shows the "preparing" toast
        // until a session supplies a chatId.
        updateEmptyState()
        loadInitialSession()
    }

    /**
     * Roles "user" or "human", in any letter case, become user rows and every other role becomes
     * an assistant row; blank messages are dropped. Example: [{"role":"Human","message":" hi
     * "},{"role":"bot","message":""}] gives [(true, "hi")]. Any parse error discards everything
     * and returns an empty list.
     */
    private fun deserializeHistory(json: String): List<Pair<Boolean, String>> {
        return try {
            val arr = JSONArray(json)
            val out = mutableListOf<Pair<Boolean, String>>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val role = obj.optString("role", "").lowercase()
                val isUser = role == "user" || role == "human"
                val text = obj.optString("message", "").trim()
                if (text.isNotEmpty()) out.add(isUser to text)
            }
            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun applyHistoryRows(seeded: List<Pair<Boolean, String>>) {
        rows.clear()
        seeded.forEach { (isUser, text) -> rows.add(ChatRow(isUser, text)) }
        adapter.notifyDataSetChanged()
        updateEmptyState()
        if (rows.isNotEmpty()) {
            scrollToBottom(animated = false)
        }
        // The only caller sets chatId first, so this enables input unless a stream is running.
        updateInputEnabled(chatId != null)
    }

    private fun loadInitialSession() {
        val apiUserId = UserSessionManager.apiUserId
        val msgId = sourceMsgId
        // Without a logged-in API user or a positive source message id nothing is loaded, and
        // chatId stays null.
        if (apiUserId <= 0 || msgId <= 0) return
        lifecycleScope.launch {
            // A failed fetch is treated like having no history, so a fresh conversation is
            // created.
            repository.fetchQuestionMessages(msgId)
                .onSuccess { known -> applyHistory(known) }
                .onFailure { beginNewQuestionSession() }
        }
    }

    /**
     * Unlike deserializeHistory, message text is kept as-is, with no trimming and no dropping of
     * empty rows. The chat id is taken from the first item whose trimmed chatId is non-empty.
     */
    private fun applyHistory(known: List<SupervisionHistoryMessage>) {
        rows.clear()
        var discoveredChatId: String? = null
        known.forEach { item ->
            val role = item.role.lowercase()
            val isUser = role == "user" || role == "human"
            rows.add(ChatRow(isUser = isUser, text = item.message))
            if (discoveredChatId.isNullOrEmpty()) {
                val normalized = item.chatId.trim()
                if (normalized.isNotEmpty()) {
                    discoveredChatId = normalized
                }
            }
        }
        // An empty history means there is nothing to resume, so a new conversation is created
        // instead.
        if (rows.isEmpty()) {
            beginNewQuestionSession()
            return
        }
        chatId = discoveredChatId
        adapter.notifyDataSetChanged()
        updateEmptyState()
        scrollToBottom(animated = false)
        // If no item carried a chat id, the input stays disabled even though the history is shown.
        updateInputEnabled(chatId != null)
    }

    private fun beginNewQuestionSession() {
        // Any running stream is cancelled and streaming is cleared before rows are replaced, so no
        // chunks land in a row that is about to be removed.
        streamClient?.cancel()
        streamClient = null
        isStreaming = false
        lifecycleScope.launch {
            repository.addQuestionConversation(sourceMsgId, visitUserId, "提问")
                .onSuccess { created ->
                    chatId = created.chatId
                    rows.clear()
                    adapter.notifyDataSetChanged()
                    updateEmptyState()
                    updateInputEnabled(true)
                }
                .onFailure { e ->
                    Toast.makeText(this@AISupervisionChatActivity, "暂时无法开始对话：${e.message}", Toast.LENGTH_SHORT).show()
                }
        }
    }

    /**
     * The guards run in order: empty text, no chat id yet, and a reply still streaming. Each
     * returns without clearing the input.
     */
    private fun sendMessage() {
        val content = etInput.text.toString().trim()
        if (content.isEmpty()) return
        val currentChatId = chatId?.trim()
        if (currentChatId.isNullOrEmpty()) {
            Toast.makeText(this, "正在准备对话，请稍候再试", Toast.LENGTH_SHORT).show()
            return
        }
        if (isStreaming) return

        // Clears reveal state left over from the previous reply. With streamRevealRow null, that
        // reply is rebound at once and shows in full, even if its reveal had not finished.
        stopStreamRevealTimer()
        stopThinkingTimer()
        val previousRevealRow = streamRevealRow
        streamRevealRow = null
        streamRevealShownCount = 0
        previousRevealRow?.let { adapter.notifyItemChanged(it) }

        etInput.setText("")
        hideKeyboard()

        // The user row and its assistant row take the next two positions; with 4 existing rows
        // they are 4 and 5.
        val userIndex = rows.size
        rows.add(ChatRow(isUser = true, text = content))
        adapter.notifyItemInserted(userIndex)

        val aiIndex = rows.size
        rows.add(ChatRow(isUser = false, text = ""))
        adapter.notifyItemInserted(aiIndex)
        updateEmptyState()
        scrollToBottom(animated = true)

        // streamRevealRow points at the empty assistant row, so while isStreaming is true bind
        // draws the thinking placeholder for it.
        streamRevealRow = aiIndex
        streamRevealShownCount = 0
        isStreaming = true
        // isStreaming is set first, so this call and any later updateInputEnabled(true) keep input
        // disabled until the stream ends.
        updateInputEnabled(false)
        startThinkingTimer()

        streamClient?.cancel()
        streamClient = AISupervisionStreamClient(
            { chunk ->
                if (aiIndex < rows.size) {
                    // The full text grows here, while bind shows only the first
                    // streamRevealShownCount characters of it.
                    rows[aiIndex].text += chunk
                    if (rows[aiIndex].text.isNotEmpty()) {
                        stopThinkingTimer()
                    }
                    ensureStreamRevealTimer()
                }
            },
            { error ->
                stopThinkingTimer()
                isStreaming = false
                streamClient = null
                val fullLen = if (aiIndex < rows.size) rows[aiIndex].text.length else 0
                // With no text received, the reveal state is simply dropped and the row becomes an
                // ordinary empty assistant row.
                if (fullLen == 0) {
                    stopStreamRevealTimer()
                    streamRevealRow = null
                    streamRevealShownCount = 0
                } else {
                    // If the reveal has already caught up, the reply is finalized now. Otherwise
                    // the timer keeps running, and onStreamRevealTick finalizes it. Example: 30
                    // characters with 24 shown gives one more tick to 30, then the flush.
                    if (streamRevealShownCount >= fullLen) {
                        stopStreamRevealTimer()
                        flushAssistantRowToFullText(aiIndex)
                        streamRevealRow = null
                        streamRevealShownCount = 0
                    } else {
                        ensureStreamRevealTimer()
                    }
                }
                updateInputEnabled(true)
                if (error != null) {
                    Toast.makeText(this, "对话中断：${error.message}", Toast.LENGTH_SHORT).show()
                }
            }
        )
        // The trimmed chat id checked above is used, not the raw field.
        streamClient?.streamQuestionChat(currentChatId, content)
    }

    private fun updateInputEnabled(enabled: Boolean) {
        // The flag is ANDed with !isStreaming, so no caller can enable input while a reply is
        // streaming.
        val finalEnabled = enabled && !isStreaming
        etInput.isEnabled = finalEnabled
        etInput.setTextColor(Color.parseColor(if (finalEnabled) "#1D1D1D" else "#B4B4B4"))
        btnSend.isEnabled = finalEnabled
        btnSend.alpha = if (finalEnabled) 1.0f else 0.45f
    }

    private fun updateEmptyState() {
        val isEmpty = rows.isEmpty()
        layoutEmpty.visibility = if (isEmpty) View.VISIBLE else View.GONE
        rvMessages.visibility = if (rows.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun scrollToBottom(animated: Boolean = true) {
        if (rows.isEmpty()) return
        // The target is computed when the posted block runs, so rows added in the meantime are
        // included.
        rvMessages.post {
            val target = rows.size - 1
            if (animated) {
                rvMessages.smoothScrollToPosition(target)
            } else {
                rvMessages.scrollToPosition(target)
            }
        }
    }

    private fun ensureStreamRevealTimer() {
        // At most one reveal runnable exists; further calls while it is scheduled do nothing.
        if (streamRevealRunnable != null) return
        streamRevealRunnable = object : Runnable {
            override fun run() {
                onStreamRevealTick()
                // The runnable reposts itself only while the field is non-null.
                // stopStreamRevealTimer nulls it, so a tick that stops the timer does not
                // reschedule.
                if (streamRevealRunnable != null) {
                    streamRevealHandler.postDelayed(this, streamRevealIntervalMs)
                }
            }
        }
        streamRevealHandler.postDelayed(streamRevealRunnable!!, streamRevealIntervalMs)
    }

    private fun stopStreamRevealTimer() {
        streamRevealRunnable?.let { streamRevealHandler.removeCallbacks(it) }
        streamRevealRunnable = null
    }

    private fun onStreamRevealTick() {
        val row = streamRevealRow ?: run {
            stopStreamRevealTimer()
            return
        }
        if (row >= rows.size) {
            stopStreamRevealTimer()
            return
        }
        val full = rows[row].text
        // An empty row does not advance, and the timer keeps ticking until the first chunk
        // arrives.
        if (full.isEmpty()) return
        if (streamRevealShownCount < full.length) {
            // The count advances by one chunk but never past the text length; with 5 characters
            // and 0 shown it jumps to 5.
            streamRevealShownCount = minOf(full.length, streamRevealShownCount + streamRevealChunkSize)
        }
        adapter.notifyItemChanged(row)
        scrollToBottom(animated = false)
        // While streaming, the timer keeps running even when caught up, because more chunks may
        // arrive. It is finalized only after the stream ended and everything is shown.
        if (!isStreaming && streamRevealShownCount >= full.length) {
            stopStreamRevealTimer()
            flushAssistantRowToFullText(row)
            streamRevealRow = null
            streamRevealShownCount = 0
        }
    }

    /**
     * Setting the count to the full length makes bind draw the whole text even while
     * streamRevealRow still points here; callers clear streamRevealRow afterwards.
     */
    private fun flushAssistantRowToFullText(aiRow: Int) {
        if (aiRow >= rows.size) return
        streamRevealShownCount = rows[aiRow].text.length
        adapter.notifyItemChanged(aiRow)
        scrollToBottom(animated = false)
    }

    private var thinkingRunnable: Runnable? = null
    private var thinkingPhase = 0
    private val thinkingIntervalMs = 500L

    private fun startThinkingTimer() {
        stopThinkingTimer()
        thinkingPhase = 0
        thinkingRunnable = object : Runnable {
            override fun run() {
                // The thinking animation stops rescheduling itself once streaming ends, the row
                // disappears, or the first text arrives.
                if (!isStreaming || streamRevealRow == null || streamRevealRow!! >= rows.size) return
                if (rows[streamRevealRow!!].text.isNotEmpty()) return
                // Phases cycle 0 to 3, which thinkingText maps to zero through three dots.
                thinkingPhase = (thinkingPhase + 1) % 4
                adapter.notifyItemChanged(streamRevealRow!!)
                streamRevealHandler.postDelayed(this, thinkingIntervalMs)
            }
        }
        streamRevealHandler.postDelayed(thinkingRunnable!!, thinkingIntervalMs)
    }

    private fun stopThinkingTimer() {
        thinkingRunnable?.let { streamRevealHandler.removeCallbacks(it) }
        thinkingRunnable = null
    }

    private fun thinkingText(): String {
        val dots = arrayOf("", ".", "..", "...")[thinkingPhase % 4]
        return "思考中$dots"
    }

    private fun closeWithAnimation() {
        // The stream is cancelled before finishing, so no more chunks are appended after the
        // screen closes.
        streamClient?.cancel()
        finish()
        overridePendingTransition(R.anim.hold, R.anim.bottom_push_out)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        closeWithAnimation()
    }

    override fun onDestroy() {
        // Removing both runnables keeps queued ticks from touching the adapter after the activity
        // is destroyed.
        stopStreamRevealTimer()
        stopThinkingTimer()
        streamClient?.cancel()
        super.onDestroy()
    }

    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(etInput.windowToken, 0)
        etInput.clearFocus()
    }

    private fun getOrCreateMarkwon(): Markwon {
        // One Markwon instance is created lazily on the application context and reused for every
        // bubble.
        return markwon ?: Markwon.create(applicationContext).also { markwon = it }
    }

    /**
     * 助手回复是否已完整展示（不在流式中且渐显已结束）；完整展示后才允许选文与复制。
     */
    private fun assistantPresentationComplete(position: Int): Boolean {
        // Example: with the stream ended, 40 characters and 36 shown, this returns false; once the
        // count reaches 40 it returns true.
        if (isStreaming && streamRevealRow == position) return false
        if (streamRevealRow == position) {
            val full = rows[position].text.length
            if (full > 0 && streamRevealShownCount < full) return false
        }
        return true
    }

    private inner class ChatAdapter : RecyclerView.Adapter<ChatViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_bubble, parent, false)
            return ChatViewHolder(v)
        }
        override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
            holder.bind(rows[position], position)
        }
        override fun getItemCount(): Int = rows.size
    }

    private inner class ChatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The cast requires the root view of item_chat_bubble to be a LinearLayout.
         */
        private val container: LinearLayout = itemView as LinearLayout
        private val tvBubble: TextView = itemView.findViewById(R.id.tv_bubble_text)
        private val layoutCopy: View = itemView.findViewById(R.id.layout_copy)

        fun bind(row: ChatRow, position: Int) {
            // The thinking placeholder is drawn only for the empty assistant row currently being
            // revealed while a stream is active.
            val isAiThinking = !row.isUser && streamRevealRow == position && row.text.isEmpty() && isStreaming
            val isReadyToCopy = !row.isUser && !isAiThinking && row.text.isNotBlank() && assistantPresentationComplete(position)
            if (isAiThinking) {
                tvBubble.setBackgroundResource(R.drawable.bg_assistant_bubble)
                tvBubble.setTextColor(Color.parseColor("#B4B4B4"))
                tvBubble.text = thinkingText()
                container.gravity = Gravity.START
            } else if (row.isUser) {
                tvBubble.setBackgroundResource(R.drawable.bg_user_bubble)
                tvBubble.setTextColor(Color.WHITE)
                // Empty text becomes a single space so the bubble keeps its size.
                tvBubble.text = row.text.ifEmpty { " " }
                container.gravity = Gravity.END
            } else {
                tvBubble.setBackgroundResource(R.drawable.bg_assistant_bubble)
                tvBubble.setTextColor(Color.parseColor("#1D1D1D"))
                container.gravity = Gravity.START
                var displayText = row.text
                // Only a prefix is rendered mid-reveal; with 12 of 30 characters shown, Markwon
                // renders just the first 12.
                if (streamRevealRow == position && streamRevealShownCount < displayText.length) {
                    displayText = displayText.substring(0, streamRevealShownCount)
                }
                if (displayText.isNotBlank()) {
                    getOrCreateMarkwon().setMarkdown(tvBubble, displayText)
                } else {
                    tvBubble.text = " "
                }
            }

            // Bubbles are limited to the screen width minus 64dp.
            tvBubble.maxWidth = (resources.displayMetrics.widthPixels - dp(64))
            tvBubble.setTextIsSelectable(isReadyToCopy)
            tvBubble.isLongClickable = isReadyToCopy

            layoutCopy.visibility = if (isReadyToCopy) View.VISIBLE else View.GONE
            // The listener is reset on every bind because holders are recycled; a stale one could
            // copy another row's text. It copies the full trimmed text, not the revealed prefix.
            layoutCopy.setOnClickListener(
                if (!isReadyToCopy) {
                    null
                } else {
                    View.OnClickListener {
                        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("AI回复", row.text.trim()))
                        Toast.makeText(this@AISupervisionChatActivity, "已复制", Toast.LENGTH_SHORT).show()
                    }
                }
            )
        }
    }

    /**
     * The converted pixel value is truncated toward zero by toInt().
     */
    private fun dp(value: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
}

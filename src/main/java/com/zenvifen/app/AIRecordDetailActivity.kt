/*
 * Shows one AI record in four tabbed segments: a Markdown summary rendered in a WebView, a chapter
 * overview, a mind map and the source text or transcript. The record's title, body and ids arrive
 * as intent extras built by createIntent. Only the summary is drawn from the body that was passed
 * in. Chapters, mind map and source are each fetched once, on first display, through the
 * repository in lifecycleScope. A mind map still being generated is polled every two seconds until
 * its status changes. The export, re-analyze, chat, edit, move and delete actions change
 * recordTitle, recordBody and inFolder or open other screens; edit and re-analyze redraw the
 * summary with the new body.
 */
package com.zenvifen.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zenvifen.app.base.BaseActivity
import com.zenvifen.app.data.model.IotSessionMindMapJobStatus
import com.zenvifen.app.data.model.IotSessionMindMapResponse
import com.zenvifen.app.data.model.UserJwAppItem
import com.zenvifen.app.repository.AIRecordRepository
import com.zenvifen.app.widget.ExportFormat
import com.zenvifen.app.widget.ExportFormatPopup
import com.zenvifen.app.widget.LoadingDialog
import com.zenvifen.app.widget.ReanalyzeAgentPickerPopup
import com.zenvifen.app.widget.RecordAction
import com.zenvifen.app.widget.RecordActionSheetPopup
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer
import java.io.File
import java.net.URLDecoder

/**
 * AI 记录详情：AI 总结 / 章节概览 / 思维导图 / 原文 四个分段，
 * 以及导出、重新分析、AI 对话和更多操作（编辑、移入/移出文件夹、删除）。
 */
class AIRecordDetailActivity : BaseActivity() {

    /**
     * Every network call in this screen goes through this repository instance.
     */
    val repository = AIRecordRepository()

    /**
     * Holds the current title and Markdown body; an edit or a re-analyze can replace either one
     * after launch.
     */
    private var recordTitle = ""
    private var recordBody = ""
    /**
     * Each id is nullable. An action that needs a missing id returns early and does nothing.
     */
    private var conversationId: String? = null
    private var messageId: String? = null
    private var sessionId: String? = null
    /**
     * Chooses the label of the move action in the More sheet (move in or remove from folder). It
     * flips to true after a move and to false after a removal.
     */
    private var inFolder = false
    private var visitUserId: Int? = null

    private lateinit var tvNavTitle: TextView
    private lateinit var llSegmentTabs: LinearLayout
    private lateinit var underline: View
    private lateinit var wvSummary: WebView
    private lateinit var wvMindMap: WebView
    private lateinit var segmentPanels: List<View>
    private lateinit var llChapterOverview: LinearLayout
    private lateinit var svSourceContent: View
    private lateinit var svSourceTranscript: View
    private lateinit var tvSourceContent: TextView
    private lateinit var llSourceTranscript: LinearLayout
    private lateinit var mindMapZoom: View
    private lateinit var mindMapGenerating: View
    private lateinit var mindMapNotStarted: View
    private lateinit var pbMindMapLoading: View

    /**
     * Holds the index of the visible segment. loadSource reads it to decide whether to refresh the
     * panel choice once data arrives.
     */
    private var currentSegment = SEGMENT_SUMMARY
    /**
     * Holds the indices of segments already shown. selectSegment uses it so that a segment's fetch
     * runs at most once per activity, even when that fetch fails.
     */
    private val loadedSegments = mutableSetOf<Int>()
    /**
     * Holds the current mind-map polling coroutine, so a new poll can cancel it and onDestroy can
     * stop it.
     */
    private var mindMapPollJob: Job? = null

    private val editLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        // A returned title replaces both the field and the nav bar text. A returned body is stored
        // and the summary is rendered again.
        result.data?.getStringExtra("new_title")?.let { recordTitle = it; tvNavTitle.text = it }
        result.data?.getStringExtra("new_body")?.let { recordBody = it; showSummary() }
    }

    /**
     * A move that succeeds switches the More sheet's label to the remove-from-folder action.
     */
    private val moveLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) inFolder = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_record_detail)

        // Sets a light status bar that matches the page background, with dark status icons.
        window.statusBarColor = getColor(R.color.app_page_bg)
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true

        recordTitle = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        recordBody = intent.getStringExtra(EXTRA_BODY).orEmpty()
        conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID)
        messageId = intent.getStringExtra(EXTRA_MESSAGE_ID)
        sessionId = intent.getStringExtra(EXTRA_SESSION_ID)
        // The is_from_vip extra carries whether the record sits in a folder, and this controls the
        // move or remove label.
        inFolder = intent.getBooleanExtra(EXTRA_IS_FROM_VIP, false)
        // A missing visit user id travels as -1; any non-positive value means none.
        visitUserId = intent.getIntExtra(EXTRA_VISIT_USER_ID, -1).takeIf { it > 0 }

        // Pushes the nav bar below the status bar and grows its height to match. At density 3 with
        // a 72 px inset, the height is 132 + 72 = 204 px.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_nav_bar)) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingLeft, top, v.paddingRight, v.paddingBottom)
            // Reassigning layoutParams makes the view take the new height.
            v.layoutParams = v.layoutParams.also { lp -> lp.height = dp(44f).toInt() + top }
            insets
        }

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        tvNavTitle = findViewById(R.id.tv_nav_title)
        // A blank title falls back to the generic detail title string.
        tvNavTitle.text = recordTitle.ifBlank { getString(R.string.ai_record_detail_title) }

        wvSummary = findViewById(R.id.wv_summary)
        wvMindMap = findViewById(R.id.wv_mind_map)
        llChapterOverview = findViewById(R.id.ll_chapter_overview)
        svSourceContent = findViewById(R.id.sv_source_content)
        svSourceTranscript = findViewById(R.id.sv_source_transcript)
        tvSourceContent = findViewById(R.id.tv_source_content)
        llSourceTranscript = findViewById(R.id.ll_source_transcript)
        mindMapZoom = findViewById(R.id.layout_mind_map_zoom)
        mindMapGenerating = findViewById(R.id.layout_mind_map_generating)
        mindMapNotStarted = findViewById(R.id.layout_mind_map_not_started)
        pbMindMapLoading = findViewById(R.id.pb_mind_map_loading)
        // Panel order follows the tab order in ll_segment_tabs; the source segment switches between
        // its two scroll views itself.
        segmentPanels = listOf(
            wvSummary,
            findViewById(R.id.sv_chapter_overview),
            findViewById(R.id.fl_mind_map_panel),
            svSourceContent,
        )

        AIRecordMindMapWebRenderer.configure(wvMindMap)
        // Tells the renderer to resize only when the WebView's width or height actually changes,
        // not on every layout pass.
        wvMindMap.addOnLayoutChangeListener { v, l, t, r, b, oldL, oldT, oldR, oldB ->
            if (r - l != oldR - oldL || b - t != oldB - oldT) AIRecordMindMapWebRenderer.resize(v as WebView)
        }
        findViewById<View>(R.id.btn_mind_map_zoom_in).setOnClickListener { AIRecordMindMapWebRenderer.zoomIn(wvMindMap) }
        findViewById<View>(R.id.btn_mind_map_zoom_out).setOnClickListener { AIRecordMindMapWebRenderer.zoomOut(wvMindMap) }
        findViewById<View>(R.id.btn_generate_mind_map).setOnClickListener { generateMindMap() }

        findViewById<View>(R.id.btn_export).setOnClickListener { onExportTapped() }
        findViewById<View>(R.id.fab_reanalyze).setOnClickListener { onReanalyzeTapped() }
        findViewById<View>(R.id.fab_magic).setOnClickListener {
            // The chat needs a numeric message id. A missing id or one such as "abc" makes the tap
            // do nothing.
            val sourceMsgId = messageId?.toIntOrNull() ?: return@setOnClickListener
            AISupervisionChatActivity.start(this, sourceMsgId = sourceMsgId, visitUserId = visitUserId)
        }
        findViewById<View>(R.id.btn_more).setOnClickListener { onMoreTapped() }

        llSegmentTabs = findViewById(R.id.ll_segment_tabs)
        underline = findViewById(R.id.view_segment_underline)
        // Tab i selects segment i, so the tab children, segmentPanels and the SEGMENT_* constants
        // must stay in the same order.
        for (i in 0 until llSegmentTabs.childCount) {
            llSegmentTabs.getChildAt(i).setOnClickListener { selectSegment(i) }
        }

        // Renders the summary straight away from the body passed in the intent.
        showSummary()
        // This call is posted so the tabs are laid out before selectSegment reads tab.left and
        // tab.width for the underline. It also marks the summary as loaded.
        llSegmentTabs.post { selectSegment(SEGMENT_SUMMARY) }
    }

    override fun onDestroy() {
        // Stops polling before the mind-map WebView is destroyed, so no late response reaches a
        // dead view.
        mindMapPollJob?.cancel()
        AIRecordMindMapWebRenderer.destroy(wvMindMap)
        wvSummary.destroy()
        super.onDestroy()
    }

    /**
     * Highlights the chosen tab, moves the underline under it and shows its panel. On the first
     * visit to a segment it starts that segment's load.
     */
    private fun selectSegment(index: Int) {
        currentSegment = index
        for (i in 0 until llSegmentTabs.childCount) {
            (llSegmentTabs.getChildAt(i) as TextView).apply {
                setTextColor(getColor(if (i == index) R.color.black else R.color.market_text_secondary))
                setTypeface(null, if (i == index) Typeface.BOLD else Typeface.NORMAL)
            }
        }
        val tab = llSegmentTabs.getChildAt(index)
        // Centers the underline under the tab. For a tab at left 200 px, 180 px wide, with a 40 px
        // underline: 200 + (180 − 40) / 2 = 270 px.
        underline.translationX = tab.left + (tab.width - underline.width) / 2f
        segmentPanels.forEachIndexed { i, panel -> panel.visibility = if (i == index) View.VISIBLE else View.GONE }
        // The transcript view is hidden on every switch. The source segment shows it instead of
        // the plain-text view only when transcript rows exist.
        svSourceTranscript.visibility = View.GONE
        if (index == SEGMENT_SOURCE && llSourceTranscript.childCount > 0) {
            svSourceContent.visibility = View.GONE
            svSourceTranscript.visibility = View.VISIBLE
        }
        // Each segment loads from the server the first time it is shown.
        if (!loadedSegments.add(index)) return
        when (index) {
            SEGMENT_CHAPTERS -> loadChapters()
            SEGMENT_MIND_MAP -> loadMindMap()
            SEGMENT_SOURCE -> loadSource()
        }
    }

    private fun showSummary() {
        // Converts the Markdown body to HTML with commonmark and wraps it in a page with UTF-8, a
        // device-width viewport and body styles. The base URL is null.
        val html = HtmlRenderer.builder().build().render(Parser.builder().build().parse(recordBody))
        wvSummary.loadDataWithBaseURL(
            null,
            "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
                "<style>body{margin:16px;color:#1D1D1D;font-size:15px;line-height:1.6;word-break:break-word}</style>" +
                "</head><body>$html</body></html>",
            "text/html",
            "utf-8",
            null,
        )
    }

    /**
     * Does nothing without a session id. Otherwise it clears the list and fills it with the
     * narrative title and body, each when present, then a headline, time range and summary for
     * every chapter.
     */
    private fun loadChapters() {
        val sid = sessionId ?: return
        lifecycleScope.launch {
            llChapterOverview.removeAllViews()
            repository.fetchSessionAnalysis(sid)
                .onSuccess { payload ->
                    payload.paragraphNarrativeTitle?.let { addText(llChapterOverview, it, 17f, true, "#07090D", 0f) }
                    payload.paragraphNarrativeBody?.let { addText(llChapterOverview, it, 14f, false, "#1D1D1D", 8f) }
                    payload.chapterItems.forEach { chapter ->
                        addText(llChapterOverview, chapter.headlineWithOrderPrefix, 15f, true, "#07090D", 20f)
                        addText(llChapterOverview, chapter.timeRangeDisplay, 12f, false, "#8A8A8A", 4f)
                        addText(llChapterOverview, chapter.summary, 14f, false, "#1D1D1D", 6f)
                    }
                }
                .onFailure { e -> addText(llChapterOverview, e.message ?: "获取章节失败", 14f, false, "#8A8A8A", 0f) }
        }
    }

    /**
     * Puts the plain text into its view and rebuilds the transcript from scratch. Each segment
     * adds two rows: a speaker and time line, then the spoken text.
     */
    private fun loadSource() {
        val sid = sessionId ?: return
        lifecycleScope.launch {
            repository.fetchWxDetail(sid)
                .onSuccess { detail ->
                    tvSourceContent.text = detail.plainText
                    llSourceTranscript.removeAllViews()
                    detail.segments.forEach { seg ->
                        addText(
                            llSourceTranscript,
                            "说话人${seg.speakerNumber}  ${seg.relativeTimeDisplay}  ${seg.absoluteTimeDisplay}",
                            12f, false, "#8A8A8A", 16f,
                        )
                        addText(llSourceTranscript, seg.text, 14f, false, "#1D1D1D", 4f)
                    }
                    // Re-applies the panel choice now that the transcript is known.
                    if (currentSegment == SEGMENT_SOURCE) selectSegment(SEGMENT_SOURCE)
                }
                .onFailure { e -> tvSourceContent.text = e.message ?: "获取来源失败" }
        }
    }

    /**
     * Shows the spinner, fetches the mind map once and hands the response to applyMindMap. A
     * failed fetch shows the not-started panel and a toast.
     */
    private fun loadMindMap() {
        val sid = sessionId ?: return
        showMindMapPanel(pbMindMapLoading)
        lifecycleScope.launch {
            repository.fetchSessionMindMap(sid)
                .onSuccess { applyMindMap(it) }
                .onFailure { e ->
                    showMindMapPanel(mindMapNotStarted)
                    toast(e.message ?: "获取思维导图失败")
                }
        }
    }

    /**
     * Asks the server to generate the mind map. On success it shows the generating panel and
     * starts polling. On failure it only shows a toast.
     */
    private fun generateMindMap() {
        val sid = sessionId ?: return
        lifecycleScope.launch {
            repository.generateSessionMindMap(sid)
                .onSuccess {
                    showMindMapPanel(mindMapGenerating)
                    pollMindMap(sid)
                }
                .onFailure { e -> toast(e.message ?: "生成失败") }
        }
    }

    /**
     * Cancels any earlier poll so only one runs. It waits MIND_MAP_POLL_MS before each fetch and
     * skips failed fetches. It stops at the first status other than PROCESSING and passes that
     * response to applyMindMap.
     */
    private fun pollMindMap(sid: String) {
        mindMapPollJob?.cancel()
        mindMapPollJob = lifecycleScope.launch {
            while (true) {
                delay(MIND_MAP_POLL_MS)
                // getOrNull turns a failed fetch into null, and continue waits for the next tick.
                val response = repository.fetchSessionMindMap(sid).getOrNull() ?: continue
                if (response.status != IotSessionMindMapJobStatus.PROCESSING) {
                    applyMindMap(response)
                    return@launch
                }
            }
        }
    }

    /**
     * Picks the mind-map panel that fits the job status. PROCESSING starts polling, COMPLETED
     * renders the map, FAILED adds a toast, and any other status shows the not-started panel.
     */
    private fun applyMindMap(response: IotSessionMindMapResponse) {
        when (response.status) {
            IotSessionMindMapJobStatus.PROCESSING -> {
                showMindMapPanel(mindMapGenerating)
                sessionId?.let { pollMindMap(it) }
            }
            IotSessionMindMapJobStatus.COMPLETED -> {
                // The three payloads are tried in this order. The first one the renderer can parse
                // wins. If none parses, the first non-null one is still passed to the renderer. If
                // all three are null, the not-started panel is shown.
                val candidates = listOfNotNull(
                    response.inferredMindMapJsonUtf8,
                    response.mindMapContentUtf8,
                    response.rawResultJsonUtf8,
                )
                val json = candidates.firstOrNull { AIRecordMindMapWebRenderer.canParseMindMapPayloadJson(it) }
                    ?: candidates.firstOrNull()
                if (json == null) {
                    showMindMapPanel(mindMapNotStarted)
                    return
                }
                showMindMapPanel(wvMindMap)
                AIRecordMindMapWebRenderer.loadFromChineseMindJson(wvMindMap, json)
            }
            IotSessionMindMapJobStatus.FAILED -> {
                showMindMapPanel(mindMapNotStarted)
                toast("思维导图生成失败")
            }
            else -> showMindMapPanel(mindMapNotStarted)
        }
    }

    /** Shows one state of the mind-map panel; the zoom buttons go with the rendered map. */
    private fun showMindMapPanel(shown: View) {
        // Compares by identity, so exactly the view that was passed in becomes visible.
        listOf(wvMindMap, mindMapGenerating, mindMapNotStarted, pbMindMapLoading).forEach {
            it.visibility = if (it === shown) View.VISIBLE else View.GONE
        }
        // The zoom controls are shown only while the rendered map is visible.
        mindMapZoom.visibility = if (shown === wvMindMap) View.VISIBLE else View.GONE
    }

    private fun onExportTapped() {
        // A missing or blank conversation id makes the export button do nothing.
        val cid = conversationId?.takeIf { it.isNotBlank() } ?: return
        ExportFormatPopup(this).show(window.decorView as ViewGroup, onConfirm = { format -> export(cid, format) })
    }

    /**
     * Shows a loading dialog while the export request runs and dismisses it before handling the
     * result. The server returns either a link or the file bytes.
     */
    private fun export(cid: String, format: ExportFormat) {
        lifecycleScope.launch {
            val dlg = LoadingDialog.create(this@AIRecordDetailActivity, "导出中…")
            dlg.show()
            val result = repository.exportConversation(cid, format.apiValue)
            dlg.dismiss()
            result
                .onSuccess { exported ->
                    when (exported) {
                        is AIRecordRepository.ExportResult.Url -> showExportUrl(exported.url)
                        is AIRecordRepository.ExportResult.FileBytes -> shareExportFile(exported, format)
                    }
                }
                .onFailure { e -> toast(e.message ?: "导出失败") }
        }
    }

    /**
     * Offers to copy the link to the clipboard or open it with ACTION_VIEW.
     */
    private fun showExportUrl(url: String) {
        MaterialAlertDialogBuilder(this)
            .setMessage(url)
            .setNegativeButton("复制链接") { _, _ ->
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("export", url))
                toast("已复制")
            }
            .setPositiveButton("打开") { _, _ ->
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            }
            .show()
    }

    /**
     * Writes the exported bytes to filesDir/export and shares them through FileProvider with
     * temporary read permission. A file with the same name is overwritten.
     */
    private fun shareExportFile(exported: AIRecordRepository.ExportResult.FileBytes, format: ExportFormat) {
        // With no usable header, the name is the title, or "export" when the title is blank, plus
        // format.apiValue as the extension.
        val name = fileNameFromDisposition(exported.contentDisposition)
            ?: "${recordTitle.ifBlank { "export" }}.${format.apiValue}"
        val dir = File(filesDir, "export").apply { mkdirs() }
        // Keeps only the part after the last '/'. For example, "a/b.md" becomes "b.md", so the
        // file stays inside the export directory.
        val file = File(dir, name.substringAfterLast('/'))
        file.writeBytes(exported.bytes)
        // The authority is the package name plus ".fileprovider", and it must match a provider
        // declared for this app.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            // Markdown is shared as text/markdown. Every other format is labelled with the Word
            // document MIME type.
            type = if (format == ExportFormat.MARKDOWN) "text/markdown" else DOCX_MIME
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(send, file.name))
    }

    /** Reads `filename*=UTF-8''…` (URL-encoded) first, then `filename="…"`. */
    private fun fileNameFromDisposition(disposition: String?): String? {
        // Example: `attachment; filename="notes.md"` gives "notes.md", and
        // `filename*=UTF-8''my%20notes.md` gives "my notes.md".
        val d = disposition ?: return null
        Regex("filename\\*=(?:UTF-8'')?([^;]+)", RegexOption.IGNORE_CASE).find(d)?.let {
            // URLDecoder also turns '+' into a space.
            return URLDecoder.decode(it.groupValues[1].trim().trim('"'), "UTF-8")
        }
        return Regex("filename=\"?([^\";]+)\"?", RegexOption.IGNORE_CASE).find(d)?.groupValues?.get(1)?.trim()
    }

    /**
     * Loads the user's agent list and opens a picker. The chosen agent re-analyzes this
     * conversation. A blank conversation id makes the button do nothing.
     */
    private fun onReanalyzeTapped() {
        val chatId = conversationId?.takeIf { it.isNotBlank() } ?: return
        lifecycleScope.launch {
            repository.fetchUserJwAppList()
                .onSuccess { agents ->
                    ReanalyzeAgentPickerPopup(this@AIRecordDetailActivity).show(
                        window.decorView as ViewGroup,
                        agents,
                        onConfirm = { agent -> reanalyze(chatId, agent) },
                    )
                }
                .onFailure { e -> toast(e.message ?: "获取列表失败") }
        }
    }

    /**
     * Sends the reset request with the agent's model app id, or "" when it has none. On success
     * the summary is reloaded before the dialog closes, so the dialog also covers the reload.
     */
    private fun reanalyze(chatId: String, agent: UserJwAppItem) {
        lifecycleScope.launch {
            val dlg = LoadingDialog.create(this@AIRecordDetailActivity, "分析中…")
            dlg.show()
            val result = repository.resetAnswer(chatId, agent.modelAppId.orEmpty())
            if (result.isSuccess) reloadSummary()
            dlg.dismiss()
            result.onFailure { e -> toast(e.message ?: "重新分析失败") }
        }
    }

    /** The new answer is the record's body in the record list, so the list is paged to find it. */
    private suspend fun reloadSummary() {
        var page = 1
        while (true) {
            val rows = repository.fetchRecords(page, RELOAD_PAGE_SIZE, null, null, null).getOrNull() ?: return
            rows.firstOrNull { it.conversationId == conversationId }?.let {
                recordBody = it.body
                showSummary()
                return
            }
            if (rows.size < RELOAD_PAGE_SIZE) return
            page++
        }
    }

    /**
     * The middle action's label depends on inFolder. Edit results come back through editLauncher
     * and moves through moveLauncher.
     */
    private fun onMoreTapped() {
        val moveTitle = getString(if (inFolder) R.string.organize_remove_from_folder else R.string.ai_record_move_to_folder)
        RecordActionSheetPopup(this).show(window.decorView as ViewGroup, moveTitle) { action ->
            when (action) {
                RecordAction.EDIT -> editLauncher.launch(
                    AIRecordEditActivity.createIntent(this, recordTitle, recordBody, conversationId, messageId),
                )
                RecordAction.MOVE_TO_FOLDER -> if (inFolder) {
                    // Removal goes through the shared confirm helper. Its callback marks the
                    // record as no longer in a folder.
                    confirmRemoveRecordFromFolder(this, lifecycleScope, conversationId.orEmpty()) { inFolder = false }
                } else {
                    moveLauncher.launch(MoveToFolderActivity.createIntent(this, messageId.orEmpty()))
                }
                RecordAction.DELETE -> confirmDelete()
            }
        }
    }

    /**
     * Asks for confirmation before deleting. A blank conversation id shows no dialog.
     */
    private fun confirmDelete() {
        val cid = conversationId?.takeIf { it.isNotBlank() } ?: return
        MaterialAlertDialogBuilder(this)
            .setMessage("确定删除此条记录？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                lifecycleScope.launch { deleteRecordDetail(this@AIRecordDetailActivity, cid) }
            }
            .show()
    }

    /**
     * Appends one full-width TextView to the given list. The size is in sp, the color is a hex
     * string for Color.parseColor, and the top margin is in dp.
     */
    private fun addText(parent: LinearLayout, text: String, sizeSp: Float, bold: Boolean, color: String, topMarginDp: Float) {
        parent.addView(
            TextView(this).apply {
                this.text = text
                textSize = sizeSp
                setTextColor(Color.parseColor(color))
                // Passing the current typeface keeps its font family and only adds bold.
                if (bold) setTypeface(typeface, Typeface.BOLD)
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(topMarginDp).toInt() },
        )
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Converts dp to pixels with the screen density. For example, 44 dp at density 2.75 gives 121
     * px.
     */
    private fun dp(value: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)

    companion object {
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_BODY = "body"
        private const val EXTRA_CONVERSATION_ID = "conversation_id"
        private const val EXTRA_MESSAGE_ID = "message_id"
        private const val EXTRA_SESSION_ID = "session_id"
        private const val EXTRA_IS_FROM_VIP = "is_from_vip"
        private const val EXTRA_VISIT_USER_ID = "visit_user_id"

        // These indices are positions in ll_segment_tabs and segmentPanels.
        private const val SEGMENT_SUMMARY = 0
        private const val SEGMENT_CHAPTERS = 1
        private const val SEGMENT_MIND_MAP = 2
        private const val SEGMENT_SOURCE = 3

        // The wait before each mind-map status request.
        private const val MIND_MAP_POLL_MS = 2000L
        // The page size reloadSummary uses. A page shorter than this is taken as the last one.
        private const val RELOAD_PAGE_SIZE = 50
        private const val DOCX_MIME = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"

        /**
         * @param isFromVIP 从文件夹内打开：更多操作里显示「移出文件夹」。
         */
        fun createIntent(
            context: Context,
            title: String,
            body: String,
            conversationId: String?,
            messageId: String?,
            sessionId: String?,
            isFromVIP: Boolean = false,
            visitUserId: Int? = null,
        ): Intent = Intent(context, AIRecordDetailActivity::class.java).apply {
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_BODY, body)
            putExtra(EXTRA_CONVERSATION_ID, conversationId)
            putExtra(EXTRA_MESSAGE_ID, messageId)
            putExtra(EXTRA_SESSION_ID, sessionId)
            putExtra(EXTRA_IS_FROM_VIP, isFromVIP)
            // A null visit user id is stored as -1, and onCreate turns any value of 0 or less back
            // into null.
            putExtra(EXTRA_VISIT_USER_ID, visitUserId ?: -1)
        }
    }
}

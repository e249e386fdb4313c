/*
 * Robolectric tests of the AI record detail screen against stubServer. Each test seeds its own
 * record under a distinct phone number and opens the detail with the same intent the record list
 * builds. It then drives tabs, popups and dialogs and compares the screen with what the
 * repositories return directly. Popups are looked up as children of the window's decor view, and
 * asynchronous updates are awaited with waitUntil before asserting.
 */
package com.zenvifen.app

import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.zenvifen.app.data.model.AIRecordItem
import com.zenvifen.app.repository.AIRecordRepository
import com.zenvifen.app.repository.AISupervisionRepository
import com.zenvifen.app.repository.MarketRepository
import com.zenvifen.app.widget.ExportFormatPopup
import com.zenvifen.app.widget.ReanalyzeAgentPickerPopup
import com.zenvifen.app.widget.RecordActionSheetPopup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AIRecordDetailActivityTest {

    /**
     * Used only to read the server's data directly, so assertions can compare the screen with it.
     */
    private val repo = AIRecordRepository()

    /** Signs [phone] in, adds a market agent, binds a device to it and uploads one recording. */
    private fun seedRecord(phone: String): AIRecordItem {
        uploadRecords(signInWithDevice(phone, "SN$phone"), TRANSCRIPT)
        // single() fails the test unless the new user has exactly one record.
        return fetchRecords().single()
    }

    /** Opens the detail the way the AI record list does. */
    private fun open(item: AIRecordItem): AIRecordDetailActivity {
        val intent = AIRecordDetailActivity.createIntent(
            RuntimeEnvironment.getApplication(), item.title, item.body,
            item.conversationId, item.messageId, item.sessionId, item.hasFolder, item.visitUserId,
        )
        // setup() takes the activity through create, start and resume, so its views exist and its
        // first loads have started.
        return Robolectric.buildActivity(AIRecordDetailActivity::class.java, intent).setup().get()
    }

    /**
     * Only the last loadDataWithBaseURL call is seen; before any call the result is an empty
     * string.
     */
    private fun webData(wv: WebView): String = shadowOf(wv).lastLoadDataWithBaseURL?.data.orEmpty()

    /**
     * Only direct TextView children count; other views and nested text are skipped.
     */
    private fun texts(group: ViewGroup): List<String> =
        (0 until group.childCount).mapNotNull { (group.getChildAt(it) as? TextView)?.text?.toString() }

    /**
     * The last matching child is the most recently added popup. last() throws if none is attached
     * yet, which is why the reanalysis test waits for the picker first.
     */
    private inline fun <reified T : View> AIRecordDetailActivity.popup(): ViewGroup {
        val decor = window.decorView as ViewGroup
        return (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<T>().last() as ViewGroup
    }

    /** Whether a press on the panel's blank top-left corner stops at the popup instead of passing to the views behind. */
    private fun blankPanelPressIsConsumed(popup: ViewGroup): Boolean {
        idle(300) // the slide-up ends
        // The panel is the popup's first child. Its left and top are in the popup's coordinates,
        // so the press lands 2 px inside the panel's corner. The result is true when some view
        // consumes the down event.
        val panel = popup.getChildAt(0)
        return popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, panel.left + 2f, panel.top + 2f, 0))
    }

    /**
     * The index is the tab's child position; these tests use 1 for chapters, 2 for the mind map
     * and 3 for the transcript.
     */
    private fun tab(activity: AIRecordDetailActivity, index: Int) =
        activity.findViewById<LinearLayout>(R.id.ll_segment_tabs).getChildAt(index).performClick()

    @Test
    fun segmentsShowWhatTheServerHolds() {
        val item = seedRecord("13771200001")
        val activity = open(item)
        assertEquals(item.title, activity.findViewById<TextView>(R.id.tv_nav_title).text.toString())
        assertTrue(webData(activity.findViewById(R.id.wv_summary)).contains("<h2>摘要</h2>"))

        // Fetched from the server directly. The chapter tab must show its narrative and, for every
        // chapter item, both its prefixed headline and its time range.
        val analysis = call { repo.fetchSessionAnalysis(item.sessionId!!) }
        tab(activity, 1)
        val chapters = activity.findViewById<LinearLayout>(R.id.ll_chapter_overview)
        waitUntil { chapters.childCount > 0 }
        val chapterTexts = texts(chapters)
        assertTrue(chapterTexts.contains(analysis.paragraphNarrativeBody))
        analysis.chapterItems.forEach {
            assertTrue(chapterTexts.contains(it.headlineWithOrderPrefix))
            assertTrue(chapterTexts.contains(it.timeRangeDisplay))
        }

        tab(activity, 3)
        val transcript = activity.findViewById<LinearLayout>(R.id.ll_source_transcript)
        // Both the line list and the raw text view are checked against sentences from TRANSCRIPT
        // below.
        waitUntil { transcript.childCount > 0 }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.sv_source_transcript).visibility)
        val lines = texts(transcript)
        assertTrue(lines.contains("光反应发生在类囊体薄膜上吗？"))
        assertTrue(lines.any { it.startsWith("说话人2  00:00:10") })
        assertTrue(activity.findViewById<TextView>(R.id.tv_source_content).text.contains("张老师：今天我们复习光合作用的过程"))
    }

    @Test
    fun generatingMindMapEndsRendered() {
        // Slows mind-map generation on stubServer so the generating state stays visible long
        // enough to be seen.
        stubServer.mindMapMillis = 500
        val activity = open(seedRecord("13771200002"))
        tab(activity, 2)
        val notStarted = activity.findViewById<View>(R.id.layout_mind_map_not_started)
        waitUntil { notStarted.visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.btn_generate_mind_map).performClick()
        waitUntil { activity.findViewById<View>(R.id.layout_mind_map_generating).visibility == View.VISIBLE }
        val map = activity.findViewById<WebView>(R.id.wv_mind_map)
        // Rendered means the WebView and the zoom controls are visible and the loaded HTML has the
        // canvas element.
        waitUntil { map.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_mind_map_zoom).visibility)
        assertTrue(webData(map).contains("id=\"canvas\""))
    }

    @Test
    fun markdownExportIsSharedThroughFileProvider() {
        val item = seedRecord("13771200003")
        val activity = open(item)
        activity.findViewById<View>(R.id.btn_export).performClick()
        assertTrue(blankPanelPressIsConsumed(activity.popup<ExportFormatPopup>()))
        val panel = activity.popup<ExportFormatPopup>().getChildAt(0) as ViewGroup
        // In the export panel, child 2 opens the format list and child 3 is the confirm button.
        panel.getChildAt(2).performClick()
        alert().pick("Markdown格式")
        (panel.getChildAt(3) as Button).performClick()
        val shadow = shadowOf(activity)
        var chooser: Intent? = null
        // nextStartedActivity removes each intent it returns, so the loop keeps the first non-null
        // one: a chooser that wraps the ACTION_SEND in EXTRA_INTENT.
        waitUntil { chooser = shadow.nextStartedActivity; chooser != null }
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.zenvifen.app.fileprovider", uri.authority)
        // The file is written under filesDir/export and shared through the app's FileProvider
        // authority, with a URI path under /export/. It must begin with the title as a level-one
        // Markdown heading.
        val file = File(File(activity.filesDir, "export"), "${item.title}.md")
        assertEquals("/export/${file.name}", uri.path)
        assertTrue(file.readText().startsWith("# ${item.title}"))
    }

    @Test
    fun reanalysisChangesTheSummary() {
        val item = seedRecord("13771200004")
        // Adds market agent 102 for this user so the reanalysis picker has an agent to choose.
        call { MarketRepository().addByAigcApp("102") }
        val activity = open(item)
        val summary = activity.findViewById<WebView>(R.id.wv_summary)
        assertFalse(webData(summary).contains("课堂互动分析"))
        activity.findViewById<View>(R.id.fab_reanalyze).performClick()
        // The picker appears asynchronously, so the test waits until it is attached before popup()
        // looks it up.
        waitUntil { (activity.window.decorView as ViewGroup).let { d -> (0 until d.childCount).any { d.getChildAt(it) is ReanalyzeAgentPickerPopup } } }
        assertTrue(blankPanelPressIsConsumed(activity.popup<ReanalyzeAgentPickerPopup>()))
        val panel = activity.popup<ReanalyzeAgentPickerPopup>().getChildAt(0) as ViewGroup
        panel.getChildAt(2).performClick()
        alert().pick("课堂互动分析")
        // A second tap during the slide-out starts no second reanalysis (each shows its own loading dialog).
        val dialogs = ShadowDialog.getShownDialogs().size
        repeat(2) { (panel.getChildAt(3) as Button).performClick() }
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size)
        // Reanalysis ends asynchronously, so the new summary is awaited.
        waitUntil { webData(summary).contains("课堂互动分析") }
    }

    @Test
    fun chatShowsStreamedAnswer() {
        val item = seedRecord("13771200005")
        val activity = open(item)
        activity.findViewById<View>(R.id.fab_magic).performClick()
        // The chat screen is built from the exact intent the detail started, so it gets the same
        // extras.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(AISupervisionChatActivity::class.java.name, started.component?.className)
        val chat = Robolectric.buildActivity(AISupervisionChatActivity::class.java, started).setup().get()
        val input = chat.findViewById<EditText>(R.id.et_input)
        val rv = chat.findViewById<RecyclerView>(R.id.rv_messages)
        val send = chat.findViewById<View>(R.id.btn_send)
        // Sending before the chat session exists only shows a toast, so send until the question shows.
        waitUntil {
            input.setText("暗反应需要哪些原料")
            send.performClick()
            rv.adapter!!.itemCount > 0
        }
        // The reply streams in while the clock stands still, so its gradual reveal is still at the start when it ends.
        val end = System.currentTimeMillis() + 15000
        // Runs the main looper with real 20 ms sleeps, for at most 15 s, until the send button is
        // enabled again. That is taken as the sign that the reply has ended.
        while (!send.isEnabled && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // messageId!!.toInt() fails the test for a missing or non-numeric id, and single() needs
        // exactly one assistant message.
        val answer = call { AISupervisionRepository().fetchQuestionMessages(item.messageId!!.toInt()) }.single { it.role == "assistant" }.message
        // Asking again at once shows the previous reply whole, with its copy button; the copy is the text as the server sent it.
        input.setText("光反应在哪里进行")
        send.performClick()
        idle(50)
        // Position 1 is the first reply, after the question at position 0.
        // findViewHolderForAdapterPosition returns null if that row is not laid out.
        rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.layout_copy).performClick()
        val clipboard = chat.getSystemService(ClipboardManager::class.java)
        // The clipboard must hold the server's message with only surrounding whitespace removed.
        assertEquals(answer.trim(), clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun deleteClosesTheScreenAndRemovesTheRecord() {
        val activity = open(seedRecord("13771200006"))
        activity.findViewById<View>(R.id.btn_more).performClick()
        val panel = activity.popup<RecordActionSheetPopup>().getChildAt(0) as ViewGroup
        // Child 2 of the action sheet's panel is delete. After the confirm, the screen finishes
        // and the server has no records left for this user.
        panel.getChildAt(2).performClick()
        alert().ok()
        waitUntil { activity.isFinishing }
        assertTrue(fetchRecords().isEmpty())
    }

    companion object {
        /**
         * trimIndent drops the shared indentation, leaving five speaker turns. The transcript and
         * chat tests search for sentences from it.
         */
        private val TRANSCRIPT = """
            张老师：今天我们复习光合作用的过程。光合作用需要光照和叶绿素。
            李同学：光反应发生在类囊体薄膜上吗？
            张老师：对，光反应在类囊体薄膜上进行。暗反应在叶绿体基质中进行。
            李同学：暗反应需要哪些原料？
            张老师：暗反应需要二氧化碳，还需要光反应提供的能量。
        """.trimIndent()
    }
}

/*
 * Robolectric tests of the AI record tab inside MainActivity. Each test prepares users, records
 * and folders on stubServer through helpers, opens MainActivity, and reads rows back from the
 * RecyclerView to compare them with the server. Screens the tab starts for a result are built
 * separately, and their results are handed back with receiveResult. stubServer.processingMillis is
 * saved before each test and restored after it, because one test changes it.
 */
package com.zenvifen.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenvifen.app.data.session.UserSessionManager
import com.zenvifen.app.widget.RecordActionSheetPopup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.ServerSocket

/** The AI record tab (MainActivity's first tab) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AIRecordFragmentTest {

    /**
     * Set by open(). main and fragment re-read it on each access, and fragment throws if no
     * AIRecordFragment is attached.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val main get() = controller.get()
    private val fragment get() = main.supportFragmentManager.fragments.first { it is AIRecordFragment } as AIRecordFragment
    private var savedProcessingMillis = 0L

    @Before
    fun start() {
        savedProcessingMillis = stubServer.processingMillis
        // UserSessionManager is a JVM-wide object whose prefs outlive a test's application.
        UserSessionManager.logout()
    }

    @After
    fun restore() {
        stubServer.processingMillis = savedProcessingMillis
    }

    private fun open() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { fragment.isVisible }
    }

    /**
     * T is inferred at the call site, so a wrong type fails with a ClassCastException; requireView
     * throws once the fragment has no view.
     */
    private fun <T : View> v(id: Int): T = fragment.requireView().findViewById(id)

    private fun rows() = v<RecyclerView>(R.id.rv_records).cells()
    private fun titles() = rows().map { it.text(R.id.tv_title) }

    /**
     * Walks the tree depth-first: the view itself, then each child's subtree in child order.
     */
    private fun View.descendants(): Sequence<View> =
        sequenceOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).descendants() } } ?: emptySequence())

    /** Taps the row's "more" button, then the action sheet's button labelled [label]. */
    private fun rowAction(row: Int, label: String) {
        rows()[row].findViewById<View>(R.id.btn_more).performClick()
        // The sheet is searched under root_container and the newest one is taken. The button must
        // match the label exactly, or first() throws.
        val sheet = v<ViewGroup>(R.id.root_container).descendants().filterIsInstance<RecordActionSheetPopup>().last()
        sheet.descendants().filterIsInstance<Button>().first { it.text == label }.performClick()
    }

    @Test
    fun signedOutOffersSignInThenListsMyRecordsAndPages() {
        open()
        waitUntil { v<View>(R.id.layout_empty).isShown }
        assertEquals(fragment.getString(R.string.mine_not_logged_in), v<TextView>(R.id.tv_empty_title).text.toString())
        v<View>(R.id.tv_auth_action).performClick()
        // Only checks that LoginActivity is started for a result; the sign-in itself is then done
        // through the helpers, not through the login screen.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component!!.className)

        val code = signInWithDevice("15771050001", "RECLIST-PAGE")
        uploadRecords(code, *(1..21).map { "第${it}号会议讨论进度。大家依次发言。" }.toTypedArray())
        // The resume is what makes the tab load again after that sign-in.
        controller.pause().resume() // back from the login screen
        // There are 21 records but only 20 rows: the first page holds 20, newest first, in the
        // server's order.
        waitUntil { titles().size == 20 }
        assertEquals(fetchRecords().map { it.title }.take(20), titles())
        assertTrue(titles().first().startsWith("第21号"))
        assertTrue(!v<View>(R.id.layout_empty).isShown)

        val rv = v<RecyclerView>(R.id.rv_records)
        waitUntil { rv.childCount > 0 }
        // Scrolling far past the end loads the next page, which adds the 21st and oldest record.
        rv.scrollBy(0, 100000)
        waitUntil { titles().size == 21 }
        assertTrue(titles().last().startsWith("第1号"))
    }

    @Test
    fun keywordAndFolderEachNarrowTheList() {
        val code = signInWithDevice("15771050002", "RECLIST-FILTER")
        uploadRecords(code, "蓝鲸计划评审会。讨论排期。", "招聘面试记录。候选人介绍经历。", "产品周会。同步进度。")
        val folderId = createFolder("客户资料")
        moveToFolder(folderId, fetchRecords().first { it.title.startsWith("招聘") }.messageId!!)
        open()
        waitUntil { titles().size == 3 }

        // The keyword narrows the list to one record, and clearing it brings back all three.
        v<EditText>(R.id.et_search).setText("蓝鲸计划")
        waitUntil { titles().size == 1 }
        assertTrue(titles()[0].startsWith("蓝鲸计划"))
        v<EditText>(R.id.et_search).setText("")
        waitUntil { titles().size == 3 }

        v<View>(R.id.fl_folder_dropdown).performClick()
        waitUntil { alertShowing() }
        val list = alert().listView
        val names = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        assertEquals(listOf(fragment.getString(R.string.ai_record_all_files), "客户资料"), names)
        // Position 1 is the folder, after the all-files entry at 0. Picking it shows only the
        // moved record and puts the folder's name in the label.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        waitUntil { titles().size == 1 }
        assertTrue(titles()[0].startsWith("招聘"))
        assertEquals("客户资料", v<TextView>(R.id.tv_folder_label).text.toString())
    }

    @Test
    fun editMoveRemoveAndDeleteShowInTheList() {
        val code = signInWithDevice("15771050003", "RECLIST-ACTIONS")
        uploadRecords(code, "第一条记录。内容甲。", "第二条记录。内容乙。")
        createFolder("项目甲")
        open()
        waitUntil { titles().size == 2 }

        // Edit: the edit screen's result reloads the list with the new title.
        rowAction(0, "编辑记录内容")
        val editIntent = shadowOf(main).nextStartedActivityForResult.intent
        val edit = Robolectric.buildActivity(AIRecordEditActivity::class.java, editIntent).setup().get()
        edit.findViewById<EditText>(R.id.et_title).setText("改过的标题")
        edit.findViewById<View>(R.id.btn_save).performClick()
        waitUntil { edit.isFinishing }
        // The edit activity and main are built separately, so the edit result is delivered to main
        // by hand.
        shadowOf(main).receiveResult(editIntent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        waitUntil { titles()[0] == "改过的标题" }

        // Move: a row in no folder opens the folder chooser; choosing one shows the folder in the row.
        rowAction(1, fragment.getString(R.string.ai_record_move_to_folder))
        val moveIntent = shadowOf(main).nextStartedActivityForResult.intent
        val move = Robolectric.buildActivity(MoveToFolderActivity::class.java, moveIntent).setup().get()
        val folders = move.findViewById<RecyclerView>(R.id.rv_folders)
        waitUntil { folders.count() > 0 }
        // Choosing a folder needs a confirm in the alert before the screen finishes with
        // RESULT_OK.
        folders.cells()[0].performClick()
        alert().ok()
        waitUntil { move.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(move).resultCode)
        shadowOf(main).receiveResult(moveIntent, Activity.RESULT_OK, null)
        waitUntil { rows()[1].text(R.id.tv_category) == "项目甲" }

        // Remove: the row's folder icon now offers removal; after confirming the row has no folder.
        rows()[1].findViewById<View>(R.id.iv_folder_icon).performClick()
        alert().ok()
        // The category column shows 未分类 for a record that is in no folder.
        waitUntil { rows()[1].text(R.id.tv_category) == "未分类" }

        // Delete after confirming.
        rowAction(0, "删除此条记录")
        alert().ok()
        waitUntil { titles().size == 1 }
        assertTrue(titles()[0].startsWith("第一条"))
    }

    @Test
    fun aKeywordTypedWhileTheFoldersLoadIsSearchedWhenThatLoadEnds() {
        newUser()
        createFolder("客户甲")
        createFolder("客户乙")
        // ServerSocket(0) binds a free port and never calls accept, so the first load's request
        // gets no answer.
        val silent = ServerSocket(0) // takes the first load's request and never answers
        try {
            pointApiAt("http://127.0.0.1:${silent.localPort}/")
            val move = Robolectric.buildActivity(MoveToFolderActivity::class.java, MoveToFolderActivity.createIntent(RuntimeEnvironment.getApplication(), "1")).setup().get()
            // The API is pointed back at once, so only the activity's first load goes to the
            // silent socket and the later search goes to stubServer.
            pointApiAt()
            move.findViewById<EditText>(R.id.et_search).setText("甲")
            idle(400)
            // Closing the socket makes the pending first load fail. The list must then show only
            // the folder that matches the keyword typed in the meantime.
            silent.close() // the first load fails
            val folders = move.findViewById<RecyclerView>(R.id.rv_folders)
            waitUntil { folders.cells().map { it.text(R.id.tv_folder_title) } == listOf("客户甲") }
        } finally {
            // Closing again and resetting the API in finally keep later tests off the closed port
            // even when an assertion fails; a second close has no effect.
            silent.close()
            pointApiAt()
        }
    }

    @Test
    fun processingBannerShowsWhileARecordingIsProcessedThenHides() {
        val code = signInWithDevice("15771050004", "RECLIST-BANNER")
        open()
        waitUntil { v<View>(R.id.layout_empty).isShown }
        assertEquals(fragment.getString(R.string.ai_record_empty_message), v<TextView>(R.id.tv_empty_title).text.toString())
        assertTrue(!v<View>(R.id.fl_thinking_banner).isShown)

        // Processing takes 4 s so the banner can be seen; restore resets the value afterwards.
        stubServer.processingMillis = 4000
        stubServer.uploadTranscript(code, "正在处理的录音。内容丙。")
        waitUntil { v<View>(R.id.fl_thinking_banner).isShown }
        assertTrue(v<TextView>(R.id.tv_thinking_title).text.startsWith("正在"))
        // Uses a longer timeout: the banner must hide, and the processed record must then be
        // listed.
        waitUntil(20000) { !v<View>(R.id.fl_thinking_banner).isShown && titles().size == 1 }
    }
}

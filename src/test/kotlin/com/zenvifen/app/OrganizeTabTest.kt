/*
 * Drives the Organize tab of MainActivity, the folder records screen and the move-to-folder
 * chooser under Robolectric, against the per-JVM test server. Each test starts signed out, seeds a
 * user, folders and records through repository helpers, then opens a screen and polls with
 * waitUntil until the asynchronously loaded list matches. The grid's first cell is the new-folder
 * cell, so folder titles start at adapter position 1 and long-press positions count that cell.
 * Folder-row parsing is also checked directly on OrganizeRepository.
 */
package com.zenvifen.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.zenvifen.app.data.session.UserSessionManager
import com.zenvifen.app.repository.OrganizeRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import kotlin.random.Random

/** Issue 8, jobs 1-5: the Organize tab, a folder's records and the move-to-folder chooser. */
@RunWith(RobolectricTestRunner::class)
class OrganizeTabTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Reads through controller, so it may be used only after openTab has assigned the lateinit
     * field; earlier use throws UninitializedPropertyAccessException.
     */
    private val main get() = controller.get()
    private val grid get() = main.findViewById<RecyclerView>(R.id.rv_organize)

    @Before
    fun setUp() {
        // Touching stubServer starts it lazily and sets the API base URL property before any
        // repository call; logout drops the session a previous test left, so each test begins
        // signed out.
        stubServer
        UserSessionManager.logout()
    }

    /**
     * The random ten-digit suffix keeps device codes distinct across tests sharing one server; the
     * returned code is what uploadRecords needs.
     */
    private fun deviceUser() = signInWithDevice(newPhone(), "ORG" + Random.nextLong(1_000_000_000, 9_999_999_999))

    private fun openTab() { controller = openMain(R.id.nav_organize) }

    @Test
    fun folderGridShowsCountsPagesSearchesAndRefreshes() {
        openTab()
        // Signed out, the grid holds only the new-folder cell, and tapping it starts LoginActivity
        // for a result instead of the create dialog.
        waitUntil { grid.cells().size == 1 }
        grid.cells()[0].performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component!!.className)

        val code = deviceUser()
        uploadRecords(code, "甲会议讨论排期。", "乙会议同步进度。")
        (1..19).forEach { createFolder("批量%02d".format(it)) }
        createFolder("空的")
        val full = createFolder("项目甲")
        fetchRecords().forEach { moveToFolder(full, it.messageId!!) }
        // Pausing and resuming reloads the tab now that a user is signed in.
        controller.pause().resume() // back from the login screen
        // The first page holds 20 folders, newest first: 项目甲, 空的, 批量19 and so on down to 批量03.
        waitUntil { grid.titles().size == 20 }
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        // Cell 0 is the new-folder cell, which has no title view.
        assertNull(grid.cells()[0].findViewById<View>(R.id.tv_folder_title))
        assertEquals(listOf("项目甲", "空的", "批量19"), grid.titles().take(3))
        // 项目甲 holds the two moved records, so its subtitle shows a count; 空的 shows the
        // empty-folder text.
        assertEquals(listOf("2份文件", "空文件夹"), grid.cells().drop(1).take(2).map { it.text(R.id.tv_folder_subtitle) })

        // Scrolling only reaches the paging trigger once the grid has laid out children.
        waitUntil { grid.childCount > 0 }
        grid.scrollBy(0, 100_000)
        // Page two returns the single remaining folder, the oldest one.
        waitUntil { grid.titles().size == 21 }
        assertEquals("批量01", grid.titles().last())
        grid.scrollBy(0, 100_000) // the short page ended paging
        idle(500)
        // A page shorter than 20 ends paging, so the extra scroll adds nothing and the 21 titles
        // stay free of duplicates.
        assertEquals(21, grid.titles().toSet().size)

        createFolder("新来的")
        // Refresh reloads page one, so 22 folders still show as 20 titles, newest first.
        main.findViewById<SmartRefreshLayout>(R.id.swipe_organize).autoRefresh()
        waitUntil { grid.titles().firstOrNull() == "新来的" }
        assertEquals(20, grid.titles().size)

        main.findViewById<EditText>(R.id.et_organize_search).setText("项目")
        waitUntil { grid.titles() == listOf("项目甲") }
        // The resume starts a reload, and the search sent while it runs must still decide the
        // final list.
        controller.pause().resume() // the search is pressed while the resume load still runs
        // The IME search action submits the keyword as well as typing does.
        main.findViewById<EditText>(R.id.et_organize_search).run { setText("空"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        waitUntil { grid.titles() == listOf("空的") }
    }

    @Test
    fun aNullFolderNameFallsToTheNextName() {
        // With visitName null, the title falls back to name.
        val rows = OrganizeRepository.parseFolderItems("""{"code":200,"result":[{"id":1,"visitName":null,"name":"甲"}]}""")
        assertEquals(listOf("甲"), rows!!.map { it.title })
    }

    @Test
    fun createFolderRefusesAnEmptyName() {
        newUser()
        openTab()
        waitUntil { grid.cells().size == 1 }
        grid.cells()[0].performClick()
        idle(300)
        assertEquals(str(R.string.organize_dialog_create_title), main.findViewById<View>(R.id.tv_popup_title).txt())
        assertEquals(str(R.string.organize_dialog_create_confirm), main.findViewById<View>(R.id.btn_popup_confirm).txt())
        // A name of only spaces is refused with a toast, and the popup stays open, so its confirm
        // button is still found.
        main.findViewById<EditText>(R.id.et_popup_input).setText("   ")
        main.findViewById<View>(R.id.btn_popup_confirm).performClick()
        assertEquals(str(R.string.organize_err_name_empty), ShadowToast.getTextOfLatestToast())
        assertNotNull(main.findViewById<View>(R.id.btn_popup_confirm))

        main.findViewById<EditText>(R.id.et_popup_input).setText("会议纪要")
        val dialogs = ShadowDialog.getShownDialogs().size
        // The second click lands while the popup closes; exactly one dialog is added, which shows
        // that only one submission was made.
        main.findViewById<View>(R.id.btn_popup_confirm).run { performClick(); performClick() } // again while sliding down
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size) // one submission
        waitUntil { grid.titles() == listOf("会议纪要") }
        idle(300)
        assertNull(main.findViewById<View>(R.id.btn_popup_confirm))
    }

    @Test
    fun createFolderWithATakenNameShowsTheServersRefusal() {
        newUser()
        // The folder already exists on the server, so creating the same name is refused and the
        // server's message is shown as the toast.
        createFolder("会议纪要")
        openTab()
        waitUntil { grid.titles() == listOf("会议纪要") }
        grid.cells()[0].performClick()
        idle(300)
        main.findViewById<EditText>(R.id.et_popup_input).setText("会议纪要")
        main.findViewById<View>(R.id.btn_popup_confirm).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "文件夹已存在" }
        assertEquals(listOf("会议纪要"), grid.titles())
    }

    @Test
    fun longPressOverlayRenamesDisbandsOpensDetailsAndClosesOnTheDimArea() {
        newUser()
        val kept = createFolder("旧名")
        createFolder("要解散")
        openTab()
        waitUntil { grid.titles() == listOf("要解散", "旧名") }

        // Position 2 is 旧名, since 0 is the new-folder cell and 1 is the newer 要解散.
        longPress(2)
        assertTrue(grid.cells()[2].findViewById<View>(R.id.iv_selected_check).isVisible)
        // The dim area is a bare View with a click listener in the root layout; tapping it closes
        // the overlay and clears the check mark.
        main.findViewById<ViewGroup>(R.id.main).children
            .first { it.javaClass == View::class.java && it.hasOnClickListeners() }.performClick()
        idle(300)
        assertNull(main.findViewById<View>(R.id.col_rename))
        assertFalse(grid.cells()[2].findViewById<View>(R.id.iv_selected_check).isVisible)

        longPress(2)
        main.findViewById<View>(R.id.col_rename).performClick()
        idle(300)
        assertEquals(str(R.string.organize_dialog_rename_title), main.findViewById<View>(R.id.tv_popup_title).txt())
        // The rename dialog is prefilled with the current name.
        assertEquals("旧名", main.findViewById<EditText>(R.id.et_popup_input).text.toString())
        main.findViewById<EditText>(R.id.et_popup_input).setText("新名")
        main.findViewById<View>(R.id.btn_popup_confirm).performClick()
        waitUntil { grid.titles() == listOf("要解散", "新名") }
        idle(300)

        longPress(2)
        main.findViewById<View>(R.id.col_details).performClick()
        val details = shadowOf(main).nextStartedActivity
        assertEquals(OrganizeFolderRecordsActivity::class.java.name, details.component!!.className)
        // The details action passes the folder id as the visit_user_id extra.
        assertEquals(kept, details.getIntExtra("visit_user_id", 0))
        idle(300)

        // Position 1 is 要解散.
        longPress(1)
        main.findViewById<View>(R.id.col_disband).performClick()
        assertEquals(listOf("要解散", "新名"), grid.titles()) // nothing before the confirmation
        alert().ok()
        waitUntil { grid.titles() == listOf("新名") }
        // The disbanded folder is gone on the server too, not only in the grid.
        assertEquals(listOf("新名"), call { OrganizeRepository().fetchFolders(null, 1, 20) }.map { it.title })
    }

    @Test
    fun folderRecordsArePagedOpenTheDetailAndAreRemovedAfterConfirm() {
        val code = deviceUser()
        // 21 records, one more than a page of the folder records list.
        uploadRecords(code, *(1..21).map { "第${it}号记录讨论预算。" }.toTypedArray())
        val folder = createFolder("资料")
        val records = fetchRecords()
        records.forEach { moveToFolder(folder, it.messageId!!) }
        openTab()
        waitUntil { grid.titles() == listOf("资料") }
        grid.cells()[1].performClick()
        val intent = shadowOf(main).nextStartedActivity
        // Robolectric records started intents without launching them, so the records screen is
        // built from the captured intent.
        val screen = Robolectric.buildActivity(OrganizeFolderRecordsActivity::class.java, intent).setup().get()
        val rv = screen.findViewById<RecyclerView>(R.id.rv_records)
        assertEquals("资料", screen.findViewById<View>(R.id.tv_nav_title).txt())
        waitUntil { rv.cells().size == 20 }
        // The first page keeps fetchRecords' newest-first order.
        assertEquals(records.map { it.title }.take(20), rv.cells().map { it.text(R.id.tv_record_title) })
        assertFalse(screen.findViewById<View>(R.id.layout_folder_records_empty).isVisible)
        waitUntil { rv.childCount > 0 }
        rv.scrollBy(0, 100_000)
        waitUntil { rv.cells().size == 21 }

        rv.cells()[0].findViewById<View>(R.id.card_outer).performClick()
        val detail = shadowOf(screen).nextStartedActivity
        assertEquals(AIRecordDetailActivity::class.java.name, detail.component!!.className)
        // Tapping the card opens the record detail, keyed by the record's message id.
        assertEquals(records[0].messageId, detail.getStringExtra("message_id"))

        rv.cells()[0].findViewById<View>(R.id.row_remove).performClick()
        alert().ok()
        // After confirmation the record leaves the folder and the list reloads: 20 rows, with
        // records[1] now first; the server count drops from 21 to 20.
        waitUntil { rv.cells().size == 20 && rv.cells()[0].text(R.id.tv_record_title) == records[1].title }
        assertEquals(20, call { OrganizeRepository().fetchFolders(null, 1, 20) }.single().fileCount)

        val empty = Robolectric.buildActivity(OrganizeFolderRecordsActivity::class.java,
            OrganizeFolderRecordsActivity.createIntent(app, createFolder("空的"), "空的")).setup().get()
        // A new folder with no records shows the empty layout.
        waitUntil { empty.findViewById<View>(R.id.layout_folder_records_empty).isVisible }
    }

    @Test
    fun moveToFolderSearchesThenMovesTheRecordAndReturnsOk() {
        uploadRecords(deviceUser(), "待移动的记录。内容。")
        val target = createFolder("客户甲")
        createFolder("内部会议")
        val act = Robolectric.buildActivity(MoveToFolderActivity::class.java,
            MoveToFolderActivity.createIntent(app, fetchRecords().single().messageId!!)).setup().get()
        val rv = act.findViewById<RecyclerView>(R.id.rv_folders)
        // Newest first, so 内部会议, created after 客户甲, comes first.
        waitUntil { rv.cells().map { it.text(R.id.tv_folder_title) } == listOf("内部会议", "客户甲") }
        act.findViewById<EditText>(R.id.et_search).setText("客户")
        waitUntil { rv.cells().map { it.text(R.id.tv_folder_title) } == listOf("客户甲") }
        rv.cells()[0].performClick()
        // Tapping a folder asks for confirmation before the move is sent.
        alert().ok()
        waitUntil { act.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
        val counts = call { OrganizeRepository().fetchFolders(null, 1, 20) }.associate { it.visitUserId to it.fileCount }
        // The target folder now counts the one moved record.
        assertEquals(1, counts[target])
    }

    @Test
    fun moveThatTheServerRefusesKeepsTheChooserOpen() {
        newUser()
        createFolder("客户甲")
        val act = Robolectric.buildActivity(MoveToFolderActivity::class.java,
            MoveToFolderActivity.createIntent(app, "999999")).setup().get()
        val rv = act.findViewById<RecyclerView>(R.id.rv_folders)
        waitUntil { rv.cells().size == 1 }
        rv.cells()[0].performClick()
        alert().ok()
        waitUntil { ShadowToast.shownToastCount() > 0 }
        assertFalse(act.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(act).resultCode)
    }

    /** A failed unfiltered load falls back to the last unfiltered list; a failed search shows none. */
    @Test
    fun failedLoadsFallBackToTheLastUnfilteredList() {
        newUser()
        createFolder("甲")
        createFolder("乙")
        openTab()
        waitUntil { grid.titles() == listOf("乙", "甲") }
        val search = main.findViewById<EditText>(R.id.et_organize_search)
        search.setText("乙")
        waitUntil { grid.titles() == listOf("乙") }
        // The finally block restores the URL, so later tests reach the server even when this one
        // fails.
        try {
            // Loopback port 1 refuses connections, so every request fails.
            pointApiAt("http://127.0.0.1:1/")
            search.setText("")
            // The failed unfiltered load falls back to the cached list from the first load.
            waitUntil { grid.titles() == listOf("乙", "甲") }
            search.setText("甲")
            // The failed search leaves only the new-folder cell.
            waitUntil { grid.cells().size == 1 }
        } finally {
            pointApiAt()
        }
    }

    // ---- helpers ----

    /** The folder titles of the Organize grid, after its new-folder cell. */
    private fun RecyclerView.titles() = cells().drop(1).map { it.text(R.id.tv_folder_title) }

    private fun longPress(position: Int) {
        grid.cells()[position].performLongClick()
        idle(300)
        // Checking for the rename column makes sure the overlay is open before the caller taps one
        // of its actions.
        assertNotNull(main.findViewById<View>(R.id.col_rename))
    }
}

/*
 * Shows a searchable, paged two-column grid of folders and moves one record into the folder the
 * user picks. Text edits (debounced), the keyboard search action and pull-to-refresh each start a
 * reset load, and scrolling to the end loads the next page. loadFolders owns the shared paging
 * state and runs one request at a time. Tapping a folder checks the folder id, the message id and
 * the login, asks for confirmation, then calls rebindVisitUser; on success it returns RESULT_OK
 * and finishes. Launch it through createIntent so the message id extra is present.
 */
package com.zenvifen.app

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenvifen.app.base.BaseActivity
import com.zenvifen.app.data.model.VisitUserFolderItem
import com.zenvifen.app.data.session.UserSessionManager
import com.zenvifen.app.repository.AIRecordRepository
import com.zenvifen.app.repository.OrganizeRepository
import com.zenvifen.app.widget.GridSpacingItemDecoration
import com.zenvifen.app.widget.LoadingDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 移入文件夹：从文件夹列表选择目标，确认后重新绑定用户
 */
class MoveToFolderActivity : BaseActivity() {

    private val organizeRepo = OrganizeRepository()
    private val aiRecordRepo = AIRecordRepository()

    /**
     * Stays blank when the intent carries no message id, and onFolderSelected then refuses to move
     * anything.
     */
    private var messageId: String = ""

    private val folderItems = mutableListOf<VisitUserFolderItem>()
    /**
     * Last page merged into folderItems; a successful reset sets it back to 1.
     */
    private var currentPage = 1
    /**
     * True only when the last page came back full, e.g. 20 of 20 items; 7 items means the end was
     * reached. A failed reset sets it to false.
     */
    private var hasMorePages = true
    private val pageSize = 20
    private val searchDebounceMs = 350L

    private var isLoadingFolders = false
    /**
     * Set when a reset is requested while a load is in flight, so the newest keyword is fetched
     * once that load ends.
     */
    private var reloadPending = false
    private var searchDebounceJob: Job? = null
    /**
     * Copy of the last successful unfiltered first page, used to refill the grid when an
     * unfiltered reset fails. It stays null until such a load succeeds.
     */
    private var lastQuerySuccess: List<VisitUserFolderItem>? = null

    private lateinit var etSearch: android.widget.EditText
    private lateinit var swipe: com.scwang.smart.refresh.layout.SmartRefreshLayout
    private lateinit var rv: RecyclerView
    private lateinit var adapter: OrganizeFoldersAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_move_to_folder)
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
        window.statusBarColor = getColor(R.color.app_page_bg)

        messageId = intent.getStringExtra(EXTRA_MESSAGE_ID) ?: ""

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        etSearch = findViewById(R.id.et_search)
        swipe = findViewById(R.id.swipe_folders)
        rv = findViewById(R.id.rv_folders)
        TextViewCompat.setCompoundDrawableTintList(
            etSearch,
            ColorStateList.valueOf(ContextCompat.getColor(this, R.color.market_text_secondary))
        )

        // Only taps matter here: the new-folder cell is hidden and long presses do nothing.
        adapter = OrganizeFoldersAdapter(
            showNewFolderCell = false,
            onNewFolderClick = {},
            onFolderClick = { _, item -> onFolderSelected(item) },
            onFolderLongClick = { _, _ -> }
        )
        // Converts 15 dp to pixels, e.g. 15 × density 3.0 = 45 px.
        val spacingPx = (15 * resources.displayMetrics.density).toInt()
        rv.layoutManager = GridLayoutManager(this, 2)
        // Guard so a second pass cannot stack two spacing decorations.
        if (rv.itemDecorationCount == 0) rv.addItemDecoration(GridSpacingItemDecoration(2, spacingPx))
        rv.adapter = adapter
        rv.addOnScrollListener(scrollListener)
        swipe.setOnRefreshListener { loadFolders(reset = true, isPullRefresh = true) }

        etSearch.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                // Each keystroke cancels the pending job, so only the last edit within 350 ms
                // reaches loadFolders.
                searchDebounceJob?.cancel()
                searchDebounceJob = lifecycleScope.launch {
                    delay(searchDebounceMs)
                    loadFolders(reset = true)
                }
            }
        })
        etSearch.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager
                imm?.hideSoftInputFromWindow(v.windowToken, 0)
                v.clearFocus()
                // The search runs now, so the pending debounced load is dropped to avoid a second
                // identical request.
                searchDebounceJob?.cancel()
                loadFolders(reset = true)
                true
            } else false
        }
        // Returning false lets the touch still reach the list, so scrolling and taps keep working.
        rv.setOnTouchListener { _, event ->
            dismissKeyboard(event)
            false
        }
        swipe.setOnTouchListener { _, event ->
            dismissKeyboard(event)
            false
        }

        loadFolders(reset = true)
    }

    /**
     * Hides the keyboard only on a finger-down outside the focused search field. Taps inside the
     * field keep it open.
     */
    private fun dismissKeyboard(event: android.view.MotionEvent) {
        if (event.action != android.view.MotionEvent.ACTION_DOWN) return
        if (!etSearch.isFocused) return
        val rect = android.graphics.Rect()
        etSearch.getGlobalVisibleRect(rect)
        if (rect.contains(event.rawX.toInt(), event.rawY.toInt())) return
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager ?: return
        imm.hideSoftInputFromWindow(etSearch.windowToken, 0)
        etSearch.clearFocus()
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Only downward scrolls can reach the end of the list.
            if (dy <= 0) return
            val lm = recyclerView.layoutManager as? GridLayoutManager ?: return
            val lastVisible = lm.findLastVisibleItemPosition()
            // Fires when the last item is visible. The itemCount check keeps an empty grid from
            // asking for page 2 before the first page exists.
            if (lastVisible >= adapter.itemCount - 1 && hasMorePages && !isLoadingFolders && adapter.itemCount > 0) {
                loadFolders(reset = false, isLoadMore = true)
            }
        }
    }

    private fun onFolderSelected(item: VisitUserFolderItem) {
        // A missing id becomes 0 and fails the check below.
        val visitUserId = item.visitUserId ?: 0
        if (visitUserId <= 0) {
            Toast.makeText(this, "无法识别该文件夹，请稍后重试", Toast.LENGTH_SHORT).show()
            return
        }
        if (messageId.isBlank()) {
            Toast.makeText(this, "缺少记录信息，请返回后重试", Toast.LENGTH_SHORT).show()
            return
        }
        if (UserSessionManager.apiUserId <= 0) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        MaterialAlertDialogBuilder(this)
            .setMessage("是否移入该文件夹")
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                performRebind(visitUserId)
            }
            .show()
    }

    private fun performRebind(visitUserId: Int) {
        lifecycleScope.launch {
            // The loading dialog covers the suspended network call and is closed before the result
            // is examined.
            val dialog = LoadingDialog.create(this@MoveToFolderActivity, "提交中…")
            dialog.show()
            val result = aiRecordRepo.rebindVisitUser(visitUserId, messageId)
            dialog.dismiss()
            if (result.isSuccess) {
                setResult(RESULT_OK)
                finish()
            } else {
                // Shows the failure's own message when there is one; otherwise it falls back to a
                // generic text.
                val msg = result.exceptionOrNull()?.message ?: "移入失败"
                Toast.makeText(this@MoveToFolderActivity, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Only one load runs at a time. A load-more made during it is dropped, while a reset (search or
     * refresh) runs once the current load ends, so the list follows the latest keyword. A
     * pull-to-refresh that is deferred must still end its spinner, or the refresh header stays
     * open.
     */
    private fun loadFolders(reset: Boolean, isPullRefresh: Boolean = false, isLoadMore: Boolean = false) {
        if (isLoadingFolders) {
            // Closes the refresh header at once, because this deferred request will not reach the
            // finally block.
            if (isPullRefresh) swipe.finishRefresh(0)
            if (reset) reloadPending = true
            return
        }
        // A load-more after the last page is ignored.
        if (isLoadMore && !hasMorePages) return
        isLoadingFolders = true
        // A reset always starts at page 1; otherwise it takes the next page, e.g. currentPage 2 →
        // 3.
        val page = if (reset) 1 else currentPage + 1
        // The keyword is read when the load starts. If it is blank, visitName is null and the
        // request is unfiltered.
        val keyword = etSearch.text?.toString()?.trim()
        lifecycleScope.launch {
            try {
                val result = organizeRepo.fetchFolders(
                    visitName = keyword?.takeIf { it.isNotEmpty() },
                    page = page,
                    limit = pageSize
                )
                if (result.isSuccess) {
                    // A success with no body counts as an empty page.
                    val list = result.getOrNull() ?: emptyList()
                    if (reset) {
                        currentPage = 1
                        folderItems.clear()
                        folderItems.addAll(list)
                        // Only unfiltered first pages are cached, so a filtered result never
                        // replaces the fallback.
                        if (keyword.isNullOrEmpty()) lastQuerySuccess = list.toList()
                    } else {
                        // currentPage advances only after the page arrives, so a failed load-more
                        // can be retried by scrolling again.
                        currentPage = page
                        folderItems.addAll(list)
                    }
                    hasMorePages = list.size >= pageSize
                    adapter.submitFolders(folderItems.toList())
                } else if (reset) {
                    currentPage = 1
                    hasMorePages = false
                    folderItems.clear()
                    if (keyword.isNullOrEmpty() && lastQuerySuccess != null) folderItems.addAll(lastQuerySuccess!!)
                    adapter.submitFolders(folderItems.toList())
                }
            } finally {
                // Runs even if the request throws or the coroutine is cancelled, so the busy flag
                // cannot stay stuck. The deferred reset then runs with whatever keyword is
                // current.
                isLoadingFolders = false
                if (isPullRefresh) swipe.finishRefresh()
                if (reloadPending) {
                    reloadPending = false
                    loadFolders(reset = true)
                }
            }
        }
    }

    companion object {
        private const val EXTRA_MESSAGE_ID = "message_id"

        /**
         * Packs the message id under the key that onCreate reads back.
         */
        fun createIntent(context: Context, messageId: String): Intent {
            return Intent(context, MoveToFolderActivity::class.java).apply {
                putExtra(EXTRA_MESSAGE_ID, messageId)
            }
        }
    }
}

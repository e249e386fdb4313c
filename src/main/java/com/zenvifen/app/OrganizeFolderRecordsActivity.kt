/*
 * Shows a paged list of records for the visit user and folder title carried by the launching
 * intent, fetching 20 rows at a time from OrganizeRepository into both the adapter and a local
 * records list. A reset load (first open, pull refresh, or after a removal) fetches page 1 and
 * replaces everything, while scrolling to the last item appends the next page while hasMorePages
 * holds. The isLoading flag allows one fetch at a time; a reset asked for during a fetch is stored
 * in reloadPending and replayed from the finally block. The empty view appears only when records
 * is empty and no load or pull refresh is running.
 */
package com.zenvifen.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenvifen.app.base.BaseActivity
import com.zenvifen.app.data.session.UserSessionManager
import com.zenvifen.app.widget.LoadingDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.simple.SimpleMultiListener
import kotlinx.coroutines.launch

/**
 * 某个分类文件夹下的记录列表。
 */
class OrganizeFolderRecordsActivity : BaseActivity() {

    companion object {
        private const val EXTRA_VISIT_USER_ID = "visit_user_id"
        private const val EXTRA_FOLDER_TITLE = "folder_title"

        /**
         * onCreate reads these extras back with defaults of 0 and an empty string, so an intent
         * built without this helper reaches the visitUserId guard in loadRecords and shows the
         * empty state without fetching.
         */
        fun createIntent(context: Context, visitUserId: Int, folderTitle: String): Intent {
            return Intent(context, OrganizeFolderRecordsActivity::class.java).apply {
                putExtra(EXTRA_VISIT_USER_ID, visitUserId)
                putExtra(EXTRA_FOLDER_TITLE, folderTitle)
            }
        }
    }

    private val repository = com.zenvifen.app.repository.OrganizeRepository()
    private var visitUserId: Int = 0
    private var folderTitle: String = ""

    private lateinit var swipe: SmartRefreshLayout
    private lateinit var rv: RecyclerView
    private lateinit var adapter: OrganizeFolderRecordsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_organize_folder_records)

        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
        window.statusBarColor = getColor(android.R.color.white)

        visitUserId = intent.getIntExtra(EXTRA_VISIT_USER_ID, 0)
        folderTitle = intent.getStringExtra(EXTRA_FOLDER_TITLE).orEmpty()

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_nav_title).text = folderTitle

        swipe = findViewById(R.id.swipe_records)
        rv = findViewById(R.id.rv_records)
        // layoutEmpty is a lateinit declared further down; it must be assigned here, before the
        // first loadRecords call and any refresh state change reach updateEmptyState.
        layoutEmpty = findViewById(R.id.layout_folder_records_empty)

        adapter = OrganizeFolderRecordsAdapter(
            onItemClick = { item ->
                startActivity(
                    AIRecordDetailActivity.createIntent(
                        context = this,
                        title = item.title,
                        body = item.body,
                        conversationId = item.conversationId,
                        messageId = item.messageId,
                        sessionId = item.sessionId,
                        isFromVIP = true,
                        visitUserId = visitUserId,
                    )
                )
            },
            onRemoveClick = { item ->
                confirmRemove(item)
            },
        )
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        rv.addOnScrollListener(scrollListener)

        swipe.setOnRefreshListener {
            loadRecords(reset = true, isPullRefresh = true)
        }
        // finishRefresh closes the header later, so the empty state, hidden while refreshing, is
        // computed again when the refresh state changes.
        swipe.setOnMultiListener(object : SimpleMultiListener() {
            override fun onStateChanged(refreshLayout: RefreshLayout, oldState: RefreshState, newState: RefreshState) =
                updateEmptyState()
        })
        loadRecords(reset = true)
    }

    private lateinit var layoutEmpty: LinearLayout

    /**
     * Requires a non-blank conversation id and a positive api user id before the dialog is shown;
     * a successful removal reloads from page 1, and a failure only shows the error message and
     * keeps the current rows.
     */
    private fun confirmRemove(item: com.zenvifen.app.data.model.OrganizeFolderRecord) {
        val conversationKey = item.conversationId?.trim().orEmpty()
        if (conversationKey.isEmpty()) {
            Toast.makeText(this, R.string.organize_err_missing_conversation, Toast.LENGTH_SHORT).show()
            return
        }
        if (UserSessionManager.apiUserId <= 0) {
            Toast.makeText(this, R.string.organize_login_required, Toast.LENGTH_SHORT).show()
            return
        }
        MaterialAlertDialogBuilder(this)
            .setMessage(R.string.organize_remove_confirm_message)
            .setNegativeButton(R.string.organize_cancel, null)
            .setPositiveButton(R.string.organize_remove_confirm_action) { _, _ ->
                lifecycleScope.launch {
                    val loading = LoadingDialog.create(
                        this@OrganizeFolderRecordsActivity,
                        getString(R.string.organize_loading_submit),
                    )
                    loading.show()
                    val result = repository.rebindRemoveFromFolder(conversationKey)
                    loading.dismiss()
                    result
                        .onSuccess { loadRecords(reset = true) }
                        .onFailure { e ->
                            Toast.makeText(
                                this@OrganizeFolderRecordsActivity,
                                e.message,
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                }
            }
            .show()
    }

    private fun updateEmptyState() {
        val isEmpty = records.isEmpty()
        val shouldShowEmpty = isEmpty && !isLoading && !swipe.isRefreshing
        layoutEmpty.visibility = if (shouldShowEmpty) View.VISIBLE else View.GONE
    }

    private var isLoading = false
    /** A reset asked for while a load was running; it runs when that load ends. */
    private var reloadPending = false
    /**
     * records holds every row shown so far; a reset hands the adapter a copy made by toList, while
     * a load-more passes only the new page to appendList.
     */
    private val records = mutableListOf<com.zenvifen.app.data.model.OrganizeFolderRecord>()
    /**
     * Page numbers start at 1, and currentPage advances only when a load-more succeeds, so a
     * failed load-more asks for the same page next time.
     */
    private var currentPage = 1
    private var hasMorePages = true
    private val pageSize = 20

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (dy <= 0) return
            val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return
            val lastVisible = manager.findLastVisibleItemPosition()
            // Fires when the final item is visible, for example itemCount 20 and lastVisible 19;
            // dy <= 0 skips upward scrolls and layout passes, and the itemCount check keeps an
            // empty list from requesting page 2.
            if (lastVisible >= adapter.itemCount - 1 && hasMorePages && !isLoading) {
                if (adapter.itemCount > 0) {
                    loadRecords(reset = false, isLoadMore = true)
                }
            }
        }
    }

    private fun loadRecords(
        reset: Boolean,
        isPullRefresh: Boolean = false,
        isLoadMore: Boolean = false,
    ) {
        // A non-positive visit user id never reaches the repository; the list is cleared, paging
        // stops, and any pull refresh header is closed at once.
        if (visitUserId <= 0) {
            records.clear()
            adapter.submitList(emptyList())
            hasMorePages = false
            updateEmptyState()
            if (isPullRefresh) swipe.finishRefresh()
            return
        }
        // A pull refresh that arrives while a load is running is closed at once with no delay,
        // because that running load will not end this refresh. A reset is kept and runs when that
        // load ends.
        if (isLoading) {
            if (isPullRefresh) swipe.finishRefresh(0)
            if (reset) reloadPending = true
            return
        }
        // Returns before isLoading is set, so a load-more with no pages left changes no state.
        if (isLoadMore && !hasMorePages) return
        isLoading = true
        // Example: with currentPage 3 a load-more requests page 4, while any reset requests page 1
        // whatever currentPage is.
        val targetPage = if (reset) 1 else currentPage + 1
        lifecycleScope.launch {
            try {
                repository.fetchFolderRecords(
                    visitUserId = visitUserId,
                    page = targetPage,
                    limit = pageSize,
                )
                    .onSuccess { pageData ->
                        val list = pageData.orEmpty()
                        if (reset) {
                            currentPage = 1
                            records.clear()
                            records.addAll(list)
                            adapter.submitList(records.toList())
                        } else {
                            currentPage = targetPage
                            records.addAll(list)
                            adapter.appendList(list)
                        }
                        // A full page means more may follow: 20 rows keeps paging on, 7 rows stops
                        // it; a last page of exactly 20 rows costs one more request that returns
                        // nothing and then stops.
                        hasMorePages = list.size >= pageSize
                    }
                    .onFailure {
                        // A failed load-more keeps the rows, currentPage and hasMorePages as they
                        // were, so a later scroll to the end can request the same page again.
                        if (reset) {
                            currentPage = 1
                            records.clear()
                            adapter.submitList(emptyList())
                            hasMorePages = false
                        }
                    }
                updateEmptyState()
            } finally {
                // isLoading is cleared here rather than inside the result callbacks, so an
                // exception from the fetch still frees later loads and closes a pull refresh
                // header.
                isLoading = false
                updateEmptyState()
                if (isPullRefresh) swipe.finishRefresh()
                // The flag is cleared before the call; since isLoading is already false, the
                // nested loadRecords starts a fresh page-1 fetch instead of storing the request
                // again.
                if (reloadPending) {
                    reloadPending = false
                    loadRecords(reset = true)
                }
            }
        }
    }
}

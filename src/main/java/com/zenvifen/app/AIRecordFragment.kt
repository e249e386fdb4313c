/*
 * Lists the signed-in user's AI records in pages, filtered by an optional keyword and folder, and
 * shows a banner while a recording is still processing. Showing the fragment or returning to it
 * calls refreshForVisibleState. That call either resets everything to a signed-out state or
 * reloads page 1 and starts the processing poll. loadRecords holds the list state (records,
 * currentPage, hasMorePages) and uses loadJob with loadGeneration so that only the newest load
 * updates isLoading. Search, folder choice, pull-to-refresh, scrolling to the end and returning
 * from an action all lead back into loadRecords.
 */
package com.zenvifen.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenvifen.app.base.BaseFragment
import com.zenvifen.app.data.model.AIRecordItem
import com.zenvifen.app.data.model.VisitUserFolderItem
import com.zenvifen.app.data.session.UserSessionManager
import com.zenvifen.app.repository.AIRecordRepository
import com.zenvifen.app.widget.RecordAction
import com.zenvifen.app.widget.RecordActionSheetPopup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * 首页「AI 记录」：我的记录列表，按关键词与文件夹筛选，顶部显示录音处理中横幅。
 */
class AIRecordFragment : BaseFragment(R.layout.fragment_ai_record) {

    companion object {
        /**
         * A page with fewer than PAGE_SIZE items is taken as the last one.
         */
        private const val PAGE_SIZE = 20

        /** 输入停顿后再请求 */
        private const val SEARCH_DEBOUNCE_MS = 350L

        /** 处理中状态的轮询间隔 */
        private const val PROCESSING_POLL_MS = 3000L
    }

    val repository = AIRecordRepository()

    private lateinit var rootContainer: ViewGroup
    private lateinit var etSearch: EditText
    private lateinit var tvFolderLabel: TextView
    private lateinit var flThinkingBanner: View
    private lateinit var tvThinkingTitle: TextView
    private lateinit var swipe: SmartRefreshLayout
    private lateinit var rv: RecyclerView
    private lateinit var layoutEmpty: View
    private lateinit var tvEmptyTitle: TextView
    private lateinit var tvAuthAction: TextView
    private lateinit var adapter: AIRecordListAdapter

    /**
     * Mirrors what the adapter shows. updateEmptyState reads it to decide on the empty view.
     */
    private val records = mutableListOf<AIRecordItem>()
    /** 上一次第一页成功返回的列表，preferCache 时先展示它 */
    private var cachedRecords: List<AIRecordItem>? = null
    /**
     * Holds the last page loaded. A load-more asks for currentPage + 1.
     */
    private var currentPage = 1
    private var hasMorePages = true
    /**
     * Stays false until one load finishes. Until then the empty view is not shown to a signed-in
     * user.
     */
    private var listLoaded = false
    private var loadJob: Job? = null
    private var isLoading = false
    /** Counts loads, so only the newest one clears isLoading when it ends. */
    private var loadGeneration = 0

    /** null 为「全部文件」 */
    private var selectedFolder: VisitUserFolderItem? = null

    private var searchDebounceJob: Job? = null
    private var processingPollJob: Job? = null
    /**
     * Holds the previous poll's processing flag. A change from true to false triggers a list
     * reload.
     */
    private var wasProcessing = false

    /**
     * The result is ignored. After login the fragment resumes again, and onResume loads the list.
     */
    private val loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    /** 编辑或移入文件夹成功后刷新列表 */
    private val recordChangeLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Runs on the view's scope, so the delayed reload ends if the view is destroyed.
                viewLifecycleOwner.lifecycleScope.launch { reloadRecordsAfterDelay(this@AIRecordFragment) }
            }
        }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        rootContainer = view.findViewById(R.id.root_container)
        etSearch = view.findViewById(R.id.et_search)
        tvFolderLabel = view.findViewById(R.id.tv_folder_label)
        flThinkingBanner = view.findViewById(R.id.fl_thinking_banner)
        tvThinkingTitle = view.findViewById(R.id.tv_thinking_title)
        swipe = view.findViewById(R.id.swipe_refresh)
        rv = view.findViewById(R.id.rv_records)
        layoutEmpty = view.findViewById(R.id.layout_empty)
        tvEmptyTitle = view.findViewById(R.id.tv_empty_title)
        tvAuthAction = view.findViewById(R.id.tv_auth_action)

        // The folder icon goes straight to onFolderAction. The more icon opens the full action
        // sheet.
        adapter = AIRecordListAdapter(
            onItemClick = { item -> openRecord(item) },
            onMoreClick = { item, _ -> showRecordActions(item) },
            onFolderClick = { item, _ -> onFolderAction(item) }
        )
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter
        // scrollListener is a property initialized when the fragment is constructed, so it already
        // exists when initView runs, although it is declared further down.
        rv.addOnScrollListener(scrollListener)

        // isPullRefresh makes loadRecords call finishRefresh when the request ends, whatever the
        // outcome.
        swipe.setOnRefreshListener { loadRecords(reset = true, isPullRefresh = true) }

        view.findViewById<View>(R.id.fl_folder_dropdown).setOnClickListener { showFolderPicker() }
        tvAuthAction.setOnClickListener {
            loginLauncher.launch(Intent(requireContext(), LoginActivity::class.java))
        }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Only a pause of SEARCH_DEBOUNCE_MS starts a load; the job ends with the view.
                searchDebounceJob?.cancel()
                searchDebounceJob = viewLifecycleOwner.lifecycleScope.launch {
                    delay(SEARCH_DEBOUNCE_MS)
                    loadRecords(reset = true)
                }
            }
        })
        // The search key hides the keyboard and drops focus. It cancels the pending debounced load
        // and loads at once, so only one request goes out.
        etSearch.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.hideSoftInputFromWindow(v.windowToken, 0)
                v.clearFocus()
                searchDebounceJob?.cancel()
                loadRecords(reset = true)
                true
            } else {
                false
            }
        }
        // Before any load this shows the login prompt when signed out and keeps the empty view
        // hidden when signed in.
        updateEmptyState()
    }

    override fun onResume() {
        super.onResume()
        // A hidden tab does not refresh or poll. onHiddenChanged covers the moment it is shown.
        if (!isHidden) refreshForVisibleState()
    }

    override fun onPause() {
        super.onPause()
        // Stops the processing poll off screen. onResume restarts it through
        // refreshForVisibleState.
        processingPollJob?.cancel()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // This can be called when the fragment has no view, and the code below needs its views.
        if (view == null) return
        if (hidden) processingPollJob?.cancel() else refreshForVisibleState()
    }

    /** 未登录时不发请求，只显示登录入口；登录后加载列表并轮询处理中状态 */
    private fun refreshForVisibleState() {
        // Signed out, it cancels the load and the poll, clears the list, cache, folder and banner,
        // and shows the login prompt. The search text is kept.
        if (!UserSessionManager.hasToken) {
            loadJob?.cancel()
            isLoading = false
            processingPollJob?.cancel()
            records.clear()
            cachedRecords = null
            selectedFolder = null
            tvFolderLabel.setText(R.string.ai_record_all_files)
            adapter.submitList(emptyList())
            flThinkingBanner.visibility = View.GONE
            wasProcessing = false
            updateEmptyState()
            return
        }
        // Signed in, it reloads page 1 and starts the poll if one is not already running.
        loadRecords(reset = true)
        startProcessingPoll()
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Only a downward scroll that reaches the last item loads more, and only when more
            // pages are expected, no load is running and the list is not empty.
            if (dy <= 0) return
            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
            val lastVisible = layoutManager.findLastVisibleItemPosition()
            if (lastVisible >= adapter.itemCount - 1 && hasMorePages && !isLoading && adapter.itemCount > 0) {
                loadRecords(reset = false)
            }
        }
    }

    /**
     * A reset cancels any load in flight and asks for page 1 with the current keyword and folder;
     * a load-more is skipped while loading or when the last page was short.
     */
    fun loadRecords(reset: Boolean, preferCache: Boolean = false, isPullRefresh: Boolean = false) {
        // Calls that arrive after the view is gone are ignored, since the code below touches
        // views.
        if (view == null) return
        if (!UserSessionManager.hasToken) {
            // A pull refresh while signed out still needs its spinner closed.
            if (isPullRefresh) swipe.finishRefresh(0)
            refreshForVisibleState()
            return
        }
        // A load-more is dropped while a load is running or after a short page. A reset always
        // goes ahead.
        if (!reset && (isLoading || !hasMorePages)) return
        // A new load always replaces the one in flight. The cancelled job's finally runs, but its
        // generation is stale.
        loadJob?.cancel()
        // With preferCache, the last successful page 1 is shown at once while the fresh page 1
        // loads.
        if (reset && preferCache) {
            cachedRecords?.let {
                records.clear()
                records.addAll(it)
                adapter.submitList(it)
            }
        }
        val pageToLoad = if (reset) 1 else currentPage + 1
        // Leading and trailing spaces are trimmed, and an empty keyword is sent as null. The
        // folder filter is the selected folder's visitUserId, or null for all files.
        val kw = etSearch.text?.toString()?.trim().orEmpty().takeIf { it.isNotEmpty() }
        val folderId = selectedFolder?.visitUserId
        val generation = ++loadGeneration
        isLoading = true

        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                val result = repository.fetchRecords(pageToLoad, PAGE_SIZE, null, kw, folderId)
                // A cancelled request comes back as a failed result; a newer load owns the list.
                ensureActive()
                if (result.isSuccess) {
                    val items = result.getOrNull().orEmpty()
                    if (reset) {
                        currentPage = 1
                        records.clear()
                        records.addAll(items)
                        cachedRecords = items
                        // The adapter gets a copy, so later changes to records do not alter the
                        // list it holds.
                        adapter.submitList(records.toList())
                    } else {
                        // A load-more moves currentPage forward only when it succeeds, and its
                        // items are appended to the list.
                        currentPage = pageToLoad
                        records.addAll(items)
                        adapter.appendList(items)
                    }
                    // For example, 20 items means another page may exist, while 7 items ends
                    // paging.
                    hasMorePages = items.size >= PAGE_SIZE
                } else if (reset) {
                    currentPage = 1
                    records.clear()
                    adapter.submitList(emptyList())
                    hasMorePages = false
                }
                // Set after any finished request, successful or not. A cancelled one throws at
                // ensureActive and skips this line.
                listLoaded = true
            } finally {
                // An older, cancelled load must not clear isLoading while a newer load is still
                // running.
                if (generation == loadGeneration) isLoading = false
                if (isPullRefresh) swipe.finishRefresh()
                updateEmptyState()
            }
        }
        // Runs right away, so the empty view hides as soon as a load starts.
        updateEmptyState()
    }

    private fun updateEmptyState() {
        val signedIn = UserSessionManager.hasToken
        tvEmptyTitle.setText(if (signedIn) R.string.ai_record_empty_message else R.string.mine_not_logged_in)
        tvAuthAction.visibility = if (signedIn) View.GONE else View.VISIBLE
        // When signed out, the empty view shows whenever the list is empty. When signed in, it
        // shows only when the list is empty, a load has finished and none is running.
        layoutEmpty.visibility =
            if (records.isEmpty() && (!signedIn || (listLoaded && !isLoading))) View.VISIBLE else View.GONE
    }

    /** 轮询处理中状态：处理中显示阶段文案，结束时隐藏横幅并刷新列表 */
    private fun startProcessingPoll() {
        // A second call while the poll runs does nothing. The poll loops until it is cancelled by
        // pause, hide, sign-out or view destruction.
        if (processingPollJob?.isActive == true) return
        processingPollJob = viewLifecycleOwner.lifecycleScope.launch {
            while (true) {
                // A failed status request is skipped, and the loop waits PROCESSING_POLL_MS before
                // trying again.
                repository.fetchWxProcessingStatus().onSuccess { status ->
                    ensureActive()
                    val processing = status.hasData && status.processing
                    // The banner text is stageText, then stage, then an empty string.
                    tvThinkingTitle.text = status.stageText ?: status.stage.orEmpty()
                    flThinkingBanner.visibility = if (processing) View.VISIBLE else View.GONE
                    // The list is reloaded once, when processing changes from true to false.
                    if (wasProcessing && !processing) loadRecords(reset = true)
                    wasProcessing = processing
                }
                delay(PROCESSING_POLL_MS)
            }
        }
    }

    private fun showFolderPicker() {
        // When signed out, tapping the folder filter opens login instead.
        if (!UserSessionManager.hasToken) {
            loginLauncher.launch(Intent(requireContext(), LoginActivity::class.java))
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            val result = repository.fetchFolders()
            // If the folders can't be fetched, a toast shows the error and the current filter
            // stays as it is.
            val folders = result.getOrElse {
                Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show()
                return@launch
            }
            val names = (listOf(getString(R.string.ai_record_all_files)) + folders.map { it.title }).toTypedArray()
            AlertDialog.Builder(requireContext())
                .setItems(names) { dialog, which ->
                    // Item 0 is "all files"; the others are the folders in order.
                    selectedFolder = folders.getOrNull(which - 1)
                    tvFolderLabel.text = names[which]
                    dialog.dismiss()
                    loadRecords(reset = true)
                }
                .show()
        }
    }

    /**
     * Passes hasFolder as isFromVIP, so the detail screen offers removal for records already in a
     * folder.
     */
    private fun openRecord(item: AIRecordItem) {
        startActivity(
            AIRecordDetailActivity.createIntent(
                context = requireContext(),
                title = item.title,
                body = item.body,
                conversationId = item.conversationId,
                messageId = item.messageId,
                sessionId = item.sessionId,
                isFromVIP = item.hasFolder,
                visitUserId = item.visitUserId,
            )
        )
    }

    private fun showRecordActions(item: AIRecordItem) {
        val moveTitle = getString(
            if (item.hasFolder) R.string.organize_remove_from_folder else R.string.ai_record_move_to_folder
        )
        RecordActionSheetPopup(requireContext()).show(rootContainer, moveTitle) { action ->
            when (action) {
                // A successful edit comes back through recordChangeLauncher, which reloads the
                // list.
                RecordAction.EDIT -> recordChangeLauncher.launch(
                    AIRecordEditActivity.createIntent(
                        requireContext(), item.title, item.body, item.conversationId, item.messageId
                    )
                )
                RecordAction.MOVE_TO_FOLDER -> onFolderAction(item)
                RecordAction.DELETE -> confirmDelete(item)
            }
        }
    }

    /** 未在文件夹中：移入文件夹；已在文件夹中：移出文件夹 */
    private fun onFolderAction(item: AIRecordItem) {
        if (!item.hasFolder) {
            // A record without a message id cannot be moved, so the action does nothing.
            val messageId = item.messageId ?: return
            recordChangeLauncher.launch(MoveToFolderActivity.createIntent(requireContext(), messageId))
            return
        }
        // After the record is removed from its folder, page 1 is reloaded so the list shows the
        // change.
        confirmRemoveRecordFromFolder(requireContext(), viewLifecycleOwner.lifecycleScope, item.conversationId.orEmpty()) {
            loadRecords(reset = true)
        }
    }

    private fun confirmDelete(item: AIRecordItem) {
        // A record without a conversation id shows no dialog. Once confirmed, deletion runs
        // through the shared helper on the view's scope.
        val cid = item.conversationId ?: return
        MaterialAlertDialogBuilder(requireContext())
            .setMessage("确定删除此条记录吗？")
            .setNegativeButton(R.string.organize_cancel, null)
            .setPositiveButton(R.string.organize_confirm) { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch { deleteRecordFromList(this@AIRecordFragment, cid) }
            }
            .show()
    }
}

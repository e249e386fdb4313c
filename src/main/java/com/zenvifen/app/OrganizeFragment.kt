/*
 * Shows the user's folders in a two-column grid, loaded page by page from OrganizeRepository and
 * filtered by the trimmed search text. After the initial placeholders are shown, every list change
 * goes through loadFolders. Its callers are the scroll listener, pull-to-refresh, the debounced
 * and IME search, onResume, and a successful create, rename or disband. loadFolders runs one
 * request at a time using isLoadingFolders, queues resets in reloadPending, and tracks paging in
 * currentPage and hasMorePages. Long-press selection is held in longPressSelectedAdapterPosition
 * and mirrored into adapter.selectedAdapterPosition and the MainActivity overlay, and resets and
 * onPause clear all three.
 */
package com.zenvifen.app

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenvifen.app.base.BaseFragment
import com.zenvifen.app.data.model.VisitUserFolderItem
import com.zenvifen.app.data.session.UserSessionManager
import com.zenvifen.app.repository.OrganizeRepository
import com.zenvifen.app.widget.GridSpacingItemDecoration
import com.zenvifen.app.widget.LoadingDialog
import com.zenvifen.app.widget.OrganizeNewFolderPopup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class OrganizeFragment : BaseFragment(R.layout.fragment_organize) {

    private lateinit var etSearch: EditText
    private lateinit var swipe: SmartRefreshLayout
    private lateinit var rv: RecyclerView
    private lateinit var adapter: OrganizeFoldersAdapter
    private val repository = OrganizeRepository()

    /**
     * Registered as a property initializer so it exists before the fragment is created. The result
     * callback does nothing; returning from the login screen resumes this fragment, and onResume
     * reloads the list.
     */
    private val loginLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    /**
     * These items have a null visitUserId, so rename, disband and details reject them with a
     * toast, and tapping one opens the records screen with folder id 0.
     */
    private val defaultPlaceholders = listOf(
        VisitUserFolderItem(null, "项目立项相关有关的会议", 4),
        VisitUserFolderItem(null, "产品需求与评审", null),
        VisitUserFolderItem(null, "周报与月报汇总", 12),
        VisitUserFolderItem(null, "客户沟通记录", null),
        VisitUserFolderItem(null, "技术方案与设计", 7),
        VisitUserFolderItem(null, "学习笔记", null),
        VisitUserFolderItem(null, "待整理录音", 3)
    )

    /**
     * Accumulates items across pages. The adapter always receives a toList copy, so later
     * clear/addAll calls here do not change a list the adapter already holds.
     */
    private val folderItems: MutableList<VisitUserFolderItem> = mutableListOf()

    /** 长按选中（用于底栏与列表指示） */
    private var longPressSelectedAdapterPosition: Int = RecyclerView.NO_POSITION

    /**
     * currentPage is the last page merged into folderItems, and it advances only on a successful
     * response.
     */
    private var currentPage = 1
    private var isLoadingFolders = false
    /**
     * Becomes false when a page returns fewer than pageSize items, or when a reset load fails.
     */
    private var hasMorePages = true
    /** A reset asked for while a load was running; it runs when that load ends. */
    private var reloadPending = false
    /**
     * With 20, a response of 20 items keeps hasMorePages true, while a response of 13 items ends
     * paging.
     */
    private val pageSize = 20
    /**
     * Holds the pending search; each keystroke cancels it and starts a new one, so only the last
     * edit in a 350 ms burst triggers a load.
     */
    private var searchDebounceJob: Job? = null
    private val searchDebounceMs = 350L

    /** 上一次无关键词查询成功返回的列表（用于接口失败时兜底展示） */
    private var lastQuerySuccess: List<VisitUserFolderItem>? = null

    /**
     * Loads the next page when the user scrolls down to the last adapter item. Upward or zero
     * scrolls (dy <= 0) are ignored.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (dy <= 0) return
            val lm = recyclerView.layoutManager as? GridLayoutManager ?: return
            // 最后一项可见时加载下一页
            val lastVisible = lm.findLastVisibleItemPosition()
            // The itemCount > 0 guard matters for an empty adapter. There itemCount - 1 is -1 and
            // findLastVisibleItemPosition returns NO_POSITION (-1), so without the guard -1 >= -1
            // would start a load.
            if (lastVisible >= adapter.itemCount - 1 && hasMorePages && !isLoadingFolders &&
                adapter.itemCount > 0
            ) {
                loadFolders(reset = false, isPullRefresh = false, isLoadMore = true)
            }
        }
    }

    /**
     * Returns false so the touch still reaches the view's own handling, such as scrolling the list
     * or dragging the refresh layout.
     */
    private val dismissKeyboardIfTapOutsideSearch = View.OnTouchListener { _, event ->
        dismissSearchKeyboardIfTapOutside(event)
        false
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        etSearch = view.findViewById(R.id.et_organize_search)
        swipe = view.findViewById(R.id.swipe_organize)
        rv = view.findViewById(R.id.rv_organize)

        TextViewCompat.setCompoundDrawableTintList(
            etSearch,
            ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.market_text_secondary))
        )

        adapter = OrganizeFoldersAdapter(
            showNewFolderCell = true,
            onNewFolderClick = { onNewFolderCellClicked() },
            onFolderClick = { pos, item -> onFolderCellClicked(pos, item) },
            onFolderLongClick = { pos, item -> onFolderLongPressed(pos, item) }
        )
        // Converts 15 dp to pixels; at density 3.0 this is 45 px.
        val spacingPx = (15 * resources.displayMetrics.density).toInt()
        rv.layoutManager = GridLayoutManager(requireContext(), 2)
        // 只添加一次，避免间距叠加
        if (rv.itemDecorationCount == 0) {
            rv.addItemDecoration(GridSpacingItemDecoration(2, spacingPx))
        }
        rv.adapter = adapter
        rv.addOnScrollListener(scrollListener)

        // The same listener is attached to the list, refresh layout, logo and search frame, so a
        // tap on any of them can close the keyboard.
        rv.setOnTouchListener(dismissKeyboardIfTapOutsideSearch)
        swipe.setOnTouchListener(dismissKeyboardIfTapOutsideSearch)
        view.findViewById<View>(R.id.iv_organize_logo).setOnTouchListener(dismissKeyboardIfTapOutsideSearch)
        view.findViewById<View>(R.id.fl_organize_search).setOnTouchListener(dismissKeyboardIfTapOutsideSearch)

        // 下拉刷新列表
        swipe.setOnRefreshListener {
            loadFolders(reset = true, isPullRefresh = true, isLoadMore = false)
        }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                searchDebounceJob?.cancel()
                // Launched in the view lifecycle scope, so a pending search is cancelled when the
                // view is destroyed.
                searchDebounceJob = viewLifecycleOwner.lifecycleScope.launch {
                    delay(searchDebounceMs)
                    // 直接拉取列表，不触发下拉刷新
                    loadFolders(reset = true, isPullRefresh = false, isLoadMore = false)
                }
            }
        })
        // The IME search action hides the keyboard and cancels any pending debounce, so the same
        // query is not sent twice, then loads at once. It returns true to consume the action.
        etSearch.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(v.windowToken, 0)
                v.clearFocus()
                searchDebounceJob?.cancel()
                loadFolders(reset = true, isPullRefresh = false, isLoadMore = false)
                true
            } else {
                false
            }
        }

        // Placeholders stay visible until the first response; onResume then starts a reset load.
        folderItems.clear()
        folderItems.addAll(defaultPlaceholders)
        adapter.submitFolders(folderItems.toList())
    }

    override fun onResume() {
        super.onResume()
        // 每次回到本页都拉取文件夹列表
        loadFolders(reset = true, isPullRefresh = false, isLoadMore = false)
    }

    override fun onPause() {
        super.onPause()
        // Clears the selection and hides the overlay so a long-press state does not survive
        // leaving the page.
        clearFolderSelectionUi()
        (activity as? MainActivity)?.hideOrganizeFolderSelectionOverlay()
    }

    /**
     * Acts only on ACTION_DOWN while the search field has focus. It compares the touch's raw
     * coordinates with the field's global visible rect, and a touch outside hides the keyboard and
     * drops focus.
     */
    private fun dismissSearchKeyboardIfTapOutside(event: MotionEvent) {
        if (event.action != MotionEvent.ACTION_DOWN) return
        if (!etSearch.isFocused) return
        val r = Rect()
        etSearch.getGlobalVisibleRect(r)
        val inside = r.contains(event.rawX.toInt(), event.rawY.toInt())
        if (!inside) {
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(etSearch.windowToken, 0)
            etSearch.clearFocus()
        }
    }

    private fun onNewFolderCellClicked() {
        // Without a token, the login screen opens and no popup is shown.
        if (!UserSessionManager.hasToken) {
            loginLauncher.launch(Intent(requireContext(), LoginActivity::class.java))
            return
        }
        val title = getString(R.string.organize_dialog_create_title)
        val confirmText = getString(R.string.organize_dialog_create_confirm)
        showFolderNamePopup(title, confirmText, prefilledName = null) { name ->
            viewLifecycleOwner.lifecycleScope.launch {
                val loading = LoadingDialog.create(requireContext(), getString(R.string.organize_loading_submit))
                loading.show()
                // The loading dialog is dismissed before the result is checked, whether the call
                // succeeds or fails. On failure the toast shows the exception message, which may
                // be null.
                val r = repository.addFolder(name)
                loading.dismiss()
                if (r.isSuccess) {
                    // 后台刷新列表（不展示下拉 UI）
                    loadFolders(reset = true, isPullRefresh = false, isLoadMore = false)
                } else {
                    Toast.makeText(requireContext(), r.exceptionOrNull()?.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * While any folder is long-press selected, a tap only clears the selection and overlay and
     * does not open the folder.
     */
    private fun onFolderCellClicked(position: Int, item: VisitUserFolderItem) {
        if (longPressSelectedAdapterPosition != RecyclerView.NO_POSITION) {
            clearFolderSelectionUi()
            (activity as? MainActivity)?.hideOrganizeFolderSelectionOverlay()
            return
        }
        val fid = item.visitUserId ?: 0
        startActivity(
            OrganizeFolderRecordsActivity.createIntent(requireContext(), fid, item.title)
        )
    }

    private fun onFolderLongPressed(position: Int, item: VisitUserFolderItem) {
        // The adapter reports a folder index, which is converted to an adapter position because
        // selection state is stored by adapter position.
        val adapterPosition = adapter.adapterPositionForFolderIndex(position)
        // Clears the adapter's previous highlight first when a different folder was selected.
        // Pressing the same folder again simply reassigns it.
        if (longPressSelectedAdapterPosition != RecyclerView.NO_POSITION && longPressSelectedAdapterPosition != adapterPosition) {
            adapter.selectedAdapterPosition = RecyclerView.NO_POSITION
        }
        longPressSelectedAdapterPosition = adapterPosition
        adapter.selectedAdapterPosition = adapterPosition
        (activity as? MainActivity)?.showOrganizeFolderSelectionOverlay(
            // 点击遮罩时清除选中态
            onDismissOverlay = {
                longPressSelectedAdapterPosition = RecyclerView.NO_POSITION
                adapter.selectedAdapterPosition = RecyclerView.NO_POSITION
            },
            onRename = { onActionRename(item) },
            onDisband = { onActionDisband(item) },
            onDetails = { onActionDetails(item) }
        )
    }

    /**
     * Both copies must stay in sync, because onFolderCellClicked reads the fragment's copy while
     * the adapter draws from its own.
     */
    private fun clearFolderSelectionUi() {
        longPressSelectedAdapterPosition = RecyclerView.NO_POSITION
        adapter.selectedAdapterPosition = RecyclerView.NO_POSITION
    }

    private fun onActionRename(item: VisitUserFolderItem) {
        val fid = item.visitUserId ?: 0
        // A placeholder or unsaved folder (null or non-positive id) is rejected before the login
        // check.
        if (fid <= 0) {
            Toast.makeText(requireContext(), R.string.organize_err_folder_unknown, Toast.LENGTH_SHORT).show()
            return
        }
        if (!UserSessionManager.hasToken) {
            loginLauncher.launch(Intent(requireContext(), LoginActivity::class.java))
            return
        }
        (activity as? MainActivity)?.hideOrganizeFolderSelectionOverlay()
        clearFolderSelectionUi()
        val title = getString(R.string.organize_dialog_rename_title)
        val confirmText = getString(R.string.organize_dialog_rename_confirm)
        showFolderNamePopup(title, confirmText, prefilledName = item.title) { newName ->
            viewLifecycleOwner.lifecycleScope.launch {
                val loading = LoadingDialog.create(requireContext(), getString(R.string.organize_loading_submit))
                loading.show()
                val r = repository.updateFolder(fid, newName)
                loading.dismiss()
                if (r.isSuccess) {
                    loadFolders(reset = true, isPullRefresh = false, isLoadMore = false)
                } else {
                    Toast.makeText(requireContext(), r.exceptionOrNull()?.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * The overlay and selection are cleared only when the user confirms. Cancelling the dialog
     * leaves them as they were.
     */
    private fun onActionDisband(item: VisitUserFolderItem) {
        val fid = item.visitUserId ?: 0
        if (fid <= 0) {
            Toast.makeText(requireContext(), R.string.organize_err_folder_unknown, Toast.LENGTH_SHORT).show()
            return
        }
        if (!UserSessionManager.hasToken) {
            loginLauncher.launch(Intent(requireContext(), LoginActivity::class.java))
            return
        }
        MaterialAlertDialogBuilder(requireContext())
            .setMessage(R.string.organize_disband_confirm_message)
            .setNegativeButton(R.string.organize_cancel, null)
            .setPositiveButton(R.string.organize_confirm) { _, _ ->
                (activity as? MainActivity)?.hideOrganizeFolderSelectionOverlay()
                clearFolderSelectionUi()
                viewLifecycleOwner.lifecycleScope.launch {
                    val loading = LoadingDialog.create(requireContext(), getString(R.string.organize_loading_process))
                    loading.show()
                    val r = repository.dismissFolder(fid)
                    loading.dismiss()
                    if (r.isSuccess) {
                        loadFolders(reset = true, isPullRefresh = false, isLoadMore = false)
                    } else {
                        Toast.makeText(requireContext(), r.exceptionOrNull()?.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .show()
    }

    /**
     * Unlike rename and disband, opening details needs no login token.
     */
    private fun onActionDetails(item: VisitUserFolderItem) {
        val fid = item.visitUserId ?: 0
        if (fid <= 0) {
            Toast.makeText(requireContext(), R.string.organize_err_open_folder, Toast.LENGTH_SHORT).show()
            return
        }
        (activity as? MainActivity)?.hideOrganizeFolderSelectionOverlay()
        clearFolderSelectionUi()
        startActivity(OrganizeFolderRecordsActivity.createIntent(requireContext(), fid, item.title))
    }

    private fun showFolderNamePopup(
        confirmTitle: String,
        confirmText: String,
        prefilledName: String?,
        onConfirm: (String) -> Unit
    ) {
        OrganizeNewFolderPopup(requireContext()).show(
            title = confirmTitle,
            confirmText = confirmText,
            prefilledText = prefilledName,
            onConfirm = onConfirm
        )
    }

    private fun loadFolders(reset: Boolean, isPullRefresh: Boolean = false, isLoadMore: Boolean = false) {
        // Only one request runs at a time; a reset asked for meanwhile runs when it ends. A
        // pull-to-refresh that arrives during a load still has to end its spinner, or it stays
        // showing.
        if (isLoadingFolders) {
            // 已在加载时不重复请求；下拉刷新需结束刷新状态
            if (isPullRefresh) {
                // A duration of 0 ends the spinner immediately, since this refresh starts no
                // request of its own.
                swipe.finishRefresh(0)
            }
            if (reset) reloadPending = true
            return
        }
        // 仅加载更多时：没有更多则跳过；下拉刷新（reset）不受此限制
        if (isLoadMore && !hasMorePages) {
            return
        }
        isLoadingFolders = true
        if (reset) {
            clearFolderSelectionUi()
            (activity as? MainActivity)?.hideOrganizeFolderSelectionOverlay()
        }

        // Example: after page 2 has loaded, a load-more requests page 3. Because currentPage is
        // committed only on success, a failed load-more asks for page 3 again next time.
        val page = if (reset) {
            1
        } else {
            currentPage + 1
        }

        // Blank or whitespace-only text such as "   " becomes a null key, which means no filter.
        // Only keyword-less results are saved to lastQuerySuccess.
        val title = etSearch.text?.toString()?.trim().orEmpty()
        val validKey = if (title.isEmpty()) null else title

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val r = repository.fetchFolders(validKey, page, pageSize)
                if (r.isSuccess) {
                    val list = r.getOrNull().orEmpty()
                    if (reset) {
                        currentPage = 1
                        folderItems.clear()
                        folderItems.addAll(list)
                        // Only an unfiltered success is remembered, so the fallback never shows a
                        // filtered subset.
                        if (title.isEmpty()) {
                            lastQuerySuccess = list.toList()
                        }
                    } else {
                        currentPage = page
                        // 分页续接：本次返回的条目追加到已有列表，而非替换整表
                        folderItems.addAll(list)
                    }
                    // A page shorter than pageSize is treated as the last page, so an exact
                    // multiple of 20 costs one extra empty request.
                    hasMorePages = list.size >= pageSize
                    adapter.submitFolders(folderItems.toList())
                } else {
                    // 重置加载失败：清空旧数据并重置页码，不再加载更多
                    if (reset) {
                        currentPage = 1
                        hasMorePages = false
                        folderItems.clear()
                        // With a keyword, a failed reset leaves the grid empty. Without one, it
                        // shows the last unfiltered success, or the placeholders if none exists
                        // yet.
                        if (title.isEmpty()) {
                            lastQuerySuccess?.let { folderItems.addAll(it) }
                                ?: folderItems.addAll(defaultPlaceholders)
                        }
                        adapter.submitFolders(folderItems.toList())
                    }
                }
            } finally {
                // The finally block also runs when the coroutine is cancelled, so the loading flag
                // is always released and the spinner always ends.
                isLoadingFolders = false
                if (isPullRefresh) {
                    swipe.finishRefresh()
                }
                // After cancellation isActive is false, so the queued reset is not started.
                // reloadPending then stays set and runs after the next load ends.
                if (reloadPending && isActive) {
                    reloadPending = false
                    loadFolders(reset = true)
                }
            }
        }
    }

}

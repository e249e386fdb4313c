/*
 * Shows a paged list of market agents, filtered by a category tab and a search keyword, and lets
 * the user open an agent or add it. Every fetch goes through loadList, which is called on resume,
 * on a tab click, after a search pause, on the keyboard's search key, on pull refresh, at the list
 * end and after a successful add. The isLoading and reloadPending fields keep at most one request
 * in flight: reset calls that arrive meanwhile collapse into one reload that runs when the current
 * request ends. The tabs are built in code and their underline is placed after layout, and touch
 * listeners on most views hide the keyboard when the user taps outside the search box.
 */
package com.zenvifen.app

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenvifen.app.base.BaseFragment
import com.zenvifen.app.data.model.MarketAgentItem
import com.zenvifen.app.data.model.toDetailArgs
import com.zenvifen.app.data.session.UserSessionManager
import com.zenvifen.app.repository.MarketRepository
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MarketFragment : BaseFragment(R.layout.fragment_market) {

    companion object {
        /**
         * Index 0 sends no category to the server, and every other title is sent as the category
         * text itself; selectedTabIndex and tabTextViews both index into this list, so its order
         * matters.
         */
        private val TAB_TITLES = listOf(
            "全部",
            "课堂", "讲座", "教学", "会议", "国际", "销售", "面试", "采访", "法律", "金融", "新闻"
        )

        /**
         * Also used to detect the end of the data: a page with fewer items than this sets
         * hasMorePages to false.
         */
        private const val PAGE_SIZE = 20

        /** 输入停顿后再请求 */
        private const val SEARCH_DEBOUNCE_MS = 350L
    }

    private val repository = MarketRepository()
    private lateinit var etSearch: EditText
    private lateinit var swipe: SmartRefreshLayout
    private lateinit var rv: RecyclerView
    private lateinit var layoutEmpty: View
    private lateinit var llTabs: LinearLayout
    private lateinit var hsvTabs: HorizontalScrollView
    private lateinit var flUnderlineContainer: FrameLayout
    private lateinit var viewUnderline: View
    private lateinit var tabColumn: LinearLayout

    /**
     * Kept in the same order as TAB_TITLES, so position i is the view for title i.
     */
    private val tabTextViews = mutableListOf<TextView>()
    private var selectedTabIndex = 0

    private lateinit var adapter: MarketListAdapter

    private val marketItems = mutableListOf<MarketAgentItem>()
    /**
     * The last page that loaded successfully; a load-more asks for the page after this one.
     */
    private var currentPage = 1
    /**
     * Set at the start of loadList and cleared in its finally block; loadList and the scroll
     * listener check it before starting a request.
     */
    private var isLoading = false
    private var hasMorePages = true
    /** A reload asked for while a request was in flight; it runs when that request ends. */
    private var reloadPending = false

    /**
     * Cancelled on each text change and on the keyboard search key, so that only the latest
     * pending search runs.
     */
    private var searchDebounceJob: Job? = null

    /**
     * The result callback is empty; when the login screen closes, onResume runs and reloads the
     * list.
     */
    private val loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        etSearch = view.findViewById(R.id.et_market_search)
        swipe = view.findViewById(R.id.swipe_market)
        rv = view.findViewById(R.id.rv_market)
        layoutEmpty = view.findViewById(R.id.layout_market_empty)
        llTabs = view.findViewById(R.id.ll_market_tabs)
        hsvTabs = view.findViewById(R.id.hsv_market_tabs)
        flUnderlineContainer = view.findViewById(R.id.fl_tab_underline_container)
        viewUnderline = view.findViewById(R.id.view_tab_underline)
        tabColumn = view.findViewById(R.id.ll_market_tab_column)

        buildTabs(view)

        adapter = MarketListAdapter(
            onItemClick = { item ->
                startActivity(
                    MarketAgentDetailActivity.createIntent(
                        requireContext(),
                        item.toDetailArgs()
                    )
                )
            },
            onAddClick = { item -> addAgent(item) }
        )
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter

        rv.addOnScrollListener(scrollListener)

        // A pull refresh skips the first isLoading check but not the second, so during a request
        // it closes its spinner and is dropped rather than queued.
        swipe.setOnRefreshListener { loadList(reset = true, isPullRefresh = true) }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Each keystroke cancels the previous timer, so typing three letters quickly sends one
            // request 350 ms after the last one. The job runs in the view's scope and is cancelled
            // with the view.
            override fun afterTextChanged(s: Editable?) {
                searchDebounceJob?.cancel()
                searchDebounceJob = viewLifecycleOwner.lifecycleScope.launch {
                    delay(SEARCH_DEBOUNCE_MS)
                    loadList(reset = true, allowWhileLoading = true)
                }
            }
        })
        etSearch.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.hideSoftInputFromWindow(v.windowToken, 0)
                v.clearFocus()
                // Cancelling the debounce timer here stops the same keyword from being fetched a
                // second time after the immediate load.
                searchDebounceJob?.cancel()
                loadList(reset = true, allowWhileLoading = true)
                true
            } else {
                false
            }
        }

        installDismissKeyboardWhenTapOutsideSearch(view)
    }

    /**
     * 点击搜索框以外区域时隐藏键盘。
     * 返回 false，不消费触摸，以免截断 ACTION_DOWN。
     */
    private val dismissKeyboardIfTapOutsideSearch = View.OnTouchListener { _, event ->
        dismissSearchKeyboardIfTapOutside(event)
        // Returning false leaves the touch to the view's normal handling, so scrolling and clicks
        // still work.
        false
    }

    private fun installDismissKeyboardWhenTapOutsideSearch(root: View) {
        root.findViewById<View>(R.id.iv_mind_clip_1).setOnTouchListener(dismissKeyboardIfTapOutsideSearch)
        root.findViewById<View>(R.id.tv_market_title).setOnTouchListener(dismissKeyboardIfTapOutsideSearch)
        root.findViewById<View>(R.id.fl_search).setOnTouchListener(dismissKeyboardIfTapOutsideSearch)
        hsvTabs.setOnTouchListener(dismissKeyboardIfTapOutsideSearch)
        tabColumn.setOnTouchListener(dismissKeyboardIfTapOutsideSearch)
        swipe.setOnTouchListener(dismissKeyboardIfTapOutsideSearch)
        rv.setOnTouchListener(dismissKeyboardIfTapOutsideSearch)
        layoutEmpty.setOnTouchListener(dismissKeyboardIfTapOutsideSearch)
    }

    private fun dismissSearchKeyboardIfTapOutside(event: MotionEvent) {
        // Only ACTION_DOWN is checked, so each gesture is tested once and moves or lifts do
        // nothing.
        if (event.action != MotionEvent.ACTION_DOWN) return
        if (!etSearch.isFocused) return

        val r = Rect()
        // The global rect is in screen coordinates, the same space as rawX and rawY, which is why
        // raw values are compared here rather than view-local ones.
        etSearch.getGlobalVisibleRect(r)
        val x = event.rawX.toInt()
        val y = event.rawY.toInt()
        if (r.contains(x, y)) return

        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.hideSoftInputFromWindow(etSearch.windowToken, 0)
        etSearch.clearFocus()
    }

    override fun onResume() {
        super.onResume()
        // Reloads from page 1 on each resume, including the first display; allowWhileLoading
        // queues it if a request is already running.
        loadList(reset = true, allowWhileLoading = true)
    }

    /** 滚动监听，用于判断是否到底加载更多 */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Upward scrolls and zero deltas never trigger a load-more.
            if (dy <= 0) return
            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
            val lastVisible = layoutManager.findLastVisibleItemPosition()
            // Fires when the last item is visible. For example, with 20 items shown and position
            // 19 visible, page 2 is requested; the itemCount check stops an empty list from asking
            // for more.
            if (lastVisible >= adapter.itemCount - 1 && hasMorePages && !isLoading && adapter.itemCount > 0) {
                loadList(isLoadMore = true)
            }
        }
    }

    private fun buildTabs(root: View) {
        llTabs.removeAllViews()
        tabTextViews.clear()
        // 20dp in pixels; at density 3 this is 60px.
        val gap = (20 * resources.displayMetrics.density).toInt()
        TAB_TITLES.forEachIndexed { index, title ->
            val tv = TextView(requireContext()).apply {
                text = title
                textSize = 14f
                includeFontPadding = false
                // 不在 TextView 上消费触摸，点击标签时同样关闭键盘
                setOnTouchListener(dismissKeyboardIfTapOutsideSearch)
                setOnClickListener {
                    // Tapping the selected tab again does nothing, so no duplicate reload happens.
                    if (index == selectedTabIndex) return@setOnClickListener
                    selectedTabIndex = index
                    updateTabSelection()
                    scrollTabToVisible(index)
                    loadList(reset = true, allowWhileLoading = true)
                }
            }
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // The last tab gets no end margin, so no gap trails after it.
            if (index < TAB_TITLES.lastIndex) {
                lp.marginEnd = gap
            }
            llTabs.addView(tv, lp)
            tabTextViews.add(tv)
        }
        // Posted because the new tabs have no left or width until layout, and updateTabSelection
        // needs them to place the underline.
        llTabs.post { updateTabSelection() }
    }

    private fun updateTabSelection() {
        tabTextViews.forEachIndexed { i, tv ->
            applyTabStyle(tv, i == selectedTabIndex)
        }
        val selected = selectedTabIndex.takeIf { it in tabTextViews.indices } ?: return
        val tv = tabTextViews[selected]
        flUnderlineContainer.post {
            // The underline is 28dp wide and centred under the tab. At density 2, a tab with left
            // 100 and width 60 has its centre at 130, so the 56px line starts at 102; the clamp
            // keeps a narrow first tab from giving a negative margin.
            val underW = (28 * resources.displayMetrics.density).toInt()
            val tabCenter = tv.left + tv.width / 2
            val left = (tabCenter - underW / 2).coerceAtLeast(0)
            val lp = viewUnderline.layoutParams as FrameLayout.LayoutParams
            lp.width = underW
            lp.height = (2 * resources.displayMetrics.density).toInt()
            lp.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            lp.leftMargin = left
            viewUnderline.layoutParams = lp
            flUnderlineContainer.requestLayout()
        }
    }

    private fun applyTabStyle(tv: TextView, selected: Boolean) {
        tv.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (selected) R.color.market_text_tab_selected else R.color.market_text_secondary
            )
        )
        // From API 28 the weight can be given directly (600 and 500); older versions fall back to
        // bold and normal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            tv.typeface = Typeface.create(
                Typeface.SANS_SERIF,
                if (selected) 600 else 500,
                false
            )
        } else {
            tv.setTypeface(Typeface.SANS_SERIF, if (selected) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    private fun scrollTabToVisible(index: Int) {
        val tv = tabTextViews.getOrNull(index) ?: return
        hsvTabs.post {
            val center = tv.left + tv.width / 2
            // Example: a 1500px tab row in a 1000px viewport allows scrolls up to 500. A tab
            // centred at 1200 wants 700, which is clamped to 500.
            val maxScroll = (tabColumn.width - hsvTabs.width).coerceAtLeast(0)
            val target = (center - hsvTabs.width / 2).coerceIn(0, maxScroll)
            hsvTabs.smoothScrollTo(target, 0)
        }
    }

    private fun loadList(
        reset: Boolean = false,
        isPullRefresh: Boolean = false,
        isLoadMore: Boolean = false,
        allowWhileLoading: Boolean = false
    ) {
        if (isLoadMore && !hasMorePages) return
        // A plain call during a request, such as the reload after addAgent, ends here without
        // being queued.
        if (!isPullRefresh && !allowWhileLoading && !isLoadMore && isLoading) return
        // While a request is in flight every call stops here, whatever its flags; one allowed while
        // loading is kept and runs when that request ends. A pull refresh is closed at once so its
        // spinner does not stay open with no request behind it.
        if (isLoading) {
            if (isPullRefresh) swipe.finishRefresh(0)
            if (allowWhileLoading) reloadPending = true
            return
        }
        isLoading = true
        // For a reset the page is set to 1 before the request is sent; otherwise the request asks
        // for currentPage + 1.
        if (reset) currentPage = 1

        val pageToLoad = if (reset) 1 else currentPage + 1
        val categoryParam = if (selectedTabIndex == 0) null else TAB_TITLES[selectedTabIndex]
        // A blank or whitespace-only search box sends no keyword instead of an empty one.
        val kw = etSearch.text?.toString()?.trim().orEmpty().takeIf { it.isNotEmpty() }

        // isLoading is already true, so this hides the empty view while the request runs.
        updateEmptyState()
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val result = repository.fetchMarketList(pageToLoad, PAGE_SIZE, kw, categoryParam)

                if (result.isSuccess) {
                    val items = result.getOrNull().orEmpty()
                    if (reset) {
                        currentPage = 1
                        marketItems.clear()
                        marketItems.addAll(items)
                        // The adapter gets a copy, so later changes to marketItems do not reach
                        // the adapter's list directly.
                        adapter.submitList(marketItems.toList())
                    } else {
                        currentPage = pageToLoad
                        marketItems.addAll(items)
                        adapter.appendList(items)
                    }
                    // A full page means more may follow: 20 items keeps paging on and 13 stops it.
                    // A last page of exactly 20 costs one extra request that returns nothing.
                    hasMorePages = items.size >= PAGE_SIZE
                } else if (reset) {
                    currentPage = 1
                    marketItems.clear()
                    adapter.submitList(emptyList())
                    hasMorePages = false
                }
            } finally {
                // Runs on success, on failure and on cancellation, so isLoading cannot stay stuck
                // at true.
                isLoading = false
                if (isPullRefresh) {
                    swipe.finishRefresh()
                }
                updateEmptyState()
                // isActive blocks the queued reload once the view's scope is cancelled. The queued
                // reload reads the tab and keyword as they are now, so several calls made during
                // one request lead to a single fetch.
                if (reloadPending && isActive) {
                    reloadPending = false
                    loadList(reset = true, allowWhileLoading = true)
                }
            }
        }
    }

    private fun updateEmptyState() {
        // The empty view appears only when there are no items, no request is running and no pull
        // refresh is showing.
        layoutEmpty.visibility =
            if (marketItems.isEmpty() && !isLoading && !swipe.isRefreshing) View.VISIBLE else View.GONE
    }

    private fun addAgent(item: MarketAgentItem) {
        // Without a login token, the login screen opens and the agent is not added.
        if (!UserSessionManager.hasToken) {
            loginLauncher.launch(Intent(requireContext(), LoginActivity::class.java))
            return
        }
        val id = item.idString()
        if (id.isEmpty()) return
        viewLifecycleOwner.lifecycleScope.launch {
            val r = repository.addByAigcApp(id)
            if (r.isSuccess) {
                // After a successful add the list reloads from page 1; a failed add changes
                // nothing on screen.
                loadList(reset = true)
            }
        }
    }
}

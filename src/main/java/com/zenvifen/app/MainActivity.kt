/*
 * Hosts five bottom-navigation tabs, each a fragment kept under its own tag and switched by
 * hide/show rather than replaced, and overlays a slide-up folder action bar on the organize page.
 * Every tab change, whether at startup, after recreation, from a nav tap or from an intent extra,
 * runs openTab and then applySystemBarStyle with the same menu id. The overlay's two views live in
 * organizeDimView and organizeActionBarView: show adds both and returns early while the dim is
 * set, and hide clears both.
 */
package com.zenvifen.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment

import com.zenvifen.app.base.BaseActivity
import com.zenvifen.app.network.UnauthorizedSessionHandler
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : BaseActivity() {

    /**
     * Non-null only while the overlay is up; it serves as the guard that stops a second overlay
     * from being shown.
     */
    private var organizeDimView: View? = null
    private var organizeActionBarView: View? = null

    /**
     * The order sets the meaning of the EXTRA_NAVIGATE_TO_TAB index and the order in which a
     * recreated activity scans for the shown tab.
     */
    companion object {
        // index -> menu item id
        private val TAB_IDS = intArrayOf(
            R.id.nav_ai_record,
            R.id.nav_device,
            R.id.nav_organize,
            R.id.nav_market,
            R.id.nav_mine
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        val root = findViewById<View>(R.id.main)
        // Pads the root by the system bar insets, so content and the nav stay clear of the status
        // and navigation bars that edge-to-edge draws behind. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        val bottomNav = findViewById<BottomNavigationView>(R.id.bottom_nav)
        // 保持图标自身颜色，不做着色
        bottomNav.itemIconTintList = null
        // 布局完成后再统一文字字重
        bottomNav.post { normalizeBottomNavLabels(bottomNav) }

        if (savedInstanceState == null) {
            // 默认进入 AI 记录页
            bottomNav.selectedItemId = R.id.nav_ai_record
            // No item listener is attached yet, so the selection above does not open the tab; it
            // is opened here.
            openTab(R.id.nav_ai_record)
            applySystemBarStyle(R.id.nav_ai_record, root)
        } else {
            // After recreation the fragments are found again by tag, so they are reused, not added
            // twice. The nav restores its selection only after onCreate, so the tab to show is the
            // one whose fragment was left shown.
            val shownTab = TAB_IDS.firstOrNull { supportFragmentManager.findFragmentByTag(fragmentTag(it))?.isHidden == false }
                ?: R.id.nav_ai_record
            openTab(shownTab)
            applySystemBarStyle(shownTab, root)
        }

        // Returning true lets the nav mark the tapped item as selected.
        bottomNav.setOnItemSelectedListener { item ->
            openTab(item.itemId)
            applySystemBarStyle(item.itemId, root)
            // 每次切换后再统一一次
            bottomNav.post { normalizeBottomNavLabels(bottomNav) }
            true
        }

        // A recreated activity keeps the tab it showed; the intent's tab was opened when it was
        // first created.
        if (savedInstanceState == null) handleNavigateToTab(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleNavigateToTab(intent)
    }

    private fun handleNavigateToTab(intent: Intent?) {
        // A null intent or a missing extra gives -1, which the range check rejects. For example, 3
        // maps to nav_market.
        val tabIndex = intent?.getIntExtra(UnauthorizedSessionHandler.EXTRA_NAVIGATE_TO_TAB, -1) ?: -1
        if (tabIndex !in 0..TAB_IDS.lastIndex) return
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottom_nav)
        val root = findViewById<View>(R.id.main)
        // Setting the selection may also run the item listener. Repeating openTab is harmless
        // because the fragment is found again by tag.
        bottomNav.selectedItemId = TAB_IDS[tabIndex]
        openTab(TAB_IDS[tabIndex])
        applySystemBarStyle(TAB_IDS[tabIndex], root)
    }

    /**
     * 把底部 BottomNavigationView 内部所有 TextView 的字重统一设置为普通。
     */
    private fun normalizeBottomNavLabels(bottomNav: BottomNavigationView) {
        // The nav's first child holds the item views. If it is not a ViewGroup, nothing changes.
        val menuView = (bottomNav.getChildAt(0) as? ViewGroup) ?: return
        for (i in 0 until menuView.childCount) {
            val itemView = menuView.getChildAt(i)
            itemView.forEachTextView { tv -> normalizeLabel(tv) }
        }
    }

    /**
     * Depth-first over the view tree; the action runs on every TextView found under this view.
     */
    private fun View.forEachTextView(action: (TextView) -> Unit) {
        if (this is TextView) {
            action(this)
            return
        }
        if (this is ViewGroup) {
            for (idx in 0 until childCount) {
                getChildAt(idx).forEachTextView(action)
            }
        }
    }

    private fun normalizeLabel(tv: TextView?) {
        if (tv == null) return
        // 强制 Regular 字重，无论选中/未选中都保持相同
        tv.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        // Bold can also come from the paint's fake-bold flag, so that flag is cleared as well as
        // the typeface being reset.
        tv.paint.isFakeBoldText = false
    }

    private fun applySystemBarStyle(menuId: Int, root: View) {
        val isMine = menuId == R.id.nav_mine
        val isMarket = menuId == R.id.nav_market
        val isOrganize = menuId == R.id.nav_organize
        val isDevice = menuId == R.id.nav_device
        val isAiRecord = menuId == R.id.nav_ai_record
        // Each tab other than mine gets app_page_bg; white is used only for an id outside TAB_IDS.
        val targetColorRes = when {
            isMine -> R.color.mine_page_bg
            isMarket || isOrganize || isDevice || isAiRecord -> R.color.app_page_bg
            else -> R.color.white
        }
        val targetColor = ContextCompat.getColor(this, targetColorRes)

        root.setBackgroundColor(targetColor)
        // The root and the status bar share one colour. Status bar icons are set dark on every
        // tab.
        window.statusBarColor = targetColor

        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = true
    }

    /**
     * Restore, openTab and the hide loop all build tags here, so they always match. For example,
     * id 5 gives "main_tab_5".
     */
    private fun fragmentTag(menuId: Int): String = "main_tab_$menuId"

    /**
     * 标签切换：按 tag 复用已创建 Fragment，其它页签隐藏。
     */
    private fun openTab(menuId: Int) {
        val fm = supportFragmentManager
        val tag = fragmentTag(menuId)
        // The target is either the existing fragment or one added in this same transaction.
        var target = fm.findFragmentByTag(tag)
        val transaction = fm.beginTransaction()

        if (target == null) {
            target = newFragment(menuId)
            transaction.add(R.id.fragment_container, target, tag)
        }

        // 隐藏其它已存在的 tab 页
        for (id in TAB_IDS) {
            val t = fragmentTag(id)
            val f = fm.findFragmentByTag(t)
            // The identity check leaves the target out, and fragments not yet added are skipped.
            if (f != null && f !== target && f.isAdded) {
                transaction.hide(f)
            }
        }

        transaction.show(target)
        // Committed at once, so a tab opened again right after (the nav listener and
        // handleNavigateToTab both open it) is found by tag and not added twice.
        transaction.commitNow()
    }

    /**
     * Throws for any id outside the five tabs.
     */
    private fun newFragment(menuId: Int): Fragment = when (menuId) {
        R.id.nav_ai_record -> AIRecordFragment()
        R.id.nav_device -> DeviceFragment()
        R.id.nav_organize -> OrganizeFragment()
        R.id.nav_market -> MarketFragment()
        R.id.nav_mine -> MineFragment()
        else -> throw IllegalStateException("Unknown tab $menuId")
    }

    /**
     * Adds two views to the root ConstraintLayout: a transparent full-screen dim that catches taps
     * outside the bar, and an action bar pinned to the bottom at the nav's height. The bar's
     * elevation (12dp) is above the dim's (10dp), so it stays on top and receives the rename,
     * disband and details taps.
     */
    fun showOrganizeFolderSelectionOverlay(
        onDismissOverlay: () -> Unit,
        onRename: () -> Unit,
        onDisband: () -> Unit,
        onDetails: () -> Unit
    ) {
        val root = findViewById<ConstraintLayout>(R.id.main)
        // While an overlay is up, a second call does nothing and the first call's callbacks stay
        // in effect.
        if (organizeDimView != null) return

        val dim = View(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            setOnClickListener {
                // The caller is notified before the views are removed.
                onDismissOverlay()
                hideOrganizeFolderSelectionOverlay()
            }
            layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
            ).apply {
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            }
            // Converts dp to px; at density 3 this is 30px.
            elevation = resources.displayMetrics.density * 10f
        }

        // 挂到 Activity 根布局
        val actionBar = LayoutInflater.from(this).inflate(
            R.layout.view_organize_folder_action_bar,
            root,
            false
        )
        val barHeightPx = resources.getDimensionPixelSize(R.dimen.bottom_nav_height)
        actionBar.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
            barHeightPx
        ).apply {
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        }
        actionBar.elevation = resources.displayMetrics.density * 12f

        actionBar.findViewById<View>(R.id.col_rename).setOnClickListener { onRename() }
        actionBar.findViewById<View>(R.id.col_disband).setOnClickListener { onDisband() }
        actionBar.findViewById<View>(R.id.col_details).setOnClickListener { onDetails() }

        root.addView(dim)
        root.addView(actionBar)
        organizeDimView = dim
        organizeActionBarView = actionBar
        actionBar.bringToFront()
        root.requestLayout()
        // Posted so it runs after layout. The bar starts one bar-height below its place and slides
        // up over 250ms.
        actionBar.post {
            actionBar.translationY = barHeightPx.toFloat()
            actionBar.animate()
                .translationY(0f)
                .setDuration(250)
                .start()
        }
    }

    /**
     * Slides the bar down by its own height over 200ms, then removes the bar and the dim when the
     * animation ends.
     */
    fun hideOrganizeFolderSelectionOverlay() {
        val root = findViewById<ViewGroup>(R.id.main)
        val bar = organizeActionBarView
        val dim = organizeDimView

        if (bar != null && bar.parent == root) {
            // A bar that has not been measured has height 0, so the distance is kept at no less
            // than 1px.
            val endY = bar.height.coerceAtLeast(1).toFloat()
            bar.animate()
                .translationY(endY)
                .setDuration(200)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Each parent check avoids removing a view that is no longer in root.
                        if (bar.parent == root) root.removeView(bar)
                        if (dim != null && dim.parent == root) root.removeView(dim)
                    }
                })
                .start()
        } else {
            // With no bar in root there is nothing to animate, so an attached dim is removed at
            // once.
            if (bar != null && bar.parent == root) root.removeView(bar)
            if (dim != null && dim.parent == root) root.removeView(dim)
        }

        // The fields are cleared before the slide-out ends, so a new show can run while the old
        // views are still leaving.
        organizeDimView = null
        organizeActionBarView = null
    }

}

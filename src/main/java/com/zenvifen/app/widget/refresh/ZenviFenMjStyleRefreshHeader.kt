/*
 * Sets up a ClassicsHeader from the SmartRefreshLayout library with app string resources,
 * Translate spinner style, app colors and no last-refresh time. It then changes one state: on
 * RefreshReleased it shows its own title and hides the arrow, and every other state goes to the
 * superclass handling.
 */
package com.zenvifen.app.widget.refresh

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.zenvifen.app.R
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.constant.SpinnerStyle

/**
 * 下拉刷新头部：使用 **Translate** 样式，释放后显示单独的提示文案并隐藏箭头。
 */
class ZenviFenMjStyleRefreshHeader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ClassicsHeader(context, attrs) {

    /**
     * This init block runs after the ClassicsHeader constructor, so these values replace anything
     * that constructor set.
     */
    init {
        mTextPulling = context.getString(R.string.pull_refresh_idle)
        mTextRelease = context.getString(R.string.pull_refresh_release)
        mTextRefreshing = context.getString(R.string.pull_refresh_refreshing)
        mTextFinish = context.getString(R.string.pull_refresh_finish)
        mTextFailed = context.getString(R.string.pull_refresh_failed)
        setEnableLastTime(false)
        setSpinnerStyle(SpinnerStyle.Translate)
        setPrimaryColor(ContextCompat.getColor(context, R.color.app_page_bg))
        setAccentColor(ContextCompat.getColor(context, R.color.market_text_secondary))
    }

    override fun onStateChanged(refreshLayout: RefreshLayout, oldState: RefreshState, newState: RefreshState) {
        // The superclass is not called for RefreshReleased, so only the title text and arrow
        // visibility set here change in that state.
        if (newState == RefreshState.RefreshReleased) {
            mTitleText.text = context.getString(R.string.pull_refresh_will_refresh)
            mArrowView.visibility = View.GONE
        } else {
            super.onStateChanged(refreshLayout, oldState, newState)
        }
    }
}

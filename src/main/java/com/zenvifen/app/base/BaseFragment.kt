/*
 * The layout id goes to Fragment's constructor, which inflates it; onViewCreated then hands the
 * view to initView, which does nothing unless a subclass overrides it.
 */
package com.zenvifen.app.base

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/** 以布局 id 创建视图的 Fragment 基类；视图创建后调用 [initView]。 */
abstract class BaseFragment(@LayoutRes layoutId: Int) : Fragment(layoutId) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view, savedInstanceState)
    }

    open fun initView(view: View, savedInstanceState: Bundle?) {}
}

/*
 * Sets up shared state when the process starts: it stores the application context first, then
 * makes ZenviFenMjStyleRefreshHeader the default header for every SmartRefreshLayout.
 */
package com.zenvifen.app.app

import android.app.Application
import com.zenvifen.app.widget.refresh.ZenviFenMjStyleRefreshHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class ZenvifenApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AppGlobals.init(this)
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, _ ->
            ZenviFenMjStyleRefreshHeader(context)
        }
    }
}

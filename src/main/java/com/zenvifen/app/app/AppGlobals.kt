/*
 * Process-wide holder for the application context; init stores applicationContext, so passing an
 * Activity does not keep that Activity alive.
 */
package com.zenvifen.app.app

import android.content.Context

/** Application 级单例，持有 application context。 */
object AppGlobals {
    lateinit var appContext: Context
        private set

    fun init(context: Context) {
        appContext = context.applicationContext
    }
}

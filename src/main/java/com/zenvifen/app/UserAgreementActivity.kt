/*
 * Shows a document screen with a back button, a title and text read from an assets file, with
 * light status-bar icons on white and bottom padding for the navigation bar. Every constructor
 * parameter has a default, which gives the class the no-argument constructor the framework needs.
 * PrivacyPolicyActivity passes its own layout, title and asset through the same constructor.
 */
package com.zenvifen.app

import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.zenvifen.app.base.BaseActivity

/**
 * 用户协议：标题、正文（assets/user_agreement.txt）与返回；隐私政策页以自己的布局、标题与正文复用它。
 */
open class UserAgreementActivity(
    private val layoutId: Int = R.layout.activity_user_agreement,
    private val titleId: Int = R.string.user_agreement_title,
    private val contentAsset: String = "user_agreement.txt",
) : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
        window.statusBarColor = getColor(android.R.color.white)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_container)) { view, insets ->
            val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val tap = insets.getInsets(WindowInsetsCompat.Type.tappableElement())
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, maxOf(nav.bottom, tap.bottom))
            insets
        }

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_nav_title).setText(titleId)
        // The whole asset is read on the main thread into one string; use closes the reader, and a
        // missing file makes assets.open throw.
        findViewById<TextView>(R.id.tv_content).text =
            assets.open(contentAsset).bufferedReader().use { it.readText() }
    }
}

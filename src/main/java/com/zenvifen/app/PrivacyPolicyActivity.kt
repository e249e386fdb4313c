package com.zenvifen.app

import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.zenvifen.app.base.BaseActivity

/**
 * 隐私政策：标题、正文（assets/privacy_policy.txt）与返回。
 */
class PrivacyPolicyActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
        window.statusBarColor = getColor(android.R.color.white)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_container)) { view, insets ->
            val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val tap = insets.getInsets(WindowInsetsCompat.Type.tappableElement())
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, maxOf(nav.bottom, tap.bottom))
            insets
        }

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_nav_title).setText(R.string.privacy_policy_title)
        findViewById<TextView>(R.id.tv_content).text =
            assets.open("privacy_policy.txt").bufferedReader().use { it.readText() }
    }
}

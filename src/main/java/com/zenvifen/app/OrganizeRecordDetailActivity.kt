/*
 * Shows one record's title and body, passed as Intent extras built by createIntent, on a white
 * status bar with dark icons. A back button finishes the screen. The body is set exactly as given,
 * with no formatting. A blank title falls back to a string resource only in the navigation bar,
 * while the detail title view still shows the blank text.
 */
package com.zenvifen.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.view.WindowInsetsControllerCompat

import com.zenvifen.app.base.BaseActivity

/**
 * 文件夹内记录详情（正文按纯文本显示，不解析 Markdown）。
 */
class OrganizeRecordDetailActivity : BaseActivity() {

    companion object {
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_BODY = "body"

        fun createIntent(context: Context, title: String, body: String): Intent =
            Intent(context, OrganizeRecordDetailActivity::class.java).apply {
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_BODY, body)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_organize_record_detail)

        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
        window.statusBarColor = getColor(android.R.color.white)

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        // Missing extras become empty strings, so an Intent built without createIntent shows an
        // empty page instead of failing.
        val titleText = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val bodyText = intent.getStringExtra(EXTRA_BODY).orEmpty()

        findViewById<TextView>(R.id.tv_nav_title).text =
            titleText.ifBlank { getString(R.string.organize_record_detail_default_title) }
        findViewById<TextView>(R.id.tv_detail_title).text = titleText
        findViewById<TextView>(R.id.tv_detail_body).text = bodyText
    }
}

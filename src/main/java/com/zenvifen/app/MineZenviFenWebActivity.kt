/*
 * Shows a static page with a copy-link button and shifts the content down so the slogan's vertical
 * center lines up with the middle of the scroll viewport. A layout-change listener and an initial
 * post both run the same sync. The sync measures the scroll view, hero image and slogan, then sets
 * the top padding of the inner layout. The padding is written only when it changes, so the
 * relayout it causes does not repeat without end.
 */
package com.zenvifen.app

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.widget.NestedScrollView

import com.zenvifen.app.base.BaseActivity

import kotlin.math.roundToInt

/**
 * 站点页：展示文案与站点链接，可复制到剪贴板。
 */
class MineZenviFenWebActivity : BaseActivity() {

    /**
     * Assigned in onCreate; the sync returns early while it is still null.
     */
    private var nsvZenvifenWeb: NestedScrollView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mine_zenvifen_web)
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
        window.statusBarColor = getColor(android.R.color.white)

        nsvZenvifenWeb = findViewById(R.id.nsv_zenvifen_web)

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }

        findViewById<TextView>(R.id.btn_copy_link).setOnClickListener {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // The clip gets a plain-text label together with the fixed link from the companion
            // object.
            cm.setPrimaryClip(ClipData.newPlainText("zenvifen_web", WEB_URL))
            Toast.makeText(
                this,
                getString(R.string.mine_zenvifen_web_copy_success),
                Toast.LENGTH_SHORT,
            ).show()
        }

        // Re-centers after every layout pass, for example after a resize. The padding change
        // itself causes another pass, which stops at the equality check below.
        nsvZenvifenWeb?.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            syncSloganVerticalCenterWithViewport()
        }
        // Posting waits until after the first layout, because view heights are zero before
        // measuring.
        nsvZenvifenWeb?.post { syncSloganVerticalCenterWithViewport() }
    }

    /**
     * 用内层顶部 padding 使标语的垂直中心对齐视口中心；
     * 空间不足时 padding 为 0，内容自然从上排下。
     */
    private fun syncSloganVerticalCenterWithViewport() {
        val scroll = nsvZenvifenWeb ?: return
        val inner = findViewById<LinearLayout>(R.id.layout_zenvifen_web_inner)
        val hero = findViewById<ImageView>(R.id.iv_zenvifen_web_hero)
        val slogan = findViewById<TextView>(R.id.tv_zenvifen_web_slogan)
        val viewport = scroll.height - scroll.paddingTop - scroll.paddingBottom
        val heroH = hero.height
        val sloganH = slogan.height
        // Skips the sync until all three views have real sizes, so an unmeasured view never yields
        // a bogus padding.
        if (viewport <= 0 || heroH <= 0 || sloganH <= 0) return
        val density = resources.displayMetrics.density
        // Converts dp to pixels; 28dp at density 3 gives 84px.
        val gap = (HERO_SLOGAN_GAP_DP * density).roundToInt()
        // Hero, gap and half the slogan sit above the slogan's center. For example, a viewport of
        // 2000, hero 600, gap 84 and slogan 100 give 1000-600-84-50=266. A taller hero makes the
        // value negative, which is clamped to 0.
        val padTop = (viewport / 2.0f - heroH - gap - sloganH / 2.0f).roundToInt().coerceAtLeast(0)
        // Writing only on change avoids a setPadding, and the relayout it triggers, on every pass.
        if (inner.paddingTop != padTop) {
            inner.setPadding(
                inner.paddingLeft,
                padTop,
                inner.paddingRight,
                inner.paddingBottom,
            )
        }
    }

    companion object {
        private const val WEB_URL = "https://brand-site.example"

        /** 英雄图与标语之间的间距（dp）。 */
        private const val HERO_SLOGAN_GAP_DP = 28f
    }
}

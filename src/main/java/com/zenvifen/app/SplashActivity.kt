/*
 * Shows the system splash screen and a layout, then opens MainActivity with a fade after a short
 * fixed delay on the main looper and finishes itself. The pending jump is a single Runnable. It is
 * removed on back press and in onDestroy, so it does not run after the activity is destroyed.
 */
package com.zenvifen.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.activity.OnBackPressedCallback
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.zenvifen.app.base.BaseActivity

/**
 * 启动页：安装系统 [SplashScreen]，停留 [SPLASH_DISPLAY_MS] 后进入 [MainActivity]。
 */
class SplashActivity : BaseActivity() {

    private val handler = Handler(Looper.getMainLooper())
    private val goMain = Runnable {
        // Skips the jump if the activity is already finishing by some other path when the runnable
        // fires.
        if (isFinishing) return@Runnable
        startActivity(Intent(this, MainActivity::class.java))
        @Suppress("DEPRECATION")
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so that the splash screen is installed before the
        // activity's own setup runs.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_splash)

        val copyright = findViewById<TextView>(R.id.splash_copyright)
        val bottomExtraPx =
            resources.getDimensionPixelSize(R.dimen.splash_copyright_bottom_extra)
        ViewCompat.setOnApplyWindowInsetsListener(copyright) { v, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                sys.left,
                v.paddingTop,
                sys.right,
                sys.bottom + bottomExtraPx,
            )
            insets
        }

        // 返回时取消跳转并直接关闭启动页。
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    handler.removeCallbacks(goMain)
                    finish()
                }
            },
        )

        handler.postDelayed(goMain, SPLASH_DISPLAY_MS)
    }

    override fun onDestroy() {
        // Removing the callback here keeps the runnable from starting MainActivity after the
        // splash activity has been destroyed, for example after a configuration change.
        handler.removeCallbacks(goMain)
        super.onDestroy()
    }

    private companion object {
        private const val SPLASH_DISPLAY_MS = 800L
    }
}

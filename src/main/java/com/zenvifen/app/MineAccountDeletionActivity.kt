/*
 * Shows the account deletion notice with a back button and a confirm button. Confirming while
 * UserSessionManager.hasToken is true opens a dialog; accepting it disables both buttons, waits
 * one second in a lifecycle-bound coroutine, calls UserSessionManager.logout and returns to
 * MainActivity, finishing this screen. Without a token, confirm just closes the page.
 */
package com.zenvifen.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton

import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope

import com.zenvifen.app.base.BaseActivity
import com.zenvifen.app.data.session.UserSessionManager

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 「注销账号」说明页。确认后约 1s 退出登录并回到主页。
 */
class MineAccountDeletionActivity : BaseActivity() {
    private lateinit var btnBack: ImageButton
    private lateinit var btnConfirm: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mine_account_deletion)

        WindowInsetsControllerCompat(window, window.decorView)
            .isAppearanceLightStatusBars = true
        window.statusBarColor = getColor(android.R.color.white)

        val root = findViewById<View>(R.id.account_deletion_root)
        // Pads the root's bottom by the larger of the navigation-bar and tappable-element insets
        // and keeps the other padding; for example, 48 px and 0 px give 48 px. The insets are
        // returned unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val tap = insets.getInsets(WindowInsetsCompat.Type.tappableElement())
            val pad = maxOf(navBars.bottom, tap.bottom)
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, pad)
            insets
        }

        btnBack = findViewById(R.id.btn_back)
        btnConfirm = findViewById(R.id.btn_confirm_deletion)

        btnBack.setOnClickListener { finish() }
        btnConfirm.setOnClickListener { onConfirmTapped() }
    }

    private fun onConfirmTapped() {
        if (!UserSessionManager.hasToken) {
            finish()
            return
        }
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.mine_delete_account_confirm))
            .setNegativeButton(getString(R.string.mine_logout_cancel), null)
            .setPositiveButton(getString(R.string.mine_logout_confirm)) { _, _ ->
                performAccountDeletion()
            }
            .show()
    }

    /**
     * 禁用按钮，约 1 秒后清除本地会话并退到主页。
     */
    private fun performAccountDeletion() {
        // Runs in lifecycleScope, so if the activity is destroyed during the delay the coroutine
        // is cancelled and logout is not called.
        lifecycleScope.launch {
            // Disabling both buttons blocks a second confirmation or the on-screen back button
            // during the wait; the system back action is not covered.
            setUiEnabled(false)
            delay(1000)
            UserSessionManager.logout()
            setUiEnabled(true)
            val intent = Intent(this@MineAccountDeletionActivity, MainActivity::class.java)
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task has the screens
            // above it removed and receives the intent through onNewIntent instead of being
            // recreated.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)
            finish()
        }
    }

    private fun setUiEnabled(enabled: Boolean) {
        btnBack.isEnabled = enabled
        btnConfirm.isEnabled = enabled
    }
}

/*
 * Builds the about screen. It fills the version label from package info and wires rows that open
 * the agreement and privacy screens, copy a contact string to the clipboard, and view the ICP
 * filing site. Taps on the main illustration feed a counter in logoTapCount, and resetTapRunnable
 * is posted on uiHandler to zero it after a pause. Reaching the target opens a numeric code
 * dialog; a matching entry stores a flag in private shared preferences. From then on any single
 * tap goes straight to the environment dialog, which writes APIEnvironment.current.
 */
package com.zenvifen.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.view.WindowInsetsControllerCompat

import com.zenvifen.app.base.BaseActivity
import com.zenvifen.app.data.session.UserSessionManager
import com.zenvifen.app.network.APIEnvironment

/**
 * 「关于我们」：应用信息、隐私政策与协议、联系我们、工信部 ICP 备案、返回。
 * 主视觉插画区连续点击若干次（见 [TAP_TARGET]）即弹出填写 2026 的对话框；密码正确后记入本机偏好，
 * 之后再次「连点」仅打开环境切换（密码不再弹出）。已登录用户不可触发。
 */
class MineAboutUsActivity : BaseActivity() {

    companion object {
        private const val PREF_NAME = "mine_about_secret"
        /**
         * Written only after a correct code is entered; once true, handleLogoSecretTap skips tap
         * counting entirely.
         */
        private const val KEY_ENV_UNLOCKED = "app_api_environment_switch_unlock_completed"
        private const val EXPECTED_CODE = "2026"
        private const val TAP_TARGET = 5
        /** 两次点击间隔超过该时间则从第一次重新计数 */
        private const val TAP_RESET_MS = 1250L
        private const val ICP_URL = "https://beian.miit.gov.cn/"
    }

    /**
     * Bound to the main looper, so the reset runnable runs on the same thread as the click
     * listeners that change logoTapCount and needs no synchronization.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    private var logoTapCount = 0
    /**
     * A single shared Runnable instance, so removeCallbacks cancels exactly the reset posted by
     * the previous tap.
     */
    private val resetTapRunnable = Runnable { logoTapCount = 0 }

    /**
     * Read fresh from preferences on every tap, so a flag written by the code dialog takes effect
     * on the next tap without restarting the activity.
     */
    private val hasCompletedEnvUnlock: Boolean
        get() = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENV_UNLOCKED, false)

    private fun setCompletedEnvUnlock() {
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // the immediate presentEnvironmentSwitcher call and later taps already see the unlock.
        getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ENV_UNLOCKED, true).apply()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mine_about_us)

        // Dark status bar icons, so they stay visible on the white bar set below.
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
        window.statusBarColor = getColor(android.R.color.white)

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }

        findViewById<ImageView>(R.id.iv_about_main_logo).setOnClickListener {
            handleLogoSecretTap()
        }

        findViewById<TextView>(R.id.tv_about_version).text = appVersionText()

        findViewById<View>(R.id.row_about_user_agreement).setOnClickListener {
            startActivity(Intent(this, UserAgreementActivity::class.java))
        }
        findViewById<View>(R.id.row_about_privacy).setOnClickListener {
            startActivity(Intent(this, PrivacyPolicyActivity::class.java))
        }
        findViewById<View>(R.id.row_about_contact).setOnClickListener {
            // Copies the contact string resource under the label "contact" and confirms with a
            // short toast; nothing is opened.
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(
                ClipData.newPlainText(
                    "contact",
                    getString(R.string.mine_about_contact_clip_url)
                )
            )
            Toast.makeText(this, getString(R.string.mine_about_link_copied), Toast.LENGTH_SHORT).show()
        }
        findViewById<View>(R.id.row_about_icp).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ICP_URL)))
        }
    }

    override fun onDestroy() {
        // Cancels a reset still pending from a recent tap, so it does not run on the main looper
        // after the activity is destroyed.
        uiHandler.removeCallbacks(resetTapRunnable)
        super.onDestroy()
    }

    /**
     * 已登录时不响应；已解锁过则直接打开环境切换，否则累计连点次数，达到目标后弹出密码框。
     */
    private fun handleLogoSecretTap() {
        // Checked before anything else, so while a token is present taps neither count nor open
        // any dialog.
        if (UserSessionManager.hasToken) return
        if (hasCompletedEnvUnlock) {
            presentEnvironmentSwitcher()
            return
        }
        // Cancels the previous tap's pending reset, so the pause window restarts from this tap.
        // For example, taps 1250 ms apart or less count 1, 2, 3, 4, and the fifth opens the
        // dialog; a gap over 1250 ms lets the reset fire, so the next tap counts as 1.
        uiHandler.removeCallbacks(resetTapRunnable)
        logoTapCount++
        if (logoTapCount >= TAP_TARGET) {
            // Zeroed before the dialog is shown and no reset is posted, so after a cancel or a
            // wrong code the full tap sequence is needed again.
            logoTapCount = 0
            showUnlockCodeDialog()
        } else {
            uiHandler.postDelayed(resetTapRunnable, TAP_RESET_MS)
        }
    }

    private fun showUnlockCodeDialog() {
        val edit = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            gravity = Gravity.CENTER
            setTextSize(20f)
            hint = ""
        }
        AlertDialog.Builder(this)
            .setView(edit)
            .setCancelable(true)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                val t = edit.text?.toString()?.trim() ?: ""
                // The input is trimmed first, so surrounding spaces still match. A wrong code only
                // shows a toast, and the dialog closes because the positive button dismisses it.
                if (t != EXPECTED_CODE) {
                    Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // The flag is saved before the switcher opens, so later taps skip the code even if
                // that dialog is cancelled.
                setCompletedEnvUnlock()
                presentEnvironmentSwitcher()
            }
            .show()
    }

    private fun presentEnvironmentSwitcher() {
        // Captured once for the message; the button handlers re-read APIEnvironment.current, so
        // they compare against the value at click time.
        val current = APIEnvironment.current
        AlertDialog.Builder(this)
            .setTitle("切换接口环境")
            .setMessage("当前：${current.displayName}")
            .setPositiveButton("生产环境") { _, _ ->
                if (APIEnvironment.current == APIEnvironment.PRODUCTION) {
                    Toast.makeText(this, "当前已是生产环境", Toast.LENGTH_SHORT).show()
                } else {
                    APIEnvironment.current = APIEnvironment.PRODUCTION
                    Toast.makeText(this, "已切换至生产环境", Toast.LENGTH_SHORT).show()
                }
            }
            .setNeutralButton("测试环境") { _, _ ->
                if (APIEnvironment.current == APIEnvironment.DEVELOPMENT) {
                    Toast.makeText(this, "当前已是测试环境", Toast.LENGTH_SHORT).show()
                } else {
                    APIEnvironment.current = APIEnvironment.DEVELOPMENT
                    Toast.makeText(this, "已切换至测试环境", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Reads versionName through the API 33 flags overload or the older int overload. An exception
     * or a null name, after trimming, becomes empty and selects the unknown-version string instead
     * of the format string.
     */
    private fun appVersionText(): String {
        val v = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val pi = packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0L)
                )
                pi.versionName
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0).versionName
            }
        } catch (_: Exception) {
            null
        }?.trim().orEmpty()
        return if (v.isNotEmpty()) {
            getString(R.string.mine_about_app_version_format, v)
        } else {
            getString(R.string.mine_about_app_version_unknown)
        }
    }
}

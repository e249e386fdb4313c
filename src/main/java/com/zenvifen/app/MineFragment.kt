/*
 * Shows the "mine" tab: the user's display name, a login or logout action, menu rows that open
 * other screens, and a banner whose content and height follow the AI quota state. initView binds
 * views and click handlers and starts the banner in the logged-out state. onResume and a
 * successful login result both run the same three refreshes: name, server profile and quota. Every
 * branch keys off UserSessionManager.hasToken. The profile fetch writes back into
 * UserSessionManager.currentUser before the name is redrawn, and quota results all pass through
 * applyQuotaBannerMode, which is the one method that switches the banner's views.
 */
package com.zenvifen.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.activity.result.contract.ActivityResultContracts
import com.zenvifen.app.base.BaseFragment
import com.zenvifen.app.data.model.AIQuotaBalanceResult
import com.zenvifen.app.data.model.forLocalStorageAfterServerProfile
import com.zenvifen.app.data.session.UserSessionManager
import com.zenvifen.app.repository.UserRepository
import kotlinx.coroutines.launch

class MineFragment : BaseFragment(R.layout.fragment_mine) {
    companion object {
        /**
         * Totals used when the server leaves a denominator null, so the quota text and progress
         * still have a base.
         */
        private const val QUOTA_MONTHLY_TOTAL_FALLBACK = 800
        private const val QUOTA_PAID_TOTAL_FALLBACK = 500
        /**
         * Banner heights in dp, turned into pixels by getDp: one height for the single-line tip
         * and a taller one for the two-row quota detail.
         */
        private const val TIP_BANNER_SIMPLE_HEIGHT_DP = 82
        private const val TIP_BANNER_DETAIL_HEIGHT_DP = 174
    }

    private val userRepository = UserRepository()
    /**
     * These view fields are null until initView runs, so every use goes through ?. and a missing
     * view is skipped without error.
     */
    private var tvLoginStatus: TextView? = null
    private var layoutTipBanner: ConstraintLayout? = null
    private var tvTip: TextView? = null
    private var ivBannerDecor: ImageView? = null
    private var layoutQuotaDetail: LinearLayout? = null
    private var progressMonthly: ProgressBar? = null
    private var progressPaid: ProgressBar? = null
    private var tvQuotaMonthly: TextView? = null
    private var tvQuotaPaid: TextView? = null
    /**
     * Registered as a property initializer so it exists before the fragment starts. Only RESULT_OK
     * triggers the refreshes; a cancelled login leaves the screen unchanged.
     */
    private val loginLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                refreshLoginStatus()
                refreshProfileFromServerIfNeeded()
                refreshQuotaIfNeeded()
            }
        }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        tvLoginStatus = view.findViewById(R.id.tv_login_status)
        layoutTipBanner = view.findViewById(R.id.layout_tip_banner)
        tvTip = view.findViewById(R.id.tv_tip)
        ivBannerDecor = view.findViewById(R.id.iv_banner_decor)
        layoutQuotaDetail = view.findViewById(R.id.layout_quota_detail)
        progressMonthly = view.findViewById(R.id.progress_monthly)
        progressPaid = view.findViewById(R.id.progress_paid)
        tvQuotaMonthly = view.findViewById(R.id.tv_quota_monthly)
        tvQuotaPaid = view.findViewById(R.id.tv_quota_paid)
        val ivAvatar = view.findViewById<View>(R.id.iv_avatar)
        val layoutSectionAuth = view.findViewById<View>(R.id.layout_section_auth)
        val layoutRowBasicInfo = view.findViewById<View>(R.id.layout_row_basic_info)
        val layoutRowAboutUs = view.findViewById<View>(R.id.layout_row_about_us)
        val layoutRowPersonalization = view.findViewById<View>(R.id.layout_row_personalization)
        val layoutRowZenvifenWeb = view.findViewById<View>(R.id.layout_row_zenvifen_web)

        // The avatar reacts only when logged out; a tap while logged in does nothing.
        ivAvatar.setOnClickListener {
            if (!UserSessionManager.hasToken) {
                openLogin()
            }
        }
        // Basic info and personalization need a token and fall back to login, while the about-us
        // and web rows open either way.
        layoutRowBasicInfo.setOnClickListener {
            if (UserSessionManager.hasToken) {
                startActivity(Intent(requireContext(), MineBasicInfoActivity::class.java))
            } else {
                openLogin()
            }
        }
        layoutRowAboutUs.setOnClickListener {
            startActivity(Intent(requireContext(), MineAboutUsActivity::class.java))
        }
        layoutRowPersonalization.setOnClickListener {
            if (UserSessionManager.hasToken) {
                startActivity(Intent(requireContext(), MinePersonalizationActivity::class.java))
            } else {
                openLogin()
            }
        }
        layoutRowZenvifenWeb.setOnClickListener {
            startActivity(Intent(requireContext(), MineZenviFenWebActivity::class.java))
        }
        // 登录/退出行点整块都可点
        layoutSectionAuth.setOnClickListener {
            if (UserSessionManager.hasToken) {
                showLogoutConfirmDialog()
            } else {
                openLogin()
            }
        }
        // The banner always starts as NotLoggedIn here, even when a token exists; onResume then
        // replaces it with Loading and the fetched state.
        refreshLoginStatus()
        applyQuotaBannerMode(QuotaBannerMode.NotLoggedIn)
    }

    /**
     * The name is drawn first from the cached user, then the profile and quota requests update it
     * asynchronously.
     */
    override fun onResume() {
        super.onResume()
        refreshLoginStatus()
        refreshProfileFromServerIfNeeded()
        refreshQuotaIfNeeded()
    }

    private fun openLogin() {
        loginLauncher.launch(Intent(requireContext(), LoginActivity::class.java))
    }

    /**
     * Builds the name from the first non-blank of name, username and tel, falling back to the
     * literal "用户". For example, a blank name and username "u1" shows "u1". The action label is
     * looked up from the view on each call because it has no field.
     */
    private fun refreshLoginStatus() {
        val name = if (UserSessionManager.hasToken) {
            UserSessionManager.currentUser?.name?.takeIf { it.isNotBlank() }
                ?: UserSessionManager.currentUser?.username?.takeIf { it.isNotBlank() }
                ?: UserSessionManager.currentUser?.tel?.takeIf { it.isNotBlank() }
                ?: "用户"
        } else {
            getString(R.string.mine_not_logged_in)
        }
        tvLoginStatus?.text = name
        view?.findViewById<TextView>(R.id.tv_auth_action)?.text =
            if (UserSessionManager.hasToken) {
                getString(R.string.mine_menu_logout)
            } else {
                getString(R.string.mine_menu_login_now)
            }
    }

    private fun showLogoutConfirmDialog() {
        // Returns early when detached, because requireContext would throw.
        if (context == null) return
        AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.mine_logout_confirm_message))
            .setNegativeButton(getString(R.string.mine_logout_cancel), null)
            .setPositiveButton(getString(R.string.mine_logout_confirm)) { _, _ ->
                UserSessionManager.logout()
                // After logout, the name and banner are redrawn at once instead of waiting for
                // onResume.
                refreshLoginStatus()
                applyQuotaBannerMode(QuotaBannerMode.NotLoggedIn)
            }
            .show()
    }

    /**
     * 有 token 时从服务端拉取用户资料并写回 [UserSessionManager.currentUser]。
     */
    private fun refreshProfileFromServerIfNeeded() {
        // Without a token there is nothing to fetch, so only the local name is redrawn.
        if (!UserSessionManager.hasToken) {
            refreshLoginStatus()
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // On success the remote profile is merged with the current local user before it is
            // stored. On failure currentUser stays as it was, and refreshLoginStatus runs in both
            // cases.
            userRepository.fetchUserByUserId().onSuccess { remote ->
                UserSessionManager.currentUser = remote.forLocalStorageAfterServerProfile(
                    UserSessionManager.currentUser,
                )
            }
            refreshLoginStatus()
        }
    }

    private fun refreshQuotaIfNeeded() {
        if (!UserSessionManager.hasToken) {
            applyQuotaBannerMode(QuotaBannerMode.NotLoggedIn)
            return
        }
        // Loading is shown synchronously, before the request starts.
        applyQuotaBannerMode(QuotaBannerMode.Loading)
        viewLifecycleOwner.lifecycleScope.launch {
            userRepository.fetchQuotaBalance()
                .onSuccess { quotaBalance ->
                    if (quotaBalance == null) {
                        applyQuotaBannerMode(QuotaBannerMode.LoadFailed)
                        return@onSuccess
                    }
                    // A null deviceCount counts as 0, so the result shows NoDevice; a count of 2
                    // shows the Detail view.
                    if ((quotaBalance.deviceCount ?: 0) > 0) {
                        applyQuotaBannerMode(QuotaBannerMode.Detail(quotaBalance))
                    } else {
                        applyQuotaBannerMode(QuotaBannerMode.NoDevice)
                    }
                }
                .onFailure {
                    applyQuotaBannerMode(QuotaBannerMode.LoadFailed)
                }
        }
    }

    /**
     * Each branch sets the tip, detail and decor visibility together so no earlier mode leaks
     * through. The decor image shows only for NotLoggedIn and NoDevice.
     */
    private fun applyQuotaBannerMode(mode: QuotaBannerMode) {
        when (mode) {
            QuotaBannerMode.NotLoggedIn -> {
                tvTip?.visibility = View.VISIBLE
                layoutQuotaDetail?.visibility = View.GONE
                ivBannerDecor?.visibility = View.VISIBLE
                tvTip?.text = getString(R.string.mine_not_logged_in)
                updateTipBannerHeight(TIP_BANNER_SIMPLE_HEIGHT_DP)
            }

            QuotaBannerMode.Loading -> {
                tvTip?.visibility = View.VISIBLE
                layoutQuotaDetail?.visibility = View.GONE
                ivBannerDecor?.visibility = View.GONE
                tvTip?.text = getString(R.string.mine_loading)
                updateTipBannerHeight(TIP_BANNER_SIMPLE_HEIGHT_DP)
            }

            QuotaBannerMode.NoDevice -> {
                tvTip?.visibility = View.VISIBLE
                layoutQuotaDetail?.visibility = View.GONE
                ivBannerDecor?.visibility = View.VISIBLE
                tvTip?.text = getString(R.string.mine_no_device)
                updateTipBannerHeight(TIP_BANNER_SIMPLE_HEIGHT_DP)
            }

            QuotaBannerMode.LoadFailed -> {
                tvTip?.visibility = View.VISIBLE
                layoutQuotaDetail?.visibility = View.GONE
                ivBannerDecor?.visibility = View.GONE
                tvTip?.text = getString(R.string.mine_load_failed)
                updateTipBannerHeight(TIP_BANNER_SIMPLE_HEIGHT_DP)
            }

            is QuotaBannerMode.Detail -> {
                tvTip?.visibility = View.GONE
                layoutQuotaDetail?.visibility = View.VISIBLE
                ivBannerDecor?.visibility = View.GONE
                bindQuotaDetail(mode.result)
                updateTipBannerHeight(TIP_BANNER_DETAIL_HEIGHT_DP)
            }
        }
    }

    private fun bindQuotaDetail(quotaBalance: AIQuotaBalanceResult) {
        // Null remains count as 0, and null totals fall back to 800 and 500.
        val freeRemain = quotaBalance.freeRemain ?: 0
        val paidRemain = quotaBalance.paidRemain ?: 0
        val monthlyTotal = quotaBalance.monthlyInitialQuota
            ?: QUOTA_MONTHLY_TOTAL_FALLBACK
        val paidTotal = quotaBalance.paidProgressBaseQuota
            ?: QUOTA_PAID_TOTAL_FALLBACK

        tvQuotaMonthly?.text = getString(R.string.mine_quota_monthly_format, freeRemain, monthlyTotal)
        // A paid remain of exactly 0 shows the empty-paid text instead of the remain/total format.
        tvQuotaPaid?.text = if (paidRemain == 0) {
            getString(R.string.mine_quota_paid_empty)
        } else {
            getString(R.string.mine_quota_paid_format, paidRemain, paidTotal)
        }
        // Progress is the remaining share scaled to 0..1000: 200 of 800 gives 250.
        // coerceAtLeast(1) avoids dividing by zero; a total of 0 with 5 remaining gives 5000,
        // which is clamped to 1000, and negative values clamp to 0.
        progressMonthly?.progress = ((freeRemain.toFloat() / monthlyTotal.coerceAtLeast(1)) * 1000).toInt()
            .coerceIn(0, 1000)
        progressPaid?.progress = ((paidRemain.toFloat() / paidTotal.coerceAtLeast(1)) * 1000).toInt()
            .coerceIn(0, 1000)
    }

    private fun updateTipBannerHeight(heightDp: Int) {
        // Returns if the banner or its layout params are absent. Assigning the params back makes
        // the view lay itself out again at the new height.
        val params = layoutTipBanner?.layoutParams ?: return
        params.height = getDp(heightDp)
        layoutTipBanner?.layoutParams = params
    }

    private fun getDp(dp: Int): Int {
        // Truncates rather than rounds: 82 dp at density 2.625 is 215.25, which gives 215 px.
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * The class is sealed, so the when in applyQuotaBannerMode covers every case without an else
     * branch.
     */
    private sealed class QuotaBannerMode {
        object NotLoggedIn : QuotaBannerMode()
        object Loading : QuotaBannerMode()
        object NoDevice : QuotaBannerMode()
        object LoadFailed : QuotaBannerMode()
        data class Detail(val result: AIQuotaBalanceResult) : QuotaBannerMode()
    }
}

/*
 * Runs the SMS-code sign-in screen. onCreate binds the views, refills the last used phone number
 * and wires the close, send-code, login and agreement controls, and it makes two document names in
 * the agreement text tappable. Sending a code checks the phone format and asks UserRepository for
 * a code. Logging in needs a non-empty code and the agreed flag; when the flag is off, a confirm
 * dialog sets it and calls onLoginTapped again. The agreed field and the check icon are kept in
 * step by calling applyAgreementIcon after each change.
 */
package com.zenvifen.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope

import com.zenvifen.app.base.BaseActivity
import com.zenvifen.app.data.session.UserSessionManager
import com.zenvifen.app.repository.UserRepository
import com.zenvifen.app.widget.LoadingDialog

import kotlinx.coroutines.launch

/**
 * 短信验证码登录。成功后 setResult(RESULT_OK) 并关闭；关闭按钮不返回结果。
 */
class LoginActivity : BaseActivity() {

    /**
     * matches() must cover the whole string, so after the trim in currentPhone " 13912345678 "
     * passes, while "+8613912345678" or a 10-digit number fails. In the title pattern, [^》]* stops
     * at the first closing mark, so two titles in one sentence give two separate matches and an
     * unclosed 《 gives none.
     */
    companion object {
        /** 中国大陆手机号：1[3-9] 开头共 11 位 */
        private val PHONE_REGEX = Regex("^1[3-9]\\d{9}$")
        /** 协议文案中用书名号括起的文档名，依次链接到用户协议、隐私政策 */
        private val DOC_NAME_REGEX = Regex("《[^》]*》")
    }

    private val userRepository = UserRepository()
    /**
     * Held only in this field and not in savedInstanceState, so a recreated activity starts
     * unticked again.
     */
    private var agreed = false

    /**
     * Assigned in onCreate before any listener is set; touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var etPhone: EditText
    private lateinit var etCode: EditText
    private lateinit var btnSend: TextView
    private lateinit var btnLogin: TextView
    private lateinit var btnAgreement: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
        window.statusBarColor = getColor(android.R.color.white)

        // Only the bottom padding changes, to the larger of the navigation-bar and
        // tappable-element insets (48 and 0 give 48 px); the insets are returned unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.login_scroll)) { view, insets ->
            val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val tap = insets.getInsets(WindowInsetsCompat.Type.tappableElement())
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, maxOf(nav.bottom, tap.bottom))
            insets
        }

        etPhone = findViewById(R.id.et_phone)
        etCode = findViewById(R.id.et_code)
        btnSend = findViewById(R.id.btn_send)
        btnLogin = findViewById(R.id.btn_login)
        btnAgreement = findViewById(R.id.btn_agreement)

        // orEmpty turns a missing saved phone into an empty field.
        etPhone.setText(UserSessionManager.getLastLoginPhone().orEmpty())

        findViewById<ImageButton>(R.id.btn_close).setOnClickListener { finish() }
        btnSend.setOnClickListener { onSendTapped() }
        btnLogin.setOnClickListener { onLoginTapped() }
        btnAgreement.setOnClickListener {
            agreed = !agreed
            applyAgreementIcon()
        }
        applyAgreementIcon()
        bindAgreementText(findViewById(R.id.tv_agreement))
    }

    private fun applyAgreementIcon() {
        btnAgreement.setImageResource(if (agreed) R.drawable.agreeicon else R.drawable.unagreeicon)
    }

    /** 协议文案中的两个文档名可点击，分别打开用户协议与隐私政策。 */
    private fun bindAgreementText(tv: TextView) {
        // zip pairs the matches with the targets in order: the first 《…》 opens
        // UserAgreementActivity and the second PrivacyPolicyActivity. A third title stays plain
        // text, and a text with only one title gets only the first link.
        val full = getString(R.string.login_agreement_text)
        val span = SpannableString(full)
        val targets = listOf(UserAgreementActivity::class.java, PrivacyPolicyActivity::class.java)
        DOC_NAME_REGEX.findAll(full).zip(targets.asSequence()).forEach { (match, target) ->
            span.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(Intent(this@LoginActivity, target))
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = getColor(R.color.login_agreement_text)
                    ds.isUnderlineText = false
                }
            }, match.range.first, match.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        tv.text = span
        // A ClickableSpan only receives taps through LinkMovementMethod; the transparent highlight
        // hides the press colour over a tapped title.
        tv.movementMethod = LinkMovementMethod.getInstance()
        tv.highlightColor = Color.TRANSPARENT
    }

    private fun currentPhone(): String = etPhone.text?.toString()?.trim().orEmpty()

    private fun onSendTapped() {
        val phone = currentPhone()
        if (!PHONE_REGEX.matches(phone)) {
            showToast(getString(R.string.error_phone_invalid))
            return
        }
        // Disabled for the whole request so repeated taps send no second code. It is enabled again
        // after either outcome, with no countdown.
        btnSend.isEnabled = false
        lifecycleScope.launch {
            userRepository.sendSmsCaptcha(phone).fold(
                onSuccess = { code ->
                    if (UserRepository.AUTO_FILL_SMS_CAPTCHA_FROM_RESPONSE && !code.isNullOrEmpty()) {
                        // Written in only when the repository flag allows it and the code is
                        // neither null nor empty; otherwise the user types it.
                        etCode.setText(code)
                    }
                },
                onFailure = { e ->
                    showToast(getString(R.string.error_send_failed, e.message.orEmpty()))
                },
            )
            btnSend.isEnabled = true
        }
    }

    private fun onLoginTapped() {
        val phone = currentPhone()
        val code = etCode.text?.toString()?.trim().orEmpty()
        // The code is checked before the agreement, so an empty code shows its toast without
        // opening the dialog.
        if (code.isEmpty()) {
            showToast(getString(R.string.error_code_empty))
            return
        }
        // Confirming the dialog ticks the agreement and runs this again.
        if (!agreed) {
            showAgreementDialog()
            return
        }
        // The loading dialog and the disabled button block a second submit while loginBySms runs
        // in lifecycleScope.
        val loading = LoadingDialog.create(this).apply { show() }
        btnLogin.isEnabled = false
        lifecycleScope.launch {
            // loginBySms saves the session and the last phone itself.
            val result = userRepository.loginBySms(phone, code)
            // Both are undone before the result is handled, so after a failure the form is usable
            // again.
            loading.dismiss()
            btnLogin.isEnabled = true
            result.fold(
                onSuccess = {
                    setResult(RESULT_OK)
                    finish()
                },
                onFailure = { e ->
                    showToast(getString(R.string.error_login_failed, e.message.orEmpty()))
                },
            )
        }
    }

    private fun showAgreementDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_agreement_confirm, null)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        // Cancel only closes the dialog; agreed stays false and no login is attempted.
        view.findViewById<TextView>(R.id.btn_dialog_cancel).setOnClickListener { dialog.dismiss() }
        view.findViewById<TextView>(R.id.btn_dialog_confirm).setOnClickListener {
            // The flag and the icon are set before onLoginTapped runs again, so the rerun passes
            // the agreement check and checks the code again.
            dialog.dismiss()
            agreed = true
            applyAgreementIcon()
            onLoginTapped()
        }
        dialog.show()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}

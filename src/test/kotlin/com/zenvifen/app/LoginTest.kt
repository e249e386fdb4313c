/*
 * Exercises LoginActivity's SMS sign-in. setUp builds a fresh activity with no session. sendCode
 * types a phone number and waits until the code field is filled, and the tests then sign in with
 * that code, change it, or hold back the agreement. The checks cover a good sign-in that ends with
 * RESULT_OK and a stored token and phone, a rejected number, a wrong code, the dialog shown when
 * the agreement was not accepted, and the two links in the agreement text.
 */
package com.zenvifen.app

import android.app.Activity
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.zenvifen.app.data.session.UserSessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Issue 4: SMS sign-in and the agreement / privacy pages, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var login: LoginActivity

    @Before
    fun setUp() {
        // Reads stubServer, logs out, and only then builds the activity, so the screen starts with
        // no session.
        stubServer
        UserSessionManager.logout()
        login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    private val etCode get() = login.findViewById<EditText>(R.id.et_code)
    private fun click(id: Int) = login.findViewById<View>(id).performClick()

    /** Types [phone], sends the code and waits for it to be filled in. */
    private fun sendCode(phone: String): String {
        login.findViewById<EditText>(R.id.et_phone).setText(phone)
        click(R.id.btn_send)
        waitUntil { etCode.text.isNotEmpty() }
        return etCode.text.toString()
    }

    @Test
    fun signInWithTheSentCodeReturnsOk() {
        val phone = newPhone()
        sendCode(phone)
        // Accepts the agreement first; without this, login opens the dialog checked in
        // unacceptedAgreementAsksFirst.
        click(R.id.btn_agreement)
        click(R.id.btn_login)
        waitUntil { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(UserSessionManager.hasToken)
        assertEquals(phone, UserSessionManager.getLastLoginPhone())
    }

    @Test
    fun invalidPhoneSendsNothing() {
        // The app refuses this 11-digit number. After a short sleep and a looper flush, the error
        // toast is shown and no code is filled in.
        login.findViewById<EditText>(R.id.et_phone).setText("12345678901")
        click(R.id.btn_send)
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(login.getString(R.string.error_phone_invalid), ShadowToast.getTextOfLatestToast())
        assertTrue(etCode.text.isEmpty())
    }

    @Test
    fun wrongCodeStaysSignedOutAndShowsTheError() {
        val code = sendCode(newPhone())
        // Picks either of two fixed six-digit codes, whichever differs from the one sent, so the
        // code is always wrong.
        etCode.setText(if (code == "000000") "111111" else "000000")
        click(R.id.btn_agreement)
        click(R.id.btn_login)
        // The format filled with an empty argument is the toast's fixed prefix, so a longer toast
        // carries the failure reason.
        val prefix = login.getString(R.string.error_login_failed, "")
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true }
        assertTrue(ShadowToast.getTextOfLatestToast().length > prefix.length)
        assertFalse(UserSessionManager.hasToken)
        assertFalse(login.isFinishing)
    }

    @Test
    fun unacceptedAgreementAsksFirst() {
        sendCode(newPhone())
        click(R.id.btn_login)
        // Without acceptance, login shows a dialog. Cancel keeps the user signed out on this
        // screen, while confirm signs in and finishes with RESULT_OK.
        var dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(
            login.getString(R.string.login_dialog_title),
            dialog.findViewById<TextView>(R.id.tv_dialog_title).text.toString(),
        )
        dialog.findViewById<TextView>(R.id.btn_dialog_cancel).performClick()
        waitUntil { !dialog.isShowing }
        assertFalse(UserSessionManager.hasToken)
        assertFalse(login.isFinishing)

        click(R.id.btn_login)
        dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<TextView>(R.id.btn_dialog_confirm).performClick()
        waitUntil { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(UserSessionManager.hasToken)
    }

    @Test
    fun agreementTextLinksOpenBothPages() {
        val text = login.findViewById<TextView>(R.id.tv_agreement)
        // Exactly two ClickableSpans are expected. Sorted by start offset, they pair with the user
        // agreement page and then the privacy page.
        val spans = (text.text as Spanned).getSpans(0, text.text.length, ClickableSpan::class.java)
        val pages = listOf(
            UserAgreementActivity::class.java to R.string.user_agreement_title,
            PrivacyPolicyActivity::class.java to R.string.privacy_policy_title,
        )
        assertEquals(2, spans.size)
        spans.sortedBy { (text.text as Spanned).getSpanStart(it) }.zip(pages).forEach { (span, page) ->
            span.onClick(text)
            val intent = shadowOf(login).nextStartedActivity
            assertEquals(page.first.name, intent.component?.className)
            val doc = Robolectric.buildActivity(page.first, intent).setup().get()
            assertEquals(doc.getString(page.second), doc.findViewById<TextView>(R.id.tv_nav_title).text.toString())
            assertTrue(doc.findViewById<TextView>(R.id.tv_content).text.isNotBlank())
        }
    }
}

/*
 * Covers MainActivity's mine tab and the screens it opens: sign-in status and quota, nickname,
 * sign-out, account deletion, personalization, the about and web pages, and a hidden environment
 * switch. The mine view is found by the fragment tag "main_tab_" plus the nav id. Child screens
 * are built from the intent that a row tap started: tap the row, take the intent, build the
 * activity. The last tests call UnauthorizedSessionHandler, APIEnvironment and UserInfo directly.
 * They check when a 401 ends the session, how the stored environment is read, and how a server
 * profile merges with the stored one.
 */
package com.zenvifen.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zenvifen.app.data.model.RegisterLoginData
import com.zenvifen.app.data.model.UserInfo
import com.zenvifen.app.data.model.forLocalStorageAfterServerProfile
import com.zenvifen.app.data.session.UserSessionManager
import com.zenvifen.app.network.APIEnvironment
import com.zenvifen.app.network.UnauthorizedSessionHandler
import com.zenvifen.app.repository.DeviceRepository
import com.zenvifen.app.repository.MarketRepository
import com.zenvifen.app.repository.UserRepository
import com.zenvifen.app.widget.PersonalizationSegmentView
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import kotlin.random.Random

/** Issue 9: the mine tab's jobs, sign-out and the forced sign-out, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MineTabTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private val main get() = controller.get()
    /**
     * Looked up on each read; requireView throws if the fragment has not created its view yet.
     */
    private val mine get() = main.supportFragmentManager.findFragmentByTag("main_tab_${R.id.nav_mine}")!!.requireView()

    @Before
    fun setUp() {
        // Reads stubServer so that its initialization runs first, then clears any session left
        // from before.
        stubServer
        UserSessionManager.logout()
    }

    @After
    fun resetEnvironment() {
        APIEnvironment.current = APIEnvironment.PRODUCTION
    }


    private fun openMine() { controller = openMain(R.id.nav_mine) }

    /** Builds the screen [cls] from the intent that started it. */
    private fun <T : Activity> build(cls: Class<T>): T = Robolectric.buildActivity(cls, started(cls)).setup().get()

    /**
     * Taps row [id] on the mine view and builds [cls] from the intent that tap started.
     */
    private fun <T : Activity> openRow(id: Int, cls: Class<T>): T = mine.v(id).tap().let { build(cls) }

    @Test
    fun statusNameAndQuota() {
        // While signed out, the tab shows the not-logged-in texts, and both the avatar and the
        // auth section start LoginActivity.
        openMine()
        assertEquals(str(R.string.mine_not_logged_in), mine.v(R.id.tv_login_status).txt())
        assertEquals(str(R.string.mine_menu_login_now), mine.v(R.id.tv_auth_action).txt())
        mine.v(R.id.iv_avatar).tap()
        started(LoginActivity::class.java)
        mine.v(R.id.layout_section_auth).tap()
        val login = started(LoginActivity::class.java)

        // Delivering RESULT_OK for the login request makes the tab reload for the new user, who
        // then appears by name with the no-device tip.
        val user = newUser().user!!
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null)
        waitUntil { mine.v(R.id.tv_tip).txt() == str(R.string.mine_no_device) }
        assertEquals(user.name, mine.v(R.id.tv_login_status).txt())
        assertEquals(str(R.string.mine_menu_logout), mine.v(R.id.tv_auth_action).txt())

        // Once a device is bound, the quota section appears after resume. The bar shows freeRemain
        // in thousandths of the monthly quota, with integer division: 25 left of 120 gives 25000 /
        // 120 = 208.
        call { MarketRepository().addByAigcApp("101") }
        val agent = call { DeviceRepository().fetchAgentList() }.single()
        call { DeviceRepository().bindDevice(Random.nextLong(1_000_000_000, 9_999_999_999).toString(), agent.resolvedUserConfigId) }
        val q = call { UserRepository().fetchQuotaBalance() }!!
        controller.pause().resume()
        waitUntil { mine.v(R.id.layout_quota_detail).isVisible }
        assertEquals(str(R.string.mine_quota_monthly_format, q.freeRemain!!, q.monthlyInitialQuota!!), mine.v(R.id.tv_quota_monthly).txt())
        assertEquals(q.freeRemain!! * 1000 / q.monthlyInitialQuota!!, mine.findViewById<ProgressBar>(R.id.progress_monthly).progress)
    }

    @Test
    fun basicInfoSavesNicknameShownOnTheTab() {
        newUser()
        openMine()
        val info = openRow(R.id.layout_row_basic_info, MineBasicInfoActivity::class.java)
        val nickname = info.findViewById<EditText>(R.id.et_nickname)
        assertEquals(UserSessionManager.currentUser!!.name, nickname.text.toString())
        // The nickname is saved trimmed: the padded input reaches the server without its spaces
        // and shows on the tab after resume.
        nickname.setText(" 新昵称 ")
        info.v(R.id.btn_save).tap()
        waitUntil { info.isFinishing }
        assertEquals("新昵称", call { UserRepository().fetchUserByUserId() }.name)
        controller.pause().resume()
        waitUntil { mine.v(R.id.tv_login_status).txt() == "新昵称" }
    }

    @Test
    fun signOutAfterConfirm() {
        newUser()
        openMine()
        // Waits for the signed-in load, then signs out; confirming clears the token and resets all
        // three texts to the signed-out wording.
        waitUntil { mine.v(R.id.tv_tip).txt() == str(R.string.mine_no_device) }
        mine.v(R.id.layout_section_auth).tap()
        alert().ok()
        assertFalse(UserSessionManager.hasToken)
        assertEquals(str(R.string.mine_not_logged_in), mine.v(R.id.tv_login_status).txt())
        assertEquals(str(R.string.mine_menu_login_now), mine.v(R.id.tv_auth_action).txt())
        assertEquals(str(R.string.mine_not_logged_in), mine.v(R.id.tv_tip).txt())
    }

    @Test
    fun accountDeletionSignsOutLocallyAndReturnsToMain() {
        newUser()
        openMine()
        val info = openRow(R.id.layout_row_basic_info, MineBasicInfoActivity::class.java)
        // Deletion goes through a second screen and an alert. After 1100 ms of idling, the token
        // is gone, main has been started with both CLEAR_TOP and SINGLE_TOP, and the deletion
        // screen is finishing.
        info.v(R.id.btn_delete_account).tap()
        val deletion = build(MineAccountDeletionActivity::class.java)
        deletion.v(R.id.btn_confirm_deletion).tap()
        alert().ok()
        idle(1100)
        assertFalse(UserSessionManager.hasToken)
        val home = started(MainActivity::class.java)
        val flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        assertEquals(flags, home.flags and flags)
        assertTrue(deletion.isFinishing)
        // Handing that intent to the existing main through newIntent shows the tab as signed out.
        controller.newIntent(home).pause().resume()
        idle()
        assertEquals(str(R.string.mine_not_logged_in), mine.v(R.id.tv_login_status).txt())
    }

    @Test
    fun personalizationSwitchesAreKeptAcrossReopen() {
        newUser()
        openMine()
        var screen = openRow(R.id.layout_row_personalization, MinePersonalizationActivity::class.java)
        fun seg(id: Int) = screen.findViewById<PersonalizationSegmentView>(id)
        // Memory starts on and speaker off. seg reads the var screen, so after the rebuild it
        // checks the new screen, which must show the flipped values.
        assertTrue(seg(R.id.segment_memory).isOn())
        assertFalse(seg(R.id.segment_speaker).isOn())
        tap(seg(R.id.segment_memory), on = false)
        tap(seg(R.id.segment_speaker), on = true)
        idle(300)
        screen = Robolectric.buildActivity(MinePersonalizationActivity::class.java).setup().get()
        assertFalse(seg(R.id.segment_memory).isOn())
        assertTrue(seg(R.id.segment_speaker).isOn())
    }

    @Test
    fun aboutUsVersionPagesContactAndIcp() {
        openMine()
        val about = openRow(R.id.layout_row_about_us, MineAboutUsActivity::class.java)
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        // The expected text falls back to the unknown-version string when versionName is null or
        // blank.
        val expected = if (version.isNullOrBlank()) str(R.string.mine_about_app_version_unknown)
        else str(R.string.mine_about_app_version_format, version)
        assertEquals(expected, about.v(R.id.tv_about_version).txt())
        about.v(R.id.row_about_user_agreement).tap()
        build(UserAgreementActivity::class.java)
        about.v(R.id.row_about_privacy).tap()
        build(PrivacyPolicyActivity::class.java)
        // Contact copies a string resource to the clipboard, and the ICP row starts an ACTION_VIEW
        // intent with a fixed address.
        about.v(R.id.row_about_contact).tap()
        assertEquals(str(R.string.mine_about_contact_clip_url), clipText(about))
        about.v(R.id.row_about_icp).tap()
        assertEquals("https://beian.miit.gov.cn/", started { it.action == Intent.ACTION_VIEW }.dataString)
    }

    @Test
    fun hiddenEnvironmentSwitchNeedsTheCodeAndASignedOutUser() {
        val about = Robolectric.buildActivity(MineAboutUsActivity::class.java).setup().get()
        fun enterCode(code: String): AlertDialog {
            // Five taps on the logo open the code dialog; the dialog's only EditText is found by
            // walking its view tree, filled in, and then OK is pressed.
            repeat(5) { about.v(R.id.iv_about_main_logo).performClick() }
            return alert().also { d ->
                d.window!!.decorView.find(EditText::class.java)!!.setText(code)
                d.ok()
            }
        }
        // After a wrong code, a toast appears and no new dialog is shown. The right code leads to
        // a dialog whose neutral button selects development.
        val wrong = enterCode("1234")
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast())
        assertSame(wrong, ShadowDialog.getLatestDialog())
        enterCode("2026")
        alert().getButton(DialogInterface.BUTTON_NEUTRAL).tap()
        assertEquals(APIEnvironment.DEVELOPMENT, APIEnvironment.current)

        // Once a user is signed in, a tap on the logo opens no new dialog.
        newUser()
        val latest = ShadowDialog.getLatestDialog()
        about.v(R.id.iv_about_main_logo).tap()
        assertSame(latest, ShadowDialog.getLatestDialog())
    }

    @Test
    fun webPageTextAndCopyLink() {
        openMine()
        val web = openRow(R.id.layout_row_zenvifen_web, MineZenviFenWebActivity::class.java)
        assertEquals(str(R.string.mine_zenvifen_web_slogan), web.v(R.id.tv_zenvifen_web_slogan).txt())
        web.v(R.id.btn_copy_link).tap()
        assertEquals("https://brand-site.example", clipText(web))
        assertEquals(str(R.string.mine_zenvifen_web_copy_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unknownTokenSignsOutAndBringsMainToTheAiRecordTab() {
        newUser()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Replaces the token with one the server does not know while keeping the user. The mine
        // tab's requests then end the session, and main is started with tab index 0, which
        // newIntent applies by selecting AI record.
        UserSessionManager.saveLogin(RegisterLoginData("bogus", "Bearer", 3600, UserSessionManager.currentUser))
        val nav = main.findViewById<BottomNavigationView>(R.id.bottom_nav)
        nav.selectedItemId = R.id.nav_mine
        waitUntil { !UserSessionManager.hasToken }
        val home = started { it.hasExtra(UnauthorizedSessionHandler.EXTRA_NAVIGATE_TO_TAB) }
        assertEquals(0, home.getIntExtra(UnauthorizedSessionHandler.EXTRA_NAVIGATE_TO_TAB, -1))
        controller.newIntent(home)
        idle()
        assertEquals(R.id.nav_ai_record, nav.selectedItemId)
        assertTrue(main.supportFragmentManager.findFragmentByTag("main_tab_${R.id.nav_ai_record}")!!.isVisible)
    }

    /** ApiClient's interceptor hands every response to this check. */
    @Test
    fun unauthorizedIsAStatusOrBodyCode401WithASession() {
        // Builds a bare response for a local URL with the given status and body.
        fun response(status: Int, body: String) = Response.Builder()
            .request(Request.Builder().url("http://127.0.0.1/").build()).protocol(Protocol.HTTP_1_1)
            .code(status).message("").body(body.toResponseBody()).build()
        // Stores a fresh session, feeds the response to the handler, and reports whether the token
        // was cleared.
        fun signsOut(status: Int, body: String): Boolean {
            UserSessionManager.saveLogin(RegisterLoginData("t", "Bearer", 60, null))
            UnauthorizedSessionHandler.handleUnauthorizedIfNeeded(response(status, body))
            idle()
            return !UserSessionManager.hasToken
        }
        // A 401 status signs out, and so does a body code given as the string "401" padded with
        // spaces. A body with code 200 and "401" only in its message does not.
        assertTrue(signsOut(401, ""))
        assertTrue(signsOut(200, "{\"code\":\" 401 \"}"))
        assertFalse(signsOut(200, "{\"code\":200,\"message\":\"401\"}"))

        UserSessionManager.logout()
        // With no session, a 401 must start no activity. Intents started earlier are drained
        // first, so the null check sees only new ones.
        generateSequence { shadowOf(app).nextStartedActivity }.count()
        UnauthorizedSessionHandler.handleUnauthorizedIfNeeded(response(401, ""))
        idle()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun unknownStoredEnvironmentFallsBackToProduction() {
        val prefs = app.getSharedPreferences("zenvifen_api_environment", Context.MODE_PRIVATE)
        // An unrecognized stored raw value reads as production, and "development" reads as
        // development; each read of current reflects the preference just committed.
        prefs.edit().putString("app_api_environment_raw", "staging").commit()
        assertEquals(APIEnvironment.PRODUCTION, APIEnvironment.current)
        prefs.edit().putString("app_api_environment_raw", "development").commit()
        assertEquals(APIEnvironment.DEVELOPMENT, APIEnvironment.current)
    }

    @Test
    fun serverProfileWithoutUserIdKeepsTheStoredOne() {
        // Sets only userId (1st argument) and name (3rd). A profile without a userId takes the
        // stored 7, while one with 8 keeps 8.
        fun user(id: Int?, name: String) = UserInfo(id, null, name, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
        assertEquals(user(7, "新"), user(null, "新").forLocalStorageAfterServerProfile(user(7, "旧")))
        assertEquals(8, user(8, "新").forLocalStorageAfterServerProfile(user(7, "旧")).userId)
    }

    // ---- small UI helpers ----

    private fun clipText(act: Activity) = act.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    /**
     * Searches the view tree depth first, starting with this view itself, and returns the first
     * view of type [cls], or null if none matches.
     */
    private fun <T : View> View.find(cls: Class<T>): T? = if (cls.isInstance(this)) cls.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(cls) } }
}

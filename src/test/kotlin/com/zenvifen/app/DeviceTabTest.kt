/*
 * Drives MainActivity's device tab end to end. Each test first sets server state through
 * DeviceRepository and MarketRepository: a new user, agents added from the market, and codes bound
 * to them. It then opens the tab, taps rows and popups, and checks both the views and what the
 * server reports afterwards. openTab stores the activity controller in a lateinit field, and main,
 * rv and segment are getters over it, so they must not be read before openTab runs. addAgent, bind
 * and switchTo wrap the repeated setup and popup steps, and RecyclerView.row forces a layout pass
 * so that rows can be found.
 */
package com.zenvifen.app

import android.app.Activity
import android.content.ClipboardManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.zenvifen.app.data.model.DeviceAgentItem
import com.zenvifen.app.data.model.DeviceBindItem
import com.zenvifen.app.data.session.UserSessionManager
import com.zenvifen.app.network.APIDomain
import com.zenvifen.app.network.ApiClient
import com.zenvifen.app.repository.DeviceRepository
import com.zenvifen.app.repository.MarketRepository
import com.zenvifen.app.widget.PersonalizationSegmentView
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import kotlin.random.Random

/** Issue 7: the device tab's jobs, driven from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class DeviceTabTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Used only to seed and read back server state, apart from whatever the UI itself does.
     */
    private val repo = DeviceRepository()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These are getters, so each read goes through the current controller; reading one before
     * openTab assigns it throws, because controller is lateinit.
     */
    private val main get() = controller.get()
    private val rv get() = main.findViewById<RecyclerView>(R.id.rv_device)
    private val segment get() = main.findViewById<PersonalizationSegmentView>(R.id.segment_smart_analysis)

    /**
     * Reads stubServer so that its initialization runs before any repository call, then clears any
     * session left behind, so every test starts signed out.
     */
    @Before
    fun setUp() {
        stubServer
        UserSessionManager.logout()
    }

    /**
     * Gives an 11-digit bind code. nextLong's upper bound is exclusive, so values run from
     * 10,000,000,000 to 99,999,999,998, and each bind gets a fresh random code.
     */
    private fun code() = Random.nextLong(10_000_000_000, 99_999_999_999).toString()
    /**
     * Returns the last agent in the server's list, so it depends on the newly added agent being
     * listed at the end.
     */
    private fun addAgent(marketId: String): DeviceAgentItem {
        call { MarketRepository().addByAigcApp(marketId) }
        return call { repo.fetchAgentList() }.last()
    }
    /**
     * Returns the code it bound to the agent's resolvedUserConfigId, so tests can later match the
     * device by that code.
     */
    private fun bind(agent: DeviceAgentItem) = code().also { c -> call { repo.bindDevice(c, agent.resolvedUserConfigId) } }

    private fun openTab() { controller = openMain(R.id.nav_device) }

    /**
     * Runs ManageDeviceActivity through its full setup, either from the intent MainActivity fired
     * or from one made by createIntent.
     */
    private fun manage(intent: android.content.Intent) = Robolectric.buildActivity(ManageDeviceActivity::class.java, intent).setup().get()

    /** Picks [target] in the switch popup, which must preselect [current], and confirms. */
    private fun switchTo(act: Activity, current: String?, target: String?) {
        // The popup appears asynchronously, so the test waits for its value view and then idles
        // another 300 ms before checking the preselected value.
        waitUntil { act.findViewById<View>(R.id.tv_popup_select_value) != null }
        idle(300)
        assertEquals(current, act.v(R.id.tv_popup_select_value).txt())
        // Opening the selector shows an alert that pick answers by name; the popup's value must
        // change to [target] before it is confirmed.
        act.v(R.id.layout_popup_select).tap()
        alert().pick(target)
        assertEquals(target, act.v(R.id.tv_popup_select_value).txt())
        act.v(R.id.btn_popup_confirm).tap()
    }

    @Test
    fun listsEmptyStatesLoginAndShortcuts() {
        // While signed out, the empty state shows the agent tip. Both the empty action and turning
        // on smart analysis lead to LoginActivity, and the switch stays off.
        openTab()
        val empty = main.v(R.id.layout_device_empty)
        assertTrue(empty.isVisible)
        assertEquals(str(R.string.device_empty_agent_tip), main.v(R.id.tv_device_empty_tip).txt())
        main.v(R.id.btn_device_empty_action).tap()
        assertNotNull(started(LoginActivity::class.java))
        tap(segment, on = true)
        assertNotNull(started(LoginActivity::class.java))
        assertFalse(segment.isOn())

        // After sign-in, pause and resume make the tab reload for the new user; with no agents,
        // the empty action now selects the market tab.
        newUser()
        controller.pause().resume()
        waitUntil { empty.isVisible }
        main.v(R.id.btn_device_empty_action).tap()
        assertEquals(R.id.nav_market, main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId)

        // The agents are added on the server after the tab has loaded, so selecting nav_device
        // again triggers the reload; the rows must keep the order a then b.
        val a = addAgent("101")
        val b = addAgent("102")
        main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_device
        waitUntil { rv.count() == 2 }
        assertEquals(listOf(a.name, b.name), (0..1).map { rv.row(it)!!.v(R.id.tv_agent_title).txt() })
        assertTrue(rv.row(0)!!.v(R.id.tv_add_device_btn).isVisible)

        // The devices tab with nothing bound shows the device tip, and its empty action switches
        // the list back to the agent adapter, which starts a new agent load.
        main.v(R.id.tv_tab_devices).tap()
        waitUntil { rv.adapter is DeviceBoundAdapter && empty.isVisible }
        assertEquals(str(R.string.device_empty_device_tip), main.v(R.id.tv_device_empty_tip).txt())
        main.v(R.id.btn_device_empty_action).tap()
        assertTrue(rv.adapter is DeviceAgentAdapter)
        // The agent load this started must end first: a pull refresh during a load is dropped.
        waitUntil { (ApiClient.retrofit(APIDomain.IOT).callFactory() as OkHttpClient).dispatcher.runningCallsCount() == 0 }

        // After a bind on the server, a pull refresh shows the manage button with a badge of one
        // device; idle(1500) lets the refresh run before the row is polled.
        bind(a)
        main.findViewById<SmartRefreshLayout>(R.id.swipe_device).autoRefresh()
        idle(1500)
        waitUntil { rv.row(0)?.v(R.id.layout_manage_device_btn)?.isVisible == true }
        assertEquals("1", rv.row(0)!!.v(R.id.tv_manage_device_badge).txt())
        // Under the devices tab, the single bound row names agent a through the format string.
        main.v(R.id.tv_tab_devices).tap()
        waitUntil { rv.adapter is DeviceBoundAdapter && rv.count() == 1 }
        assertEquals(str(R.string.device_current_agent_format, a.name!!), rv.row(0)!!.v(R.id.tv_row_agent).txt())
    }

    @Test
    fun smartAnalysisShowsServerStateAndAsksBeforeTurningOn() {
        // The server has analysis off, so the segment must read off once loaded. Tapping it on
        // only opens a confirm popup, and the switch stays off until that popup is confirmed.
        newUser()
        call { repo.updateSmartAnalysis(false) }
        openTab()
        waitUntil { !segment.isOn() }
        tap(segment, on = true)
        assertEquals(str(R.string.device_analysis_popup_confirm_enable), main.v(R.id.btn_popup_confirm).txt())
        assertFalse(segment.isOn())
        main.v(R.id.btn_popup_confirm).tap()
        waitUntil { segment.isOn() }
        assertTrue(call { repo.fetchSmartAnalysisEnabled() })

        // Turning analysis off takes no confirm tap. The test polls the server until it reports
        // false, which shows the change was sent.
        idle(300)
        tap(segment, on = false)
        idle(300)
        waitUntil { runBlocking { repo.fetchSmartAnalysisEnabled() }.getOrNull() == false }
        // The info icon opens the same popup, with the info confirm text.
        main.v(R.id.iv_analysis_info).tap()
        assertEquals(str(R.string.device_analysis_popup_confirm_info), main.v(R.id.btn_popup_confirm).txt())
    }

    @Test
    fun bindRefusesEmptyCodeThenShowsDeviceUnderDevicesAndAgent() {
        newUser()
        val a = addAgent("101")
        openTab()
        waitUntil { rv.count() == 1 }
        // The add button on the agent row opens the bind popup. Confirming with an empty input
        // shows a toast and leaves the popup open.
        rv.row(0)!!.v(R.id.tv_add_device_btn).tap()
        assertEquals(str(R.string.device_bind_popup_title), main.v(R.id.tv_popup_title).txt())
        main.v(R.id.btn_popup_confirm).tap()
        assertEquals(str(R.string.device_bind_code_empty), ShadowToast.getTextOfLatestToast())
        assertNotNull(main.findViewById<View>(R.id.btn_popup_confirm))

        // A non-empty code moves the list to the devices tab, with one row for agent a, and the
        // server lists exactly that code as the device id.
        val c = code()
        main.findViewById<EditText>(R.id.et_popup_input).setText(c)
        main.v(R.id.btn_popup_confirm).tap()
        waitUntil { rv.adapter is DeviceBoundAdapter && rv.count() == 1 }
        assertEquals(str(R.string.device_current_agent_format, a.name!!), rv.row(0)!!.v(R.id.tv_row_agent).txt())
        assertEquals(c, call { repo.fetchDeviceList() }.single().resolvedDeviceId)
        // Back on the agents tab, agent a's row shows the manage button with a badge of one.
        main.v(R.id.tv_tab_agents).tap()
        waitUntil { rv.adapter is DeviceAgentAdapter && rv.row(0)?.v(R.id.layout_manage_device_btn)?.isVisible == true }
        assertEquals("1", rv.row(0)!!.v(R.id.tv_manage_device_badge).txt())
    }

    @Test
    fun deleteAgentAfterConfirm() {
        newUser()
        addAgent("101")
        val b = addAgent("102")
        openTab()
        waitUntil { rv.count() == 2 }
        // Deleting the first row (agent 101) waits for the alert to be confirmed; afterwards the
        // server lists only b.
        rv.row(0)!!.v(R.id.btn_delete_agent).tap()
        alert().ok()
        waitUntil { rv.count() == 1 }
        assertEquals(listOf(b.name), call { repo.fetchAgentList() }.map { it.name })
    }

    @Test
    fun manageScreenListsTheAgentsDeviceAndItsEmptyStateReturnsToAgents() {
        newUser()
        val a = addAgent("101")
        // Each agent gets one device, so the manage screen for a must list ca alone and not the
        // device bound to 102.
        val ca = bind(a)
        bind(addAgent("102"))
        openTab()
        waitUntil { rv.count() == 2 && rv.row(0)?.v(R.id.layout_manage_device_btn)?.isVisible == true }
        // The manage button starts ManageDeviceActivity for a result; the test builds that screen
        // itself from the captured request intent.
        rv.row(0)!!.v(R.id.layout_manage_device_btn).tap()
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val screen = manage(request)
        val list = screen.findViewById<RecyclerView>(R.id.rv_manage_device)
        waitUntil { list.count() == 1 }
        // The row's MAC text must end with the bound code.
        assertTrue(list.row(0)!!.v(R.id.tv_row_mac).txt().endsWith(ca))

        // Unbinding empties a's screen, while the device bound to 102 remains, so the server still
        // lists one device.
        list.row(0)!!.v(R.id.tv_unbind_device).tap()
        alert().ok()
        waitUntil { screen.v(R.id.layout_manage_device_empty).isVisible }
        assertEquals(1, call { repo.fetchDeviceList() }.size)
        // The empty action finishes the screen with RESULT_OK. When that result reaches main while
        // the devices tab is shown, the list must switch back to the agent adapter.
        screen.v(R.id.btn_manage_device_empty_action).tap()
        val result = shadowOf(screen)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertTrue(screen.isFinishing)

        main.v(R.id.tv_tab_devices).tap()
        shadowOf(main).receiveResult(request, result.resultCode, result.resultIntent)
        idle()
        assertTrue(rv.adapter is DeviceAgentAdapter)
    }

    @Test
    fun switchAgentThenUnbindFromTheDeviceTab() {
        newUser()
        val a = addAgent("101")
        val b = addAgent("102")
        bind(a)
        openTab()
        main.v(R.id.tv_tab_devices).tap()
        waitUntil { rv.adapter is DeviceBoundAdapter && rv.count() == 1 }
        // Switching moves the device from a to b, and the row text then names b.
        rv.row(0)!!.v(R.id.tv_switch_agent).tap()
        switchTo(main, a.name, b.name)
        waitUntil { rv.row(0)?.v(R.id.tv_row_agent)?.txt() == str(R.string.device_current_agent_format, b.name!!) }

        // Unbinding the only device empties both the list and the server's device list, and shows
        // the empty layout.
        idle(300)
        rv.row(0)!!.v(R.id.tv_unbind_device).tap()
        alert().ok()
        waitUntil { rv.count() == 0 }
        assertTrue(main.v(R.id.layout_device_empty).isVisible)
        assertTrue(call { repo.fetchDeviceList() }.isEmpty())
    }

    @Test
    fun switchAgentFromTheManageScreen() {
        newUser()
        val a = addAgent("101")
        val b = addAgent("102")
        bind(a)
        // Opened directly with a's row id, the screen lists a's device. After the switch, that
        // device leaves a's list and the server names b as its agent.
        val screen = manage(ManageDeviceActivity.createIntent(app, a.userConfigRowId))
        val list = screen.findViewById<RecyclerView>(R.id.rv_manage_device)
        waitUntil { list.count() == 1 }
        list.row(0)!!.v(R.id.tv_switch_agent).tap()
        switchTo(screen, a.name, b.name)
        waitUntil { list.count() == 0 }
        assertEquals(b.name, call { repo.fetchDeviceList() }.single().agentName)
    }

    @Test
    fun copyCcidToClipboard() {
        newUser()
        bind(addAgent("101"))
        // The server's CCID is read first so the clipboard can be compared with it; the clip must
        // carry the label "ccid".
        val ccid = call { repo.fetchDeviceList() }.single().ccid
        assertFalse("the server gives the device a CCID", ccid.isNullOrBlank())
        openTab()
        main.v(R.id.tv_tab_devices).tap()
        waitUntil { rv.adapter is DeviceBoundAdapter && rv.count() == 1 }
        rv.row(0)!!.v(R.id.tv_copy_ccid).tap()
        val clip = main.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("ccid", clip.description.label)
        assertEquals(ccid, clip.getItemAt(0).text)
        assertEquals(str(R.string.device_copy_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bindOfACodeBoundAlreadyShowsTheServersRefusal() {
        newUser()
        // Code c is already bound to the first agent, so binding it to the second agent's row must
        // be refused.
        val c = bind(addAgent("101"))
        addAgent("102")
        openTab()
        waitUntil { rv.count() == 2 && rv.row(1)?.v(R.id.tv_add_device_btn)?.isVisible == true }
        rv.row(1)!!.v(R.id.tv_add_device_btn).tap()
        main.findViewById<EditText>(R.id.et_popup_input).setText(c)
        main.v(R.id.btn_popup_confirm).tap()
        waitUntil { alertShowing() }
        // The format filled with an empty argument gives the fixed prefix, so a longer alert
        // message carries the server's own text; the server still lists a single device.
        val prefix = str(R.string.device_bind_failed_format, "")
        assertTrue(alert().findViewById<TextView>(android.R.id.message)!!.text.length > prefix.length)
        assertEquals(1, call { repo.fetchDeviceList() }.size)
    }

    /** The id sent back to unbind or switch: the first non-blank of MAC, deviceId, id, … trimmed. */
    @Test
    fun resolvedDeviceIdTakesTheFirstNonBlankCandidate() {
        // Sets only mac (2nd argument), deviceId (7th) and id (8th); every other field is null.
        fun item(mac: String?, deviceId: String?, id: String?) =
            DeviceBindItem(null, mac, null, null, null, null, deviceId, id, null, null, null, null)
        assertEquals("AA:BB", item("AA:BB", "D1", "7").resolvedDeviceId)
        // The blank MAC is skipped and " D1 " comes back trimmed, so deviceId is used ahead of id.
        assertEquals("D1", item("  ", " D1 ", "7").resolvedDeviceId)
        // Null, empty and whitespace-only values all count as blank, so the result is null.
        assertNull(item(null, "", " ").resolvedDeviceId)
    }

    // ---- small UI helpers ----

    /** Row [i]'s view after a layout pass, or null while it is not laid out. */
    private fun RecyclerView.row(i: Int): View? {
        idle()
        // When the holder is missing, the list is measured and laid out at exactly 1080 by 1920
        // pixels so that visible rows get bound. A row outside that area still returns null, which
        // callers handle with ?. or !!.
        if (findViewHolderForAdapterPosition(i) == null) {
            val spec = { n: Int -> View.MeasureSpec.makeMeasureSpec(n, View.MeasureSpec.EXACTLY) }
            measure(spec(1080), spec(1920))
            layout(0, 0, 1080, 1920)
        }
        return findViewHolderForAdapterPosition(i)?.itemView
    }
}

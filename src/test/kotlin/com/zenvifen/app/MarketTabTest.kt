/*
 * Tests MainActivity's market tab and MarketAgentDetailActivity against the server's market data.
 * The lazy market list is the expected data, and openTab waits until exactly 20 names, the first
 * page, are shown. The tests cover paging to the end, category tabs, search with its empty state,
 * and the add button on cards and on the detail page, both signed out and signed in. They also
 * cover a detail add that the server refuses and that can be retried.
 */
package com.zenvifen.app

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zenvifen.app.data.model.MarketAgentDetailArgs
import com.zenvifen.app.data.model.MarketAgentItem
import com.zenvifen.app.data.session.UserSessionManager
import com.zenvifen.app.repository.MarketRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Issue 8, jobs 6-7: the Market tab and adding an agent from its card or its detail page. */
@RunWith(RobolectricTestRunner::class)
class MarketTabTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private val main get() = controller.get()
    private val list get() = main.findViewById<RecyclerView>(R.id.rv_market)
    private val nav get() = main.findViewById<BottomNavigationView>(R.id.bottom_nav)

    /** The whole market as the server holds it, in its order. */
    private val market: List<MarketAgentItem> by lazy {
        call { MarketRepository().fetchMarketList(1, 100, null, null) }
    }

    @Before
    fun setUp() {
        // Reads stubServer so that its initialization runs before the first fetch, then clears any
        // session left from before.
        stubServer
        UserSessionManager.logout()
    }

    private fun openTab() {
        controller = openMain(R.id.nav_market)
        // Every test that opens the tab relies on the first page holding 20 entries before it
        // reads the list.
        waitUntil { names().size == 20 }
    }

    @Test
    fun marketListsTabsSearchPagesAndAddedState() {
        newUser()
        // market[1] is added before the tab opens, so the second card must read added while its
        // neighbours read add.
        call { MarketRepository().addByAigcApp(market[1].idString()) }
        openTab()
        assertEquals(market.take(20).map { it.displayName }, names())
        assertEquals(listOf(str(R.string.market_action_add), str(R.string.market_action_added), str(R.string.market_action_add)),
            list.cells().take(3).map { it.text(R.id.btn_market_add) })

        waitUntil { list.childCount > 0 }
        // A scroll far past the end loads the later pages until every entry is shown in server
        // order.
        list.scrollBy(0, 100_000)
        waitUntil { names().size == market.size }
        assertEquals(market.map { it.displayName }, names())
        list.scrollBy(0, 100_000) // the short page ended paging
        idle(500)
        assertEquals(market.size, names().size)

        val tabs = main.findViewById<LinearLayout>(R.id.ll_market_tabs)
        // Expects 12 category tabs. The tab at index 1 filters to entries whose type equals its
        // label, and index 0 brings back the unfiltered first page.
        assertEquals(12, tabs.childCount)
        controller.pause().resume() // the tab is picked while the resume load still runs
        tabs.getChildAt(1).performClick()
        val category = (tabs.getChildAt(1) as TextView).text.toString()
        waitUntil { names() == market.filter { it.type == category }.map { it.displayName } }
        tabs.getChildAt(0).performClick()
        waitUntil { names().size == 20 }

        // Search keeps the entries whose display name contains the query; a query that matches
        // nothing shows the empty layout.
        main.findViewById<EditText>(R.id.et_market_search).setText("纪要")
        waitUntil { names() == market.filter { "纪要" in it.displayName }.map { it.displayName } }
        assertTrue(names().size > 1)
        main.findViewById<EditText>(R.id.et_market_search).setText("没有这个智能体")
        waitUntil { names().isEmpty() && main.findViewById<View>(R.id.layout_market_empty).isVisible }
    }

    @Test
    fun addAsksSignInFirstThenAddsFromCardAndDetailAndShowsUnderDeviceAgents() {
        openTab()
        // While signed out, adding from a card starts LoginActivity for a result. Tapping a card
        // opens the detail page with the entry's id under market_detail_id.
        list.cells()[0].findViewById<View>(R.id.btn_market_add).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component!!.className)
        list.cells()[1].performClick()
        val detailIntent = shadowOf(main).nextStartedActivity
        assertEquals(MarketAgentDetailActivity::class.java.name, detailIntent.component!!.className)
        assertEquals(market[1].idString(), detailIntent.getStringExtra("market_detail_id"))
        // The detail page built from that intent shows the entry's name, and its add button also
        // asks for sign-in.
        val signedOut = Robolectric.buildActivity(MarketAgentDetailActivity::class.java, detailIntent).setup().get()
        assertEquals(market[1].displayName, signedOut.findViewById<View>(R.id.tv_detail_name).txt())
        signedOut.findViewById<View>(R.id.btn_detail_add).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(signedOut).nextStartedActivityForResult.intent.component!!.className)

        // After sign-in, pause and resume reload the list, and adding from card 0 changes its
        // button to the added text.
        newUser()
        controller.pause().resume() // back from the login screen
        idle(100)
        waitUntil { names().size == 20 }
        list.cells()[0].findViewById<View>(R.id.btn_market_add).performClick()
        waitUntil { list.cells()[0].text(R.id.btn_market_add) == str(R.string.market_action_added) }

        // A new detail page for market[1] adds the entry and its button turns to the added text
        // and is disabled; after a resume, main shows that card as added too.
        val detail = Robolectric.buildActivity(MarketAgentDetailActivity::class.java, detailIntent).setup().get()
        val add = detail.findViewById<View>(R.id.btn_detail_add)
        assertEquals(str(R.string.market_detail_add_action), add.txt())
        add.performClick()
        waitUntil { add.txt() == str(R.string.market_detail_added_action) && !add.isEnabled }
        controller.pause().resume() // back from the detail page
        waitUntil { list.cells()[1].text(R.id.btn_market_add) == str(R.string.market_action_added) }

        nav.selectedItemId = R.id.nav_device
        // Both added entries appear as agents on the device tab; they are compared as sets, so
        // their order is not checked.
        val agents = { main.findViewById<RecyclerView?>(R.id.rv_device) }
        waitUntil { agents()?.adapter is DeviceAgentAdapter && agents()!!.cells().size == 2 }
        assertEquals(market.take(2).map { it.displayName }.toSet(), agents()!!.cells().map { it.text(R.id.tv_agent_title) }.toSet())
    }

    @Test
    fun detailAddThatTheServerRefusesShowsItsMessageAndCanBeRetried() {
        newUser()
        val item = market[2]
        // market[2] is added through the repository beforehand, so the add on the detail page is
        // refused. The alert shows the server's message, and the button stays enabled with its add
        // text so the user can retry.
        call { MarketRepository().addByAigcApp(item.idString()) }
        val args = MarketAgentDetailArgs(item.idString(), item.displayName, item.displayDes, item.statement.orEmpty(), false)
        val detail = Robolectric.buildActivity(MarketAgentDetailActivity::class.java,
            MarketAgentDetailActivity.createIntent(app, args)).setup().get()
        val add = detail.findViewById<View>(R.id.btn_detail_add)
        add.performClick()
        waitUntil { alertShowing() }
        val message = alert().findViewById<TextView>(android.R.id.message)!!.text
        assertEquals("已添加该智能体", message.toString())
        assertTrue(add.isEnabled)
        assertEquals(str(R.string.market_detail_add_action), add.txt())
        alert().ok()
        assertFalse(detail.isFinishing)
    }

    // ---- helpers ----

    private fun names() = list.cells().map { it.text(R.id.tv_market_item_title) }
}

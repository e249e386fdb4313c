/*
 * Checks app start and tab switching. The launcher intent resolves to SplashActivity, which starts
 * MainActivity and finishes, and each bottom-nav item shows its own fragment. A second test starts
 * MainActivity with a tab index in the intent extra. It checks that only that tab and the AI
 * record tab are created, and that a tab chosen later is still shown after recreation.
 */
package com.zenvifen.app

import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zenvifen.app.app.ZenvifenApplication
import com.zenvifen.app.network.UnauthorizedSessionHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Before
    fun startServer() {
        // Reads stubServer so that its initialization runs before the activities load.
        stubServer
    }

    @Test
    fun launcherIntentShowsSplashThenMainWithEachTab() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is ZenvifenApplication)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)

        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // Idles 1000 ms so the splash screen's next activity has started before it is read.
        idle(1000)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // The shown tab is the single visible fragment; singleOrNull gives null when none or
        // several are visible.
        fun shownTab(): Fragment? = main.supportFragmentManager.fragments.singleOrNull { it.isVisible }
        waitUntil { shownTab() is AIRecordFragment }

        val tabs = listOf(
            R.id.nav_ai_record to AIRecordFragment::class.java,
            R.id.nav_device to DeviceFragment::class.java,
            R.id.nav_organize to OrganizeFragment::class.java,
            R.id.nav_market to MarketFragment::class.java,
            R.id.nav_mine to MineFragment::class.java,
        )
        // drop(1) + first() visits the other four tabs and then returns to AI record, so every
        // click is a real change of tab.
        for ((itemId, fragmentClass) in tabs.drop(1) + tabs.first()) {
            main.findViewById<View>(itemId).performClick()
            waitUntil { fragmentClass.isInstance(shownTab()) }
        }
    }

    @Test
    fun tabFromTheIntentOpensOnceAndTheShownTabSurvivesRecreation() {
        // Index 3 opens the market tab. Only it and the AI record tab exist as fragments, and only
        // the market tab is visible.
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra(UnauthorizedSessionHandler.EXTRA_NAVIGATE_TO_TAB, 3)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        fun tabs(shown: Boolean) = controller.get().supportFragmentManager.fragments.filter { !shown || it.isVisible }.map { it.javaClass }
        idle()
        assertEquals(listOf(AIRecordFragment::class.java, MarketFragment::class.java), tabs(false))
        assertEquals(listOf(MarketFragment::class.java), tabs(true))

        controller.get().findViewById<View>(R.id.nav_device).performClick()
        idle()
        // The device tab is chosen after start, and recreation must show it rather than the market
        // tab from the intent.
        controller.recreate()
        idle()
        assertEquals(listOf(DeviceFragment::class.java), tabs(true))
        assertEquals(R.id.nav_device, controller.get().findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId)
    }
}

package com.zenvifen.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zenvifen.app.data.model.AIRecordItem
import com.zenvifen.app.data.model.RegisterLoginData
import com.zenvifen.app.network.ApiClient
import com.zenvifen.app.repository.AIRecordRepository
import com.zenvifen.app.repository.DeviceRepository
import com.zenvifen.app.repository.MarketRepository
import com.zenvifen.app.repository.OrganizeRepository
import com.zenvifen.app.repository.UserRepository
import com.zenvifen.app.widget.PersonalizationSegmentView
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.time.Duration
import kotlin.random.Random

/** The stand-in API server, started once per test JVM; the app reaches it through `zenvifen.api.baseUrl`. */
val stubServer: StubServer by lazy {
    StubServer().start().also { System.setProperty("zenvifen.api.baseUrl", it.baseUrl) }
}

/** Points the app's API at [url] (the stand-in server by default), dropping the Retrofit clients built for the old one. */
fun pointApiAt(url: String = stubServer.baseUrl) {
    System.setProperty("zenvifen.api.baseUrl", url)
    ApiClient.clearRetrofitCache()
}

/**
 * Moves the main looper's clock a little (so delays, debounces and polling pass) and sleeps briefly,
 * so background work progresses too, until [cond] holds; fails after [timeoutMs].
 */
fun waitUntil(timeoutMs: Long = 15000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idle(50)
        if (cond()) return
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/** Signs [phone] in through the app's own UserRepository (SMS code → login), as the login screen does. */
fun signIn(phone: String): RegisterLoginData = runBlocking {
    stubServer
    val repo = UserRepository()
    val code = repo.sendSmsCaptcha(phone).getOrThrow() ?: error("the server sent no SMS code")
    repo.loginBySms(phone, code).getOrThrow()
}

/** A random mainland mobile number, so each sign-in makes a new user on the per-JVM server. */
fun newPhone() = "1" + Random.nextLong(3_000_000_000, 9_999_999_999)
fun newUser() = signIn(newPhone())
fun <T> call(block: suspend () -> Result<T>): T = runBlocking { block() }.getOrThrow()

/**
 * Signs [phone] in, adds the first market agent and binds the device [code] to it, so that
 * `stubServer.uploadTranscript(code, …)` makes records for this user. Returns [code].
 */
fun signInWithDevice(phone: String, code: String): String {
    signIn(phone)
    val app = call { MarketRepository().fetchMarketList(1, 20, null, null) }.first()
    call { MarketRepository().addByAigcApp(app.idString()) }
    val agent = call { DeviceRepository().fetchAgentList() }.first()
    call { DeviceRepository().bindDevice(code, agent.resolvedUserConfigId) }
    return code
}

/** Uploads each transcript as a recording that is ready at once, oldest first. */
fun uploadRecords(code: String, vararg transcripts: String) {
    stubServer.processingMillis = 0
    transcripts.forEach { stubServer.uploadTranscript(code, it) }
}

/** The signed-in user's records, newest first, as the list reads them. */
fun fetchRecords(keyword: String? = null): List<AIRecordItem> =
    call { AIRecordRepository().fetchRecords(1, 100, null, keyword, null) }

/** Creates a folder for the signed-in user and returns its id. */
fun createFolder(name: String): Int {
    call { OrganizeRepository().addFolder(name) }
    return call { AIRecordRepository().fetchFolders() }.first { it.title == name }.visitUserId!!
}

/** Moves the record with [messageId] into folder [folderId], as MoveToFolderActivity does. */
fun moveToFolder(folderId: Int, messageId: String) = call { AIRecordRepository().rebindVisitUser(folderId, messageId) }

/** Builds MainActivity and selects the bottom tab [navId]. */
fun openMain(navId: Int): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also {
    it.get().findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = navId
    idle()
}

// ---- small UI helpers ----

fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
fun str(id: Int, vararg args: Any): String = RuntimeEnvironment.getApplication().getString(id, *args)
fun Activity.v(id: Int): View = findViewById(id)
fun View.v(id: Int): View = findViewById(id)
fun View.txt() = (this as TextView).text.toString()
fun View.text(id: Int) = v(id).txt()
fun View.tap() { performClick(); idle() }
fun alert() = ShadowDialog.getLatestDialog() as AlertDialog
fun alertShowing() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true
fun AlertDialog.ok() { getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }

/** Clicks the list item labelled [label]. */
fun AlertDialog.pick(label: String?) {
    val i = (0 until listView.adapter.count).first { listView.adapter.getItem(it).toString() == label }
    listView.performItemClick(null, i, i.toLong())
}

/** The last started activity intent matching [match], draining the queue. */
fun started(match: (Intent) -> Boolean): Intent =
    generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.lastOrNull(match)
        ?: error("no such activity started")
fun started(cls: Class<*>) = started { it.component?.className == cls.name }

fun RecyclerView.count() = adapter?.itemCount ?: 0

/** Every row of the list, freshly bound from the adapter (also rows scrolled out of sight). */
fun RecyclerView.cells(): List<View> {
    val a = adapter ?: return emptyList()
    return (0 until a.itemCount).map { i -> a.createViewHolder(this, a.getItemViewType(i)).also { a.bindViewHolder(it, i) }.itemView }
}

/** Taps the segment's left (on) or right (off) half. */
fun tap(seg: PersonalizationSegmentView, on: Boolean) {
    idle()
    val x = if (on) 1f else seg.width - 1f
    for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        seg.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 5f, 0))
    }
    idle()
}

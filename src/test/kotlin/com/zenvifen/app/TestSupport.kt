package com.zenvifen.app

import android.os.Looper
import com.zenvifen.app.data.model.RegisterLoginData
import com.zenvifen.app.repository.UserRepository
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** The stand-in API server, started once per test JVM; the app reaches it through `zenvifen.api.baseUrl`. */
val stubServer: StubServer by lazy {
    StubServer().start().also { System.setProperty("zenvifen.api.baseUrl", it.baseUrl) }
}

/** Idles the main looper and sleeps briefly until [cond] holds; fails after [timeoutMs]. */
fun waitUntil(timeoutMs: Long = 10000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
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

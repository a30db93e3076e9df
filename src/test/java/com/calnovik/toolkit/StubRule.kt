package com.calnovik.toolkit

import androidx.test.core.app.ApplicationProvider
import com.calnovik.toolkit.stubs.DeskStubServer
import org.junit.rules.ExternalResource

/** Starts the stand-in server on a free port and points the app's settings at it before launch. */
class StubRule : ExternalResource() {
    lateinit var server: DeskStubServer
    val prefs: AppPreferences get() = AppPreferences(ApplicationProvider.getApplicationContext())

    override fun before() {
        server = DeskStubServer(TOKEN).start()
        prefs.baseUrl = server.baseUrl
        prefs.deskBaseUrl = server.baseUrl
        prefs.webToken = TOKEN
        prefs.localMediaUrl = server.baseUrl + "/"
    }

    override fun after() = server.stop()

    companion object {
        const val TOKEN = "test-token"
    }
}

/*
 * Provides the shared test setup. StubRule starts a DeskStubServer and writes its address and
 * token into AppPreferences. StubbedAppTest runs that rule outside the compose rule and adds
 * helpers for launching, reaching the activity and waiting for text. A test seeds the server first
 * and then calls launch. After the test, the scenario is closed and the rule stops the server.
 */
package com.calnovik.toolkit

import android.content.Context
import android.content.Intent
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calnovik.toolkit.stubs.DeskStubServer
import kotlin.coroutines.ContinuationInterceptor
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Starts the stand-in server on a free port and points the app's settings at it. */
class StubRule : ExternalResource() {
    lateinit var server: DeskStubServer
    /**
     * A new AppPreferences is built on every read, so tests can change values here even while the
     * app is running.
     */
    val prefs: AppPreferences get() = AppPreferences(context())

    fun context(): Context = ApplicationProvider.getApplicationContext()

    override fun before() {
        // The port defaults to 0, so the system picks a free one, and baseUrl reads back the port
        // actually bound.
        server = DeskStubServer(TOKEN).start()
        prefs.baseUrl = server.baseUrl
        prefs.deskBaseUrl = server.baseUrl
        prefs.webToken = TOKEN
        // Only the media URL gets a trailing slash; the other two URLs are stored without one.
        prefs.localMediaUrl = server.baseUrl + "/"
    }

    override fun after() = server.stop()

    companion object {
        const val TOKEN = "test-token"
    }
}

/**
 * MainActivity under Robolectric against the stand-in; each test seeds, then launches. The screen is
 * tall enough that each tab's content is on it without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h3000dp")
abstract class StubbedAppTest {
    /**
     * Order 0 is the outer rule: the server is running and the preferences are written before the
     * compose rule starts, and the server stops only after the compose rule ends.
     */
    @get:Rule(order = 0)
    val stub = StubRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    lateinit var scenario: ActivityScenario<MainActivity>

    val server: DeskStubServer get() = stub.server

    fun launch(intent: Intent? = null) {
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
    }

    /**
     * onActivity runs its block before it returns, so found is set by the time it is read.
     */
    fun activity(): MainActivity {
        lateinit var found: MainActivity
        scenario.onActivity { found = it }
        return found
    }

    /**
     * Waits up to 10 seconds for at least one exact match, or a partial match when substring is
     * true, and fails the test when the time runs out.
     */
    fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000, condition)

    // A compose test resumes coroutines on the thread that completes them, so a request that ends
    // as a test closes can write state and post the UI dispatcher's run just before Robolectric
    // clears the main looper; that dispatcher then waits for the lost run for good, and no later
    // snapshot change is applied. Running its callback here drains what it holds.
    @Before
    fun releaseUiDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        (dispatcher.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher) as Runnable).run()
    }

    @After
    fun closeScenario() {
        // Tests that never call launch have no scenario to close.
        if (::scenario.isInitialized) scenario.close()
    }
}

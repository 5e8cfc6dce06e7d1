package com.evnevik.customer

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evnevik.customer.storage.SessionManager
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.Rule
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One local HTTP server for the whole test run, answering by path; the app's settings point at it
 * before NetworkModule and AppUpdater are first used.
 */
object Backend {
    private val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                val route = routes[request.requestUrl!!.encodedPath.substringAfterLast('/')]
                return route?.invoke(request) ?: MockResponse().setResponseCode(404)
            }
        }
        start()
    }

    init {
        System.setProperty("evnevik.baseUrl", server.url("/app/").toString())
        System.setProperty("evnevik.versionUrl", server.url("/app_versions.json").toString())
    }

    fun reset() {
        routes.clear()
        requests.clear()
    }

    /** Answers the file name [path] (e.g. "login.php") with [json] and [code]. */
    fun answer(path: String, json: String, code: Int = 200) = answerWith(path, code) { json }

    fun answerWith(path: String, code: Int = 200, json: (RecordedRequest) -> String) {
        routes[path] = { MockResponse().setResponseCode(code).setBody(json(it)) }
    }

    /** Drops the connection, as a network failure. */
    fun fail(path: String) {
        routes[path] = { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }
    }

    fun sent(path: String): List<RecordedRequest> = requests.filter { it.requestUrl!!.encodedPath.endsWith(path) }

    /** The JSON body of the last request to [path]. */
    fun json(path: String) = JSONObject(sent(path).last().body.clone().readUtf8())
}

/** Shared set-up of the app's tests: the local server, the session store and the screen. */
abstract class AppTest {
    init {
        Backend.reset()
    }

    @get:Rule
    val rule = createEmptyComposeRule()

    val context: Context get() = ApplicationProvider.getApplicationContext()
    val session get() = SessionManager(context)

    fun logIn() = session.saveSession(token = "tok-1", userId = 1, name = "Demo Customer", email = "demo@example.com")

    /** Starts the app as its launcher does. */
    fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun waitText(text: String) = rule.waitUntil(5000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun type(label: String, text: String) {
        rule.onNodeWithText(label).performTextClearance()
        rule.onNodeWithText(label).performTextInput(text)
    }

    fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    fun <T> state(value: T) = androidx.compose.runtime.mutableStateOf(value)
}

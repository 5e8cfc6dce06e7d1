package com.evnevik.customer

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One local HTTP server for the whole test run, answering by path; the app's settings point at it
 * before NetworkModule and AppUpdater are first used.
 */
object Backend {
    private val routes = ConcurrentHashMap<String, MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                return routes[request.requestUrl!!.encodedPath] ?: MockResponse().setResponseCode(404)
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

    /** Answers [path] (under /app/api/ unless it starts with "/") with [json] and [code]. */
    fun answer(path: String, json: String, code: Int = 200) {
        val full = if (path.startsWith("/")) path else "/app/api/$path"
        routes[full] = MockResponse().setResponseCode(code).setBody(json)
    }

    /** The requests sent to [path], a suffix of the URL path. */
    fun sent(path: String): List<RecordedRequest> = requests.filter { it.requestUrl!!.encodedPath.endsWith(path) }
}

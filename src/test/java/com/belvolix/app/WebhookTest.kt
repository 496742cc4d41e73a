/*
 * Tests the bridge's triggerWebhook against a local server whose /hook context records each
 * request's method, content type and body. Paths under /hook/fail answer 500 with boom, and the
 * rest answer 201 with done. This lets the result JSON sent to the page be checked for ok, code
 * and body. The result arrives from a background thread, so trigger() waits for it with
 * Page.await.
 */
package com.belvolix.app

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebhookTest {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base = "http://127.0.0.1:${server.address.port}"
    private val received = mutableListOf<String>()
    private val page = Page()

    init {
        // Context paths match by prefix, so this one handler also serves /hook/fail.
        server.createContext("/hook") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            received.add("${ex.requestMethod} ${ex.requestHeaders.getFirst("Content-Type")} $body")
            val answer = if (ex.requestURI.path == "/hook/fail") "boom" else "done"
            ex.sendResponseHeaders(if (answer == "boom") 500 else 201, answer.length.toLong())
            ex.responseBody.use { it.write(answer.toByteArray()) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun trigger(url: String, method: String, body: String): JSONObject {
        page.bridge.triggerWebhook(url, method, body)
        return JSONObject(page.await("onWebhookResult"))
    }

    @Test
    fun postReachesServerAndResultReachesPage() {
        // A lower-case post must still go out as POST, with a JSON UTF-8 content type and the body
        // unchanged.
        val result = trigger("$base/hook", "post", """{"event":"tap"}""")
        assertEquals(listOf("""POST application/json; charset=utf-8 {"event":"tap"}"""), received)
        assertTrue(result.getBoolean("ok"))
        assertEquals(201, result.getInt("code"))
        assertEquals("done", result.getString("body"))
    }

    @Test
    fun serverErrorIsNotOk() {
        // A 500 still carries its body through, but ok is false.
        val result = trigger("$base/hook/fail", "GET", "")
        assertFalse(result.getBoolean("ok"))
        assertEquals(500, result.getInt("code"))
        assertEquals("boom", result.getString("body"))
    }

    @Test
    fun unreachableHostGivesCodeZeroAndError() {
        // Binding a loopback socket and closing it at once yields a port with no listener, so the
        // connection is refused.
        val port = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        val result = trigger("http://127.0.0.1:$port/hook", "POST", "{}")
        assertFalse(result.getBoolean("ok"))
        // With no HTTP answer at all, the code is 0 and the error message is filled in.
        assertEquals(0, result.getInt("code"))
        assertTrue(result.getString("error").isNotEmpty())
    }
}

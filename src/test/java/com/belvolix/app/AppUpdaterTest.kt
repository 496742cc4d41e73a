/*
 * Exercises AppUpdater against a local HTTP server that serves a version file with versionCode 2
 * and a 50000-byte download. It checks when the update check reports, and that a download reaches
 * 100 percent and starts the installer. Both paths answer from a background thread, so results are
 * collected through a blocking queue or by polling the page and the main looper until a deadline.
 * The server is started in start() and stopped in stop().
 */
package com.belvolix.app

import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {

    /**
     * Port 0 lets the system pick a free port, and base reads that port back from the bound
     * address, so the two fields must stay in this order.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base = "http://127.0.0.1:${server.address.port}"

    @Before
    fun start() {
        server.createContext("/app/version.json") { ex ->
            val body = """{"versionCode":2,"versionName":"1.1.0","apkUrl":"$base/app.apk"}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.createContext("/app.apk") { ex ->
            ex.sendResponseHeaders(200, 50000)
            ex.responseBody.use { it.write(ByteArray(50000)) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    /**
     * The callback runs on the updater's thread, or never for a quiet check. poll waits up to
     * waitSeconds and returns null when nothing came, which is how silence is asserted.
     */
    private fun check(baseUrl: String, current: Int, asked: Boolean, waitSeconds: Long = 10): JSONObject? {
        val result = LinkedBlockingQueue<String>()
        AppUpdater.checkForUpdate(baseUrl, current, asked) { result.put(it) }
        return result.poll(waitSeconds, TimeUnit.SECONDS)?.let { JSONObject(it) }
    }

    @Test
    fun newerVersionIsReported() {
        val json = check(base, 1, false)!!
        assertTrue(json.getBoolean("available"))
        assertEquals(2, json.getInt("versionCode"))
        assertEquals("1.1.0", json.getString("versionName"))
        assertEquals("$base/app.apk", json.getString("apkUrl"))
    }

    @Test
    fun notNewerIsReportedOnlyWhenAsked() {
        // A quiet check with an equal versionCode (2 against 2) must call nothing, so a two-second
        // wait that ends in null is a pass.
        assertNull(check(base, 2, false, waitSeconds = 2))
        assertFalse(check(base, 2, true)!!.getBoolean("available"))
    }

    @Test
    fun askedCheckReportsHttpError() {
        // With /missing prepended, no server context matches the version path, so the server
        // answers 404 and the error message is HTTP 404.
        val json = check("$base/missing", 1, true)!!
        assertFalse(json.getBoolean("available"))
        assertEquals("HTTP 404", json.getString("error"))
    }

    @Test
    fun downloadReportsProgressAndStartsInstaller() {
        val page = Page()
        page.bridge.downloadAndInstallUpdate("$base/app.apk")
        var intent: Intent? = null
        // The installer is started through runOnUiThread, so the main looper is idled repeatedly
        // until a started activity appears or ten seconds pass.
        val end = System.currentTimeMillis() + 10000
        while (intent == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            intent = shadowOf(page.activity).nextStartedActivity
        }
        assertEquals("100", page.events().last { it.first == "onUpdateProgress" }.second)
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.data.toString().startsWith("content://com.belvolix.app.fileprovider/"))
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun failedDownloadReportsErrorAndStartsNothing() {
        val page = Page()
        // none.apk matches no context, so the GET gets a 404 and only onUpdateError reaches the
        // page. It is sent from a background thread, hence the await.
        page.bridge.downloadAndInstallUpdate("$base/none.apk")
        assertEquals("HTTP 404", JSONObject(page.await("onUpdateError")).getString("error"))
        assertNull(shadowOf(page.activity).nextStartedActivity)
    }
}

/*
 * Checks how MainActivity sets up its WebView and bridge. It covers the live UI loaded with
 * JavaScript and a v=1&t= query, and one fallback to the bundled page on a main-frame error. It
 * also covers which URLs stay in the WebView and what getAppInfo, reloadWebUi and copyToClipboard
 * do. WebView callbacks are driven directly through the shadow's WebViewClient, using hand-made
 * request and error objects.
 */
package com.belvolix.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebViewClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Every request is marked as main frame, so an error raised with it counts as a failure of the
     * page itself, not of a subresource.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Simulates a failed host lookup for the live UI's page URL.
     */
    private fun mainFrameError(page: Page) {
        val request = request("https://webui-host.example/app/")
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        shadowOf(page.webView).webViewClient.onReceivedError(page.webView, request, error)
    }

    @Test
    fun launchLoadsLiveUiWithBridgeThenFallsBackOnce() {
        val page = Page()
        val shadow = shadowOf(page.webView)
        assertTrue(page.webView.settings.javaScriptEnabled)
        assertTrue(shadow.lastLoadedUrl.startsWith("https://webui-host.example/app/?v=1&t="))

        mainFrameError(page)
        // The first main-frame error switches the WebView to the bundled page.
        assertEquals("file:///android_asset/app/index.html", shadow.lastLoadedUrl)
        val html = page.activity.assets.open("app/index.html").bufferedReader().use { it.readText() }
        // The bundled page must itself use window.KumiNative, so the bridge still works after the
        // fallback.
        assertTrue(html.contains("window.KumiNative"))
        page.webView.loadUrl("about:blank")
        // A second error after loading about:blank must load nothing new, which shows the fallback
        // happens only once.
        mainFrameError(page)
        assertEquals("about:blank", shadow.lastLoadedUrl)
    }

    @Test
    fun onlyTheLiveUiHostIsShownWithTheBridge() {
        val page = Page()
        val client = shadowOf(page.webView).webViewClient
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.webView.settings.mixedContentMode)
        // A path on the live UI host returns false, so it stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(page.webView, request("https://webui-host.example/app/ota")))

        // A foreign host returns true, so the WebView does not load it. It is handed to an
        // ACTION_VIEW intent instead, as the next assertions show.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, request("https://other.example/update.apk")))
        val started = shadowOf(page.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://other.example/update.apk", started.dataString)
    }

    @Test
    fun appInfoReloadAndCopy() {
        val page = Page()
        val info = JSONObject(page.bridge.getAppInfo())
        assertEquals(1, info.getInt("versionCode"))
        assertEquals("1.0.0", info.getString("versionName"))
        assertEquals("https://webui-host.example", info.getString("baseUrl"))

        page.webView.loadUrl("file:///android_asset/app/index.html")
        page.bridge.reloadWebUi()
        // The reload is expected to be posted to the main thread, so the looper is idled before
        // the loaded URL is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(page.webView).lastLoadedUrl.startsWith("https://webui-host.example/app/?v=1&t="))

        page.bridge.copyToClipboard("[SCAN] Escaneo BLE iniciado")
        // The clipboard write is also posted, so the looper is idled before the clip is read back.
        shadowOf(Looper.getMainLooper()).idle()
        val clipboard = page.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("[SCAN] Escaneo BLE iniciado", clipboard.primaryClip!!.getItemAt(0).text)
    }
}

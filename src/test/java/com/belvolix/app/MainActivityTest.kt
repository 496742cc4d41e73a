package com.belvolix.app

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun mainFrameError(webView: WebView) {
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse("https://webui-host.example/app/")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        shadowOf(webView).webViewClient.onReceivedError(webView, request, error)
    }

    @Test
    fun launchLoadsLiveUiWithBridgeThenFallsBackOnce() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val shadow = shadowOf(webView)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadow.getJavascriptInterface("KumiNative") is MainActivity.KumiNativeBridge)
        assertTrue(shadow.lastLoadedUrl.startsWith("https://webui-host.example/app/?v=1&t="))

        mainFrameError(webView)
        assertEquals("file:///android_asset/app/index.html", shadow.lastLoadedUrl)
        webView.loadUrl("about:blank")
        mainFrameError(webView)
        assertEquals("about:blank", shadow.lastLoadedUrl)
    }
}

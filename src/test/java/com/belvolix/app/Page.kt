package com.belvolix.app

import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Keeps every script sent to a WebView, where ShadowWebView keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}

/** MainActivity launched as the system would, its bridge as the page sees it, and what the page got. */
class Page {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    val bridge = shadowOf(webView).getJavascriptInterface("KumiNative") as MainActivity.KumiNativeBridge

    /** Each window.<fn>(arg) call so far, as fn to arg (a JSON string decoded, or a number as text). */
    fun events(): List<Pair<String, String>> {
        shadowOf(Looper.getMainLooper()).idle()
        return Shadow.extract<RecordingWebView>(webView).scripts.map { script ->
            val fn = script.substringAfter("window.").substringBefore(" &&")
            val arg = script.substringAfter("window.$fn(").removeSuffix(");")
            fn to (if (arg.startsWith("\"")) JSONTokener(arg).nextValue() as String else arg)
        }
    }

    fun json(fn: String) = events().filter { it.first == fn }.map { JSONObject(it.second) }

    fun logs(tag: String) = json("onBleLog").filter { it.getString("tag") == tag }.map { it.getString("msg") }

    /** Waits for a call that a background thread sends to the page. */
    fun await(fn: String): String {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            events().lastOrNull { it.first == fn }?.let { return it.second }
            Thread.sleep(20)
        }
        throw AssertionError("the page got no $fn")
    }
}

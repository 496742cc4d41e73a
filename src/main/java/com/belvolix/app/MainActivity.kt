/*
 * Hosts a full-screen WebView that loads a remote web UI, falls back to a bundled asset page when
 * that fails, and exposes a JavaScript object named KumiNative to the page. Page calls go through
 * KumiNativeBridge into BleManager, AppUpdater or a raw HttpURLConnection. Results come back
 * asynchronously as calls to optional window functions through emitJs and emitJsNumber. Because
 * the activity is the BleManager listener, each BLE event is forwarded as a JSON string to the
 * window callback of the same name. The flags fallbackLoaded and initialUpdateChecked are shared
 * by the WebViewClient and loadLiveWebUi.
 */
package com.belvolix.app

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class MainActivity : AppCompatActivity(), BleManager.Listener {

    companion object {
        /**
         * Matched in onRequestPermissionsResult to pick out the result of the BLE permission
         * request made by the bridge.
         */
        private const val REQ_BLE_PERMS = 1001
    }

    private lateinit var webView: WebView
    private lateinit var bleManager: BleManager
    /**
     * Set once the bundled page is loaded, so a failing fallback cannot trigger itself again;
     * loadLiveWebUi clears it so a later reload may fall back once more.
     */
    private var fallbackLoaded = false
    /**
     * Makes the automatic update check run only after the first page finishes in this activity
     * instance, whether that page is the live one or the fallback.
     */
    private var initialUpdateChecked = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built before the WebView because the bridge methods call it; this activity is passed for
        // both constructor arguments.
        bleManager = BleManager(this, this)

        webView = WebView(this).apply {
            setBackgroundColor(Color.parseColor("#090E1A"))
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // Together with the timestamp query added in loadLiveWebUi, each load fetches the
                // page from the network rather than from cache.
                cacheMode = WebSettings.LOAD_NO_CACHE
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
            // Registered before any loadUrl so scripts on the first page can already see
            // window.KumiNative.
            addJavascriptInterface(KumiNativeBridge(), "KumiNative")
            webViewClient = object : WebViewClient() {
                // The bridge is open to whatever page the WebView shows, so links and redirects stay
                // in it only for the live UI's host; any other opens in the browser.
                @Suppress("OVERRIDE_DEPRECATION")
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    // Returning false lets the WebView load the URL itself; for example, a path
                    // under the live host stays in the app, while a link to another host goes to
                    // the else path.
                    if (url == null || url.startsWith("https://webui-host.example/")) return false
                    // runCatching drops the failure when no app can handle the URL; true is still
                    // returned, so the WebView never navigates there.
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                    return true
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    if (!initialUpdateChecked) {
                        initialUpdateChecked = true
                        // Passes false here, while the page-triggered checkForUpdates passes true;
                        // the resulting JSON goes to window.onUpdateAvailable.
                        AppUpdater.checkForUpdate("https://webui-host.example", BuildConfig.VERSION_CODE, false) { json ->
                            emitJs("onUpdateAvailable", json)
                        }
                    }
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    super.onReceivedError(view, request, error)
                    // Fall back to the bundled UI when the live page cannot be loaded
                    if (request?.isForMainFrame == true && !fallbackLoaded) {
                        // Set before loading so an error on the asset page itself does not reload
                        // it in a loop.
                        fallbackLoaded = true
                        loadUrl("file:///android_asset/app/index.html")
                    }
                }
            }
        }
        setContentView(webView)
        loadLiveWebUi()
    }

    private fun loadLiveWebUi() {
        fallbackLoaded = false
        // The changing t value makes each request URL unique.
        webView.loadUrl("https://webui-host.example/app/?v=1&t=${System.currentTimeMillis()}")
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_BLE_PERMS) {
            // An empty result array, as when the request is interrupted, counts as denied; every
            // requested permission must be granted.
            val ok = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            // The outcome reaches the page only as a log entry tagged PERM, not through a
            // dedicated callback.
            onBleLog("PERM", if (ok) "Permisos BLE concedidos" else "Permisos BLE denegados")
        }
    }

    override fun onDestroy() {
        // BLE resources are released while the activity is still intact, before the superclass
        // teardown.
        bleManager.destroy()
        super.onDestroy()
    }

    /**
     * Each listener event passes its JSON unchanged to the window function of the same name.
     */
    override fun onBleState(json: String) = emitJs("onBleState", json)
    override fun onScanResult(json: String) = emitJs("onScanResult", json)
    override fun onServicesDiscovered(json: String) = emitJs("onServicesDiscovered", json)
    override fun onBatteryLevel(json: String) = emitJs("onBatteryLevel", json)
    override fun onBleData(json: String) = emitJs("onBleData", json)
    /**
     * Wraps tag and message into one JSON string, so the page receives logs in the same
     * single-string form as the other events.
     */
    override fun onBleLog(tag: String, msg: String) = emitJs(
        "onBleLog",
        JSONObject().apply {
            put("tag", tag)
            put("msg", msg)
        }.toString()
    )

    private fun emitJs(fnName: String, jsonPayload: String) {
        // Turns the payload into a JavaScript string literal, so {"a":1} arrives as the string
        // "{\"a\":1}" and the page must parse it.
        val quoted = JSONObject.quote(jsonPayload)
        runOnUiThread {
            // The window.fn && guard skips callbacks the page has not defined; runOnUiThread is
            // needed because the callers include BLE and worker threads.
            webView.evaluateJavascript("window.$fnName && window.$fnName($quoted);", null)
        }
    }

    /**
     * The Int is written into the script as is, so the page receives a number, not a string.
     */
    private fun emitJsNumber(fnName: String, value: Int) {
        runOnUiThread {
            webView.evaluateJavascript("window.$fnName && window.$fnName($value);", null)
        }
    }

    /**
     * Methods here run on a WebView background thread, which is why the ones touching the activity
     * or the WebView hop to the UI thread, while the BLE calls go straight to BleManager.
     */
    inner class KumiNativeBridge {
        @JavascriptInterface
        fun getAppInfo(): String {
            return JSONObject().apply {
                put("versionCode", BuildConfig.VERSION_CODE)
                put("versionName", BuildConfig.VERSION_NAME)
                put("baseUrl", "https://webui-host.example")
            }.toString()
        }

        @JavascriptInterface
        fun hasPermissions(): Boolean = bleManager.hasBlePermissions()

        @JavascriptInterface
        fun requestPermissions() {
            // The result returns through onRequestPermissionsResult and is reported to the page
            // with the PERM log tag.
            runOnUiThread {
                ActivityCompat.requestPermissions(
                    this@MainActivity,
                    bleManager.requiredPermissions(),
                    REQ_BLE_PERMS
                )
            }
        }

        @JavascriptInterface
        fun startScan() { bleManager.startScan() }

        @JavascriptInterface
        fun stopScan() { bleManager.stopScan() }

        @JavascriptInterface
        fun connect(mac: String) { bleManager.connect(mac) }

        @JavascriptInterface
        fun disconnect() { bleManager.disconnect() }

        @JavascriptInterface
        fun readBattery() { bleManager.readBattery() }

        @JavascriptInterface
        fun vibrate(level: Int) { bleManager.vibrate(level) }

        @JavascriptInterface
        fun writeHex(serviceUuid: String, charUuid: String, hex: String, withResponse: Boolean) {
            bleManager.writeHex(serviceUuid, charUuid, hex, withResponse)
        }

        @JavascriptInterface
        fun readChar(serviceUuid: String, charUuid: String) {
            bleManager.readChar(serviceUuid, charUuid)
        }

        @JavascriptInterface
        fun setNotify(serviceUuid: String, charUuid: String, enable: Boolean) {
            bleManager.setNotify(serviceUuid, charUuid, enable)
        }

        @JavascriptInterface
        fun triggerWebhook(urlStr: String, method: String, bodyJson: String) {
            // Each call gets its own thread so network I/O blocks neither the bridge thread nor
            // the UI; the outcome always arrives through window.onWebhookResult.
            Thread {
                var conn: HttpURLConnection? = null
                try {
                    // Case-insensitive, with blank defaulting to POST; "get" becomes "GET".
                    val m = method.uppercase().ifBlank { "POST" }
                    conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                        requestMethod = m
                        connectTimeout = 10000
                        readTimeout = 10000
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        // A body is written only for methods other than GET and HEAD, and only
                        // when it is not blank.
                        if (m != "GET" && m != "HEAD" && bodyJson.isNotBlank()) {
                            doOutput = true
                            OutputStreamWriter(outputStream, Charsets.UTF_8).use { it.write(bodyJson) }
                        }
                    }
                    val code = conn.responseCode
                    // Statuses 200–399 read the normal stream and others read the error stream; a
                    // null stream yields an empty body.
                    val stream = if (code in 200..399) conn.inputStream else conn.errorStream
                    val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                    conn.disconnect()
                    emitJs(
                        "onWebhookResult",
                        JSONObject().apply {
                            // Only 2xx counts as ok, so a 304 still returns its body but with ok
                            // false.
                            put("ok", code in 200..299)
                            put("code", code)
                            put("body", body)
                        }.toString()
                    )
                } catch (e: Exception) {
                    // Code 0 marks a failure that produced no HTTP status, such as a malformed URL
                    // or a timeout.
                    conn?.disconnect()
                    emitJs(
                        "onWebhookResult",
                        JSONObject().apply {
                            put("ok", false)
                            put("code", 0)
                            put("error", e.message ?: "Error HTTP")
                        }.toString()
                    )
                }
            }.start()
        }

        @JavascriptInterface
        fun checkForUpdates() {
            // The same check as the automatic one after the first page load, but with the flag set
            // to true.
            AppUpdater.checkForUpdate("https://webui-host.example", BuildConfig.VERSION_CODE, true) { json ->
                emitJs("onUpdateAvailable", json)
            }
        }

        @JavascriptInterface
        fun downloadAndInstallUpdate(apkUrl: String) {
            // Progress is sent as a number to onUpdateProgress, while errors are quoted as strings
            // for onUpdateError.
            AppUpdater.downloadAndInstall(
                this@MainActivity,
                apkUrl,
                { p -> emitJsNumber("onUpdateProgress", p) },
                { err -> emitJs("onUpdateError", err) }
            )
        }

        @JavascriptInterface
        fun reloadWebUi() {
            // loadLiveWebUi clears fallbackLoaded, so the page can retry the live UI after falling
            // back.
            runOnUiThread { loadLiveWebUi() }
        }

        @JavascriptInterface
        fun copyToClipboard(text: String) {
            runOnUiThread {
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The label shown with the clip is "BelvoLix", and the page text is copied as
                // plain text.
                cm.setPrimaryClip(ClipData.newPlainText("BelvoLix", text))
            }
        }
    }
}

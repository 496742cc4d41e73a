/*
 * The app's own updates: reads <baseUrl>/app/version.json to see whether a newer build exists,
 * and downloads an APK into the cache folder that res/xml/file_paths.xml shares, then hands it to
 * the system installer through the FileProvider. Network work runs on a background thread, and
 * the callbacks are called from it.
 */
package com.belvolix.app

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object AppUpdater {

    private const val AUTHORITY = "com.belvolix.app.fileprovider"
    private const val APK_MIME = "application/vnd.android.package-archive"

    /**
     * Reports a newer versionCode always. A check the page asked for (userRequested) also reports
     * "not newer" and failures; the automatic check stays quiet about both.
     */
    fun checkForUpdate(
        baseUrl: String,
        currentVersionCode: Int,
        userRequested: Boolean,
        callback: (String) -> Unit
    ) {
        Thread {
            val result = try {
                val conn = get("${baseUrl.trimEnd('/')}/app/version.json")
                val info = JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
                val versionCode = info.getInt("versionCode")
                JSONObject().apply {
                    put("available", versionCode > currentVersionCode)
                    put("versionCode", versionCode)
                    put("versionName", info.optString("versionName"))
                    put("apkUrl", info.optString("apkUrl"))
                }
            } catch (e: Exception) {
                JSONObject().apply {
                    put("available", false)
                    put("error", e.message ?: "Error HTTP")
                }
            }
            if (result.getBoolean("available") || userRequested) callback(result.toString())
        }.start()
    }

    /**
     * Progress is reported in whole percents while the length is known, and 100 once the file is
     * complete. Errors arrive as {"error":…} and start no installer.
     */
    fun downloadAndInstall(
        activity: Activity,
        apkUrl: String,
        onProgress: (Int) -> Unit,
        onError: (String) -> Unit
    ) {
        Thread {
            try {
                val conn = get(apkUrl)
                val total = conn.contentLengthLong
                val file = File(activity.cacheDir, "update.apk")
                var done = 0L
                var percent = -1
                conn.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buf = ByteArray(8192)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            output.write(buf, 0, n)
                            done += n
                            if (total > 0 && (done * 100 / total).toInt() != percent) {
                                percent = (done * 100 / total).toInt()
                                onProgress(percent)
                            }
                        }
                    }
                }
                if (percent != 100) onProgress(100)
                val uri = FileProvider.getUriForFile(activity, AUTHORITY, file)
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, APK_MIME)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                activity.runOnUiThread { activity.startActivity(intent) }
            } catch (e: Exception) {
                onError(JSONObject().put("error", e.message ?: "Error de descarga").toString())
            }
        }.start()
    }

    /** Opens a GET, with an IOException for a status outside 2xx. */
    private fun get(url: String): HttpURLConnection {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000
            readTimeout = 10000
        }
        if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
        return conn
    }
}

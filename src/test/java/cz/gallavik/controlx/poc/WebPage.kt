/*
 * Boots MainActivity under Robolectric and plays the web side of Capacitor's bridge. post hands a
 * JSON message to the androidBridge JavaScript interface. await then steps the main looper until
 * the plugin's answer appears as evaluated JavaScript. Each new fromNative script is parsed and
 * buffered, so answers for other callback ids wait until they are asked for.
 */
package cz.gallavik.controlx.poc

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** Starts MainActivity and talks to its plugins the way Capacitor's native-bridge.js does. */
class WebPage(extras: Intent.() -> Unit = {}) {
    val controller: ActivityController<MainActivity>
    val activity: MainActivity
    val webView: WebView
    private val replies = mutableListOf<JSONObject>()
    // The last script already parsed. It is compared by identity, so each evaluated string is
    // parsed only once.
    private var seen: String? = null
    private var nextId = 0

    init {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { versionName = "120.0" })
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).apply(extras)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
        webView = activity.bridge.webView
    }

    // Default callback ids run cb0, cb1 and so on, unique within one page. Callers may pass their
    // own.
    fun post(pluginId: String, methodName: String, options: JSONObject, callbackId: String = "cb${nextId++}"): String {
        val message = JSONObject().put("type", "message").put("callbackId", callbackId)
            .put("pluginId", pluginId).put("methodName", methodName).put("options", options)
        val handler = shadowOf(webView).getJavascriptInterface("androidBridge")
        // postMessage is invoked by reflection because the handler's class is not named here.
        handler.javaClass.getMethod("postMessage", String::class.java).invoke(handler, message.toString())
        return callbackId
    }

    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()) =
        await(post(pluginId, methodName, options))

    /** Runs the main looper one task at a time until the next reply to [callbackId] arrives. */
    fun await(callbackId: String): JSONObject {
        val deadline = System.currentTimeMillis() + 10_000
        val looper = shadowOf(Looper.getMainLooper())
        while (true) {
            // A matching reply is removed, so the next await on the same id (such as a listener)
            // gets the following reply.
            replies.firstOrNull { it.getString("callbackId") == callbackId }?.let { replies.remove(it); return it }
            // After ten seconds with no reply, this fails with an IllegalStateException naming the
            // callback id.
            check(System.currentTimeMillis() < deadline) { "no reply to $callbackId" }
            // When the looper is idle, the loop sleeps briefly so other threads can post work.
            // Otherwise it runs one task, so each script is captured before a later one replaces
            // lastEvaluatedJavascript.
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
            val js = shadowOf(webView).lastEvaluatedJavascript
            if (js != null && js !== seen) {
                seen = js
                replies += JSONObject(js.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
            }
        }
    }
}

/**
 * Reads error.message from a rejected reply. It throws a JSONException if the reply has no error
 * object.
 */
fun JSONObject.errorMessage(): String = getJSONObject("error").getString("message")

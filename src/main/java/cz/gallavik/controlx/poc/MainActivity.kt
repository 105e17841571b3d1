/*
 * Starts the Capacitor activity with the UDP and MIDI plugins, and exposes an autotest host and
 * port to page script as JSON when the launching intent carries both.
 */
package cz.gallavik.controlx.poc

import android.os.Bundle
import android.webkit.JavascriptInterface
import com.getcapacitor.BridgeActivity
import org.json.JSONObject

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Registration comes before super.onCreate, which builds the bridge that loads these
        // plugins.
        registerPlugin(UdpSenderPlugin::class.java)
        registerPlugin(NativeMidiPlugin::class.java)
        super.onCreate(savedInstanceState)
        injectAutotestBridge()
    }

    private fun injectAutotestBridge() {
        val host = intent.getStringExtra("cx_autotest_host") ?: return
        val port = intent.getIntExtra("cx_autotest_port", -1)
        // A missing port reads as -1, so the interface is only added for a positive port.
        if (port <= 0) return
        val json = JSONObject().put("host", host).put("port", port).toString()
        bridge.webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun getConfig(): String = json
        }, "CxAutotest")
    }
}

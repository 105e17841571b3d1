/*
 * Checks through Robolectric that MainActivity registers both plugins with its Capacitor bridge,
 * and that it exposes the CxAutotest JavaScript interface only when the launching intent carries
 * both the host and the port extras.
 */
package cz.gallavik.controlx.poc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startLoadsBothPlugins() {
        val bridge = WebPage().activity.bridge
        assertTrue(bridge.getPlugin("UdpSender").instance is UdpSenderPlugin)
        assertTrue(bridge.getPlugin("NativeMidi").instance is NativeMidiPlugin)
    }

    @Test
    fun autotestExtrasReachThePageOnlyWithHostAndPort() {
        val page = WebPage { putExtra("cx_autotest_host", "127.0.0.1"); putExtra("cx_autotest_port", 5000) }
        val autotest = shadowOf(page.webView).getJavascriptInterface("CxAutotest")
        // getConfig is found by reflection because the interface object's class is not named here.
        // Its JSON echoes the two extras, with the port as a number.
        val config = autotest.javaClass.getMethod("getConfig").apply { isAccessible = true }.invoke(autotest)
        assertEquals("""{"host":"127.0.0.1","port":5000}""", config)

        // With the port extra missing, the test expects no CxAutotest interface at all, not one
        // with a partial config.
        val hostOnly = WebPage { putExtra("cx_autotest_host", "127.0.0.1") }
        assertNull(shadowOf(hostOnly.webView).getJavascriptInterface("CxAutotest"))
    }
}

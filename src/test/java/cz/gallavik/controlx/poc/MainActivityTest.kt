package cz.gallavik.controlx.poc

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startLoadsBothPlugins() {
        val bridge = WebPage().activity.bridge
        assertTrue(bridge.getPlugin("UdpSender").instance is UdpSenderPlugin)
        assertTrue(bridge.getPlugin("NativeMidi").instance is NativeMidiPlugin)
    }
}

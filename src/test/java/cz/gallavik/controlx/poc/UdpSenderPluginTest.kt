/*
 * Tests the UdpSender plugin against a local DatagramSocket on an ephemeral loopback port. Sends
 * are expected to reuse one channel, shown by a shared source port, until close drops it; after
 * that, the next send comes from a new port. getNetworkInfo is checked against Robolectric's
 * shadowed WifiManager address and DHCP mask.
 */
package cz.gallavik.controlx.poc

import android.net.DhcpInfo
import android.net.wifi.WifiManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class UdpSenderPluginTest {
    private val page = WebPage()
    /**
     * Port 0 lets the system pick a free port. soTimeout makes receive throw after five seconds
     * instead of hanging when no datagram arrives.
     */
    private val socket = DatagramSocket(0, InetAddress.getByName("127.0.0.1")).apply { soTimeout = 5000 }

    @After
    fun closeSocket() = socket.close()

    /**
     * The text is base64-encoded because the plugin takes its payload as dataBase64. host is
     * nullable so that validation can be tested.
     */
    private fun send(text: String, port: Int = socket.localPort, host: String? = "127.0.0.1") = page.call("UdpSender", "send",
        JSONObject().put("host", host).put("port", port).put("dataBase64", Base64.getEncoder().encodeToString(text.toByteArray())))

    /** Returns the text and the sender's port of the next datagram. */
    private fun receive(): Pair<String, Int> {
        val packet = DatagramPacket(ByteArray(64), 64)
        socket.receive(packet)
        return String(packet.data, 0, packet.length) to packet.port
    }

    @Test
    fun sendDeliversOneDatagramPerCallOverOneChannel() {
        assertEquals(true, send("hello").getJSONObject("data").getBoolean("ok"))
        val (first, firstFrom) = receive()
        send("again")
        val (second, secondFrom) = receive()
        assertEquals("hello" to "again", first to second)
        // Both datagrams share a source port, which shows the two calls went out over the same
        // socket.
        assertEquals(firstFrom, secondFrom)

        val message = "send: requires host (string), port (1–65535), dataBase64 (base64 string)"
        assertEquals(message, send("x", host = null).errorMessage())
        // Port 0 is outside 1–65535, so it gets the same message as a missing host.
        assertEquals(message, send("x", port = 0).errorMessage())
    }

    @Test
    fun closeDropsChannelsAndLaterSendOpensNewOne() {
        send("one")
        val (_, oldFrom) = receive()
        val pair = JSONObject().put("host", "127.0.0.1").put("port", socket.localPort)
        assertEquals(true, page.call("UdpSender", "close", pair).getBoolean("success"))
        // close with no options, after the pair was already closed, is also expected to succeed.
        assertEquals(true, page.call("UdpSender", "close").getBoolean("success"))
        send("two")
        val (text, newFrom) = receive()
        assertEquals("two", text)
        assertNotEquals(oldFrom, newFrom)
    }

    @Test
    fun getNetworkInfoGivesWifiAddressAndMask() {
        val wifi = shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java))
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setInetAddress(InetAddress.getByName("10.1.2.3"))
        })
        wifi.setDhcpInfo(DhcpInfo().apply { netmask = 0x00FFFFFF })
        val info = page.call("UdpSender", "getNetworkInfo").getJSONObject("data")
        assertEquals("android", info.getString("platform"))
        assertEquals("10.1.2.3", info.getString("ip"))
        assertEquals("255.255.255.0", info.getString("subnet"))

        // When the WifiInfo has no address set, "ip" must be absent from the data rather than
        // present with an empty value.
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance())
        assertFalse(page.call("UdpSender", "getNetworkInfo").getJSONObject("data").has("ip"))
    }
}

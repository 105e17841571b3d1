/*
 * Sends base64-decoded UDP datagrams from the WebView, closes their sockets on request, and
 * reports the Wi-Fi IPv4 address and subnet mask. Each method checks its arguments on the calling
 * thread and does its work on one single-thread executor. That means only the executor thread
 * touches the channel map, and tasks run in the order they were queued. Channels are cached per
 * host:port string and reused until close, a zero-byte send or destroy.
 */
package cz.gallavik.controlx.poc

import android.content.Context
import android.net.wifi.WifiManager
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.util.Base64
import java.util.concurrent.Executors

@CapacitorPlugin(name = "UdpSender")
class UdpSenderPlugin : Plugin() {

    private val executor = Executors.newSingleThreadExecutor()
    /**
     * The key is the host text exactly as given, so one target written two ways gets two channels.
     */
    private val channels = mutableMapOf<String, DatagramChannel>()

    @PluginMethod
    fun send(call: PluginCall) {
        val host = call.getString("host")
        val port = call.getInt("port")
        val dataBase64 = call.getString("dataBase64")

        // Base64 is only decoded later on the executor, so bad data is rejected from there with
        // the decoder's message.
        if (host.isNullOrEmpty() || port == null || port <= 0 || port > 65535 || dataBase64 == null) {
            call.reject("send: requires host (string), port (1–65535), dataBase64 (base64 string)")
            return
        }

        executor.submit {
            try {
                val data = Base64.getDecoder().decode(dataBase64)
                val channelKey = "$host:$port"

                val channel = channels.getOrPut(channelKey) {
                    DatagramChannel.open().apply {
                        configureBlocking(true)
                    }
                }

                val buf = ByteBuffer.wrap(data)
                val remote = InetSocketAddress(host, port)
                val sent = channel.send(buf, remote)

                // A blocking channel sends the whole datagram, so an empty payload is what yields
                // 0 here. The channel is then closed and dropped, and the call is rejected.
                if (sent == 0) {
                    channels.remove(channelKey)?.close()
                    call.reject("send-buffer-full")
                    return@submit
                }

                call.resolve(JSObject().put("ok", true))
            } catch (e: Exception) {
                call.reject("Send error: ${e.message}")
            }
        }
    }

    @PluginMethod
    fun close(call: PluginCall) {
        val host = call.getString("host")
        val port = call.getInt("port")

        executor.submit {
            try {
                // With both host and port, only that channel closes. If either is missing, every
                // cached channel is closed and the map is emptied.
                if (host != null && port != null) {
                    channels.remove("$host:$port")?.close()
                } else {
                    channels.values.forEach { it.close() }
                    channels.clear()
                }
                call.resolve()
            } catch (e: Exception) {
                call.reject("Close error: ${e.message}")
            }
        }
    }

    @PluginMethod
    fun getNetworkInfo(call: PluginCall) {
        executor.submit {
            try {
                val obj = JSObject()
                obj.put("platform", "android")

                val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE)
                    as? WifiManager
                val ip = wm?.connectionInfo?.ipAddress

                if (ip != null && ip != 0) {
                    // WifiManager.connectionInfo.ipAddress is little-endian int
                    val a = ip and 0xFF
                    // The lowest byte comes first, so 0x0101A8C0 gives 192.168.1.1.
                    val b = (ip shr 8) and 0xFF
                    val c = (ip shr 16) and 0xFF
                    val d = (ip shr 24) and 0xFF
                    obj.put("ip", "$a.$b.$c.$d")
                }

                val subnetMask = wm?.dhcpInfo?.netmask
                if (subnetMask != null && subnetMask != 0) {
                    // Same byte order as the address: 0x00FFFFFF reads 255.255.255.0.
                    obj.put("subnet", "${subnetMask and 0xFF}.${(subnetMask shr 8) and 0xFF}.${(subnetMask shr 16) and 0xFF}.${(subnetMask shr 24) and 0xFF}")
                }

                call.resolve(obj)
            } catch (e: Exception) {
                call.reject("getNetworkInfo error: ${e.message}")
            }
        }
    }

    override fun handleOnDestroy() {
        // Closing is queued behind pending sends. Shutdown still runs queued tasks but refuses new
        // ones.
        executor.submit {
            channels.values.forEach { try { it.close() } catch (_: Exception) {} }
            channels.clear()
        }
        executor.shutdown()
    }
}

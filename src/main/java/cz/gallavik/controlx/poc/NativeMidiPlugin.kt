package cz.gallavik.controlx.poc

import android.content.Context
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiInputPort
import android.media.midi.MidiManager
import android.os.Handler
import android.os.Looper
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Capacitor plugin that exposes Android's [MidiManager] API to the WebView.
 *
 * Lifecycle:
 *  • [load] obtains the [MidiManager] and registers a device callback so the
 *    JS layer is notified via “destinationsChanged” when devices come and go.
 *  • Devices and ports are opened lazily on first [sendMessage] to each device
 *    and cached until any device is removed.
 *  • Opening a device is asynchronous; a [CountDownLatch] waits up to five
 *    seconds for the open callback.
 */
@CapacitorPlugin(name = "NativeMidi")
class NativeMidiPlugin : Plugin() {

    private var midiManager: MidiManager? = null
    private val executor = Executors.newSingleThreadExecutor()

    // Per-device cache: both the open MidiDevice and the MidiInputPort
    // are needed to send. All entries are cleared when a device disconnects.
    private val openDevices = mutableMapOf<Int, MidiDevice?>()
    private val openPorts   = mutableMapOf<Int, MidiInputPort?>()
    private var deviceCallback: MidiManager.DeviceCallback? = null

    override fun load() {
        // If the MIDI service is unavailable, midiManager stays null and no callback is
        // registered, so later calls see a null manager.
        midiManager = context.getSystemService(Context.MIDI_SERVICE) as? MidiManager ?: return
        midiManager!!.registerDeviceCallback(object : MidiManager.DeviceCallback() {
            override fun onDeviceAdded(device: MidiDeviceInfo) {
                notifyListeners("destinationsChanged", JSObject())
            }
            override fun onDeviceRemoved(device: MidiDeviceInfo) {
                // Every cached device and port is closed, not only the removed one. The next send
                // reopens what it needs. This runs on the executor, after any send under way, so an
                // open that the removal overtook cannot refill the cache.
                executor.execute { closeAllCaches() }
                notifyListeners("destinationsChanged", JSObject())
            }
        }.also { deviceCallback = it }, Handler(Looper.getMainLooper()))
    }

    // MARK: - API methods

    @PluginMethod
    fun listDestinations(call: PluginCall) {
        // This runs on the single executor thread, so it is ordered with queued sends.
        executor.submit {
            call.resolve(JSObject().put("destinations", buildDestList()))
        }
    }

    @PluginMethod
    fun refreshDestinations(call: PluginCall) {
        executor.submit {
            val list = buildDestList()
            // Also notify listeners with the fresh list.
            notifyListeners("destinationsChanged", JSObject().put("destinations", list))
            call.resolve(JSObject().put("destinations", list))
        }
    }

    @PluginMethod
    fun sendMessage(call: PluginCall) {
        val destId = call.getString("destinationId")
        val bytesArr = call.getArray("bytes", null)
        if (destId.isNullOrEmpty() || bytesArr == null) {
            call.reject("sendMessage: requires destinationId (string) and bytes ([int])")
            return
        }

        val bytes = try {
            // Each value keeps only its low eight bits. For example, 144 becomes 0x90, 256 becomes
            // 0x00 and -1 becomes 0xFF.
            ByteArray(bytesArr.length()) { i -> (bytesArr.getInt(i) and 0xFF).toByte() }
        } catch (e: Exception) {
            call.reject("sendMessage: invalid bytes array: ${e.message}"); return
        }

        // Silently no-op if no MIDI manager is available.
        if (midiManager == null) {
            call.resolve(JSObject().put("ok", true)); return
        }

        executor.submit {
            // buildDestList sends device ids as decimal strings, so a non-numeric id is reported
            // as not found.
            val deviceId = destId.toIntOrNull()
            val port = if (deviceId != null) getOrOpenPort(deviceId) else null
            if (port == null) { call.reject("destination-not-found: $destId"); return@submit }
            try {
                port.send(bytes, 0, bytes.size)
                call.resolve(JSObject().put("ok", true))
            } catch (e: Exception) {
                // Evict stale cache entry so next send reopens the port.
                synchronized(openPorts) { openPorts.remove(deviceId!!) }
                try { port.close() } catch (_: Exception) {}
                call.reject("midi-send-error: ${e.message}")
            }
        }
    }

    // MARK: - Private helpers

    private fun buildDestList(): JSArray {
        val arr = JSArray()
        val mgr = midiManager ?: return arr
        mgr.devices
            .filter { it.inputPortCount > 0 }
            .forEach { info ->
                arr.put(JSObject()
                    .put("id",   info.id.toString())
                    .put("name", deviceName(info))
                    .put("kind", deviceKind(info)))
            }
        return arr
    }

    private fun deviceName(info: MidiDeviceInfo): String =
        info.properties.getString(MidiDeviceInfo.PROPERTY_NAME) ?: "MIDI Device ${info.id}"

    private fun deviceKind(info: MidiDeviceInfo): String = when (info.type) {
        MidiDeviceInfo.TYPE_USB     -> "usb"
        MidiDeviceInfo.TYPE_VIRTUAL -> "virtual"
        MidiDeviceInfo.TYPE_BLUETOOTH -> "bluetooth"
        else -> "unknown"
    }

    /**
     * Returns a cached [MidiInputPort] for [deviceId], opening the device and
     * port on first call. Returns null if the device is unknown, has no input
     * ports or cannot be opened.
     */
    private fun getOrOpenPort(deviceId: Int): MidiInputPort? {
        // A cached null counts as a miss, so a failed open is retried on the next call.
        synchronized(openPorts) { openPorts[deviceId]?.let { return it } }

        val mgr = midiManager!!
        val info = mgr.devices.firstOrNull { it.id == deviceId } ?: return null
        if (info.inputPortCount == 0) return null

        val device = getOrOpenDevice(deviceId, info) ?: return null
        // Only the first input port of a device is used.
        val port = try { device.openInputPort(0) } catch (_: Exception) { null }

        synchronized(openPorts) { openPorts[deviceId] = port }
        return port
    }

    private fun getOrOpenDevice(deviceId: Int, deviceInfo: MidiDeviceInfo): MidiDevice? {
        synchronized(openDevices) { openDevices[deviceId]?.let { return it } }

        val latch = CountDownLatch(1)
        var result: MidiDevice? = null
        // The open callback is posted to the main looper. This must run off the main thread, or
        // the wait below blocks that callback and always times out.
        midiManager!!.openDevice(deviceInfo, { device ->
            // A device that opens after the wait below has given up is closed, as nothing holds it.
            synchronized(latch) {
                if (latch.count == 0L) {
                    try { device?.close() } catch (_: Exception) {}
                } else {
                    result = device
                    latch.countDown()
                }
            }
        }, Handler(Looper.getMainLooper()))

        // If five seconds pass without a callback, result is still null and null is returned.
        latch.await(5, TimeUnit.SECONDS)
        synchronized(latch) { latch.countDown() }
        synchronized(openDevices) { openDevices[deviceId] = result }
        return result
    }

    private fun closeAllCaches() {
        // Ports are closed before the devices they belong to.
        synchronized(openPorts) {
            openPorts.values.forEach { p -> try { p?.close() } catch (_: Exception) {} }
            openPorts.clear()
        }
        synchronized(openDevices) {
            openDevices.values.forEach { d -> try { d?.close() } catch (_: Exception) {} }
            openDevices.clear()
        }
    }

    override fun handleOnDestroy() {
        deviceCallback?.let { midiManager?.unregisterDeviceCallback(it) }
        closeAllCaches()
        executor.shutdown()
    }
}

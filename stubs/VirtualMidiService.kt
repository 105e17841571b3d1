// Stand-in for Android's system MIDI service, which Robolectric lacks: virtual MIDI devices, no hardware.
// The framework's own MidiManager, MidiDevice and MidiInputPort run unchanged on it; each device's input
// ports write the framework's packets (0x01, the data, an 8-byte timestamp) into one temp file.
package stubs

import android.content.Context
import android.media.midi.IMidiDeviceListener
import android.media.midi.IMidiDeviceOpenCallback
import android.media.midi.IMidiDeviceServer
import android.media.midi.IMidiManager
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiManager
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl

class VirtualMidiService : IMidiManager.Default() {
    private val devices = CopyOnWriteArrayList<MidiDeviceInfo>()
    private val listeners = CopyOnWriteArrayList<IMidiDeviceListener>()
    private val inputs = mutableMapOf<Int, File>()
    /** Devices opened and not yet closed. */
    val openCount = AtomicInteger()
    /** Runs on the opening thread before each device is handed over. */
    var beforeOpen: () -> Unit = {}
    val listenerCount get() = listeners.size

    /** Makes a real MidiManager on this service the application's MIDI service. */
    fun install() = apply {
        Shadow.extract<ShadowContextImpl>(RuntimeEnvironment.getApplication().baseContext)
            .setSystemService(Context.MIDI_SERVICE, MidiManager(this))
    }

    fun add(type: Int, id: Int, inputPorts: Int, name: String? = null): MidiDeviceInfo {
        val properties = Bundle().apply { putString(MidiDeviceInfo.PROPERTY_NAME, name) }
        val info = MidiDeviceInfo(type, id, inputPorts, 0, null, null, properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN)
        devices += info
        listeners.forEach { it.onDeviceAdded(info) }
        return info
    }

    fun remove(info: MidiDeviceInfo) {
        devices -= info
        listeners.forEach { it.onDeviceRemoved(info) }
    }

    /** All packets that the device's input ports were sent, in order. */
    fun received(id: Int): ByteArray = synchronized(inputs) { inputs[id]?.readBytes() ?: ByteArray(0) }

    override fun getDevices(): Array<MidiDeviceInfo> = devices.toTypedArray()

    override fun registerListener(clientToken: IBinder, listener: IMidiDeviceListener) { listeners += listener }

    override fun unregisterListener(clientToken: IBinder, listener: IMidiDeviceListener) { listeners -= listener }

    override fun closeDevice(clientToken: IBinder, deviceToken: IBinder) { openCount.decrementAndGet() }

    override fun openDevice(clientToken: IBinder, info: MidiDeviceInfo, callback: IMidiDeviceOpenCallback) {
        beforeOpen()
        openCount.incrementAndGet()
        callback.onDeviceOpened(object : IMidiDeviceServer.Default() {
            override fun openInputPort(token: IBinder, portNumber: Int): FileDescriptor {
                val file = synchronized(inputs) {
                    inputs.getOrPut(info.id) { File.createTempFile("midi-${info.id}-", ".bin").apply { deleteOnExit() } }
                }
                return FileOutputStream(file, true).fd
            }
        }, Binder())
    }
}

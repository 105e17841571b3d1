/*
 * Exercises the NativeMidi plugin against VirtualMidiService devices, driving it through WebPage
 * the way the web page would. Each test starts with three devices: a named virtual synth with one
 * input, a nameless USB device with two inputs, and a USB controller with no inputs. Sends are
 * checked by reading back the packets that each device's input ports wrote. Device changes are
 * checked through replies on one long-lived destinationsChanged listener.
 */
package cz.gallavik.controlx.poc

import android.media.midi.MidiDeviceInfo.TYPE_USB
import android.media.midi.MidiDeviceInfo.TYPE_VIRTUAL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.VirtualMidiService

@RunWith(RobolectricTestRunner::class)
class NativeMidiPluginTest {
    private val midi = VirtualMidiService().install()
    private val synth = midi.add(TYPE_VIRTUAL, 7, 1, "Synth")
    private val keys = midi.add(TYPE_USB, 12, 2)
    private val controller = midi.add(TYPE_USB, 3, 0, "Controller")
    private val page = WebPage()
    /**
     * The list follows the order in which the devices were added. "Controller" is left out because
     * it has no input ports, and device 12 has no name, so it is expected to be named from its id.
     */
    private val expected = listOf(listOf("7", "Synth", "virtual"), listOf("12", "MIDI Device 12", "usb"))

    private fun JSONArray.entries() = (0 until length()).map { i ->
        getJSONObject(i).let { listOf(it.getString("id"), it.getString("name"), it.getString("kind")) }
    }

    /**
     * Uses post rather than call, so the listener's callback id stays open. Each later await on it
     * takes the next notification.
     */
    private fun listen() = page.post("NativeMidi", "addListener", JSONObject().put("eventName", "destinationsChanged"))

    private fun send(id: Any?, bytes: Any?) =
        page.call("NativeMidi", "sendMessage", JSONObject().put("destinationId", id).put("bytes", bytes))

    /** The data of each 3-byte message the device got, its packet's 0x01 first and its timestamp left out. */
    private fun received(id: Int) = midi.received(id).map { it.toInt() and 0xFF }.chunked(12) { it.take(4) }

    @Test
    fun listDestinationsGivesDevicesWithInputs() {
        val reply = page.call("NativeMidi", "listDestinations")
        assertEquals(expected, reply.getJSONObject("data").getJSONArray("destinations").entries())
    }

    @Test
    fun refreshDestinationsAnswersAndNotifies() {
        val listener = listen()
        val reply = page.call("NativeMidi", "refreshDestinations")
        assertEquals(expected, reply.getJSONObject("data").getJSONArray("destinations").entries())
        assertEquals(expected, page.await(listener).getJSONObject("data").getJSONArray("destinations").entries())
    }

    @Test
    fun sendMessageDeliversLowBytesInOrder() {
        assertTrue(send("7", JSONArray("[144, 60, 127]")).getJSONObject("data").getBoolean("ok"))
        // The test expects only the low eight bits of each value to be sent: 256 becomes 0x00 and
        // -1 becomes 0xFF, as the second expected message shows.
        send("7", JSONArray("[128, 256, -1]"))
        assertEquals(listOf(listOf(1, 0x90, 60, 127), listOf(1, 0x80, 0x00, 0xFF)), received(synth.id))

        val message = "sendMessage: requires destinationId (string) and bytes ([int])"
        assertEquals(message, send(null, JSONArray("[144]")).errorMessage())
        assertEquals(message, send("7", null).errorMessage())
        // An element that is not an integer fails with this prefix followed by a parser detail
        // that the test does not pin down.
        assertTrue(send("7", JSONArray("[144, \"x\"]")).errorMessage().startsWith("sendMessage: invalid bytes array: "))
        assertEquals("destination-not-found: 99", send("99", JSONArray("[144]")).errorMessage())
    }

    @Test
    fun deviceChangesNotifyAndRemovalReopensOnNextSend() {
        val listener = listen()
        send("12", JSONArray("[144, 1, 2]"))
        // Adding device 20 and then removing the synth are each expected to produce one
        // notification on the same listener.
        midi.add(TYPE_VIRTUAL, 20, 1)
        assertTrue(page.await(listener).getBoolean("success"))
        midi.remove(synth)
        assertTrue(page.await(listener).getBoolean("success"))
        // Device 12 must still receive after the synth's removal, and both of its messages must
        // arrive in order.
        send("12", JSONArray("[128, 1, 2]"))
        assertEquals(listOf(listOf(1, 144, 1, 2), listOf(1, 128, 1, 2)), received(keys.id))
    }

    @Test
    fun devicesOpenedDuringARemovalOrAfterTheWaitAreClosed() {
        // beforeOpen runs inside openDevice before openCount rises, so the keys device is removed
        // while it is being opened.
        midi.beforeOpen = { midi.remove(keys) } // the removal lands while the send opens the device
        assertTrue(send("12", JSONArray("[144, 1, 2]")).getJSONObject("data").getBoolean("ok"))
        page.call("NativeMidi", "listDestinations") // queued behind the removal's closing
        // An openCount of zero means the device opened during the removal was closed again. The
        // listDestinations call only serves to flush the main looper up to that close.
        assertEquals(0, midi.openCount.get())

        midi.beforeOpen = {}
        val slow = page.post("NativeMidi", "sendMessage",
            JSONObject().put("destinationId", "7").put("bytes", JSONArray("[144]")))
        // Thread.sleep blocks the thread that would run the main looper, so the open callback
        // cannot be delivered until the sleep ends.
        Thread.sleep(6_000) // the main looper, which delivers the open, stays still past the five-second wait
        assertEquals("destination-not-found: 7", page.await(slow).errorMessage())
        assertEquals(0, midi.openCount.get())
    }

    @Test
    fun recreatingTheActivityLeavesOneDeviceCallback() {
        page.controller.recreate()
        // listenerCount is the registerListener calls minus the unregisterListener calls. One
        // means the destroyed activity's callback was removed and only the new activity's remains.
        assertEquals(1, midi.listenerCount)
    }
}

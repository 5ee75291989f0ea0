/*
 * Drives remote assistance end to end with helpers that must be called in order. openAssistance
 * reaches a connected device, startSession subscribes the technician to the session's response
 * topic and starts the session, and send publishes a command and takes the next answer from a
 * queue. The technician client connects in setUp and disconnects in tearDown. ParseStandIn's
 * sessions and messages show what the app stored in the cloud.
 */
package com.pellatra.femakapp

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.content.ClipboardManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Base64
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.parse.standin.ParseStandIn
import com.pellatra.femakapp.ui.assistance.AssistanceActivity
import com.pellatra.femakapp.ui.assistance.fragment.FragmentAssistance
import com.pellatra.femakapp.ui.assistance.fragment.FragmentConnect
import com.pellatra.femakapp.ui.devices.DevicesActivity
import com.pellatra.femakapp.ui.main.MainActivity
import eu.talvazo.blelibrary.bms.BmsProtocol
import eu.talvazo.blelibrary.phoneReady
import eu.talvazo.blelibrary.stub.BmsStandIn
import eu.talvazo.blelibrary.utils.BytesUtils
import eu.talvazo.blelibrary.waitUntil
import java.util.concurrent.LinkedBlockingQueue
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Remote assistance from the home screen, with the BMS stand-in as the device,
 * mosquitto as the broker, the Parse stand-in as the cloud, and a Paho client as the technician.
 */
@RunWith(RobolectricTestRunner::class)
class AssistanceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val mqttServer = "tcp://${BuildConfig.MQTT_SERVER}:${BuildConfig.MQTT_PORT}"
    /**
     * The nanoTime suffix gives each run its own client id, because the broker drops an existing
     * connection when another client connects with the same id, which lostConnectionsOfferRetries
     * does on purpose.
     */
    private val technician = MqttClient(mqttServer, "technician-${System.nanoTime()}", MemoryPersistence())
    /**
     * It is filled on Paho's callback thread and read on the test thread, which
     * LinkedBlockingQueue allows without extra locking.
     */
    private val received = LinkedBlockingQueue<Map<String, Any>>()
    private val controllers = mutableListOf<ActivityController<*>>()
    private val bms = BmsStandIn()

    @Before
    fun setUp() {
        // ParseStandIn listens on the same URL and app id that the Application passes to Parse, so
        // the app's calls reach it.
        ParseStandIn.start(BuildConfig.PARSE_SERVER_URL, BuildConfig.PARSE_APP_ID)
        phoneReady()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The active network is made to report a Wi-Fi transport.
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        bms.install()
        technician.connect()
    }

    @After
    fun tearDown() {
        controllers.reversed().forEach { it.pause().stop().destroy() }
        technician.disconnect()
        technician.close()
        stopKoin()
    }

    private fun <T : Activity> start(type: Class<T>, intent: Intent?): T =
        Robolectric.buildActivity(type, intent).also { controllers.add(it) }.setup().get()

    private fun AssistanceActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Null when no fragment is in the container; the tests wait on its type to see which step the
     * screen has reached.
     */
    private val AssistanceActivity.screen get() = supportFragmentManager.findFragmentById(R.id.containerFragment)

    /** The way to a connected device: home's assistance button, the connect screen, the device list, a tap on the stand-in. */
    private fun openAssistance(): AssistanceActivity {
        val home = start(MainActivity::class.java, null)
        home.findViewById<View>(R.id.button_remote_support).performClick()
        // AssistanceActivity is started from the intent that home sent, so the extras that home
        // set are present.
        val assistance = start(AssistanceActivity::class.java, shadowOf(home).nextStartedActivity)
        assistance.findViewById<View>(R.id.button_connect).performClick()
        // The request is kept so that the picked device can be handed back against the same
        // intent.
        val pick = shadowOf(assistance).nextStartedActivityForResult
        val devices = start(DevicesActivity::class.java, pick.intent)
        val list = devices.findViewById<RecyclerView>(R.id.recyclerView)
        // The scan fills the list later, so the tap waits for the first row.
        waitUntil { list.childCount > 0 }
        list.getChildAt(0).findViewById<View>(R.id.itemContainer).performClick()
        // Robolectric does not deliver results between separately built activities, so the device
        // list's result is passed to AssistanceActivity by hand.
        shadowOf(assistance).receiveResult(pick.intent, shadowOf(devices).resultCode, shadowOf(devices).resultIntent)
        waitUntil { assistance.screen is FragmentAssistance }
        return assistance
    }

    /** Taps start and waits for the stop label; returns the session id. */
    private fun startSession(assistance: AssistanceActivity): String {
        val id = assistance.text(R.id.text_session_id)
        // The subscription comes before the tap, so no answer published right after the start is
        // missed; QoS 1 asks the broker for at-least-once delivery.
        technician.subscribe("$id/response", 1) { _, message ->
            @Suppress("UNCHECKED_CAST")
            received.add(Gson().fromJson(String(message.payload), Map::class.java) as Map<String, Any>)
        }
        assistance.findViewById<View>(R.id.button_support).performClick()
        waitUntil { assistance.text(R.id.button_support_text) == "Stop session" }
        return id
    }

    private fun send(id: String, json: String): Map<String, Any> {
        technician.publish("$id/command", json.toByteArray(), 1, false)
        waitUntil { received.isNotEmpty() }
        // poll takes the oldest answer, so an answer already in the queue is returned before a
        // newer one.
        return received.poll()!!
    }

    private fun base64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    @Test
    fun connectShowsSessionIdAndDevice() {
        val assistance = openAssistance()
        val id = assistance.text(R.id.text_session_id)
        // The id has six characters drawn from A to Z without O and from 1 to 9, so neither O nor
        // 0 can appear.
        assertTrue(id, id.matches(Regex("[A-NP-Z1-9]{6}")))
        assertEquals(bms.mac, assistance.text(R.id.text_connected_device))
        assistance.findViewById<View>(R.id.button_copy_token).performClick()
        assertEquals(id, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun commandsReachTheDeviceAndAnswersTheTechnician() {
        val assistance = openAssistance()
        val id = startSession(assistance)
        // Starting a session stores it in the cloud as open and tied to the device's MAC.
        assertEquals(mapOf("device" to bms.mac, "open" to true), ParseStandIn.sessions[id])

        // The technician locks the transport flag; the stand-in acknowledges the write.
        val request = BmsProtocol.getRichiestaChangeTransportFlag(BmsProtocol.Protocol.PROTOCOL_1, bms.station, byteArrayOf(0, 1))
        val answer = send(id, """{"command": "${base64(request)}"}""")
        // The expected acknowledgement is these four bytes followed by their CRC from
        // calculateCRC, cut back to a byte.
        val acknowledged = byteArrayOf(5, 0x21, 0xC8.toByte(), 0x57).let { it + BytesUtils.calculateCRC(it).toByte() }
        assertEquals(base64(acknowledged), answer["response"])
        assertTrue(bms.transport)
        // The cloud log may be written after the answer arrives, so the test waits; single
        // requires exactly one entry for this session.
        waitUntil { ParseStandIn.messages.any { it["sessionId"] == id } }
        val logged = ParseStandIn.messages.single { it["sessionId"] == id }
        assertEquals(listOf(base64(request), answer["response"]), listOf(logged["command"], logged["response"]))
        assertEquals(listOf("Sending message to the server", "Message sent to the server"),
            listOf(assistance.text(R.id.text_previous_event), assistance.text(R.id.text_current_event)))

        // Text that is not base 64 is answered with an error field instead of a response.
        assertEquals("INVALID BASE 64", send(id, """{"command": "not base 64!"}""")["error"])

        waitUntil { assistance.text(R.id.text_current_event) == "Message sent to the server" }
        // Two commands back to back: the answer carries the first, the one in flight.
        val download = base64(BmsProtocol.getRichiestaDownload(BmsProtocol.Protocol.PROTOCOL_1, bms.station))
        // This is published without waiting, so the next command goes out while this one is still
        // in flight.
        technician.publish("$id/command", """{"command": "$download"}""".toByteArray(), 1, false)
        assertEquals(download, send(id, """{"command": "${base64(request)}"}""")["command"])
    }

    @Test
    fun stopAndRemoteCloseEndTheSession() {
        val assistance = openAssistance()
        val id = startSession(assistance)
        // While a session runs, the same button stops it: the screen returns to the connect
        // fragment and the cloud marks the session closed.
        assistance.findViewById<View>(R.id.button_support).performClick()
        waitUntil { assistance.screen is FragmentConnect }
        assertEquals(false, ParseStandIn.sessions[id]!!["open"])

        // Connecting again in the same activity leads to a second session, which the technician
        // then closes.
        assistance.findViewById<View>(R.id.button_connect).performClick()
        waitUntil { assistance.screen is FragmentAssistance }
        val second = startSession(assistance)
        // A closeSession command from the technician ends the session, just as the stop button
        // does.
        technician.publish("$second/command", """{"closeSession": true}""".toByteArray(), 1, false)
        waitUntil { assistance.screen is FragmentConnect }
        assertEquals(false, ParseStandIn.sessions[second]!!["open"])
    }

    @Test
    fun lostConnectionsOfferRetries() {
        val assistance = openAssistance()
        val id = startSession(assistance)
        // A second client with the session id as client id makes the broker drop the app's connection.
        MqttClient(mqttServer, id, MemoryPersistence()).apply { connect(); disconnect(); close() }
        // After the broker drops the app's link, the button offers to reconnect the session, and a
        // tap brings back the stop label.
        waitUntil { assistance.text(R.id.button_support_text) == "Reconnect session" }
        assistance.findViewById<View>(R.id.button_support).performClick()
        waitUntil { assistance.text(R.id.button_support_text) == "Stop session" }

        // The phone reports the BLE link down.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bms.mac))
            .simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        // After the shadow reports the GATT link down with a success status, the button offers to
        // reconnect the device, and a tap brings back the stop label.
        waitUntil { assistance.text(R.id.button_support_text) == "Reconnect device" }
        assistance.findViewById<View>(R.id.button_support).performClick()
        waitUntil { assistance.text(R.id.button_support_text) == "Stop session" }
    }
}

/*
 * Pins down the remote-session wire formats and answers: the JSON of RemoteComMqttMessage in both
 * directions, the messageString of each RemoteComException, the status MqttConnection emits for a
 * publish, and how ParseQueryManager reads failure answers. The MQTT test needs the broker at
 * BuildConfig's MQTT server and port. The Parse test starts ParseStandIn in-process at
 * BuildConfig's URL and app id. Client and session ids come from System.nanoTime, so a rerun
 * against the same broker or server never meets an earlier session.
 */
package eu.talvazo.blelibrary.remotecom

import com.parse.standin.ParseStandIn
import com.pellatra.femakapp.BuildConfig
import eu.talvazo.blelibrary.remotecom.mqtt.MqttConnection
import eu.talvazo.blelibrary.remotecom.mqtt.MqttStatus
import eu.talvazo.blelibrary.remotecom.parse.ParseQueryManager
import eu.talvazo.blelibrary.remotecom.parse.response.ResponseError
import eu.talvazo.blelibrary.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import java.util.Date

/**
 * The rules a remote session rests on: the MQTT message's JSON keys, the error texts that go back to
 * the technician, the statuses MqttConnection reports, and what ParseQueryManager makes of a cloud
 * function's failure answer.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteComRulesTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun mqttMessageKeys() {
        val sent = RemoteComMqttMessage.getFromRemoteComMessage(RemoteComMessage(command = "AQ==", response = "Ag==", error = "E"))
        // closeSession and username are left out of the JSON instead of being written as null, and
        // the keys come out in this order.
        assertEquals("""{"command":"AQ==","response":"Ag==","error":"E"}""", sent.convertToJsonString())
        val received = RemoteComMqttMessage.getFromMqttString("""{"command":"AQ==","closeSession":true,"username":"tech"}""")
        // Keys missing from the received JSON become null fields.
        assertEquals(RemoteComMqttMessage("AQ==", null, null, true, "tech"), received)
        // Text that is not JSON gives null instead of an exception.
        assertNull(RemoteComMqttMessage.getFromMqttString("not json"))
    }

    @Test
    fun exceptionMessages() {
        val errors = with(RemoteComException) {
            listOf(CreateSessionMqtt(), CreateSessionParse(), ConnectionLost(), SendMessageMqtt(),
                ReceiveMessageMqtt(), SendMessageBle(), InvalidBase64(), ReceiveMessageBle())
        }
        // Four of the eight carry no text of their own and report UNKNOWN ERROR.
        assertEquals(listOf("CAN'T CREATE SESSION", "UNKNOWN ERROR", "CONNECTION TO SERVER LOST", "CAN'T SEND MESSAGE TO SERVER",
            "UNKNOWN ERROR", "UNKNOWN ERROR", "INVALID BASE 64", "UNKNOWN ERROR"), errors.map { it.messageString })
    }

    /** A published answer is reported as delivered, with its token, not as an arrival. */
    @Test
    fun mqttConnectionReportsADeliveryAsDeliveryComplete() {
        val connection = MqttConnection.newConnection(BuildConfig.MQTT_SERVER, BuildConfig.MQTT_PORT, "u", "p", "R${System.nanoTime()}")
        val statuses = mutableListOf<MqttStatus>()
        connection.observeClient().subscribe { statuses += it }
        // publish is only subscribed once connect completes, so the message goes out on an open
        // connection.
        connection.connect().subscribe { connection.publish("{}").subscribe() }
        waitUntil { statuses.any { it.token != null } }
        connection.disconnect().subscribe()
        // single also fails unless exactly one status carried a token.
        assertEquals(MqttStatus.Status.DELIVERY_COMPLETE, statuses.single { it.token != null }.statusEnum)
    }

    @Test
    fun parseFailureAnswers() {
        ParseStandIn.start(BuildConfig.PARSE_SERVER_URL, BuildConfig.PARSE_APP_ID)
        val id = "R${System.nanoTime()}"
        // The first open of a fresh id succeeds. A second open is refused with SESSION_OPEN, and
        // the server's message is passed through in ResponseError.
        assertTrue(ParseQueryManager.openNewSession(id, "00:11:22:33:44:55").blockingGet().success)
        val again = ParseQueryManager.openNewSession(id, "00:11:22:33:44:55").blockingGet()
        assertFalse(again.success)
        assertEquals(ResponseError(ParseStandIn.SESSION_OPEN, "session $id is already open"), again.error)

        assertTrue(ParseQueryManager.closeSession(id).blockingGet().success)
        val closedAgain = ParseQueryManager.closeSession(id).blockingGet()
        assertEquals(false to ResponseError(ParseStandIn.SESSION_NOT_OPEN, "session $id is not open"), closedAgain.success to closedAgain.error)

        // A message for a session that is closed is refused without an objectId.
        val late = ParseQueryManager.sendMessage(RemoteComMessage.getNewMessage(id).apply { setRequestData(Date(), "AQ==") }).blockingGet()
        assertEquals(Triple(false, null, ParseStandIn.SESSION_NOT_OPEN), Triple(late.success, late.objectId, late.error?.code))
        // Without a session id the request fails the required-parameter check before any session
        // is looked up.
        val noSession = ParseQueryManager.sendMessage(RemoteComMessage(command = "AQ==")).blockingGet()
        assertEquals(ResponseError(ParseStandIn.MISSING_PARAMETER, "missing parameter sessionId"), noSession.error)
    }
}

/*
 * Models remote communication failures as one exception type told apart by an integer code;
 * companion factories build one instance per code, and messageString maps the code back to display
 * text.
 */
package eu.talvazo.blelibrary.remotecom

/**
 * Exception() gets no message; the only text comes from messageString.
 */
class RemoteComException(val code: Int): Exception() {

    companion object {
        const val CREATE_SESSION_MQTT = 1
        const val CREATE_SESSION_PARSE = 2
        const val CONNECTION_LOST_MQTT = 3
        const val SEND_MESSAGE_MQTT = 4
        const val RECEIVE_MESSAGE_MQTT = 5
        const val SEND_MESSAGE_BLE = 6
        const val INVALID_BASE_64 = 7
        const val RECEIVE_MESSAGE_BLE = 8

        fun CreateSessionMqtt() = RemoteComException(CREATE_SESSION_MQTT)
        fun CreateSessionParse() = RemoteComException(CREATE_SESSION_PARSE)
        fun ConnectionLost() = RemoteComException(CONNECTION_LOST_MQTT)
        fun SendMessageMqtt() = RemoteComException(SEND_MESSAGE_MQTT)
        fun ReceiveMessageMqtt() = RemoteComException(RECEIVE_MESSAGE_MQTT)
        fun SendMessageBle() = RemoteComException(SEND_MESSAGE_BLE)
        fun InvalidBase64() = RemoteComException(INVALID_BASE_64)
        fun ReceiveMessageBle() = RemoteComException(RECEIVE_MESSAGE_BLE)
    }

    /**
     * Only four codes have their own text; any other, such as CREATE_SESSION_PARSE (2) or
     * RECEIVE_MESSAGE_BLE (8), yields UNKNOWN ERROR.
     */
    val messageString : String get() {
        return when (code) {
            CREATE_SESSION_MQTT -> "CAN'T CREATE SESSION"
            INVALID_BASE_64 -> "INVALID BASE 64"
            CONNECTION_LOST_MQTT -> "CONNECTION TO SERVER LOST"
            SEND_MESSAGE_MQTT -> "CAN'T SEND MESSAGE TO SERVER"
            else -> "UNKNOWN ERROR"
        }
    }
}

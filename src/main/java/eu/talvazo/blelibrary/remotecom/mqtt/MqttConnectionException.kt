/*
 * Error that MqttConnection's Completables carry when an operation is requested in the wrong
 * connection state; the numeric code tells which state, and the error has no message text.
 */
package eu.talvazo.blelibrary.remotecom.mqtt

class MqttConnectionException(val code:Int) : Exception() {
    companion object{
        const val CLIENT_ALREADY_CONNECTED = 1
        fun ClientAlreadyConnected():MqttConnectionException{
            return MqttConnectionException(CLIENT_ALREADY_CONNECTED)
        }
        const val CLIENT_NOT_CONNECTED = 2
        fun ClientNotConnected():MqttConnectionException{
            return MqttConnectionException(CLIENT_NOT_CONNECTED)
        }
    }
}

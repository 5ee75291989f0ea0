/*
 * Defines Bluetooth failures as codes 1 to 3, with one factory and one fixed uppercase text per
 * code.
 */
package eu.talvazo.blelibrary

/**
 * Carries only a numeric code and passes no message to Exception, so read messageString for text.
 */
class BleException(val code: Int) : Exception() {

    companion object {
        const val NO_DEVICE_RESPONSE = 1
        const val NO_DEVICE_CONNECTED = 2
        const val WRITE_OPERATION = 3

        /**
         * Each factory call builds a new instance, so compare code, not identity.
         */
        fun NoDeviceResponse() = BleException(NO_DEVICE_RESPONSE)
        fun NoDeviceConnected() = BleException(NO_DEVICE_CONNECTED)
        fun WriteOperation() = BleException(WRITE_OPERATION)
    }

    val messageString: String get() {
        // Any other code, such as BleException(0), reads as UNKNOWN ERROR.
        return when (code) {
            NO_DEVICE_RESPONSE -> "NO RESPONSE FROM DEVICE"
            NO_DEVICE_CONNECTED -> "NO DEVICE CONNECTED"
            WRITE_OPERATION -> "CAN'T WRITE TO DEVICE"
            else -> "UNKNOWN ERROR"
        }
    }
}

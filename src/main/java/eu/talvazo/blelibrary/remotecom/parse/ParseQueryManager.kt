/*
 * Wraps the newSession, closeSession and sendCommand Parse Cloud functions and turns each raw
 * result map into a typed response inside an RxJava Single. Each method builds a parameter map
 * keyed by ParseQueryHelper constants and calls ParseCloud.callFunction. It then reads the Boolean
 * "success" entry, and on false copies the nested "error" map's code and message into a
 * ResponseError. The two session methods run the cloud call as soon as they are invoked and defer
 * only this mapping, while sendMessage defers the whole call until subscription.
 */
package eu.talvazo.blelibrary.remotecom.parse

import com.parse.ParseCloud
import com.parse.ParseException
import eu.talvazo.blelibrary.remotecom.RemoteComMessage
import eu.talvazo.blelibrary.remotecom.parse.response.ResponseCloseSession
import eu.talvazo.blelibrary.remotecom.parse.response.ResponseError
import eu.talvazo.blelibrary.remotecom.parse.response.ResponseNewSession
import eu.talvazo.blelibrary.remotecom.parse.response.ResponseSendMessage
import eu.talvazo.blelibrary.utils.formatDate
import io.reactivex.Single

object ParseQueryManager {

    /**
     * Sends the session id and device to newSession. callFunction runs here rather than inside the
     * Single, so a ParseException reaches the caller directly, not the Single's error path.
     */
    @Throws(ParseException::class)
    fun openNewSession(
            sessionId: String,
            device: String
    ): Single<ResponseNewSession> {
        val parameters = mutableMapOf<String, Any>(
                ParseQueryHelper.PARAMETER_SESSION_ID to sessionId,
                ParseQueryHelper.PARAMETER_DEVICE to device
        )

        val result: Map<String, Any> = ParseCloud.callFunction(
                "newSession",
                parameters
        )

        val success = result["success"] as Boolean

        return Single.fromCallable {
            if (success) {
                ResponseNewSession(true)
            } else {
                // A failure result is read as an "error" map holding an Int "code" and a String
                // "message", and both go into ResponseError.
                val errorCode: Int = ((result["error"] as Map<String, Any>)
                        ["code"] as Int)

                val errorMessage: String = ((result["error"] as Map<String, Any>)
                        ["message"] as String)

                ResponseNewSession(
                        false,
                        ResponseError(errorCode, errorMessage)
                )
            }
        }
    }

    /**
     * Follows the same flow as openNewSession for the closeSession function, sending only the
     * session id, and likewise makes the call before subscription.
     */
    fun closeSession(sessionId: String): Single<ResponseCloseSession> {
        val parameters = mutableMapOf<String, Any>(
                ParseQueryHelper.PARAMETER_SESSION_ID to sessionId
        )

        val result: Map<String, Any> = ParseCloud.callFunction(
                "closeSession",
                parameters
        )

        val success = result["success"] as Boolean

        return Single.fromCallable {
            if (success) {
                ResponseCloseSession(true)
            } else {
                val errorCode: Int = ((result["error"] as Map<String, Any>)
                        ["code"] as Int)

                val errorMessage: String = ((result["error"] as Map<String, Any>)
                        ["message"] as String)

                ResponseCloseSession(
                        false,
                        ResponseError(errorCode, errorMessage)
                )
            }
        }
    }

    fun sendMessage(message: RemoteComMessage): Single<ResponseSendMessage> {
        val parameters = mutableMapOf<String, Any>()
        // Only non-null message fields are put in the map, so absent values are left out of the
        // request instead of being sent as null; the three timestamps go as formatDate strings.
        message.id?.let { id -> parameters[ParseQueryHelper.PARAMETER_ID] = id }
        message.sessionId?.let { sessionId -> parameters[ParseQueryHelper.PARAMETER_SESSION_ID] = sessionId }
        message.commandAt?.let { commandAt -> parameters[ParseQueryHelper.PARAMETER_COMMAND_AT] = commandAt.formatDate() }
        message.responseAt?.let { responseAt -> parameters[ParseQueryHelper.PARAMETER_RESPONSE_AT] = responseAt.formatDate() }
        message.errorAt?.let { errorAt -> parameters[ParseQueryHelper.PARAMETER_ERROR_AT] = errorAt.formatDate() }
        message.command?.let { command -> parameters[ParseQueryHelper.PARAMETER_COMMAND] = command }
        message.response?.let { response -> parameters[ParseQueryHelper.PARAMETER_RESPONSE] = response }
        message.error?.let { error -> parameters[ParseQueryHelper.PARAMETER_ERROR] = error }
        message.usernameReseller?.let { usernameReseller -> parameters[ParseQueryHelper.PARAMETER_USERNAME_RESELLER] = usernameReseller }

        // Inside fromCallable the cloud call runs on each subscription, and any exception it
        // throws is delivered as the Single's error.
        return Single.fromCallable {
            val result: Map<String, Any> = ParseCloud.callFunction(
                    "sendCommand",
                    parameters
            )

            val success = result["success"] as Boolean

            if (success) {
                // On success the result's objectId string is passed on; on failure objectId is
                // null.
                val objectId = result["objectId"] as String

                ResponseSendMessage(
                        true,
                        objectId
                )
            } else {
                val errorCode: Int = ((result["error"] as Map<String, Any>)
                        ["code"] as Int)

                val errorMessage: String = ((result["error"] as Map<String, Any>)
                        ["message"] as String)

                ResponseSendMessage(
                        false,
                        null,
                        ResponseError(errorCode, errorMessage)
                )
            }
        }
    }
}

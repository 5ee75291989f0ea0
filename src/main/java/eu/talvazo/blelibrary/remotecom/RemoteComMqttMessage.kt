/*
 * Converts between message records and the JSON sent over MQTT, using Gson with HTML escaping off;
 * request is written as command and usernameReseller as username in the JSON.
 */
package eu.talvazo.blelibrary.remotecom

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

data class RemoteComMqttMessage(
    @SerializedName("command") val request: String?,
    @SerializedName("response") val response: String?,
    @SerializedName("error") val error: String?,
    @SerializedName("closeSession") val closeSession: Boolean? = null,
    @SerializedName("username") val usernameReseller: String? = null){

    fun convertToJsonString() : String {
        val gson = GsonBuilder()
            .disableHtmlEscaping()
            .create()       // keeps characters like < unescaped
        return gson.toJson(this)
    }

    companion object {
        /**
         * Carries over only command, response and error; closeSession and the username stay null,
         * and Gson leaves null fields out of its JSON by default.
         */
        fun getFromRemoteComMessage(message: RemoteComMessage): RemoteComMqttMessage {
            return RemoteComMqttMessage(message.command, message.response, message.error)
        }

        /**
         * Returns null instead of throwing when Gson cannot parse the text.
         */
        fun getFromMqttString(message: String): RemoteComMqttMessage? {
            return try {
                val gson = GsonBuilder()
                    .disableHtmlEscaping()
                    .create()     // keeps characters like < unescaped
                gson.fromJson(message, RemoteComMqttMessage::class.java)
            }catch (err: Exception) {
                null
            }
        }
    }
}

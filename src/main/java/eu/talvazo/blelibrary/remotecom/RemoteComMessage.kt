/*
 * Holds one command exchange within a session as a mutable record: the command, response and error
 * texts, each with its own timestamp, plus an id, a session id and a reseller username. Instances
 * are created empty or with only a session id, and each setter fills one timestamp and its text
 * together.
 */
package eu.talvazo.blelibrary.remotecom

import java.util.Date

data class RemoteComMessage(var id: String? = null,
                                 var sessionId: String? = null,
                                 var commandAt: Date? = null,
                                 var responseAt: Date? = null,
                                 var errorAt: Date? = null,
                                 var command: String? = null,
                                 var response: String? = null,
                                 var error: String? = null,
                                 var usernameReseller: String? = null) {

    companion object {
        /**
         * A getter, not a stored value, so each access returns a new empty message.
         */
        val newMessage: RemoteComMessage get() = RemoteComMessage()

        /**
         * Sets only sessionId; the other eight fields start null.
         */
        fun getNewMessage(sessionId: String) : RemoteComMessage {
            return RemoteComMessage(
                null, sessionId, null, null, null, null, null, null, null)
        }
        const val TABLE_NAME = "Message"
    }
    fun setRequestData(requestAt: Date, request: String) {
        this.commandAt = requestAt
        this.command = request
    }

    fun setResponseData(responseAt: Date, response: String) {
        this.responseAt = responseAt
        this.response = response
    }

    fun setErrorData(errorAt: Date, error: String) {
        this.errorAt = errorAt
        this.error = error
    }

    fun setReseller(usernameReseller: String) {
        this.usernameReseller = usernameReseller
    }

    /**
     * Copies every field into a new instance; the Date objects are shared by reference, so
     * mutating a date through either copy changes both.
     */
    fun clone(): RemoteComMessage {
        return RemoteComMessage(this.id,
            this.sessionId,
            this.commandAt,
            this.responseAt,
            this.errorAt,
            this.command,
            this.response,
            this.error,
            this.usernameReseller)
    }

}

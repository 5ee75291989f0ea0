/*
 * Result of sendMessage; objectId is set only on success, error only on failure.
 */
package eu.talvazo.blelibrary.remotecom.parse.response

class ResponseSendMessage(
        success: Boolean,
        val objectId: String? = null,
        error: ResponseError? = null
): BaseResponse (
        success,
        error
)

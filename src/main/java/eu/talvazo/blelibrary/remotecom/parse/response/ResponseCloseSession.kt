/*
 * Result of closeSession; error defaults to null for the success case.
 */
package eu.talvazo.blelibrary.remotecom.parse.response

class ResponseCloseSession(
        success: Boolean,
        error: ResponseError? = null
): BaseResponse (
        success,
        error
)

/*
 * Success flag plus error details, which ParseQueryManager fills only on failure.
 */
package eu.talvazo.blelibrary.remotecom.parse.response

open class BaseResponse(
        val success: Boolean,
        val error: ResponseError?
)

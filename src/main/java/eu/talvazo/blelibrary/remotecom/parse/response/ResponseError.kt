/*
 * Pairs an error code with its message; being a data class, it compares by value.
 */
package eu.talvazo.blelibrary.remotecom.parse.response

data class ResponseError(val code: Int, val message: String)

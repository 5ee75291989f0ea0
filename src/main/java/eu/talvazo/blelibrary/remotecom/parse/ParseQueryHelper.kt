/*
 * Key names for the parameter maps that ParseQueryManager sends to cloud functions, so each
 * request field is spelled the same in every call.
 */
package eu.talvazo.blelibrary.remotecom.parse

object ParseQueryHelper {

    const val PARAMETER_SESSION_ID = "sessionId"
    const val PARAMETER_DEVICE = "device"
    const val PARAMETER_ID = "id"
    const val PARAMETER_COMMAND = "command"
    const val PARAMETER_COMMAND_AT = "commandAt"
    const val PARAMETER_RESPONSE = "response"
    const val PARAMETER_RESPONSE_AT = "responseAt"
    const val PARAMETER_ERROR = "error"
    const val PARAMETER_ERROR_AT = "errorAt"
    const val PARAMETER_USERNAME_RESELLER = "usernameReseller"
}

/*
 * Pairs a communication status with an optional error, null when none.
 */
package eu.talvazo.blelibrary.remotecom

data class RemoteComEventData(val status: RemoteComManager.CommunicationStatus, val error: Throwable? = null)

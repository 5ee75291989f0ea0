/*
 * Collapses the BLE library's connection states into a smaller set for the UI.
 */
package com.pellatra.femakapp.ui.base

import eu.talvazo.blelibrary.BleManager.BleConnectionState

object BleConnectionUi {

    /**
     * The three stages before a link is usable all map to CONNECTING, so CONNECTED shows only once
     * the library reports CONNECTED. As an expression, this when must cover every library state.
     */
    fun convertState(bleState: BleConnectionState): State = when(bleState) {
        BleConnectionState.DISCONNECTED       -> State.DISCONNECTED
        BleConnectionState.CONNECTION_FAILED  -> State.CONNECTION_FAILED
        BleConnectionState.CONNECTION_LOST    -> State.CONNECTION_LOST
        BleConnectionState.CONNECTED          -> State.CONNECTED
        BleConnectionState.CONNECTING,
        BleConnectionState.DISCOVERING_SERVICES,
        BleConnectionState.DISCOVERED_SERVICES-> State.CONNECTING
        BleConnectionState.NONE               -> State.NONE
    }

    enum class State {
        NONE, CONNECTING, CONNECTED, DISCONNECTED, CONNECTION_FAILED, CONNECTION_LOST
    }
}

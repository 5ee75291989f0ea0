/*
 * Holds the state of a remote assistance flow and exposes it to the UI through LiveData. It ties a
 * BLE device connection to a remote communication session. The BleManager reports connection
 * changes to bleCallback, which maps them through BleConnectionUi.convertState into
 * connectionState. The RemoteComManager is built in setupRemoteCom with the same BleManager and
 * pushes its events into remotecomEvent. Session calls do nothing, and status checks report false,
 * until setupRemoteCom has run. A session token is created lazily and kept until it is cleared. A
 * two-entry log keeps the latest and the previous pushed message.
 */
package com.pellatra.femakapp.ui.assistance

import android.bluetooth.BluetoothDevice
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.pellatra.femakapp.BuildConfig
import com.pellatra.femakapp.ui.base.BleConnectionUi
import com.pellatra.femakapp.utils.Commons

import eu.talvazo.blelibrary.BleManager
import eu.talvazo.blelibrary.remotecom.RemoteComEventData
import eu.talvazo.blelibrary.remotecom.RemoteComManager

import io.reactivex.disposables.CompositeDisposable

class AssistanceViewModel(val bleManager: BleManager,
                          val compositeDisposable: CompositeDisposable) : ViewModel() {

    var isAssistanceSelected: Boolean = false
    /**
     * Null until setupRemoteCom runs, so every use goes through a safe call and is a no-op before
     * then.
     */
    private var remotecomManager: RemoteComManager? = null
    private val TAG = "BLE_COM_VM"
    /**
     * Two-slot log: pushMessage shifts newEvent into oldEvent, so only the last two messages
     * survive.
     */
    var oldEvent: String = ""
    var newEvent: String = ""
    /**
     * An empty string means no token yet; getOrCreateSessionId and the fragment's start buttons
     * both test for it.
     */
    var sessionToken: String = ""

    private val currentFragment = MutableLiveData<SelectedFragment>()
    private val connectionState = MutableLiveData<BleConnectionUi.State>()
    private val remotecomEvent = MutableLiveData<RemoteComEventData>()

    /**
     * Seeds both LiveData values so observers get CONNECT and NONE at once rather than waiting for
     * the first change.
     */
    init {
        currentFragment.value = SelectedFragment.CONNECT
        connectionState.value = BleConnectionUi.State.NONE
    }

    private val bleCallback = object : BleManager.BleConnectionStateCallback {

        override fun onConnectionStateChange(state: BleManager.BleConnectionState) {
            Log.i(TAG, "connection state change: ${state.name}")
            // Uses setValue, which LiveData allows only on the main thread, so this expects the
            // callback to arrive there.
            connectionState.value = BleConnectionUi.convertState(state)
        }
    }

    private val remotecomCallback = object : RemoteComManager.RemotecomResponseCallback {

        override fun onRemotecomEvent(eventData: RemoteComEventData) {
            remotecomEvent.value = eventData
        }
    }

    fun goToFragment(selectedFragment: SelectedFragment) {
        currentFragment.value = selectedFragment
    }

    fun getCurrentFragment(): SelectedFragment? = currentFragment.value

    fun observeCurrentFragment(): LiveData<SelectedFragment> {
        return currentFragment
    }

    fun observeConnectionState(): LiveData<BleConnectionUi.State> {
        return connectionState
    }

    fun observeRemoteComEvent(): LiveData<RemoteComEventData> {
        return remotecomEvent
    }

    /**
     * Registers the callback, then starts observation; clearBle undoes both and also stops
     * discovery.
     */
    fun setupBle() {
        bleManager.addObserverBleConnectionState(bleCallback)
        bleManager.startObserveState()
    }

    fun clearBle() {
        bleManager.removeObserverBleConnectionState()
        bleManager.stopDiscovering()
        bleManager.stopObserveState()
    }

    fun setupRemoteCom() {
        // MQTT broker host, port, user and password
        remotecomManager = RemoteComManager(BuildConfig.MQTT_SERVER,
                                            BuildConfig.MQTT_PORT,
                                            BuildConfig.MQTT_USER,
                                            BuildConfig.MQTT_PASS,
                                            bleManager,
                                            remotecomCallback)
    }

    /**
     * Closes the manager but keeps the reference, so later status checks still query the closed
     * instance.
     */
    fun clearRemoteCom() {
        remotecomManager?.close()
    }

    fun clearLog() {
        newEvent = ""
        oldEvent = ""
    }

    fun isPermissionGranted(): Boolean {
        return bleManager.isLocationPermissionGranted()
    }

    fun isBluetoothEnabled(): Boolean {
        return bleManager.isBluetoothEnabled()
    }

    fun isConnected(): Boolean {
        return bleManager.isConnected()
    }

    fun reconnect(): Boolean {
        return bleManager.reconnect()
    }

    fun getConnectedDevice(): BluetoothDevice? {
        return bleManager.getConnectedDevice()
    }

    fun connectToDevice(mac: String) {
        bleManager.connectToDevice(mac)
    }

    /**
     * Closes the remote session before dropping the BLE link.
     */
    fun disconnectFromDevice() {
        remotecomManager?.close()
        bleManager.disconnectFromDevice()
    }

    /**
     * The first call with an empty token generates one, and later calls return that same token
     * until clearSessionId empties it.
     */
    fun getOrCreateSessionId(): String {
        if (sessionToken == "") {
            sessionToken = Commons.generateSessionId()
        }
        return sessionToken
    }

    fun clearSessionId() {
        sessionToken = ""
    }

    fun isSessionCreated() :Boolean {
        return remotecomManager?.isSessionCreated ?: false
    }

    fun isSessionRunning() :Boolean {
        return remotecomManager?.isSessionRunning ?: false
    }

    fun startNewSession(sessionId: String) {
        remotecomManager?.startSession(sessionId)
    }

    /**
     * isManual defaults to false; the fragment's stop button passes true.
     */
    fun stopSession(isManual: Boolean = false) {
        remotecomManager?.stopSession(isManual)
    }

    /**
     * Example: pushMessage("A") then pushMessage("B") leaves oldEvent "A" and newEvent "B".
     */
    fun pushMessage(message: String) {
        oldEvent = newEvent
        newEvent = message
    }

    /**
     * Once an RxJava CompositeDisposable is disposed, anything added to it later is disposed
     * immediately; disposeCompositeDisposable does the same disposal on demand.
     */
    override fun onCleared() {
        compositeDisposable.dispose()
        super.onCleared()
    }

    fun disposeCompositeDisposable() { compositeDisposable.dispose() }
}

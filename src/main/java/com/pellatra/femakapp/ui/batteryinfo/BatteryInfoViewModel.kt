/*
 * Holds the battery-info screen state and turns BLE connection events and BMS responses into
 * LiveData for the UI. setupBms registers a connection callback and creates the BMS manager with a
 * response callback. sendRequestStato starts a download whose result lands in misure and
 * bmsDownloadData, and changeTransport toggles the transport flag only after such a download.
 * Connection changes and download errors clear misure, so the transport toggle stays disabled
 * until fresh data arrives. clearBms and disconnectFromDevice close the BMS manager before tearing
 * down the BLE side.
 */
package com.pellatra.femakapp.ui.batteryinfo

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.pellatra.femakapp.BuildConfig
import com.pellatra.femakapp.data.viewmodel.Result
import com.pellatra.femakapp.ui.base.BleConnectionUi
import eu.talvazo.blelibrary.BleManager
import eu.talvazo.blelibrary.bms.BmsManager
import eu.talvazo.blelibrary.bms.BmsOperation
import eu.talvazo.blelibrary.bms.BmsProtocol
import eu.talvazo.blelibrary.bms.Misure
import eu.talvazo.blelibrary.utils.BytesUtils
import io.reactivex.disposables.CompositeDisposable

/**
 * Both dependencies are injected, and the disposable container is disposed in onCleared.
 */
class BatteryInfoViewModel(val bleManager: BleManager,
                        val compositeDisposable: CompositeDisposable
                        ) : ViewModel() {
    private val TAG = "BLE_BMS_VM"

    /**
     * Starts at GENERAL in init and changes only through goToFragment.
     */
    private val currentFragment = MutableLiveData<SelectedFragment>()
    private val connectionState = MutableLiveData<BleConnectionUi.State>()
    private val bmsDownloadData = MutableLiveData<Result<Unit>>()
    private val bmsChangeTransport = MutableLiveData<Result<Boolean>>()

    /**
     * Null until setupBms runs, and every other use goes through ?., so BMS calls made before
     * setup are silent no-ops.
     */
    private var bmsManager: BmsManager? = null

    /**
     * Last downloaded measurements. It is non-null only between a successful download and the next
     * connection change or download error.
     */
    var misure: Misure? = null

    init {
        currentFragment.value = SelectedFragment.GENERAL
        connectionState.value = BleConnectionUi.State.NONE
    }

    // CALLBACK
    private val bleCallback = object: BleManager.BleConnectionStateCallback {
        override fun onConnectionStateChange(state: BleManager.BleConnectionState) {
            Log.i(TAG, "connection state change: ${state.name}")
            // Cached data belongs to the previous link state, so any state change drops it, which
            // also makes canChangeTransport return false.
            misure = null
            connectionState.value = BleConnectionUi.convertState(state)
        }
    }

    private val bmsResponseCallback = object: BmsManager.BmsResponseCallback {
        override fun onBmsResponseDownloadSuccess(misure: Misure) {
            Log.i(TAG, "BMS DOWNLOAD SUCCESS")
            // misure is stored before the Result is posted, so observers woken by bmsDownloadData
            // already read the new measurements.
            this@BatteryInfoViewModel.misure = misure
            bmsDownloadData.value = Result.success(Unit)
        }

        override fun onBmsResponseDownloadError(error: Throwable) {
            Log.i(TAG, "BMS RESPONSE ERROR")
            misure = null
            bmsDownloadData.value = Result.error(error)
        }

        override fun onBmsChangeTransportSuccess(isActive: Boolean) {
            Log.i(TAG, "BMS CHANGE TRANSPORT SUCCESS - ${if (isActive) "active" else "not active"}")
            // Keeps the cached flag in step with the device without another download; for example,
            // isActive true sets flg_conc to 1. Nothing is updated when misure is null.
            misure?.flg_conc = if (isActive) 1 else 0
            bmsChangeTransport.value = Result.success(isActive)
        }

        override fun onBmsChangeTransportError(error: Throwable) {
            Log.i(TAG, "BMS CHANGE TRANSPORT ERROR")
            bmsChangeTransport.value = Result.error(error)
        }
    }

    // OBSERVER
    fun goToFragment(selectedFragment: SelectedFragment) {
        currentFragment.value = selectedFragment
    }

    fun getCurrentFragment() = currentFragment.value

    fun observeCurrentFragment(): LiveData<SelectedFragment> = currentFragment

    fun observeConnectionState(): LiveData<BleConnectionUi.State> = connectionState

    fun observeBmsDownloadData(): LiveData<Result<Unit>> = bmsDownloadData

    fun observeBmsChangeTransport(): LiveData<Result<Boolean>> = bmsChangeTransport

    // BMS
    fun setupBms() {
        bleManager.addObserverBleConnectionState(bleCallback)
        bleManager.startObserveState()

        bmsManager = BmsManager.getBmsManagerPellatra(bleManager, bmsResponseCallback)
        // bmsManager was assigned on the line above, so !! cannot throw here, and debug mode
        // follows the build flag.
        bmsManager!!.isDebug = BuildConfig.IS_DEBUG
    }

    /**
     * Closes the BMS manager, then detaches the connection callback and stops discovery and state
     * observation. It mirrors setupBms but leaves bmsManager assigned.
     */
    fun clearBms() {
        bmsManager?.close()
        bleManager.removeObserverBleConnectionState()
        bleManager.stopDiscovering()
        bleManager.stopObserveState()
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

    fun connectToDevice(mac: String) {
        bleManager.connectToDevice(mac)
    }

    fun disconnectFromDevice() {
        // The BMS manager is closed before the BLE link is dropped.
        bmsManager?.close()
        bleManager.disconnectFromDevice()
    }

    /**
     * Starts a BMS download, and the outcome arrives through bmsResponseCallback as misure and
     * bmsDownloadData.
     */
    fun sendRequestStato() {
        bmsManager?.start()
    }

    fun canChangeTransport(): Boolean {
        return misure != null
    }

    fun changeTransport() {
        // Without downloaded data the request is dropped silently, and no Result is posted to
        // bmsChangeTransport.
        if (!canChangeTransport()) {
            return
        }

        bmsManager?.changeTransportFlag()
    }

    /**
     * Disposes the injected container when the ViewModel is destroyed, while
     * disposeCompositeDisposable lets a caller do this earlier.
     */
    override fun onCleared() {
        compositeDisposable.dispose()
        super.onCleared()
    }

    fun disposeCompositeDisposable() {
        compositeDisposable.dispose()
    }

    private fun misureTest(): Misure {
        val bytes = BytesUtils.hexStringToByteArray("69 21 C8 77 FA 31 00 15 00 17 F8 4B 00 00 0C 96 0C 8C 0C 91 0C 8C 0C 8E 0C 93 0C 91 0C 85 0C 8F 0C 8C 0C 8A 0C 8E 0C 86 00 00 00 00 00 00 0C 8D 00 00 00 74 F4 DE 00 4F 00 00 00 00 01 0E 00 00 52 4C 51 F7 00 0D 00 00 00 00 01 32 00 00 00 42 00 00 00 C9 00 01 00 00 00 00 00 00 00 00 00 00 A3 2F 00 10 00 00 00 00 46")
        val bmsOperation = BmsOperation(BmsProtocol.Protocol.PROTOCOL_1, BmsOperation.Type.DOWNLOAD, ByteArray(0), 105, bytes)
        bmsOperation.indirizzoStazioneLv1 = 199
        return BmsOperation.getResponseMisure(bmsOperation)
    }

    private fun misureTestMasterSlave(): Misure {
        val bytes = BytesUtils.hexStringToByteArray("69 21 C8 77 FA 31 00 12 00 13 00 00 83 0B 12 B9 12 B9 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 0C 7B 38 38 00 00 00 00 00 00 00 00 00 00 02 EE 00 00 52 72 A1 7B 00 02 00 00 00 00 00 00 00 00 00 C0 81 09 01 2C 00 01 00 00 00 00 00 00 00 00 00 00 03 BE 00 10 00 00 83 0B 91")
        val bmsOperation = BmsOperation(BmsProtocol.Protocol.PROTOCOL_1, BmsOperation.Type.DOWNLOAD, ByteArray(0), 105, bytes)
        bmsOperation.indirizzoStazioneLv1 = 216
        return BmsOperation.getResponseMisure(bmsOperation)
    }
}

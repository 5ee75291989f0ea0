/*
 * Exposes BLE scan progress and found devices to a screen through LiveData, leaving the scanning
 * itself to the injected BleManager. setupBle registers an internal scan callback that feeds both
 * LiveData streams, and clearBle removes it and stops discovery. Found devices build up in
 * holderDevices, kept sorted by address, and each change publishes a fresh copy. startDiscovering
 * empties the list and publishes it before asking the manager to scan.
 */
package com.pellatra.femakapp.ui.devices

import android.bluetooth.BluetoothDevice
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import eu.talvazo.blelibrary.BleManager

import io.reactivex.disposables.CompositeDisposable

class DevicesViewModel(
    val bleManager: BleManager,
    val compositeDisposable: CompositeDisposable
) : ViewModel() {

    private val TAG = "BLE_DEVICES_VM"

    /**
     * Only copies made with toList reach the LiveData, so observers never see later changes to
     * this list.
     */
    var holderDevices: MutableList<BluetoothDevice> = mutableListOf()
    private val onDeviceFound: LiveData<List<BluetoothDevice>>
        get() = _onDeviceFound
    private val _onDeviceFound = MutableLiveData<List<BluetoothDevice>>()

    private val onDiscoveryStateChange: LiveData<Boolean>
        get() = _onDiscoveryStateChange
    private val _onDiscoveryStateChange = MutableLiveData<Boolean>()

    fun observeOnDeviceFound(): LiveData<List<BluetoothDevice>> = onDeviceFound
    fun observeOnDiscoveryStateChange(): LiveData<Boolean> = onDiscoveryStateChange
    /**
     * LiveData.value may only be set on the main thread, so BleManager has to deliver these
     * callbacks there.
     */
    private val bleScanCallback = object : BleManager.BleScanCallback {
        override fun onScanStateChange(state: BleManager.BleDiscoveryState) {
            when (state) {
                BleManager.BleDiscoveryState.SCAN_START -> _onDiscoveryStateChange.value = true
                BleManager.BleDiscoveryState.SCAN_STOP -> _onDiscoveryStateChange.value = false
            }
            Log.i(TAG, "discovery state change: ${state.name}")
        }

        // Devices are not de-duplicated: a device reported twice appears twice.
        override fun onScanResult(device: BluetoothDevice) {
            Log.i(TAG, "device found: ${device.address}")
            holderDevices.add(device)
            // A single entry needs no sorting; with addresses B then A the published list is [A,
            // B].
            if (holderDevices.size > 1)
                holderDevices.sortBy { it.address }
            _onDeviceFound.value = holderDevices.toList()
        }
    }

    fun setupBle() {
        //setup ble observers
        bleManager.addObserverBleScan(bleScanCallback)
        bleManager.startObserveState()
    }

    fun clearBle() {
        bleManager.removeObserverBleScan()
        bleManager.stopDiscovering()
    }

    fun isPermissionGranted(): Boolean {
        return bleManager.isLocationPermissionGranted()
    }

    fun isBluetoothEnabled(): Boolean {
        return bleManager.isBluetoothEnabled()
    }

    fun isDiscovering(): Boolean {
        return bleManager.isDiscovering()
    }

    fun startDiscovering() {
        holderDevices.clear()
        // Observers drop the previous scan's devices before new results arrive.
        _onDeviceFound.value = holderDevices.toList()
        bleManager.startDiscovering()
    }

    fun stopDiscovering() {
        holderDevices.clear()
        bleManager.stopDiscovering()
    }

    /**
     * Releases the shared CompositeDisposable when the ViewModel is destroyed.
     */
    override fun onCleared() {
        compositeDisposable.dispose()
        super.onCleared()
    }

    fun disposeCompositeDisposable() {
        compositeDisposable.dispose()
    }
}

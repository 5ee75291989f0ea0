/*
 * Forwards home-screen BLE calls to BleManager: starting state observation, checking permission
 * and Bluetooth, and refreshing the LE scanner. Disposes the shared CompositeDisposable when
 * cleared.
 */
package com.pellatra.femakapp.ui.main

import androidx.lifecycle.ViewModel

import eu.talvazo.blelibrary.BleManager

import io.reactivex.disposables.CompositeDisposable

class MainViewModel(
    val bleManager: BleManager,
    val compositeDisposable: CompositeDisposable
) : ViewModel() {

    fun setupBle() {
        bleManager.startObserveState()
    }

    fun isPermissionGranted(): Boolean {
        return bleManager.isLocationPermissionGranted()
    }

    fun isBluetoothEnabled(): Boolean {
        return bleManager.isBluetoothEnabled()
    }

    fun updateLeScanner() {
        bleManager.updateLeScanner()
    }

    override fun onCleared() {
        compositeDisposable.dispose()
        super.onCleared()
    }

    fun disposeCompositeDisposable() {
        compositeDisposable.dispose()
    }
}

/*
 * Request codes for Bluetooth enabling and device scanning, plus an intent extra key.
 */
package com.pellatra.femakapp.utils

//request code
const val ENABLE_BLUETOOTH_REQUEST_CODE = 1
const val SCAN_DEVICES_REQUEST_CODE = 2

const val EXTRA_DEVICE_MAC = "EXTRA_DEVICE_MAC"

/*
 * Helpers that bring Robolectric's phone into the state the Bluetooth code needs, then drive its
 * main looper until a condition holds. phoneReady runs first; waitUntil runs after the action
 * whose callbacks it waits for.
 */
package eu.talvazo.blelibrary

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.location.LocationManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The phone, for the tests: permissions granted, Bluetooth on and location on or off, set before
 * the first BleManager is built (it reads the scanner when it is made).
 */
fun phoneReady(locationOn: Boolean = true) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, locationOn)
}

/**
 * Runs the main looper (where the app's callbacks are posted) in steps of 20 ms, of its clock and
 * of real time for the io threads, until [done] or until [seconds] have passed.
 */
fun waitUntil(seconds: Int = 15, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        // done is tested again before every step. Once the deadline passes, check throws
        // IllegalStateException("timed out"), which fails the test.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

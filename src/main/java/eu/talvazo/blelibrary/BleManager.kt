/*
 * Wraps a single Android Bluetooth LE link to a device that offers one fixed service and
 * characteristic. It scans, connects, turns on indications, then sends request bytes in batches
 * and gathers what comes back into one response. Most GATT and scan callbacks are posted to the
 * main thread. There, changeConnectionState moves the link from CONNECTING through
 * DISCOVERING_SERVICES and DISCOVERED_SERVICES to CONNECTED, and it clears request state on any
 * disconnect or failure. Only one request runs at a time: sendRequest sets isResponseExpected,
 * write waits on writeNext between batches, and onBytesReceived or one of two timers ends the
 * request through onResponse.
 */
package eu.talvazo.blelibrary

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log

import androidx.core.app.ActivityCompat

import eu.talvazo.blelibrary.utils.BytesUtils

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.min

/**
 * Holds at most one GATT client at a time, since each connect closes the previous one. The
 * MissingPermission lint check is turned off for the whole class, so no scan or connect call is
 * checked for Bluetooth permissions at build time.
 */
@SuppressLint("MissingPermission")
class BleManager(private val context: Context) {

    private val TAG = "BLE_MANAGER"
    private val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * Read once at construction. The adapter gives no scanner while Bluetooth is off, and every
     * scan call here uses a safe call, so it quietly does nothing until updateLeScanner runs after
     * Bluetooth is back on.
     */
    private var bluetoothLeScanner: BluetoothLeScanner? = bluetoothAdapter.bluetoothLeScanner

    internal var bleScanCallback: BleScanCallback? = null
    private var bleStateCallback: BleStateCallback? = null
    private var bleConnectionStateObserver: BleConnectionStateCallback? = null
    internal var bleResponseObserver: BleResponseCallback? = null

    /**
     * Devices reported during the current scan, unique by address. The list is cleared both when a
     * scan starts and when it stops.
     */
    internal val devicesList = mutableListOf<BluetoothDevice>()

    private var bluetoothGatt: BluetoothGatt? = null
    private var bluetoothDevice: BluetoothDevice? = null
    private var gattService: BluetoothGattService? = null
    private var gattCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Changed only by changeConnectionState, which ignores repeats and notifies the connection
     * observer.
     */
    var connectionState = BleConnectionState.NONE
        private set

    /**
     * The send job, the two response timers and the scan timer. Each stop method disposes its
     * timer and sets the field to null.
     */
    private var disposableSendRequest: Disposable? = null
    private var disposableResponseTimer: Disposable? = null
    private var disposableResponseTimerTimeout: Disposable? = null
    private var disposableScanTimer: Disposable? = null
    private var discoveryState = BleDiscoveryState.SCAN_STOP

    /**
     * write splits each request into chunks of maxBatchSize bytes. Every connect resets that size
     * to this default.
     */
    private val defaultBatchSize = 20
    private var maxBatchSize = 20

    /**
     * Bytes collected so far for the pending request. The array is replaced on each append and
     * emptied by restoreRW.
     */
    private var bufferByteResponse: ByteArray = ByteArray(0)
    /**
     * A value of -1 means the length is unknown, so the short RESPONSE_TIMER decides when the
     * response ends. Any other value ends the response once exactly that many bytes have arrived.
     */
    private var expectedResponseLength = -1
    /**
     * True from sendRequest until onResponse or restoreRW. Every timer and callback checks it
     * before acting.
     */
    private var isResponseExpected = AtomicBoolean(false)
    /**
     * False while one batch waits for its onCharacteristicWrite acknowledgement. It is atomic
     * because a binder thread sets it and an io thread waits on it.
     */
    internal var writeNext = AtomicBoolean(true)

    fun requireContext() = context

    /**
     * Call this after Bluetooth turns on again so that later scans get a scanner.
     */
    fun updateLeScanner() {
        bluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner
    }

    /**
     * CONNECTED is reached only after services are found and indications are enabled. It is not
     * reached when the link first comes up.
     */
    enum class BleConnectionState {
        NONE,
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        CONNECTION_FAILED,
        CONNECTION_LOST,
        DISCOVERING_SERVICES,
        DISCOVERED_SERVICES
    }

    internal enum class ConnectionPriority {
        HIGH, BALANCED
    }

    enum class BluetoothState {
        ON, OFF
    }

    enum class BleDiscoveryState {
        SCAN_START, SCAN_STOP
    }

    interface BleStateCallback {
        fun onStateChange(state: BluetoothState)
    }

    interface BleScanCallback {
        fun onScanResult(device: BluetoothDevice)
        fun onScanStateChange(state: BleDiscoveryState)
    }

    interface BleConnectionStateCallback {
        fun onConnectionStateChange(state: BleConnectionState)
    }

    /**
     * Called on the main thread. Results come through onResponse, except failed writes, which
     * onCharacteristicWrite reports directly.
     */
    interface BleResponseCallback {
        fun onResponseError(error: Throwable)
        fun onResponseSuccess(bytes: ByteArray)
    }

    /**
     * Each kind of observer has one slot, so adding a new observer replaces the one before it.
     */
    fun addObserverBleState(observer: BleStateCallback) {
        bleStateCallback = observer
    }

    fun removeObserverBleState() {
        bleStateCallback = null
    }

    fun addObserverBleScan(observer: BleScanCallback) {
        bleScanCallback = observer
    }

    fun removeObserverBleScan() {
        bleScanCallback = null
    }

    fun addObserverBleConnectionState(observer: BleConnectionStateCallback) {
        bleConnectionStateObserver = observer
    }

    fun removeObserverBleConnectionState() {
        bleConnectionStateObserver = null
    }

    fun addObserverBleResponse(observer: BleResponseCallback) {
        bleResponseObserver = observer
    }

    fun removeObserverBleResponse() {
        bleResponseObserver = null
    }

    fun isBluetoothEnabled(): Boolean {
        return bluetoothAdapter.isEnabled
    }

    /**
     * Checks fine location only. Newer Android versions need other Bluetooth permissions, and this
     * method does not check them.
     */
    fun isLocationPermissionGranted(): Boolean {
        return ActivityCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun getConnectedDevice(): BluetoothDevice? {
        return if (isConnected() && bluetoothDevice != null) {
            bluetoothDevice
        } else null
    }

    fun getBluetoothState(): BluetoothState {
        return getBluetoothState(bluetoothAdapter.state)
    }

    /**
     * Registers the receiver on the context given at construction. stopObserveState swallows the
     * exception that unregistering throws when the receiver was never registered.
     */
    fun startObserveState() {
        Log.i("BLE_STATE", "START OBSERVE")
        val intentFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        context.registerReceiver(bluetoothStateReceiver, intentFilter)
    }

    fun stopObserveState() {
        Log.i("BLE_STATE", "STOP OBSERVE")
        try {
            context.unregisterReceiver(bluetoothStateReceiver)
        } catch (e: Exception) {
        }
    }

    /**
     * Runs on every adapter state broadcast. If Bluetooth turns off while connected, the state is
     * forced to DISCONNECTED, which closes the GATT client before observers see OFF.
     */
    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.i("BLE_STATE", "STATE CHANGED")

            if (bluetoothAdapter.state == BluetoothAdapter.STATE_OFF && isConnected()) {
                changeConnectionState(BleConnectionState.DISCONNECTED)
            }
            bleStateCallback?.onStateChange(getBluetoothState(bluetoothAdapter.state))
        }
    }

    /**
     * The intermediate turning-on and turning-off states map to OFF. So one switch-off reports OFF
     * twice, and a switch-on reports OFF and then ON.
     */
    private fun getBluetoothState(state: Int): BluetoothState {
        return when (state) {
            BluetoothAdapter.STATE_OFF -> BluetoothState.OFF
            BluetoothAdapter.STATE_ON -> BluetoothState.ON
            else -> BluetoothState.OFF
        }
    }

    fun isDiscovering(): Boolean {
        return discoveryState == BleDiscoveryState.SCAN_START
    }

    /**
     * Clears earlier results, arms the SCAN_TIMER stop and reports SCAN_START before scanning
     * begins. With filters, only devices that advertise SERVICE_UUID are reported. If the scanner
     * is null, the state still reads SCAN_START until the timer stops it.
     */
    fun startDiscovering(withFilters: Boolean = true) {
        devicesList.clear()

        startScanTimer()
        discoveryState = BleDiscoveryState.SCAN_START
        bleScanCallback?.onScanStateChange(discoveryState)

        if (withFilters) {
            val settings =
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build()

            val parcelUuid = ParcelUuid(SERVICE_UUID)
            val filter = ScanFilter.Builder().setServiceUuid(parcelUuid).build()
            val filters = mutableListOf(filter)
            bluetoothLeScanner?.startScan(filters, settings, scanCallback)
        } else {
            bluetoothLeScanner?.startScan(scanCallback)
        }
    }

    /**
     * Also called by connect and disconnect. It reports SCAN_STOP on every call, even when no scan
     * was running.
     */
    fun stopDiscovering() {
        stopScanTimer()
        bluetoothLeScanner?.stopScan(scanCallback)
        discoveryState = BleDiscoveryState.SCAN_STOP
        devicesList.clear()
        bleScanCallback?.onScanStateChange(discoveryState)
    }


    private fun startScanTimer() {
        // Stops the scan after SCAN_TIMER milliseconds on the main thread; a running timer is
        // replaced.
        stopScanTimer()
        disposableScanTimer = Observable.timer(SCAN_TIMER, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                Log.i(TAG, "scanTimer finished")
                stopDiscovering()
            }
    }

    private fun stopScanTimer() {
        disposableScanTimer?.dispose()
        disposableScanTimer = null
    }

    /**
     * Stops any scan and resets the batch size. The state goes to CONNECTING at once, and every
     * later step arrives through gattCallback.
     */
    fun connectToDevice(device: BluetoothDevice) {
        stopDiscovering()
        maxBatchSize = defaultBatchSize
        bluetoothDevice = device
        changeConnectionState(BleConnectionState.CONNECTING)
        try {
            // Called with autoConnect set to true, after closing any earlier client. A thrown
            // exception moves the state to CONNECTION_FAILED, which also closes the GATT client.
            bluetoothGatt?.close()
            bluetoothGatt = bluetoothDevice!!.connectGatt(context, true, gattCallback)
        } catch (e: Exception) {
            changeConnectionState(BleConnectionState.CONNECTION_FAILED)
        }
    }

    /**
     * getRemoteDevice throws for a badly formed address, outside the try, so that exception
     * reaches the caller.
     */
    fun connectToDevice(macAddress: String) {
        stopDiscovering()
        maxBatchSize = defaultBatchSize
        bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress)
        changeConnectionState(BleConnectionState.CONNECTING)
        try {
            bluetoothGatt?.close()
            bluetoothGatt = bluetoothDevice!!.connectGatt(context, true, gattCallback)
        } catch (e: Exception) {
            changeConnectionState(BleConnectionState.CONNECTION_FAILED)
        }
    }

    /**
     * Only asks the stack to disconnect. Cleanup happens once onConnectionStateChange reports
     * STATE_DISCONNECTED and changeConnectionState runs onDeviceDisconnected.
     */
    fun disconnectFromDevice() {
        stopDiscovering()
        bluetoothGatt?.disconnect()
    }

    fun isConnected(): Boolean {
        return connectionState == BleConnectionState.CONNECTED
    }

    fun dismissServices() {
        bluetoothGatt?.close()
    }

    /**
     * Returns false only when no device has ever been set. Otherwise it repeats the whole connect
     * on the last device.
     */
    fun reconnect(): Boolean {
        if (bluetoothDevice == null) {
            return false
        }

        connectToDevice(bluetoothDevice!!)
        return true
    }

    /**
     * Used when the response length is unknown. After RESPONSE_TIMER ms, whatever bytes were
     * collected become the response, or NoDeviceResponse is sent if none came. The timer starts
     * before write, so sending time counts against the window.
     */
    private fun startResponseTimer() {
        disposableResponseTimer = Observable.timer(RESPONSE_TIMER, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                stopResponseTimer()
                if (!isResponseExpected.get()) {
                    return@subscribe
                }

                if (bufferByteResponse.isNotEmpty()) {
                    onResponse(bufferByteResponse.copyOf())
                } else {
                    onResponse(null, BleException.NoDeviceResponse())
                }
            }
    }

    private fun stopResponseTimer() {
        disposableResponseTimer?.dispose()
        disposableResponseTimer = null
    }

    /**
     * A hard limit for responses of fixed length. If 6 of 10 expected bytes have arrived when it
     * fires, the partial buffer is dropped and NoDeviceResponse is reported.
     */
    private fun startResponseTimerTimeout() {
        disposableResponseTimerTimeout = Observable.timer(RESPONSE_TIMER_TIMEOUT, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                stopResponseTimerTimeout()
                if (!isResponseExpected.get()) {
                    return@subscribe
                }
                onResponse(null, BleException.NoDeviceResponse())
            }
    }

    private fun stopResponseTimerTimeout() {
        disposableResponseTimerTimeout?.dispose()
        disposableResponseTimerTimeout = null
    }

    /**
     * Each call blocks its thread for 500 ms after the request. sendRequest makes two such calls
     * on an io thread, so every request spends at least 1000 ms sleeping.
     */
    private fun setConnectionPriority(priority: ConnectionPriority) {
        when (priority) {
            ConnectionPriority.HIGH -> {
                bluetoothGatt?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                Thread.sleep(500)
            }

            ConnectionPriority.BALANCED -> {
                bluetoothGatt?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED)
                Thread.sleep(500)
            }
        }

    }

    /**
     * Returns to idle: no expected length, an empty buffer and no pending request. Callers reset
     * writeNext on their own.
     */
    private fun restoreRW() {
        expectedResponseLength = -1
        bufferByteResponse = ByteArray(0)
        isResponseExpected.set(false)
    }

    /**
     * Ignored while a request is pending, so requests never overlap. The length and the pending
     * flag are set on the caller's thread, and the work then runs on an io thread. An error such
     * as no connection or a refused write stops both timers, restores BALANCED priority and
     * reaches onResponse, which ends the request.
     */
    fun sendRequest(bytes: ByteArray, expectedResponseLength: Int) {
        if (isResponseExpected.get()) {
            return
        }

        cancelSendRequest()

        this.expectedResponseLength = expectedResponseLength
        isResponseExpected.set(true)

        disposableSendRequest = Completable.fromAction {

            if (connectionState != BleConnectionState.CONNECTED) {
                throw BleException.NoDeviceConnected()
            }

            setConnectionPriority(ConnectionPriority.HIGH)
            // Passing -1 chooses the collect-until-quiet timer. Any other length chooses the
            // longer timeout, which onBytesReceived stops when the length matches.
            if (expectedResponseLength == -1) {
                startResponseTimer()
            } else {
                startResponseTimerTimeout()
            }
            write(bytes)

            setConnectionPriority(ConnectionPriority.BALANCED)

        }.onErrorResumeNext {
            stopResponseTimerTimeout()
            stopResponseTimer()
            setConnectionPriority(ConnectionPriority.BALANCED)
            Completable.error(it)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, {
                onResponse(null, it)
                writeNext.set(true)
            })
    }

    /**
     * sendRequest also calls this before each new request. The write loop checks
     * isResponseExpected after each batch, so it returns once restoreRW has cleared that flag.
     */
    fun cancelSendRequest() {
        stopResponseTimer()
        stopResponseTimerTimeout()
        disposableSendRequest?.dispose()
        writeNext.set(true)
        restoreRW()
    }

    /**
     * Sends the chunks in order, one at a time. writeNext goes false before each write, and the
     * loop waits until onCharacteristicWrite or cancelSendRequest sets it true. Empty input sends
     * nothing. If writeCharacteristic returns false, WriteOperation is thrown, and sendRequest
     * turns it into an error response.
     */
    private fun write(bytes: ByteArray) {
        val batches = mutableListOf<ByteArray>()

        Log.i(TAG, "Writing hex " + BytesUtils.getBytesAsHexString(bytes))


        var i = 0
        // With 45 bytes and a batch size of 20, the bounds are 0 to 20, 20 to 40 and 40 to 45,
        // giving three writes of 20, 20 and 5 bytes.
        while (bytes.size > i) {
            val to = min(bytes.size, i + maxBatchSize)
            batches.add(bytes.copyOfRange(i, to))
            i = to
        }

        val now = System.currentTimeMillis()
        for (k in 0 until batches.size) {
            writeNext.set(false)
            gattCharacteristic!!.value = batches[k]

            if (!bluetoothGatt!!.writeCharacteristic(gattCharacteristic)) {
                throw BleException.WriteOperation()
            }

            // wait until the previous batch is acknowledged
            while (!writeNext.get()) {
            }

            if (!isResponseExpected.get()) {
                // if is cancelled
                return
            }
        }

        val elapsed = (System.currentTimeMillis() - now)
        Log.i(TAG, "written in $elapsed milliseconds")


    }


    /**
     * CALLBACK
     */

    private val scanCallback: ScanCallback = object : ScanCallback() {
        // Posted to the main thread so devicesList is only changed there. A device already listed
        // under the same address is not reported again during this scan.
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            Handler(Looper.getMainLooper()).post {
                result ?: return@post
                val exists =
                    devicesList.firstOrNull { it.address == result.device.address } != null
                if (!exists) {
                    Log.i(TAG, "device found: ${result.device.address}")
                    devicesList.add(result.device)
                    bleScanCallback?.onScanResult(result.device)
                }
            }
        }
    }

    private val gattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            Handler(Looper.getMainLooper()).post {
                Log.i(TAG, "onConnectionStateChange - status $status - newState $newState")
                // A connected link that drops with an error status (e.g. out of range) is lost.
                val lost = isConnected() && newState == BluetoothProfile.STATE_DISCONNECTED && status != BluetoothGatt.GATT_SUCCESS
                // Other transitions go through getBleConnectionState. When a state repeats,
                // changeConnectionState drops it.
                changeConnectionState(if (lost) BleConnectionState.CONNECTION_LOST else getBleConnectionState(newState, connectionState))
            }
        }

        // On success, changeConnectionState moves on into onDeviceDiscoveredServices. Any other
        // status counts as a failure and closes the client.
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            Handler(Looper.getMainLooper()).post {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    changeConnectionState(BleConnectionState.DISCOVERED_SERVICES)
                } else {
                    changeConnectionState(BleConnectionState.CONNECTION_FAILED)
                }
            }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?
        ) {
            // The value is taken now: the next notification replaces it before the post runs.
            val value = characteristic?.value ?: ByteArray(0)
            Log.i(TAG, "onCharacteristicChanged ${BytesUtils.getBytesAsHexString(value)}")
            Handler(Looper.getMainLooper()).post {
                if (characteristic != null) {
                    onCharacteristicReadOrChange(characteristic, value)
                }
            }
        }

        // From API 33 the value comes on its own, apart from the characteristic that writes share.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            Handler(Looper.getMainLooper()).post { onCharacteristicReadOrChange(characteristic, value) }
        }

        // Takes the same path as notifications, whatever the status, so a read result is also
        // added to the pending response buffer.
        override fun onCharacteristicRead(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            val value = characteristic?.value ?: ByteArray(0)
            Log.i(TAG, "onCharacteristicRead ${BytesUtils.getBytesAsHexString(value)}")
            Handler(Looper.getMainLooper()).post {
                if (characteristic != null) {
                    onCharacteristicReadOrChange(characteristic, value)
                }
            }
        }

        // A success releases the waiting write loop straight from this callback thread, without
        // posting to the main thread. A failure cancels the request and reports WriteOperation
        // directly, skipping onResponse.
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                writeNext.set(true)
            } else {
                Handler(Looper.getMainLooper()).post {
                    cancelSendRequest()
                    bleResponseObserver?.onResponseError(BleException.WriteOperation())
                }

            }
        }
    }

    private fun getBleConnectionState(
        bleState: Int,
        currentConnectionState: BleConnectionState
    ): BleConnectionState {
        var result = currentConnectionState

        when (bleState) {
            BluetoothProfile.STATE_CONNECTING -> result = BleConnectionState.CONNECTING
            // A link-level connection only starts service discovery; CONNECTED is reached later,
            // in onDeviceDiscoveredServices. States not listed here keep the current state.
            BluetoothProfile.STATE_CONNECTED -> result = BleConnectionState.DISCOVERING_SERVICES
            BluetoothProfile.STATE_DISCONNECTED -> result = BleConnectionState.DISCONNECTED
        }

        return result
    }

    /**
     * Repeated states are dropped, so the observer and the side effects run once per transition.
     * The observer hears each state before its side effect. For example, it sees
     * DISCOVERED_SERVICES before the nested call that sets CONNECTED or CONNECTION_FAILED.
     */
    private fun changeConnectionState(newState: BleConnectionState) {
        if (connectionState == newState) {
            return // no change
        }

        connectionState = newState

        bleConnectionStateObserver?.onConnectionStateChange(newState)

        if (connectionState == BleConnectionState.DISCOVERING_SERVICES) {
            bluetoothGatt?.discoverServices()
        } else if (connectionState == BleConnectionState.DISCOVERED_SERVICES) {
            onDeviceDiscoveredServices()
        } else if (connectionState == BleConnectionState.DISCONNECTED || connectionState == BleConnectionState.CONNECTION_LOST
            || connectionState == BleConnectionState.CONNECTION_FAILED
        ) {
            onDeviceDisconnected()
        }
    }


    /**
     * A missing service, characteristic or descriptor throws on the null and ends in
     * CONNECTION_FAILED. Both setCharacteristicNotification and writeDescriptor must return true.
     * writeDescriptor only queues the write, and CONNECTED is set without waiting for its result.
     */
    private fun onDeviceDiscoveredServices() {
        try {
            gattService = bluetoothGatt!!.getService(SERVICE_UUID)
            gattCharacteristic = gattService!!.getCharacteristic(CHARACTERISTIC_UUID)

            // allow notification
            if (!bluetoothGatt!!.setCharacteristicNotification(gattCharacteristic, true)) {
                changeConnectionState(BleConnectionState.CONNECTION_FAILED)
                return
            }

            val descriptor = gattCharacteristic!!.getDescriptor(DESCRIPTOR_UUID)
            descriptor.value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE

            if (!bluetoothGatt!!.writeDescriptor(descriptor)) {
                changeConnectionState(BleConnectionState.CONNECTION_FAILED)
                return
            }

            // Clears any request left from an earlier link so the first sendRequest on this one is
            // accepted.
            restoreRW()
            writeNext.set(true)

            changeConnectionState(BleConnectionState.CONNECTED)
        } catch (e: Exception) {
            changeConnectionState(BleConnectionState.CONNECTION_FAILED)
        }


    }

    /**
     * Runs for DISCONNECTED, CONNECTION_LOST and CONNECTION_FAILED. It closes the client and drops
     * any pending request without telling the response observer.
     */
    private fun onDeviceDisconnected() {
        dismissServices()
        stopResponseTimer()
        stopResponseTimerTimeout()
        restoreRW()
        writeNext.set(true)
    }

    /**
     * Only bytes from CHARACTERISTIC_UUID go into the response. Bytes from any other
     * characteristic are ignored.
     */
    private fun onCharacteristicReadOrChange(gattCharacteristic: BluetoothGattCharacteristic, value: ByteArray) {
        if (gattCharacteristic.uuid == CHARACTERISTIC_UUID) {
            onBytesReceived(value)
        }
    }

    /**
     * Adds each chunk to bufferByteResponse. If 8 bytes are expected, chunks of 5 and 3 reach 8
     * and the response is delivered. Chunks of 5 and 5 skip past 8 and never match, so the timeout
     * reports NoDeviceResponse. With -1, no size matches and the short timer delivers the buffer.
     * Bytes that arrive with no request pending also collect here until the next sendRequest
     * clears them.
     */
    private fun onBytesReceived(byteArray: ByteArray) {
        val byteArrayReceived = byteArray.copyOf()


        val buffer = ByteBuffer.allocate(bufferByteResponse.size + byteArrayReceived.size)
        buffer.put(bufferByteResponse.copyOf())
        buffer.put(byteArrayReceived)

        bufferByteResponse = buffer.array()

        if (bufferByteResponse.size == expectedResponseLength) {
            Log.i(
                TAG,
                "response received\n" + BytesUtils.getBytesAsHexStringFormatted(bufferByteResponse)
            )

            stopResponseTimerTimeout()

            onResponse(bufferByteResponse.copyOf())
        }
    }

    /**
     * Ends the pending request by delivering either the bytes or the error. restoreRW then clears
     * the pending flag, so later timer ticks and callbacks for the same request do nothing.
     */
    private fun onResponse(
        bytes: ByteArray? = null,
        error: Throwable? = null
    ) {
        if (!isResponseExpected.get()) {
            // no response is being waited for
            return
        }

        if (error != null) {
            // on error
            bleResponseObserver?.onResponseError(error)
        } else if (bytes != null) {
            // on response success
            bleResponseObserver?.onResponseSuccess(bytes)
        } else {
            // on error some error occurred
            bleResponseObserver?.onResponseError(Exception(""))
        }

        restoreRW()
    }

    /**
     * The three timings are in milliseconds: a 20 s scan, a 2 s collection window for responses of
     * unknown length, and a 4 s limit for fixed-length ones.
     */
    companion object {
        private val SERVICE_UUID = UUID.fromString("1d5688de-866d-3aa4-ec46-a1bddb37ecf6")
        private val CHARACTERISTIC_UUID = UUID.fromString("af20fbac-2518-4998-9af7-af42540731b3")
        private val DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val SCAN_TIMER = 20000L
        private const val RESPONSE_TIMER = 2000L
        private const val RESPONSE_TIMER_TIMEOUT = 4000L
    }
}

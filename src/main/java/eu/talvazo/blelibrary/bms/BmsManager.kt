package eu.talvazo.blelibrary.bms

import eu.talvazo.blelibrary.BleException
import eu.talvazo.blelibrary.BleManager
import eu.talvazo.blelibrary.utils.Word

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

/**
 * Polls a BMS over BleManager one request at a time. Each response decides the next operation:
 * connect, download, or check and then change the transport flag. PELLATRA and SILIDEA differ only in
 * how a failed connect is retried.
 */
class BmsManager private constructor(
    private val bleManager: BleManager,
    private val observer: BmsResponseCallback,
    private var tipoGestione: TipoGestione,
    private var tryProtocols: Boolean = false){

    private enum class TipoGestione{
        PELLATRA,
        SILIDEA
    }

    companion object {
        /**
         * Starts from the first PELLATRA station address. canRetryConnectPellatra falls back to the
         * second address only from this value.
         */
        fun getBmsManagerPellatra(bleManager: BleManager, observer: BmsResponseCallback): BmsManager {
            val manager = BmsManager(bleManager, observer, TipoGestione.PELLATRA)
            manager.indirizzoStazioneLv1 = Constants.INDIRIZZI_STAZIONE_PELLATRA[0]
            return manager
        }

        /**
         * Station addresses stay at -1 until the caller sets them. With tryProtocols false, a
         * failed PROTOCOL_1 connect is never retried.
         */
        fun getBmsManagerSilidea(bleManager: BleManager, observer: BmsResponseCallback, tryProtocols: Boolean = false): BmsManager {
            return BmsManager(bleManager, observer, TipoGestione.SILIDEA,tryProtocols)
        }

        private const val POLLING_INTERVAL = 500L
        private const val MAX_CONNECTION_RETRIES = 3
        private const val MAX_RESPONSE_RETRIES = 3
    }

    //variabili gestione
    var isDebug = false
    private var disposablePolling: Disposable? = null
    private var isRunning = false
    private var isTransportActive = false
    private val TAG = "BLE_BMS"
    private var currentOperation: BmsOperation = BmsOperation.noOperation
    private var nextOperation: BmsOperation = BmsOperation.noOperation
    private var currentProtocol = BmsProtocol.Protocol.PROTOCOL_1
    private var connectionRetries = 1
    private var responseRetries = 1
    private var isTransportEnabled = true

    //indirizzi stazione
    var indirizzoStazioneLv1 = -1
    var indirizzoStazioneLv2 = -1
    var indirizzoSlave = -1

    interface BmsResponseCallback {
        fun onBmsResponseDownloadSuccess(misure: Misure)
        fun onBmsResponseDownloadError(error: Throwable)
        fun onBmsChangeTransportSuccess(isActive: Boolean)
        fun onBmsChangeTransportError(error: Throwable)
    }

    /**
     * Interface used for the device to receive response (or response error)
     * to requests.
     */
    private val bleResponseObserver = object : BleManager.BleResponseCallback {
        override fun onResponseSuccess(response: ByteArray) {
            this@BmsManager.onResponseSuccess(response)
        }

        override fun onResponseError(error: Throwable) {
            this@BmsManager.onResponseError(error)
        }
    }

    /**
     * Public method to start polling for data.
     * The operation will start by trying to connect and then keep downloading data.
     */
    fun start() {
        // Only the retry counters are reset here. currentProtocol and indirizzoStazioneLv1 keep
        // whatever earlier connect attempts left in them.
        connectionRetries = 1
        responseRetries = 1
        subscribeToBleManagerResponse()
        tryConnect()
    }

    /**
     * Public method to stop polling for data.
     */
    fun close() {
        // Unsubscribing before stopping means a response that arrives late is not dispatched to
        // the handlers.
        unsubscribeFromBleManagerResponse()
        stopPolling()
        connectionRetries = 1
        responseRetries = 1
    }

    /**
     * Public method to change serial transport flag.
     */
    fun changeTransportFlag() {
        // The in-flight request and its timer are cancelled first, so only the transport check is
        // waiting on the next response.
        if (isTransportEnabled && isRunning) {
            cancelRequest()
            nextCheckTransportFlag()
            executeNextOperation(false)
        }
    }

    /**
     * Method to subscribe to BleManager responses.
     */
    private fun subscribeToBleManagerResponse() {
        bleManager.addObserverBleResponse(bleResponseObserver)
    }

    /**
     * Method to unsubscribe to BleManager responses.
     */
    private fun unsubscribeFromBleManagerResponse() {
        bleManager.removeObserverBleResponse()
    }

    /**
     * Method to first connect to the BMS and check on which station address it responds.
     */
    private fun tryConnect() {
        // connectionRetries counts starts made while on PROTOCOL_3 and the rounds that
        // canRetryConnectSilidea begins again; it compares it with MAX_CONNECTION_RETRIES.
        if (currentProtocol == BmsProtocol.Protocol.PROTOCOL_3) {
            connectionRetries += 1
        }
        nextTryConnect()
        executeNextOperation()
    }

    /**
     * Not a pure check: when it returns true it has already moved to another protocol or address.
     * It must run before nextTryConnect so the retried operation uses the new values.
     */
    private fun canRetryConnect(): Boolean {
        return when (tipoGestione) {
            TipoGestione.PELLATRA -> canRetryConnectPellatra()
            TipoGestione.SILIDEA -> canRetryConnectSilidea()
        }
    }

    private fun canRetryConnectSilidea(): Boolean {
        // Cycles PROTOCOL_1 -> PROTOCOL_2 -> PROTOCOL_3 -> PROTOCOL_1, counting each new round. On
        // PROTOCOL_3 it stops once connectionRetries equals MAX_CONNECTION_RETRIES.
        when (currentProtocol) {
            BmsProtocol.Protocol.PROTOCOL_1 -> {
                currentProtocol = if (tryProtocols) {
                    BmsProtocol.Protocol.PROTOCOL_2
                } else {
                    return false
                }
            }
            BmsProtocol.Protocol.PROTOCOL_2 -> {
                currentProtocol = BmsProtocol.Protocol.PROTOCOL_3
            }
            BmsProtocol.Protocol.PROTOCOL_3 -> {
                if (connectionRetries == MAX_CONNECTION_RETRIES) {
                    return false
                } else {
                    connectionRetries += 1
                    currentProtocol = BmsProtocol.Protocol.PROTOCOL_1
                }
            }
        }
        return true
    }

    private fun canRetryConnectPellatra(): Boolean {
        return if (indirizzoStazioneLv1 == Constants.INDIRIZZI_STAZIONE_PELLATRA[0]) {
            // In debug mode the fallback station address is 200 instead of the second PELLATRA
            // address.
            indirizzoStazioneLv1 = if (!isDebug) Constants.INDIRIZZI_STAZIONE_PELLATRA[1] else 200
            true
        } else {
            false
        }
    }

    /**
     * Method to start polling data.
     * @param delay True if execution should be delayed by some time; False otherwise.
     */
    private fun startPolling(delay: Boolean) {
        isRunning = true
        // The timer emits only once, so each call sends exactly one request. The next request is
        // scheduled from the response handlers via executeNextOperation. Requests are sent on the
        // main thread.
        disposablePolling =
            Observable
                .timer(if (delay) POLLING_INTERVAL else 0L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<Long> {
                    override fun accept(time: Long) {
                        bleManager.sendRequest(
                            currentOperation.payload,
                            currentOperation.responseLength
                        )
                    }
                })
    }

    /**
     * Method to stop polling data.
     */
    private fun stopPolling() {
        cancelRequest()
        isRunning = false
    }

    private fun cancelRequest() {
        bleManager.cancelSendRequest()
        disposablePolling?.dispose()
        disposablePolling = null
    }

    /**
     * Method to setup the next operation to try to connect to the BMS.
     */
    private fun nextTryConnect() {
        nextOperation = BmsOperation.getOperationTryConnect(
            currentProtocol, indirizzoStazioneLv1,
            indirizzoStazioneLv2, indirizzoSlave
        )
    }

    /**
     * Method to setup the next operation to download data from the BMS.
     */
    private fun nextDownloadData() {
        nextOperation = BmsOperation.getOperationDownload(
            currentProtocol, indirizzoStazioneLv1,
            indirizzoStazioneLv2, indirizzoSlave
        )
    }

    /**
     * Method to setup the next operation to check the status of the serial transport flag.
     */
    private fun nextCheckTransportFlag() {
        nextOperation = BmsOperation.getOperationCheckTransport(
            currentProtocol, indirizzoStazioneLv1,
            indirizzoStazioneLv2, indirizzoSlave
        )
    }

    /**
     * Method to setup the next operation to change the status of the serial transport flag.
     * @param newValue The new value to set the serial transport flag.
     */
    private fun nextChangeTransportFlag(newValue: ByteArray) {
        nextOperation = BmsOperation.getOperationChangeTransport(
            currentProtocol, indirizzoStazioneLv1,
            newValue, indirizzoStazioneLv2, indirizzoSlave
        )
    }

    /**
     * Method to execute nextOperation by copying data to currentOperation and starting polling.
     * @param delay True if execution should be delayed by some time; False otherwise.
     */
    private fun executeNextOperation(delay: Boolean = true) {
        // nextOperation is copied with response cleared, so storing a response on currentOperation
        // never changes nextOperation. After a download, calling this again repeats the same
        // download, which is what keeps polling going.
        currentOperation = nextOperation.copy(response = null)
        startPolling(delay)
    }

    /**
     * Process the ble response
     * @param response the response from the ble device
     */
    private fun onResponseSuccess(response: ByteArray) {
        currentOperation.response = response
        when (currentOperation.type) {
            BmsOperation.Type.TRY_CONNECT -> onTryConnectSuccess()
            BmsOperation.Type.DOWNLOAD -> onDownloadSuccess()
            BmsOperation.Type.CHECK_TRANSPORT -> onCheckTransportSuccess()
            BmsOperation.Type.CHANGE_TRANSPORT -> onChangeTransportSuccess()
            BmsOperation.Type.NONE -> close()
        }
    }

    /**
     * Process the ble error response
     * @param error the error message thrown outside the ble
     */
    private fun onResponseError(error: Throwable) {
        when (currentOperation.type) {
            BmsOperation.Type.TRY_CONNECT -> onTryConnectError(error)
            BmsOperation.Type.DOWNLOAD -> onDownloadError(error)
            BmsOperation.Type.CHECK_TRANSPORT -> onCheckTransportError(error)
            BmsOperation.Type.CHANGE_TRANSPORT -> onChangeTransportError(error)
            BmsOperation.Type.NONE -> close()
        }
    }

    /**
     * Process the ble response after the "tryConnect" operation
     */
    private fun onTryConnectSuccess() {
        // A parse failure is routed to onTryConnectError. Only a BmsException DATA_NOT_READY or
        // WRONG_CRC from that path leads to a retry.
        val misure: Misure
        try {
            misure = BmsOperation.getResponseMisure(currentOperation)
        } catch (e: Exception) {
            onTryConnectError(e)
            return
        }
        // A flg_conc value of 1 means the transport is active. onChangeTransportSuccess toggles
        // this local copy.
        isTransportActive = misure.flg_conc == 1
        observer.onBmsResponseDownloadSuccess(misure)
        responseRetries = 1
        connectionRetries = 1
        nextDownloadData()
        executeNextOperation()
    }

    /**
     * Process the ble error response after the "tryConnect" operation
     * @param error
     */
    private fun onTryConnectError(error: Throwable) {
        var isRetry = false
        if (error is BleException) {
            // canRetryConnect runs, and changes state, only for BleException NO_DEVICE_RESPONSE.
            if (error.code == BleException.NO_DEVICE_RESPONSE && canRetryConnect()) {
                nextTryConnect()
                executeNextOperation(false)
                isRetry = true
            }
        } else if (error is BmsException) {
            when (error.code) {
                BmsException.DATA_NOT_READY,
                BmsException.WRONG_CRC -> {
                    // DATA_NOT_READY or WRONG_CRC while connecting moves on to downloading, after
                    // the polling delay.
                    nextDownloadData()
                    executeNextOperation(true)
                    isRetry = true
                }
            }
        }
        // On give-up the manager is closed before notifying the observer, so it is already idle
        // when the callback runs. The observer always receives NoResponse, not the original error.
        if (!isRetry) {
            close()
            observer.onBmsResponseDownloadError(BmsException.NoResponse())
        }
    }

    /**
     * Process the ble response after the "downloadData" operation
     */
    private fun onDownloadSuccess() {
        val misure: Misure
        try {
            misure = BmsOperation.getResponseMisure(currentOperation)
        } catch (e: Exception) {
            onDownloadError(e)
            return
        }
        responseRetries = 1
        isTransportActive = misure.flg_conc == 1
        observer.onBmsResponseDownloadSuccess(misure)
        executeNextOperation()
    }

    /**
     * Process the ble error response after the "downloadData" operation
     * @param error
     */
    private fun onDownloadError(error: Throwable) {
        var isRetry = false
        if (error is BleException) {
            // responseRetries starts at 1 and the check is <= MAX_RESPONSE_RETRIES (3). It passes at
            // 1, 2 and 3, giving three extra attempts; at 4 the manager closes.
            if (error.code == BleException.NO_DEVICE_RESPONSE && responseRetries <= MAX_RESPONSE_RETRIES) {
                responseRetries += 1
                executeNextOperation(false)
                isRetry = true
            }
        } else if (error is BmsException) {
            when (error.code) {
                // DATA_NOT_READY re-sends without incrementing responseRetries. WRONG_CRC counts
                // toward the limit.
                BmsException.DATA_NOT_READY -> {
                    if (responseRetries <= MAX_RESPONSE_RETRIES) {
                        executeNextOperation(true)
                        isRetry = true
                    }
                }
                BmsException.WRONG_CRC -> {
                    if (responseRetries <= MAX_RESPONSE_RETRIES) {
                        responseRetries += 1
                        executeNextOperation(true)
                        isRetry = true
                    }
                }
            }
        }
        if (!isRetry) {
            close()
            observer.onBmsResponseDownloadError(BmsException.NoResponse())
        }
    }

    /**
     * Process the ble response after the "checkTransport" operation
     */
    private fun onCheckTransportSuccess() {
        val currentFlagTransport: Word
        try {
            currentFlagTransport = BmsOperation.getResponseCheckTransport(currentOperation)
        } catch (e: Exception) {
            onCheckTransportError(e)
            return
        }
        responseRetries = 1
        // Only bit 0 of the low byte is flipped and byteH is kept. Example: byteL 0x03 becomes
        // 0x02, and 0x02 becomes 0x03.
        val newByteL = currentFlagTransport.byteL.toInt() xor 0b00000001
        val newFlgTransport = byteArrayOf(currentFlagTransport.byteH, newByteL.toByte())
        nextChangeTransportFlag(newFlgTransport)
        // The change request is sent with no delay, right after the check, using the value just
        // read.
        executeNextOperation(false)
    }

    /**
     * Process the ble error response after the "checkTransport" operation
     * @param error
     */
    private fun onCheckTransportError(error: Throwable) {
        var isRetry = false
        if (error is BleException) {
            if (error.code == BleException.NO_DEVICE_RESPONSE && responseRetries <= MAX_RESPONSE_RETRIES) {
                responseRetries += 1
                executeNextOperation(false)
                isRetry = true
            }
        } else if (error is BmsException) {
            when (error.code) {
                // Same retry rules as downloading, but every transport retry is sent without
                // delay.
                BmsException.DATA_NOT_READY -> {
                    if (responseRetries <= MAX_RESPONSE_RETRIES) {
                        executeNextOperation(false)
                        isRetry = true
                    }
                }
                BmsException.WRONG_CRC -> {
                    if (responseRetries <= MAX_RESPONSE_RETRIES) {
                        responseRetries += 1
                        executeNextOperation(false)
                        isRetry = true
                    }
                }
            }
        }
        if (!isRetry) {
            close()
            observer.onBmsChangeTransportError(BmsException.NoResponse())
        }
    }

    /**
     * Process the ble response after the "changeTransport" operation
     */
    private fun onChangeTransportSuccess() {
        val fatto: Boolean
        try {
            fatto = BmsOperation.getResponseChangeTransport(currentOperation)
        } catch (e: Exception) {
            onChangeTransportError(e)
            return
        }
        if (fatto) {
            // The flag is toggled locally, not re-read from the device.
            isTransportActive = !isTransportActive
            observer.onBmsChangeTransportSuccess(isTransportActive)
        } else {
            observer.onBmsChangeTransportError(BmsException.CantChangeTransport())
        }
        responseRetries = 1
        // Downloading resumes whether or not the change was accepted.
        nextDownloadData()
        executeNextOperation()
    }

    /**
     * Process the ble error response after the "changeTransport" operation
     * @param error
     */
    private fun onChangeTransportError(error: Throwable) {
        var isRetry = false
        if (error is BleException) {
            if (error.code == BleException.NO_DEVICE_RESPONSE && responseRetries <= MAX_RESPONSE_RETRIES) {
                responseRetries += 1
                executeNextOperation(false)
                isRetry = true
            }
        } else if (error is BmsException) {
            when (error.code) {
                BmsException.DATA_NOT_READY -> {
                    if (responseRetries <= MAX_RESPONSE_RETRIES) {
                        executeNextOperation(false)
                        isRetry = true
                    }
                }
                BmsException.WRONG_CRC -> {
                    if (responseRetries <= MAX_RESPONSE_RETRIES) {
                        responseRetries += 1
                        executeNextOperation(false)
                        isRetry = true
                    }
                }
            }
        }
        if (!isRetry) {
            close()
            observer.onBmsChangeTransportError(BmsException.NoResponse())
        }
    }

}

/*
 * RemoteComManager relays requests between an MQTT broker and the BLE device that is connected
 * through BleManager, and records each session and each exchange through ParseQueryManager.
 * startSession builds a new MqttConnection and starts watching its client events. It then connects
 * and subscribes, and only after that registers for BLE responses and opens the Parse session.
 * Each arriving MQTT request is base64-decoded and sent to the device; the device's response or
 * error is published back as JSON, and a flag drops any new request until that publish finishes.
 * Every step is reported to the observer as a CommunicationStatus, with an exception attached when
 * the step failed.
 */
package eu.talvazo.blelibrary.remotecom

import android.util.Log

import eu.talvazo.blelibrary.BleException
import eu.talvazo.blelibrary.BleManager
import eu.talvazo.blelibrary.remotecom.mqtt.MqttConnection
import eu.talvazo.blelibrary.remotecom.mqtt.MqttStatus
import eu.talvazo.blelibrary.remotecom.parse.ParseQueryManager
import eu.talvazo.blelibrary.remotecom.utils.ConnectionHelper
import eu.talvazo.blelibrary.utils.BytesUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Date

/**
 * The four MQTT settings are reused for every MqttConnection built by setupMqtt. The observer is
 * held as nullable so that close can drop it, after which no events are delivered.
 */
class RemoteComManager(
    private var mqttServer: String,
    private var mqttPort: String,
    private var mqttUser: String,
    private var mqttPass: String,
    private val bleManager: BleManager,
    observer: RemotecomResponseCallback
) {
    //region var
    private var observer: RemotecomResponseCallback? = observer
    /**
     * Replaced on each successful startSession and null before the first one. The methods that use
     * !! rely on setupMqtt having run.
     */
    private var mqttConnection: MqttConnection? = null
    private var isSubscribed: Boolean = false
    /**
     * Set once a request is accepted. It is cleared when the publish succeeds or fails, when a
     * message cannot be parsed, or by stopSession. While it is true, onMessageArrived ignores
     * incoming messages.
     */
    private var isProcessingMessage: Boolean = false
    /**
     * Set only when the Parse session opens, and left unchanged by stopSession. A later
     * startSession therefore reports SESSION_CREATED without opening a second Parse session. Only
     * close resets it.
     */
    private var isCreated: Boolean = false
    val isSessionCreated: Boolean get() = isCreated
    private var isRunning: Boolean = false
    val isSessionRunning: Boolean get() = isRunning
    private var usernameReseller: String? = null
    private var sessionToken: String? = null
    private var device: String? = null
    /**
     * Holds the single request in progress. It is swapped for a fresh message after every reply is
     * handed to sendMqttMessageJson, so the next request starts empty.
     */
    private var remoteComMessage: RemoteComMessage = RemoteComMessage.newMessage
    /**
     * Holds the MQTT and Parse-open subscriptions. stopMqtt disposes it and replaces it, because
     * RxJava disposes at once anything added to an already disposed CompositeDisposable.
     */
    private var compositeDisposable = CompositeDisposable()
    /**
     * Forwards BLE callbacks to the private handlers. It is registered only after the MQTT
     * subscribe succeeds, and removed in stopSession.
     */
    private val bleResponseObserver = object : BleManager.BleResponseCallback {
        override fun onResponseSuccess(bytes: ByteArray) {
            this@RemoteComManager.onResponseSuccess(bytes)
        }

        override fun onResponseError(error: Throwable) {
            this@RemoteComManager.onResponseError(error)
        }
    }
    private lateinit var disposableObserveMqtt : Disposable
    //endregion
    //region start and stop session
    fun startSession(sessionToken: String) {
        // Tears down any earlier session first, so a repeated start never keeps an old connection
        // or a second BLE observer.
        stopSession()
        observer?.onRemotecomEvent(RemoteComEventData(CommunicationStatus.SESSION_CREATE))
        // A session starts only with a connected device. That device's address is what the Parse
        // session is opened with.
        if (bleManager.isConnected() && bleManager.getConnectedDevice() != null) {
            this.sessionToken = sessionToken
            device = bleManager.getConnectedDevice()!!.address
            isRunning = true
            setupMqtt(sessionToken)
        }else{
            observer?.onRemotecomEvent(RemoteComEventData(CommunicationStatus.SESSION_CREATE,RemoteComException.CreateSessionMqtt()))
        }
    }

    /**
     * Only a manual stop also closes the Parse session. Stops caused by a lost connection keep the
     * token, the device and isCreated.
     */
    fun stopSession(isManual:Boolean = false) {
        bleManager.cancelSendRequest()
        unsubscribeFromBleManagerResponse()
        stopObserveMqtt()
        stopMqtt()
        if (isManual && sessionToken != null) {
            closeSessionParse(sessionToken!!)
        }
        isProcessingMessage = false
        isSubscribed = false
        isRunning = false
    }

    /**
     * After close the observer is null, so a later startSession would still run but report
     * nothing.
     */
    fun close(isManual:Boolean = false) {
        stopSession(isManual)
        clearSessionData()
        isCreated = false
        observer = null
    }

    fun clearSessionData(){
        usernameReseller = null
        sessionToken = null
        device = null
        remoteComMessage = RemoteComMessage.newMessage
    }
    //endregion
    private fun sendRequestToDevice(data: String) {
        observer?.onRemotecomEvent(RemoteComEventData(CommunicationStatus.BLE_SENDING))
        val bytes: ByteArray
        try {
            // Requests arrive as base64. A payload that cannot be decoded is answered on MQTT with
            // an error and never reaches the device.
            bytes = BytesUtils.base64ToByteArray(data)
        } catch (e: Exception) {
            val eMsg = RemoteComException.InvalidBase64()
            remoteComMessage.setErrorData(Date(), eMsg.messageString)
            observer?.onRemotecomEvent(RemoteComEventData(CommunicationStatus.BLE_SENDING,eMsg))
            // The clone is published while the field is reset, so the next request cannot write
            // into the message being sent.
            sendMqttMessageJson(remoteComMessage.clone())
            remoteComMessage = RemoteComMessage.newMessage
            return
        }
        bleManager.sendRequest(bytes, -1)
    }
    //region observe ble manager responses
    private fun subscribeToBleManagerResponse() {
        bleManager.addObserverBleResponse(bleResponseObserver)
    }

    private fun unsubscribeFromBleManagerResponse() {
        bleManager.removeObserverBleResponse()
    }

    private fun onResponseSuccess(bytes: ByteArray) {
        // The raw response is re-encoded as base64, matching the encoding of the request.
        val data = BytesUtils.byteArrayToBase64(bytes)
        remoteComMessage.setResponseData(Date(), data)
        observer?.onRemotecomEvent(RemoteComEventData(CommunicationStatus.BLE_RECEIVED))
        sendMqttMessageJson(remoteComMessage.clone())
        remoteComMessage = RemoteComMessage.newMessage
    }

    private fun onResponseError(error: Throwable) {
        // Only BleException supplies a message text; any other throwable is published as "UNKNOWN
        // ERROR".
        if (error is BleException) {
            remoteComMessage.setErrorData(Date(), error.messageString)
        } else {
            remoteComMessage.setErrorData(Date(), "UNKNOWN ERROR")
        }
        observer?.onRemotecomEvent(RemoteComEventData(CommunicationStatus.BLE_RECEIVED,error))
        sendMqttMessageJson(remoteComMessage.clone())
        remoteComMessage = RemoteComMessage.newMessage
    }
    //endregion
    //region mqtt connection and observe
    //region connect mqtt
    private fun setupMqtt(sessionToken: String) {
        mqttConnection =
            MqttConnection.newConnection(
                mqttServer,
                mqttPort,
                mqttUser,
                mqttPass,
                sessionToken
            )
        // The client observer is attached before connect is requested, so it is already in place
        // when connection events start.
        startObserveMqtt()
        connectMqtt()
    }

    private fun stopMqtt() {
        compositeDisposable.dispose()
        compositeDisposable.clear()
        compositeDisposable = CompositeDisposable()
        // The disconnect is not added to the composite, so it completes even though the composite
        // was just disposed; its result is only logged.
        if (mqttConnection != null) {
            mqttConnection!!.disconnect()
                .subscribe({
                    Log.i(TAG, "MQTT DISCONNECT SUCCESS")
                }, {
                    Log.i(TAG, "MQTT DISCONNECT ERROR")
                })
        }
    }

    /**
     * Runs the connect on the io scheduler and handles the result on the main thread. Success
     * continues to subscribeMqtt. Failure is reported as SESSION_CREATE with an error and is not
     * retried.
     */
    private fun connectMqtt() {
        compositeDisposable.add(mqttConnection!!
            .connect()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Log.i(TAG, "connectMqtt success")
                subscribeMqtt()
            }, {
                Log.i(TAG, "connectMqtt error: " + it.message)
                observer?.onRemotecomEvent(RemoteComEventData(CommunicationStatus.SESSION_CREATE,RemoteComException.CreateSessionMqtt()))
            })
        )
    }

    private fun mqttReconnect() {
        compositeDisposable.add(mqttConnection!!
            .reconnect()
            .subscribe({
            }, {
                stopSession()
                observer?.onRemotecomEvent(RemoteComEventData(CommunicationStatus.SESSION_STOP,RemoteComException.ConnectionLost()))
            })
        )
    }

    private fun subscribeMqtt() {
        // Prevents a second BLE registration and a second Parse open; stopSession resets it.
        if (isSubscribed) return
        compositeDisposable.add(mqttConnection!!
            .subscribe()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Log.i(TAG, "subscribeMqtt success")
                subscribeToBleManagerResponse()
                isSubscribed = true
                // Both values are set by startSession. If either is missing, the subscription
                // stays active but the session is reported as failed.
                if (sessionToken != null && device != null) {
                    if(!isCreated){
                        createSessionParse(sessionToken!!, device!!)
                    }else{
                        observer?.onRemotecomEvent(RemoteComEventData(CommunicationStatus.SESSION_CREATED))
                    }
                }else{
                    observer?.onRemotecomEvent(RemoteComEventData(CommunicationStatus.SESSION_CREATE,RemoteComException.CreateSessionMqtt()))
                }
            }, {
                Log.i(TAG, "subscribeMqtt error")
                observer?.onRemotecomEvent(RemoteComEventData(CommunicationStatus.SESSION_CREATE,RemoteComException.CreateSessionMqtt()))
            })
        )
    }
    //endregion
    //region MQTT observe

    private fun startObserveMqtt() {
        stopObserveMqtt()
        Log.i(TAG, "startObserveMqtt")
        disposableObserveMqtt = mqttConnection!!
            .observeClient()
            .subscribe({
                when (it.statusEnum) {
                    MqttStatus.Status.MESSAGE_ARRIVED -> {
                        Log.i(TAG, "MESSAGE_ARRIVED: " + it.message?.payload)
                        onMessageArrived(it)
                    }
                    MqttStatus.Status.DELIVERY_COMPLETE -> {
                        Log.i(TAG, "DELIVERY_COMPLETE: " + it.token?.isComplete)
                    }
                    MqttStatus.Status.CONNECTION_LOST -> {
                        Log.i(TAG, "CONNECTION_LOST: " + it.throwable?.message)
                        onConnectionLost(it)
                    }
                    MqttStatus.Status.CONNECTED -> {
                        Log.i(TAG, "CONNECTED - isReconnect: " + it.isReconnect)
                    }
                }
            }, {

            })
        compositeDisposable.add(disposableObserveMqtt)
    }

    private fun onMessageArrived(mqttStatus: MqttStatus) {
        // A message that arrives while a request is in flight, or a status without a message, is
        // dropped and gets no reply.
        if (isProcessingMessage || mqttStatus.message == null) return
        try {
            val bytes = mqttStatus.message!!.payload
            // Kotlin's String(ByteArray) decodes the payload as UTF-8.
            val s = String(bytes)
            val message = RemoteComMqttMessage.getFromMqttString(s)
            // A close request ends only the Parse session. MQTT and BLE stay up, and
            // isProcessingMessage is not set for it.
            if (message?.closeSession == true) {
                if (sessionToken != null) {
                    closeSessionParse(sessionToken!!)
                }
                return
            }
            // Each incoming request starts a fresh message, and later ones are dropped until its
            // answer is published. A missing sessionToken, an unparsable payload or a missing
            // request throws here or below and is reported as ReceiveMessageMqtt.
            isProcessingMessage = true
            remoteComMessage = RemoteComMessage.getNewMessage(sessionToken!!)
            remoteComMessage.setRequestData(Date(), message!!.request!!)
            if(message.usernameReseller != null){
                remoteComMessage.setReseller(message.usernameReseller!!)
            }
            Log.i("ASSISTANCE_VIEW", s)
            Log.i("ASSISTANCE_VIEW", message.request ?: "")
            observer?.onRemotecomEvent(RemoteComEventData(CommunicationStatus.MQTT_RECEIVED))
            // isProcessingMessage stays true from here until sendMqttMessageJson finishes
            // publishing the reply.
            sendRequestToDevice(message.request!!)
        } catch (e: Exception) {
            observer?.onRemotecomEvent(RemoteComEventData(CommunicationStatus.MQTT_RECEIVED,RemoteComException.ReceiveMessageMqtt()))
            resumeProcessMessages()
        }
    }

    private fun onConnectionLost(mqttStatus: MqttStatus) {
        // This is a non-manual stop, so the Parse session and isCreated are kept for a later
        // start.
        stopSession()
        observer?.onRemotecomEvent(RemoteComEventData(CommunicationStatus.SESSION_STOP,RemoteComException.ConnectionLost()))
    }

    private fun stopObserveMqtt() {
        Log.i("LOG_ASSISTANCE", "stopObserveMqtt")
        // The property is lateinit and is unset until the first startObserveMqtt, so it is checked
        // before use.
        if (this::disposableObserveMqtt.isInitialized) {
            if (!disposableObserveMqtt.isDisposed) {
                disposableObserveMqtt.dispose()
                compositeDisposable.remove(disposableObserveMqtt)
            }
        }
    }
    //endregion
    //endregion
    //region send log
    private fun resumeProcessMessages() {
        isProcessingMessage = false
    }

    /**
     * After a successful publish, the exchange is logged to Parse and the next request is allowed
     * in. After a failed publish, the next request is allowed in without a Parse log.
     */
    private fun sendMqttMessageJson(message: RemoteComMessage) {
        val data = RemoteComMqttMessage.getFromRemoteComMessage(message)
        val s = data.convertToJsonString()
        observer?.onRemotecomEvent(RemoteComEventData(CommunicationStatus.MQTT_SEND_START))
        // No schedulers are applied here, so the callbacks run on whatever thread publish
        // completes on.
        compositeDisposable.add(mqttConnection!!.publish(s)
            .subscribe({
                sendLogParse(message)
                remoteComMessage = RemoteComMessage.newMessage
                Log.i(TAG, "sendMqttMessage success")
                observer?.onRemotecomEvent(RemoteComEventData(CommunicationStatus.MQTT_SEND_END))
                resumeProcessMessages()
            }, {
                observer?.onRemotecomEvent(RemoteComEventData(CommunicationStatus.MQTT_SEND_END,RemoteComException.SendMessageMqtt()))
                resumeProcessMessages()
            })
        )
    }

    //endregion
    //region parse query
    private fun sendLogParse(message: RemoteComMessage) {
        // When offline, the log is skipped without an event. This subscription is not tracked, and
        // its outcome is ignored.
        if (!ConnectionHelper.isInternetConnectionAvailable(bleManager.requireContext())) return
        ParseQueryManager.sendMessage(message)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

            }, {

            })
    }

    private fun createSessionParse(sessionToken: String, device: String) {
        // Without internet the session cannot be recorded, so it is reported as a Parse creation
        // failure and isCreated stays false.
        if (!ConnectionHelper.isInternetConnectionAvailable(bleManager.requireContext())) {
            observer?.onRemotecomEvent(RemoteComEventData(CommunicationStatus.SESSION_CREATE,RemoteComException.CreateSessionParse()))
            return
        }
        // Tracked with the MQTT calls, so a stop cancels an answer still pending.
        compositeDisposable.add(ParseQueryManager.openNewSession(sessionToken, device)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                isCreated = true
                observer?.onRemotecomEvent(RemoteComEventData(CommunicationStatus.SESSION_CREATED))
            }, {
                observer?.onRemotecomEvent(RemoteComEventData(CommunicationStatus.SESSION_CREATE,RemoteComException.CreateSessionParse()))
            }))
    }

    /**
     * When offline this returns with no SESSION_STOP event. Otherwise success and failure both
     * report SESSION_STOP. The call is not tracked, so the stopMqtt that runs before it in
     * stopSession does not cancel it. When close triggers it, the observer is cleared before the
     * answer arrives.
     */
    private fun closeSessionParse(sessionToken: String) {
        if (!ConnectionHelper.isInternetConnectionAvailable(bleManager.requireContext())) {
            return
        }

        ParseQueryManager.closeSession(sessionToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                observer?.onRemotecomEvent(RemoteComEventData(CommunicationStatus.SESSION_STOP))
            }, {
                observer?.onRemotecomEvent(RemoteComEventData(CommunicationStatus.SESSION_STOP))
            })
    }
    //endregion

    interface RemotecomResponseCallback{
        fun onRemotecomEvent(eventData: RemoteComEventData)
    }

    /**
     * SESSION_CREATE, MQTT_SEND_START and BLE_SENDING mark the start of a step. The same status
     * with an exception marks that step's failure.
     */
    enum class CommunicationStatus{
        SESSION_CREATE,
        SESSION_CREATED,
        SESSION_STOP,
        MQTT_SEND_START,
        MQTT_SEND_END,
        MQTT_RECEIVED,
        BLE_SENDING,
        BLE_RECEIVED
    }

    companion object{
        const val TAG = "BLE_REMOTECOM"
    }
}

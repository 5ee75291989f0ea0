/*
 * Wraps a Paho MQTT client in RxJava Completables so callers can connect or reconnect, subscribe
 * to the command topic, publish to the response topic and disconnect. Blocking Paho calls run on
 * the io scheduler, and results arrive on the Android main thread. Incoming messages, lost
 * connections, deliveries and completed connects come out as MqttStatus values from observeClient.
 * Connect before calling subscribe or publish, because both check isConnected when called and
 * return a ClientNotConnected error otherwise.
 */
package eu.talvazo.blelibrary.remotecom.mqtt

import android.util.Log
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * The topic string also serves as the MQTT client id, and both derived topics are fixed at
 * construction; for topic "dev1" commands are read from "dev1/command" and replies are written to
 * "dev1/response".
 */
class MqttConnection(private var server:String,private var port:String,private var user:String,private var pass:String, private var topic:String) {
    private var outputTopic=topic+"/response"

    private var inputTopic=topic+"/command"
    private var client:MqttClient=createClient()
    /**
     * Built once and shared, so every observeClient call wraps the same source; its body runs
     * again on each new subscription.
     */
    private var statusFlowable:Flowable<MqttStatus> =getStatusFlowable()

    companion object{
        const val QOS: Int = 2
        // With clean session off, the broker keeps session state between connects, while the
        // client's own persistence is only in memory and does not outlive the process.
        const val CLEAN_SESSION = false
        const val CONNECTION_TIMEOUT = 30 //sec
        const val MAX_CONNECTION_RETRIES = 10
        const val MILLIS_BETWEEN_RETRIES = 2_000L
        const val AUTOMATIC_RECONNECT = false
        private const val TAG = "BLE_MQTT"
        fun newConnection(server: String, port: String, user: String, pass: String, topic: String) =
            MqttConnection(server,port,user,pass,topic)
    }

    val isConnected: Boolean
        get() {
            return client.isConnected
        }

    fun connect():Completable{
        // The connected check runs when connect() is called, not when the Completable is
        // subscribed, so a Completable obtained while disconnected still tries to connect later.
        return if (client.isConnected) {
            Completable.error(MqttConnectionException.ClientAlreadyConnected())
        }else {
            Completable.fromAction {
                val options = MqttConnectOptions()
                options.isCleanSession = CLEAN_SESSION
                options.userName = this.user
                options.password = this.pass.toCharArray()
                options.isAutomaticReconnect = AUTOMATIC_RECONNECT
                options.connectionTimeout = CONNECTION_TIMEOUT
                client.connect(options)
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    fun reconnect(maxRetries: Int= MAX_CONNECTION_RETRIES,
                  millisBetweenRetries: Long = MILLIS_BETWEEN_RETRIES):Completable{
        // A new counter is created for each reconnect() call and shared by every subscription to
        // the returned Completable, so subscribing again continues the count instead of starting
        // from zero.
        val counter = AtomicInteger()
        return if (client.isConnected) {
            Completable.error(MqttConnectionException.ClientAlreadyConnected())
        }else {
            connect()
                .retryWhen { errors -> errors.flatMap {
                    // With the defaults, failures 1 to 10 each wait 2000 ms and then subscribe to
                    // connect() again, so at most 11 attempts run, and the 11th failure is passed
                    // on as the error.
                    if(counter.incrementAndGet() <= maxRetries) {
                        Flowable.timer(millisBetweenRetries, TimeUnit.MILLISECONDS)
                    }else{
                        Flowable.error(it)
                    }
                }}
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    /**
     * There is no connected check here, so any Paho error from disconnect reaches the subscriber
     * through onError.
     */
    fun disconnect():Completable{
        return Completable.fromAction{client.disconnect()}
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
    fun subscribe(): Completable{
        return if (!client.isConnected) {
            Completable.error(MqttConnectionException.ClientNotConnected())
        }else {
            Completable.fromAction{
                client.subscribe(inputTopic, QOS)
                Log.i(TAG,"subscribed to $inputTopic")
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    fun publish(message:String): Completable{
        return if (!client.isConnected) {
            Completable.error(MqttConnectionException.ClientNotConnected())
        }else {
            Completable.fromAction{
                val mqttMessage=MqttMessage()
                // Kotlin's toByteArray encodes the text as UTF-8.
                mqttMessage.payload=message.toByteArray()
                mqttMessage.qos= QOS
                client.publish(outputTopic,mqttMessage)
                Log.i(TAG,"published to $outputTopic")
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        }
    }



    private fun getStatusFlowable():Flowable<MqttStatus> {
        // Each subscription calls setCallback, and Paho keeps one callback per client, so only the
        // most recently subscribed emitter gets events; BUFFER queues events without bound while
        // the subscriber lags.
        return Flowable.create(FlowableOnSubscribe<MqttStatus> { emitter ->
                client.setCallback(object : MqttCallbackExtended {
                    override fun messageArrived(topic: String, message: MqttMessage) {
                        Log.i(TAG,"messageArrived on $topic: $message")
                        emitter.onNext(MqttStatus.receivedMessage(topic,message))
                    }
                    override fun connectionLost(cause: Throwable) {
                        Log.i(TAG,"connectionLost: ${cause.message ?: ""}")
                        emitter.onNext(MqttStatus.connectionLost(cause))
                    }
                    override fun deliveryComplete(token: IMqttDeliveryToken) {
                        Log.i(TAG,"deliveryComplete: ${token.isComplete}")
                        emitter.onNext(MqttStatus.deliveryComplete(token))
                    }
                    override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                        Log.i(TAG, "connectComplete - reconnect $reconnect")
                        emitter.onNext(MqttStatus.connected(reconnect))
                    }
                })
            }, BackpressureStrategy.BUFFER)
    }

    fun observeClient():Flowable<MqttStatus> {
        return statusFlowable
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
    }

    private fun createClient():MqttClient{
        val serverURI="tcp://$server:$port"
        val persistence=MemoryPersistence()
        return MqttClient(serverURI,topic,persistence)
    }
}

/*
 * One event from the MQTT client callback, tagged by Status. Each factory fills only the field its
 * event uses and leaves the others null, so readers should check statusEnum before reading a
 * field.
 */
package eu.talvazo.blelibrary.remotecom.mqtt

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttMessage

/**
 * Only topic has a default, so building an instance directly means passing every other field,
 * nulls included.
 */
data class MqttStatus (
    val statusEnum: Status,
    val topic:String? =null,
    val message:MqttMessage?,
    val throwable:Throwable?,
    val token:IMqttDeliveryToken?,
    val isReconnect:Boolean?
    ) {

        enum class Status {MESSAGE_ARRIVED,CONNECTION_LOST,DELIVERY_COMPLETE,CONNECTED}
        companion object{
            fun receivedMessage(topic:String,message:MqttMessage) =
                MqttStatus(Status.MESSAGE_ARRIVED,topic,message,null,null,null)
            fun connectionLost(throwable:Throwable) =
                MqttStatus(Status.CONNECTION_LOST,null,null,throwable,null,null)
            fun deliveryComplete(token:IMqttDeliveryToken) =
                MqttStatus(Status.DELIVERY_COMPLETE,null,null,null,token,null)
            fun connected(isReconnect:Boolean) =
                MqttStatus(Status.CONNECTED,null,null,null,null,isReconnect)
        }

    }

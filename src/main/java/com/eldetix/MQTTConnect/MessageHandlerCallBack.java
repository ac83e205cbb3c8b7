/*
 * Receives MQTTManager's connection and message events; all except MQTTConnectionComplete arrive
 * on Paho's threads.
 */
package com.eldetix.MQTTConnect;

public interface MessageHandlerCallBack {
    void MQTTConnectionComplete();

    void receiveMessageSuccess(String topic, byte[] payload);

    void sendMessageSuccess();

    void MQTTConnectionLost(Throwable cause);
}

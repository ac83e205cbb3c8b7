/*
 * Wraps one Paho MqttClient for a single broker URI. The constructor creates the client and routes
 * Paho's three callbacks to a MessageHandlerCallBack. connect blocks and then reports completion.
 * subscribe, publish and disconnect log any MqttException instead of throwing it. The handler must
 * be set with setMessageHandlerCallBack before connect, since connect and every Paho callback call
 * it. After disconnect the client is closed and this object cannot connect again.
 */
package com.eldetix.MQTTConnect;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MQTTManager {
    private static final String TAG = "MQTTManager";

    private final MqttClient mClient;
    private MessageHandlerCallBack mMessageHandlerCallBack;

    public MQTTManager(String serverURI) {
        try {
            // generateClientId gives a new id for each instance, and MemoryPersistence keeps
            // in-flight QoS 1 and 2 messages only in memory.
            mClient = new MqttClient(serverURI, MqttClient.generateClientId(), new MemoryPersistence());
        } catch (MqttException e) {
            // Rethrown unchecked so that the constructor needs no throws clause and mClient can
            // stay final.
            throw new IllegalStateException(e);
        }
        mClient.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                mMessageHandlerCallBack.MQTTConnectionLost(cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                mMessageHandlerCallBack.receiveMessageSuccess(topic, message.getPayload());
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                // Runs once per published message when its delivery finishes; for QoS 0 that is
                // once it has been sent.
                mMessageHandlerCallBack.sendMessageSuccess();
            }
        });
    }

    public void setMessageHandlerCallBack(MessageHandlerCallBack callBack) {
        mMessageHandlerCallBack = callBack;
    }

    /**
     * Connects and blocks until done; on success calls MQTTConnectionComplete on the
     * calling thread, so that the callback may subscribe without blocking Paho's threads.
     */
    public void connect(boolean cleanSession, int connectionTimeout, int keepAliveInterval) {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(cleanSession);
        options.setConnectionTimeout(connectionTimeout);
        options.setKeepAliveInterval(keepAliveInterval);
        try {
            mClient.connect(options);
        } catch (MqttException e) {
            Log.e(TAG, "connect to " + mClient.getServerURI() + " failed", e);
            // On failure MQTTConnectionComplete is never called, so the caller learns of the
            // failure only through the log.
            return;
        }
        mMessageHandlerCallBack.MQTTConnectionComplete();
    }

    public void subscribe(String topic) {
        try {
            mClient.subscribe(topic);
        } catch (MqttException e) {
            Log.e(TAG, "subscribe to " + topic + " failed", e);
        }
    }

    /**
     * The parameters are ordered retained then qos, the reverse of Paho's publish(topic, payload,
     * qos, retained).
     */
    public void publish(String topic, byte[] payload, boolean retained, int qos) {
        try {
            mClient.publish(topic, payload, qos, retained);
        } catch (MqttException e) {
            Log.e(TAG, "publish to " + topic + " failed: " + e.getMessage());
        }
    }

    public void disconnect() {
        try {
            // Paho's disconnect throws when the client is not connected, so it is skipped then.
            // close runs either way and leaves the client unusable.
            if (mClient.isConnected()) {
                mClient.disconnect();
            }
            mClient.close();
        } catch (MqttException e) {
            Log.e(TAG, "disconnect failed", e);
        }
    }
}

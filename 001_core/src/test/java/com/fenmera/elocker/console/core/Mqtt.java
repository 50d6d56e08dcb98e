package com.fenmera.elocker.console.core;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * A client of the stand-in broker's plain listener, to watch and send what AWS IoT would carry.
 */
final class Mqtt implements AutoCloseable {
    private final MqttClient client;
    private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

    Mqtt(String... topics) throws MqttException {
        client = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
        client.connect();
        for (String topic : topics) {
            client.subscribe(topic, (t, message) -> messages.add(t + " " + new String(message.getPayload(), StandardCharsets.UTF_8)));
        }
    }

    void publish(String topic, String payload) throws MqttException {
        client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /** The next message as "topic payload", or null after 20 s. */
    String next() throws InterruptedException {
        return messages.poll(20, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws MqttException {
        client.disconnect();
        client.close();
    }
}

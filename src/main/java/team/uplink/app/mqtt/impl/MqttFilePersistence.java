package team.uplink.app.mqtt.impl;

import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

/**
 * Keeps the in-flight messages of a persistent session in files below the given directory.
 */
public class MqttFilePersistence extends MqttDefaultFilePersistence {

    public MqttFilePersistence(String directory) {
        super(directory);
    }
}

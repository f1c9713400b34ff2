package team.uplink.app.mqtt.impl.fixes;

/**
 * Paho's file persistence, also read directly by MqttPersistenceChecker (keys, get, remove).
 */
public class MqttDefaultFilePersistence extends org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence {

    public MqttDefaultFilePersistence(String directory) {
        super(directory);
    }
}

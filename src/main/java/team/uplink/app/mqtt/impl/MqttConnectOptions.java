package team.uplink.app.mqtt.impl;

import team.uplink.app.mqtt.interfaces.IMqttConnectOptions;

/**
 * Paho's options; its setters implement IMqttConnectOptions.
 */
public class MqttConnectOptions extends org.eclipse.paho.client.mqttv3.MqttConnectOptions
        implements IMqttConnectOptions {
}

/*
 * Connection settings for IMqttClient.connect; the Paho-backed client needs them as the app's
 * MqttConnectOptions.
 */
package team.uplink.app.mqtt.interfaces;

public interface IMqttConnectOptions {

    void setKeepAliveInterval(int keepAliveInterval);

    void setCleanSession(boolean cleanSession);

    void setUserName(String userName);

    void setPassword(char[] password);
}

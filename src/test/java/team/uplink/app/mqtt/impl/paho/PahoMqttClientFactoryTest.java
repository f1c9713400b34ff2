/*
 * Checks that a client built by PahoMqttClientFactory opens its connection with TLS rather than
 * plain MQTT. A background thread calls connect against a loopback server socket. The test reads
 * only the first byte the client sends. No handshake ever completes, so connect ends in an
 * MqttException, which the thread ignores.
 */
package team.uplink.app.mqtt.impl.paho;

import static org.junit.Assert.assertEquals;

import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import team.uplink.app.mqtt.impl.MqttConnectOptions;
import team.uplink.app.mqtt.impl.MqttException;
import team.uplink.app.mqtt.interfaces.IMqttClient;

public class PahoMqttClientFactoryTest {

    @Test
    public void clientOpensTheConnectionWithTls() throws Exception {
        // Port 0 lets the system pick a free port, and the loopback address keeps the socket off
        // every other interface.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            IMqttClient client = new PahoMqttClientFactory().create("localhost", server.getLocalPort(), "client",
                    new MemoryPersistence());
            // connect blocks until its handshake fails, so it runs off the test thread while
            // accept below waits for the incoming connection.
            new Thread(() -> {
                try {
                    client.connect(new MqttConnectOptions());
                } catch (MqttException expected) {
                    // the server below never completes a handshake
                }
            }).start();
            try (Socket socket = server.accept()) {
                // 0x16 starts a TLS handshake record; a plain MQTT CONNECT starts with 0x10
                assertEquals(0x16, socket.getInputStream().read());
            }
        }
    }
}

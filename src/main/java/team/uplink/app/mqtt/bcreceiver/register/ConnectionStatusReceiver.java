package team.uplink.app.mqtt.bcreceiver.register;

import team.uplink.app.mqtt.bcreceiver.StatusReceiver;

/**
 * The login screen's name for the receiver of the service's connection status.
 */
public class ConnectionStatusReceiver extends StatusReceiver {
}

package team.uplink.app.mqtt.bcreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.mqtt.service.MqttServiceDelegate;

/**
 * Follows the device's connectivity: without a network the service drops its connection, which
 * would otherwise only be noticed after the keep-alive, and once a network is back it connects
 * again and sends what was queued meanwhile.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (ConnectionDetector.isConnected()) {
            MqttServiceDelegate.startService(ctx);
        } else {
            MqttServiceDelegate.disconnect(ctx);
        }
    }
}

/*
 * Starts or stops the MQTT service through MqttServiceDelegate whenever the airplane-mode
 * broadcast arrives: airplane mode on stops it, off starts it.
 */
package team.uplink.app.mqtt.bcreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import team.uplink.app.MyApplication;
import team.uplink.app.mqtt.service.MqttServiceDelegate;

public class AirplaneModeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if(Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction())) {
            Log.e("Airplane Mode", "Airplane mode changed");
            boolean isAirplaneModeOn;
            // Before API 17 the flag is read from Settings.System, from API 17 on from
            // Settings.Global; both reads default to 0, so a missing setting counts as off and the
            // service is started.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
                isAirplaneModeOn = Settings.System.getInt(MyApplication.getContext().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
            else
                isAirplaneModeOn = Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            if (isAirplaneModeOn) {
                MqttServiceDelegate.stopService(ctx);
            } else {
                MqttServiceDelegate.startService(ctx);
            }
        }
    }
}

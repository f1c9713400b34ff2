/*
 * Keeps an ordered list of error handlers, changed only through the register, unregister and clear
 * methods; each broadcast reads two serializable extras and passes them to the handlers in
 * registration order.
 */
package team.uplink.app.mqtt.bcreceiver;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;

/**
 * Delivers a failed request, with its status code and message type, to every ErrorMessageHandler.
 */
public class ErrorMessageReceiver extends LocalBroadcastReceiver {

    private List<ErrorMessageHandler> mHandlers = new ArrayList<>();

    public void registerHandler(ErrorMessageHandler handler) {
        // contains compares with equals, so registering the same handler twice still delivers to
        // it once.
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(ErrorMessageHandler handler) {
        mHandlers.remove(handler);
    }

    public void clearHandlers() {
        mHandlers.clear();
    }

    public boolean hasHandlers() {
        return mHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // A missing extra comes back as null and the casts let null through, so handlers must
        // accept a null status code or message type.
        StatusCode statusCode = (StatusCode) intent.getSerializableExtra("ERROR_STATUS_CODE");
        MessageType messageType = (MessageType) intent.getSerializableExtra("ERROR_MESSAGE_TYPE");
        for (ErrorMessageHandler handler : mHandlers) {
            handler.handleErrorMessage(statusCode, messageType);
        }
    }
}

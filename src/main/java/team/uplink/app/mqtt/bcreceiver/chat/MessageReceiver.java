package team.uplink.app.mqtt.bcreceiver.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.manager.DbManager;
import team.uplink.app.mqtt.handler.chat.MessageHandler;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;

/**
 * Receives the ordered system broadcast of a chat message that arrived, and delivers the stored
 * message to every MessageHandler. Nothing is delivered when the message is not stored.
 */
public class MessageReceiver extends BroadcastReceiver {

    private List<MessageHandler> mHandlers = new ArrayList<>();

    public void registerHandler(MessageHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(MessageHandler handler) {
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
        // Stops the ordered broadcast here, so receivers of lower priority do not get it.
        abortBroadcast();
        CommMessage message = DbManager.getInstance().getMessage(intent.getStringExtra("MSG_REC_ID"));
        if (message == null) {
            return;
        }
        for (MessageHandler handler : mHandlers) {
            handler.handleMessage(message);
        }
    }
}

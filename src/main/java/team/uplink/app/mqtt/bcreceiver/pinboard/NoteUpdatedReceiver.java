/*
 * Passes a local broadcast about an updated note on to every registered handler. Handlers sit in a
 * list that rejects duplicates. onReceive calls consumeBroadcast first and reads the topic and
 * note id from the intent extras. It then asks DbManager for the group of that topic and calls
 * each handler with the topic and id in registration order.
 */
package team.uplink.app.mqtt.bcreceiver.pinboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.mqtt.handler.pinboard.NoteUpdatedHandler;

public class NoteUpdatedReceiver extends LocalBroadcastReceiver {

    /**
     * Handlers are called in the order they were registered; contains compares entries with
     * equals, so equal handlers are kept once.
     */
    private List<NoteUpdatedHandler> mNoteUpdatedHandlers = new ArrayList<>();

    public void registerHandler(NoteUpdatedHandler noteUpdatedHandler) {
        if(!mNoteUpdatedHandlers.contains(noteUpdatedHandler)) {
            mNoteUpdatedHandlers.add(noteUpdatedHandler);
        }
    }

    public void unregisterHandler(NoteUpdatedHandler noteUpdatedHandler) {
        mNoteUpdatedHandlers.remove(noteUpdatedHandler);
    }

    public void clearHandlers() {
        mNoteUpdatedHandlers.clear();
    }

    public boolean hasHandlers() {
        return mNoteUpdatedHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();

        Bundle extras = intent.getExtras();
        String topic = extras.getString("UPDATE_NOTE_TOPIC");
        String noteId = extras.getString("UPDATE_NOTE_ID");

        DbManager.getInstance().getGroup(topic);

        for(NoteUpdatedHandler noteUpdatedHandler : mNoteUpdatedHandlers) {
            noteUpdatedHandler.handleNoteUpdated(topic, noteId);
        }
    }
}

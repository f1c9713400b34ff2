/*
 * Reuses the group chat adapter for search results: no members, no latest-message listener and no
 * title, with sender headers on and an unread count of -1. Both update and clear go through
 * updateMessages, clear with an empty list.
 */
package team.uplink.app.ui.controller.adapters.chat;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;

/**
 * The messages found by a search across all chats, newest first, the senders named.
 */
public class SearchMessagesAdapter extends MessengerUserGroupAdapter {

    public SearchMessagesAdapter(List<CommMessage> messages, LongClickedOnMessageListener longClickedOnMessageListener,
                                 View.OnClickListener onMediaClickListener, View.OnClickListener onForwardClickListener) {
        super(messages, null, null, null, true, onMediaClickListener, longClickedOnMessageListener,
                onForwardClickListener, -1);
    }

    public void update(List<CommMessage> messages) {
        updateMessages(messages);
    }

    public void clear() {
        updateMessages(new ArrayList<>());
    }
}

package team.uplink.app.ui.controller.adapters.chat;

import android.view.View;

import java.util.List;

import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.objects.listener.LatestMessageVisibleListener;

/**
 * The chat list of a group, newest message first: newer messages go to the front, older pages to
 * the end. Senders are named on others' messages when showUserHeader is set.
 */
public class MessengerUserGroupAdapter extends MessengerGroupAdapter {

    public MessengerUserGroupAdapter(List<CommMessage> messages, List<User> members,
                                     LatestMessageVisibleListener latestMessageVisibleListener, String groupTitle,
                                     boolean showUserHeader, View.OnClickListener onMediaClickListener,
                                     LongClickedOnMessageListener longClickedOnMessageListener,
                                     View.OnClickListener onForwardClickListener, int unreadCount) {
        super(messages, latestMessageVisibleListener, onMediaClickListener, longClickedOnMessageListener,
                onForwardClickListener, unreadCount, showUserHeader);
    }

    /**
     * No header row is shown: the item count is that of the messages.
     */
    @Override
    protected void setHeaderView(HeaderViewHolder holder) {
    }

    @Override
    public int addOlderMessages(List<CommMessage> messages) {
        int oldSize = mMessages.size();
        mMessages.addAll(messages);
        notifyItemRangeInserted(oldSize, messages.size());
        return messages.size();
    }

    /**
     * One below the oldest message shown, so that a page before it leaves that one out; a
     * far-future time while there is none.
     */
    @Override
    public long getOldestTimestamp() {
        if (mMessages.isEmpty()) {
            return 4102358400000000L;
        }
        return mMessages.get(mMessages.size() - 1).getTimestamp() - 1;
    }

    /**
     * -1 while no message is shown; the typing indicator doesn't count.
     */
    @Override
    public long getNewestTimestamp() {
        for (CommMessage message : mMessages) {
            if (message.getType() != MessageType.TYPING) {
                return message.getTimestamp();
            }
        }
        return -1;
    }
}

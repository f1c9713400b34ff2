/*
 * Backs a media pager with its own copy of the message list and builds one fragment per position
 * from that message's id and type. addMessages inserts a batch at either end and rebuilds the
 * pages. getFirstItem and getLastItem return the messages at the two ends.
 */
package team.uplink.app.ui.controller.adapters.misc;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.fragments.misc.PhotoFragment;
import team.uplink.app.ui.controller.fragments.misc.VideoFragment;

/**
 * The image and video messages of a chat, oldest first: a VideoFragment page for each video and a
 * PhotoFragment page for each image.
 */
public class MediaPagerAdapter extends FragmentStatePagerAdapter {

    private final List<CommMessage> mMessages;

    public MediaPagerAdapter(FragmentManager fragmentManager, List<CommMessage> messages) {
        super(fragmentManager);
        // The list is copied, so later changes to the caller's list reach the pager only through
        // addMessages.
        mMessages = new ArrayList<>(messages);
    }

    @Override
    public Fragment getItem(int position) {
        String id = getMessageIdAt(position);
        // Any type other than VIDEO gets a PhotoFragment.
        return getItemType(position) == MessageType.VIDEO ? VideoFragment.newInstance(id) : PhotoFragment.newInstance(id);
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    /**
     * Pages are rebuilt after messages join at the front, which shifts every position.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public String getMessageIdAt(int position) {
        return mMessages.get(position).getId();
    }

    public MessageType getItemType(int position) {
        return mMessages.get(position).getType();
    }

    /**
     * Needs at least one message. On an empty list, get throws IndexOutOfBoundsException.
     */
    public CommMessage getLastItem() {
        return mMessages.get(mMessages.size() - 1);
    }

    /**
     * Same precondition as getLastItem.
     */
    public CommMessage getFirstItem() {
        return mMessages.get(0);
    }

    public void addMessages(List<CommMessage> messages, boolean atFront) {
        // A batch added at the front keeps its own order ahead of the old first message. For
        // example, [c, d] with [a, b] added at the front gives [a, b, c, d].
        mMessages.addAll(atFront ? 0 : mMessages.size(), messages);
        notifyDataSetChanged();
    }
}

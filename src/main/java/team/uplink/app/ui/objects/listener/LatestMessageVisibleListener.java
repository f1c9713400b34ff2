package team.uplink.app.ui.objects.listener;

/**
 * Told by the chat adapters when the newest message (position 0) is bound.
 */
public interface LatestMessageVisibleListener {

    void onLatestMessageVisible();
}

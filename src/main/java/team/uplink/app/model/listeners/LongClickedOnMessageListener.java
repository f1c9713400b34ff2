/*
 * Callback for a long press on a chat message, given its id and sender.
 */
package team.uplink.app.model.listeners;

public interface LongClickedOnMessageListener {

    void onLongClickedOnMessage(String msgId, String senderId);
}

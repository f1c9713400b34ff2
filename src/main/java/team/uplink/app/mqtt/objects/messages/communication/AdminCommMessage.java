/*
 * Builds ADMIN-type notice messages on top of CommMessage. The factories chain inward:
 * createNewGroupCreatedMessage forwards to the createNewMessage that adds the current time, which
 * forwards to the one taking an explicit timestamp, which calls the constructor. Notices built
 * here never carry a forwarded-from value, because the constructor passes null for it.
 */
package team.uplink.app.mqtt.objects.messages.communication;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.AdminMessageType;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * A notice written into a chat by the device itself (group created, title changed, user added or
 * removed, message deleted). The reference id names what the notice is about, such as the user
 * who was added or removed.
 */
public class AdminCommMessage extends CommMessage {
    /**
     * Gson rejects a class whose fields share a JSON name with inherited fields. The keys "k" and
     * "l" must therefore stay clear of every key CommMessage already uses.
     */
    @SerializedName("k")
    private AdminMessageType mAdminMessageType;
    @SerializedName("l")
    private String mReferenceId;

    public AdminCommMessage(String id, String clientId, String userId, String displayName,
                            String topic, long timestamp, String text, MessageStatus status,
                            long updateTimestamp, AdminMessageType adminMessageType,
                            String referenceId) {
        // Fixes the type to ADMIN and passes null as forwardedFrom, so no notice appears
        // forwarded.
        super(MessageType.ADMIN, id, clientId, userId, displayName, topic, timestamp, text, status,
                updateTimestamp, null);
        mAdminMessageType = adminMessageType;
        mReferenceId = referenceId;
    }

    /**
     * The notice gets the local id "-1" (DbManager gives it its own id when stored) and the
     * current time in microseconds.
     */
    public static AdminCommMessage createNewMessage(String topic, String clientId, String userId,
                                                    String username, String text,
                                                    MessageStatus status, long updateTimestamp,
                                                    AdminMessageType adminMessageType,
                                                    String referenceId) {
        // Multiplying milliseconds by 1000 gives microseconds; for example, 1,234 ms becomes
        // 1,234,000. A long holds current times multiplied this way without overflow.
        return createNewMessage(topic, clientId, userId, username,
                System.currentTimeMillis() * 1000, text, status, updateTimestamp,
                adminMessageType, referenceId);
    }

    public static AdminCommMessage createNewMessage(String topic, String clientId, String userId,
                                                    String username, long timestamp, String text,
                                                    MessageStatus status, long updateTimestamp,
                                                    AdminMessageType adminMessageType,
                                                    String referenceId) {
        // String.valueOf(-1) yields the placeholder id "-1". Topic moves from first argument to
        // fifth here to match the constructor's order, so an argument mix-up here would swap topic
        // and display name.
        return new AdminCommMessage(String.valueOf(-1), clientId, userId, username, topic,
                timestamp, text, status, updateTimestamp, adminMessageType, referenceId);
    }

    /**
     * Adds nothing of its own: the notice kind comes only from the adminMessageType the caller
     * passes, not from this method's name.
     */
    public static AdminCommMessage createNewGroupCreatedMessage(String topic, String clientId,
                                                                String userId, String username,
                                                                String text, MessageStatus status,
                                                                long updateTimestamp,
                                                                AdminMessageType adminMessageType,
                                                                String referenceId) {
        return createNewMessage(topic, clientId, userId, username, text, status, updateTimestamp,
                adminMessageType, referenceId);
    }

    public AdminMessageType getAdminMessageType() {
        return mAdminMessageType;
    }

    public String getReferenceId() {
        return mReferenceId;
    }
}

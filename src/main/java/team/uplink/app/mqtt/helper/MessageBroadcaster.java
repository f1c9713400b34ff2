/*
 * All methods here are static and keep no state of their own. Each public method builds its intent
 * through intent(), attaches its payload as extras under fixed key strings, and hands it to send
 * or sendOrdered. A receiver must register for the same prefixed action and read the same keys
 * with the same extra type, or it gets the type's default. The five events that use sendOrdered
 * are broadcastMessageBroadcast, broadcastReceivedMessage, broadcastOpinionPublished,
 * broadcastApplicationCreated and broadcastNewsPublished; every other event stays inside the
 * process.
 */
package team.uplink.app.mqtt.helper;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.user.UserProfileResponse;
import team.uplink.app.mqtt.util.MqttUtils;

/**
 * Tells the screens what the managers did. Each event is an intent whose action is the company
 * prefix and the event's name, carrying ids, topics or JSON that the receivers turn back into
 * objects. Most go through OrderEnabledLocalBroadcastManager; the events of something new having
 * arrived (chat message, broadcast message, news, opinion, application) go as ordered system
 * broadcasts, which a screen in the foreground aborts.
 */
public class MessageBroadcaster {

    /**
     * The ordered system broadcasts reach only receivers holding this permission, and their
     * receivers accept only senders holding it.
     */
    private static final String RECEIVE_BROADCAST_PERMISSION = "team.uplink.app.test.RECEIVE_BROADCAST";

    /**
     * Builds the action anew on each call from MyCompanyManager's current prefix. With a prefix of
     * "p." and the name "MSG_REC", the action is "p.MSG_REC". A receiver registered while a
     * different prefix was set does not match it.
     */
    private static Intent intent(String name) {
        return new Intent(MyCompanyManager.getInstance().getPrefix() + name);
    }

    /**
     * Goes through the app-wide instance fetched with the application context. No permission is
     * attached, and the intent is not handed to the system broadcast path.
     */
    private static void send(Intent intent) {
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(intent);
    }

    /**
     * Goes through the system with a receiver permission. Receivers get it one after another in
     * priority order, and any of them may abort it so that the later ones never see it.
     */
    private static void sendOrdered(Intent intent) {
        MyApplication.getContext().sendOrderedBroadcast(intent, RECEIVE_BROADCAST_PERMISSION);
    }

    // generic

    public static void broadcastError(StatusCode statusCode, MessageType messageType) {
        // Both values are Java enums, so they go in as Serializable extras. Receivers read them
        // back with getSerializableExtra and a cast.
        send(intent("ERROR_INTENT").putExtra("ERROR_STATUS_CODE", statusCode).putExtra("ERROR_MESSAGE_TYPE", messageType));
    }

    public static void broadcastMinionResponse(MessageType messageType) {
        send(intent("MINION_INTENT").putExtra("MINION_MESSAGE_TYPE", messageType));
    }

    public static void broadcastLoggedOut() {
        send(intent("LOGGED_OUT_INTENT"));
    }

    public static void broadcastSnackbarMessage(int stringResId) {
        // The text is looked up here from the resource id with the application context, so
        // receivers get a string rather than an id. An unknown id throws at this point, in the
        // caller's thread.
        send(intent("fntn_snackbar_msg_intent").putExtra("SNACKBAR_MESSAGE", MyApplication.getContext().getString(stringResId)));
    }

    public static void broadcastStatus(MqttUtils.ConnectionStatus status, String message) {
        send(intent("STATUS").putExtra("STATUS_CONNECTION", status).putExtra("STATUS_MESSAGE", message));
    }

    // files

    public static void broadcastFileUploadProgress(String msgId, int percent) {
        // The percent is passed on as given. Nothing here clamps it to 0..100.
        send(intent("FILE_UPLOAD_PROGRESS_INTENT").putExtra("FILE_UPLOAD_PROGRESS_ID", msgId)
                .putExtra("FILE_UPLOAD_PROGRESS_PERCENT", percent));
    }

    public static void broadcastFileUploadError(String topic, String msgId) {
        send(intent("FILE_UPLOAD_ERROR_INTENT").putExtra("FILE_UPLOAD_ERROR_TOPIC", topic).putExtra("FILE_UPLOAD_ERROR_ID", msgId));
    }

    public static void broadcastFileUploaded(String topic, String oldId, String newId) {
        // Both ids travel together, so a receiver can find the entry under the old id and switch
        // it to the new one.
        send(intent("FILE_UPLOADED_INTENT").putExtra("FILE_UPLOADED_TOPIC", topic).putExtra("FILE_UPLOADED_OLD_ID", oldId)
                .putExtra("FILE_UPLOADED_NEW_ID", newId));
    }

    public static void broadcastFileStored(String id, String topic) {
        send(intent("FILE_STORED_INTENT").putExtra("FILE_STORED_ID", id).putExtra("FILE_STORED_TOPIC", topic));
    }

    public static void broadcastFileStoredError(String id, String topic) {
        send(intent("FILE_STORED_ERROR_INTENT").putExtra("FILE_STORED_ERROR_ID", id).putExtra("FILE_STORED_ERROR_TOPIC", topic));
    }

    public static void broadcastDownloadProgress(MessageType type, String topic, String id, int percent) {
        send(intent("FILE_DOWNLOAD_PROGRESS_INTENT").putExtra("DOWNLOAD_PROGRESS_TYPE", type).putExtra("DOWNLOAD_PROGRESS_TOPIC", topic)
                .putExtra("DOWNLOAD_PROGRESS_ID", id).putExtra("DOWNLOAD_PROGRESS_PERCENT", percent));
    }

    // chat

    public static void broadcastMessageStatusChanged(String topic, String oldId, String newId, boolean openMedia) {
        // The openMedia flag rides along unchanged for the receiver to act on.
        send(intent("MSG_STATUS").putExtra("MSG_STATUS_TOPIC", topic).putExtra("MSG_STATUS_OLD_ID", oldId)
                .putExtra("MSG_STATUS_NEW_ID", newId).putExtra("MSG_STATUS_OPEN_MEDIA", openMedia));
    }

    public static void broadcastChatAllocation(String topic, int messageCount) {
        // The count is an int extra and must be read back with getIntExtra.
        send(intent("CHAT_ALLOCATOR_INTENT").putExtra("CHAT_ALLOCATOR_TOPIC", topic).putExtra("CHAT_ALLOCATOR_COUNT", messageCount));
    }

    public static void broadcastMessagesAcrossPeer(String json) {
        // The JSON string is passed unparsed; receivers turn it back into objects.
        send(intent("MESSAGES_ACROSS_PEER_INTENT").putExtra("MESSAGES_ACROSS_PEER_JSON", json));
    }

    public static void broadcastMessageForwarded(long requestId) {
        // The id is a long extra. A receiver reading it with getIntExtra gets the default value
        // instead of the id.
        send(intent("MESSAGE_FORWARDED_INTENT").putExtra("MESSAGE_FORWARDED_ID", requestId));
    }

    public static void broadcastMessageBroadcast(String topic, List<String> userIds) {
        // Copied into a new ArrayList because putStringArrayListExtra accepts only an ArrayList. A
        // null list throws NullPointerException from the copy before anything is sent.
        sendOrdered(intent("MESSAGES_BROADCAST_INTENT").putExtra("MESSAGES_BROADCAST_TOPIC", topic)
                .putStringArrayListExtra("MESSAGES_BROADCAST_USERS", new ArrayList<>(userIds)));
    }

    public static void broadcastReceivedMessage(String msgId) {
        // Only the message id travels, so receivers load the message itself by that id.
        sendOrdered(intent("MSG_REC").putExtra("MSG_REC_ID", msgId));
    }

    public static void broadcastMessageUpdated(String msgId, String topic) {
        send(intent("MESSAGE_UPDATED_INTENT").putExtra("MESSAGE_UPDATED_ID", msgId).putExtra("MESSAGE_UPDATED_TOPIC", topic));
    }

    public static void broadcastMessageDeleted(String msgId, String topic) {
        send(intent("MESSAGE_DELETED_INTENT").putExtra("MESSAGE_DELETED_ID", msgId).putExtra("MESSAGE_DELETED_TOPIC", topic));
    }

    public static void broadcastTyping(String topic, String userId) {
        send(intent("CHAT_TYPING").putExtra("CHAT_TYPING_TOPIC", topic).putExtra("CHAT_TYPING_USER", userId));
    }

    // users

    public static void broadcastUsers(List<String> userIds) {
        // Same ArrayList copy as in broadcastMessageBroadcast. An empty list still sends the
        // event, with an empty extra.
        send(intent("GET_USERS_INTENT").putStringArrayListExtra("GET_USERS_USERS", new ArrayList<>(userIds)));
    }

    public static void broadcastUserProfile(UserProfileResponse profile) {
        // Two keys use the PUBLIC_PROFILE_ prefix while the rest use PROFILE_, and receivers must
        // use exactly these strings. A null tag list becomes an empty one, so the tags extra is
        // always present.
        Intent intent = intent("PROFILE_INTENT")
                .putExtra("PROFILE_ID", profile.getUserId())
                .putExtra("PROFILE_USERNAME", profile.getDisplayName())
                .putExtra("PROFILE_GENDER", profile.getGender())
                .putExtra("PROFILE_DOB", profile.getDateOfBirth())
                .putExtra("PROFILE_POSITION", profile.getPosition())
                .putExtra("PROFILE_DEPARTMENT", profile.getDepartmentId())
                .putExtra("PROFILE_SITE", profile.getSite())
                .putExtra("PUBLIC_PROFILE_LAST_ACTIVE", profile.getLastActive())
                .putExtra("PROFILE_PHONE", profile.getPhone())
                .putExtra("PROFILE_MAIL", profile.getMail())
                .putStringArrayListExtra("PUBLIC_PROFILE_TAGS",
                        profile.getTagIds() == null ? new ArrayList<>() : new ArrayList<>(profile.getTagIds()));
        // The key is set only when custom fields exist. Otherwise getStringExtra for CUSTOM_FIELDS
        // returns null, and receivers must allow for that.
        if (profile.getCustomFields() != null) {
            intent.putExtra("CUSTOM_FIELDS", profile.getCustomFields().toString());
        }
        send(intent);
    }

    public static void broadcastUserCreated(String userId) {
        // Only the user id is sent, so receivers fetch the user themselves.
        send(intent("USER_CREATED_INTENT").putExtra("USER_CREATED_ID", userId));
    }

    public static void broadcastUserUpdated(String userId) {
        send(intent("USER_UPDATED_INTENT").putExtra("USER_UPDATED_ID", userId));
    }

    public static void broadcastUserDeleted(String userId) {
        send(intent("USER_DELETED_INTENT").putExtra("USER_DELETED_ID", userId));
    }

    // groups

    public static void broadcastGroupCreated(String topic) {
        // Carries only the topic; receivers look the group up by it.
        send(intent("GROUP_CREATE_INTENT").putExtra("GROUP_CREATE_TOPIC", topic));
    }

    public static void broadcastGroupUpdated(String topic) {
        send(intent("GROUP_UPDATE_INTENT").putExtra("GROUP_UPDATE_TOPIC", topic));
    }

    public static void broadcastGroupDeleted(String topic, String title) {
        // The title travels with the topic, so a receiver can name the deleted group without
        // looking it up.
        send(intent("GROUP_DELETE_INTENT").putExtra("GROUP_DELETE_TOPIC", topic).putExtra("GROUP_DELETE_TITLE", title));
    }

    public static void broadcastGroupsReceived(ArrayList<String> newTopics) {
        // Unlike broadcastUsers, this takes an ArrayList and puts it in directly, without making a
        // copy.
        send(intent("GROUP_GET_INTENT").putStringArrayListExtra("GROUP_GET_TOPICS", newTopics));
    }

    public static void broadcastAdminPeerGroupsReceived(ArrayList<String> newTopics) {
        send(intent("PEER_GROUP_GET_INTENT").putStringArrayListExtra("PEER_GROUP_GET_TOPICS", newTopics));
    }

    public static void broadcastRemovedUserFromGroup(String topic, boolean self, List<String> userIds, String msgId) {
        // The self flag travels beside the user ids, and the message id points at the notice
        // stored in the group's chat.
        send(intent("GROUP_REMOVED_USER_INTENT").putExtra("GROUP_REMOVED_USER_TOPIC", topic).putExtra("GROUP_REMOVED_USER_SELF", self)
                .putStringArrayListExtra("GROUP_REMOVED_USER_USERS", new ArrayList<>(userIds))
                .putExtra("GROUP_REMOVED_USER_MSG_ID", msgId));
    }

    // opinions; every list of opinions travels under GET_OPINIONS_JSON, so OpinionsReceiver reads them all

    public static void broadcastMyOpinions(String json) {
        send(intent("MY_OPINIONS_INTENT").putExtra("GET_OPINIONS_JSON", json));
    }

    public static void broadcastOpinions(String json) {
        // The four opinion lists share one extra key, so receivers tell them apart only by action.
        // This one is "GET_OPINIONS", with no _INTENT suffix.
        send(intent("GET_OPINIONS").putExtra("GET_OPINIONS_JSON", json));
    }

    public static void broadcastSpecificOpinions(String json) {
        send(intent("SPECIFIC_OPINIONS_INTENT").putExtra("GET_OPINIONS_JSON", json));
    }

    public static void broadcastQueryOpinions(String json) {
        send(intent("QUERY_OPINIONS_INTENT").putExtra("GET_OPINIONS_JSON", json));
    }

    public static void broadcastVote(String topic, String json) {
        // The topic and the vote JSON travel as two separate extras.
        send(intent("OPINION_VOTE_INTENT").putExtra("OPINION_VOTE_TOPIC", topic).putExtra("OPINION_VOTE_JSON", json));
    }

    public static void broadcastOpinionResults(String json) {
        send(intent("OPINION_RESULTS_INTENT").putExtra("OPINION_RESULTS_JSON", json));
    }

    public static void broadcastOpinionPublished(String topic) {
        // Sent ordered, like the other events of something new arriving.
        sendOrdered(intent("OPINION_PUBLISHED_INTENT").putExtra("OPINION_PUBLISHED_ID", topic));
    }

    public static void broadcastOpinionEavesdropper(String topic, int count) {
        // The count is an int extra, read back with getIntExtra.
        send(intent("OPINION_EAVESDROPPER_INTENT").putExtra("OPINION_EAVESDROPPER_TOPIC", topic)
                .putExtra("OPINION_EAVESDROPPER_COUNT", count));
    }

    public static void broadcastAlreadyVoted(String topic, int option) {
        // The option is an int, passed exactly as the caller gives it.
        send(intent("OPINION_ALREADY_VOTED_INTENT").putExtra("OPINION_ALREADY_VOTED_TOPIC", topic)
                .putExtra("OPINION_ALREADY_VOTED_OPTION", option));
    }

    public static void broadcastOpinionDeleted(String topic) {
        send(intent("OPINION_DELETED_INTENT").putExtra("OPINION_DELETED_TOPIC", topic));
    }

    // pinboards

    public static void broadcastPinboardCreated(String pinboardId) {
        send(intent("PINBOARD_CREATED_INTENT").putExtra("PINBOARD_CREATED_ID", pinboardId));
    }

    public static void broadcastPinboardUpdated(String pinboardId) {
        send(intent("PINBOARD_UPDATED_INTENT").putExtra("PINBOARD_UPDATED_ID", pinboardId));
    }

    public static void broadcastPinboardDeleted(String pinboardId, String title) {
        // The title goes with the id, so a receiver can name the deleted pinboard without looking
        // it up.
        send(intent("PINBOARD_DELETED_INTENT").putExtra("PINBOARD_DELETED_ID", pinboardId).putExtra("PINBOARD_DELETED_TITLE", title));
    }

    public static void broadcastNotesAllocation(String pinboardId, String json) {
        // The pinboard id is kept apart from the JSON, so receivers can filter before parsing.
        send(intent("NOTES_ALLOCATION_INTENT").putExtra("NOTES_ALLOCATION_PINBOARD_ID", pinboardId)
                .putExtra("NOTES_ALLOCATION_JSON", json));
    }

    public static void broadcastMyPinboards(String json) {
        send(intent("MY_PINBOARDS_INTENT").putExtra("MY_PINBOARDS_JSON", json));
    }

    public static void broadcastNoteCreated(String json) {
        send(intent("NOTE_CREATED_INTENT").putExtra("NOTE_CREATED_JSON", json));
    }

    public static void broadcastNoteUpdated(String topic, String noteId) {
        // The action word order is UPDATE_NOTE, not NOTE_UPDATED, so receivers must register for
        // this exact name.
        send(intent("UPDATE_NOTE_INTENT").putExtra("UPDATE_NOTE_TOPIC", topic).putExtra("UPDATE_NOTE_ID", noteId));
    }

    public static void broadcastNoteDeleted(String noteId) {
        send(intent("NOTE_DELETED_INTENT").putExtra("NOTE_DELETED_ID", noteId));
    }

    // suggestions

    public static void broadcastSuggestions(String json) {
        send(intent("GET_SUGGESTIONS_INTENT").putExtra("GET_SUGGESTIONS_JSON", json));
    }

    public static void broadcastSuggestionCreated(String suggestionId) {
        send(intent("CREATE_SUGGESTIONS_INTENT").putExtra("CREATE_SUGGESTIONS_ID", suggestionId));
    }

    public static void broadcastSuggestionsToken(MessageType callerType) {
        // The caller's message type tells the receiver which request the fetched token was for.
        send(intent("SUGGESTIONS_TOKEN_INTENT").putExtra("SUGGESTIONS_TOKEN_TYPE", callerType));
    }

    // applications

    public static void broadcastGetApplications(String json) {
        send(intent("GET_APPLICATIONS_INTENT").putExtra("GET_APPLICATIONS_JSON", json));
    }

    public static void broadcastApplicationCreated(String topic) {
        // Ordered, so a screen in the foreground can abort it before the later receivers act.
        sendOrdered(intent("CREATE_APPLICATION_INTENT").putExtra("CREATE_APPLICATION_TOPIC", topic));
    }

    public static void broadcastApplicationUpdated(String topic) {
        send(intent("UPDATE_APPLICATION_INTENT").putExtra("UPDATE_APPLICATION_TOPIC", topic));
    }

    public static void broadcastApplicationDeleted(String topic) {
        send(intent("DELETE_APPLICATION_INTENT").putExtra("DELETE_APPLICATION_TOPIC", topic));
    }

    // data, forms, sites

    public static void broadcastData(String json) {
        send(intent("GET_DATA_INTENT").putExtra("GET_DATA_JSON", json));
    }

    public static void broadcastDataCreated(String dataId, String tagId, String groupTopic) {
        // The tag id and group topic go as extras next to the data id.
        send(intent("DATA_CREATED_INTENT").putExtra("DATA_CREATED_ID", dataId).putExtra("DATA_CREATED_TAG", tagId)
                .putExtra("DATA_CREATED_TOPIC", groupTopic));
    }

    public static void broadcastDataDeleted(String dataId, String tagId) {
        // The tag id goes along with the data id.
        send(intent("DATA_DELETED_INTENT").putExtra("DATA_DELETED_ID", dataId).putExtra("DATA_DELETED_TAG", tagId));
    }

    public static void broadcastMyForms(String json) {
        send(intent("MY_FORMS_INTENT").putExtra("MY_FORMS_JSON", json));
    }

    public static void broadcastMyFormRequests(String json) {
        send(intent("MY_FORM_REQUESTS_INTENT").putExtra("MY_FORM_REQUESTS_JSON", json));
    }

    public static void broadcastAllForms(String json) {
        send(intent("ALL_FORMS_INTENT").putExtra("ALL_FORMS_JSON", json));
    }

    public static void broadcastAllFormRequests(String json) {
        send(intent("ALL_FORM_REQUESTS_INTENT").putExtra("ALL_FORM_REQUESTS_JSON", json));
    }

    public static void broadcastFormRequestCreated(String requestId) {
        send(intent("FORM_REQUEST_CREATED_INTENT").putExtra("FORM_REQUEST_CREATED_ID", requestId));
    }

    public static void broadcastFormRequestUpdated(String requestId, FormRequestState state) {
        // The state is put with the extra type that matches its class, and receivers must read it
        // back the same way.
        send(intent("FORM_REQUEST_UPDATED_INTENT").putExtra("FORM_REQUEST_UPDATED_ID", requestId)
                .putExtra("FORM_REQUEST_UPDATED_STATE", state));
    }

    public static void broadcastFormRequestDeleted(String requestId) {
        send(intent("FORM_REQUEST_DELETED_INTENT").putExtra("FORM_REQUEST_DELETED_ID", requestId));
    }

    public static void broadcastSites(String json) {
        send(intent("GET_SITES_INTENT").putExtra("GET_SITES_JSON", json));
    }

    // news

    public static void broadcastGetNews() {
        // Carries no extras; it only signals that the stored news list is ready to read.
        send(intent("GET_NEWS_INTENT"));
    }

    public static void broadcastQueryNews(String json) {
        send(intent("QUERY_NEWS_INTENT").putExtra("QUERY_NEWS_JSON", json));
    }

    public static void broadcastSpecificNews(String json) {
        send(intent("SPECIFIC_NEWS_INTENT").putExtra("SPECIFIC_NEWS_JSON", json));
    }

    public static void broadcastNewsPublished(String topic) {
        // Ordered, like the other events of something new arriving.
        sendOrdered(intent("NEWS_PUBLISHED_INTENT").putExtra("NEWS_PUBLISHED_TOPIC", topic));
    }

    public static void broadcastNewsUpdated(String topic) {
        send(intent("NEWS_UPDATED_INTENT").putExtra("NEWS_UPDATED_TOPIC", topic));
    }

    public static void broadcastNewsDeleted(String topic) {
        send(intent("NEWS_DELETED_INTENT").putExtra("NEWS_DELETED_TOPIC", topic));
    }

    public static void broadcastNewsRead(String topic, int count) {
        // The read count travels as an int.
        send(intent("NEWS_READ_INTENT").putExtra("NEWS_READ_TOPIC", topic).putExtra("NEWS_READ_COUNT", count));
    }

    public static void broadcastNewsLike(String topic, int count, boolean own) {
        // The own flag travels with the like count as a separate boolean extra.
        send(intent("NEWS_LIKE_INTENT").putExtra("NEWS_LIKE_TOPIC", topic).putExtra("NEWS_LIKE_COUNT", count)
                .putExtra("NEWS_LIKE_OWN", own));
    }

    public static void broadcastNewsEavesdropper(String topic, int count) {
        send(intent("NEWS_EAVESDROPPER_INTENT").putExtra("NEWS_EAVESDROPPER_TOPIC", topic).putExtra("NEWS_EAVESDROPPER_COUNT", count));
    }

    public static void broadcastNewsConfirm(String topic, boolean confirmed) {
        // The confirmed flag is a boolean extra, read back with getBooleanExtra.
        send(intent("NEWS_CONFIRM_INTENT").putExtra("NEWS_CONFIRM_TOPIC", topic).putExtra("NEWS_CONFIRM_CONFIRMED", confirmed));
    }
}

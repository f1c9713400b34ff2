/*
 * Dispatches incoming MQTT messages by their "ty" type and builds the outgoing MQTT requests, plus
 * a few HTTPS calls to the suggestions service. handleMessage splits traffic three ways. Minion
 * messages on the user's own receive topics go to one large switch. Other messages on those topics
 * only update peer-group images. Anything on another topic is chat traffic handed to
 * ChatMessageManager. Most handlers decode the "m" body with a Gson from the shared builder, check
 * the status code, write through DbManager and announce the result with MessageBroadcaster; all
 * outgoing traffic goes through send, and the mIsResubscribing flag chains RESUBSCRIBE,
 * handleAllTags and handleUsers into one staged reload.
 */
package team.uplink.app.model.manager;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.helper.CryptoHelper;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.helper.HttpClient;
import team.uplink.app.model.helper.LoginHelper;
import team.uplink.app.model.helper.TagsHelper;
import team.uplink.app.model.helper.UsersHelper;
import team.uplink.app.model.objects.Application;
import team.uplink.app.model.objects.ApplicationState;
import team.uplink.app.model.objects.CompanySettings;
import team.uplink.app.model.objects.CustomLink;
import team.uplink.app.model.objects.Data;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.Note;
import team.uplink.app.model.objects.Opinion;
import team.uplink.app.model.objects.PeerGroup;
import team.uplink.app.model.objects.Pinboard;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.model.objects.enums.UserCrime;
import team.uplink.app.model.objects.enums.UserRole;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.model.util.OpinionUtils;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.helper.MessagePayloadCreator;
import team.uplink.app.mqtt.helper.MqttJobPublisher;
import team.uplink.app.mqtt.helper.gson.CommMessageWrapperAdapter;
import team.uplink.app.mqtt.helper.gson.FormRequestStateDeserializer;
import team.uplink.app.mqtt.helper.gson.GroupTypeDeserializer;
import team.uplink.app.mqtt.helper.gson.GsonInterfaceAdapter;
import team.uplink.app.mqtt.helper.gson.RequestMethodDeserializer;
import team.uplink.app.mqtt.helper.gson.StatusCodeDeserializer;
import team.uplink.app.mqtt.helper.gson.UserRoleDeserializer;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.objects.AdminPeerGroupDetail;
import team.uplink.app.mqtt.objects.AdminPeerGroupIf;
import team.uplink.app.mqtt.objects.GroupIf;
import team.uplink.app.mqtt.objects.OpinionIf;
import team.uplink.app.mqtt.objects.PinboardIf;
import team.uplink.app.mqtt.objects.UserIf;
import team.uplink.app.mqtt.objects.enums.AdminMessageType;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.RequestMethod;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.BaseIdMessage;
import team.uplink.app.mqtt.objects.messages.BaseResponseMessage;
import team.uplink.app.mqtt.objects.messages.application.ApplicationStates;
import team.uplink.app.mqtt.objects.messages.application.CreateApplication;
import team.uplink.app.mqtt.objects.messages.application.CreateApplicationState;
import team.uplink.app.mqtt.objects.messages.application.DeleteApplicationState;
import team.uplink.app.mqtt.objects.messages.application.GetApplicationsMessage;
import team.uplink.app.mqtt.objects.messages.application.GetApplicationsResponse;
import team.uplink.app.mqtt.objects.messages.application.UpdateApplication;
import team.uplink.app.mqtt.objects.messages.application.UpdateApplicationStateMessage;
import team.uplink.app.mqtt.objects.messages.application.UpdateApplicationStateResponse;
import team.uplink.app.mqtt.objects.messages.communication.AdminCommMessage;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;
import team.uplink.app.mqtt.objects.messages.data.GetDataMessage;
import team.uplink.app.mqtt.objects.messages.data.GetDataResponse;
import team.uplink.app.mqtt.objects.messages.form.AllFormRequests;
import team.uplink.app.mqtt.objects.messages.form.AllFormRequestsResponse;
import team.uplink.app.mqtt.objects.messages.form.AllForms;
import team.uplink.app.mqtt.objects.messages.form.AllFormsResponse;
import team.uplink.app.mqtt.objects.messages.form.CreateFormRequest;
import team.uplink.app.mqtt.objects.messages.form.CreateFormRequestResponse;
import team.uplink.app.mqtt.objects.messages.form.DeleteFormRequest;
import team.uplink.app.mqtt.objects.messages.form.DeleteFormRequestResponse;
import team.uplink.app.mqtt.objects.messages.form.GetMyFormRequestsResponse;
import team.uplink.app.mqtt.objects.messages.form.GetMyFormsResponse;
import team.uplink.app.mqtt.objects.messages.form.MyFormRequests;
import team.uplink.app.mqtt.objects.messages.form.MyForms;
import team.uplink.app.mqtt.objects.messages.form.UpdateFormRequest;
import team.uplink.app.mqtt.objects.messages.form.UpdateFormRequestResponse;
import team.uplink.app.mqtt.objects.messages.group.AdminPeerGroupsResponse;
import team.uplink.app.mqtt.objects.messages.group.ChangePeerGroupImage;
import team.uplink.app.mqtt.objects.messages.group.CreateGroupMessage;
import team.uplink.app.mqtt.objects.messages.group.CreateGroupResponse;
import team.uplink.app.mqtt.objects.messages.group.CreatePeerGroupAdminResponse;
import team.uplink.app.mqtt.objects.messages.group.DeleteGroupMessage;
import team.uplink.app.mqtt.objects.messages.group.DeleteGroupResponse;
import team.uplink.app.mqtt.objects.messages.group.DeletePeerGroupResponse;
import team.uplink.app.mqtt.objects.messages.group.GroupsResponse;
import team.uplink.app.mqtt.objects.messages.group.RemoveMeFromGroup;
import team.uplink.app.mqtt.objects.messages.group.RemoveMeFromGroupResponse;
import team.uplink.app.mqtt.objects.messages.group.UpdateGroupMessage;
import team.uplink.app.mqtt.objects.messages.group.UpdateGroupResponse;
import team.uplink.app.mqtt.objects.messages.group.UpdatePeerGroupAdminResponse;
import team.uplink.app.mqtt.objects.messages.group.UpdatePeerGroupResponse;
import team.uplink.app.mqtt.objects.messages.misc.BrokerSecretMessage;
import team.uplink.app.mqtt.objects.messages.misc.FCMTokenMessage;
import team.uplink.app.mqtt.objects.messages.misc.TokenResponseMessage;
import team.uplink.app.mqtt.objects.messages.opinion.AlreadyVoted;
import team.uplink.app.mqtt.objects.messages.opinion.GetMyOpinionsMessage;
import team.uplink.app.mqtt.objects.messages.opinion.GetMyOpinionsResponse;
import team.uplink.app.mqtt.objects.messages.opinion.GetOpinionResultsMessage;
import team.uplink.app.mqtt.objects.messages.opinion.GetOpinionsMessage;
import team.uplink.app.mqtt.objects.messages.opinion.GetSpecificOpinionsMessage;
import team.uplink.app.mqtt.objects.messages.opinion.OpinionEavesdropperMessage;
import team.uplink.app.mqtt.objects.messages.opinion.OpinionResultsResponse;
import team.uplink.app.mqtt.objects.messages.opinion.OpinionsResponse;
import team.uplink.app.mqtt.objects.messages.opinion.QueryOpinionsMessage;
import team.uplink.app.mqtt.objects.messages.opinion.QueryOpinionsResponse;
import team.uplink.app.mqtt.objects.messages.opinion.SpecificOpinionsResponse;
import team.uplink.app.mqtt.objects.messages.opinion.VoteMessage;
import team.uplink.app.mqtt.objects.messages.opinion.VoteResponse;
import team.uplink.app.mqtt.objects.messages.pinboard.AllocateNotes;
import team.uplink.app.mqtt.objects.messages.pinboard.AllocateNotesResponse;
import team.uplink.app.mqtt.objects.messages.pinboard.CreateNote;
import team.uplink.app.mqtt.objects.messages.pinboard.CreateNoteResponse;
import team.uplink.app.mqtt.objects.messages.pinboard.CreatePinboard;
import team.uplink.app.mqtt.objects.messages.pinboard.DeleteNote;
import team.uplink.app.mqtt.objects.messages.pinboard.DeletePinboard;
import team.uplink.app.mqtt.objects.messages.pinboard.MyPinboardsResponse;
import team.uplink.app.mqtt.objects.messages.pinboard.UpdateNote;
import team.uplink.app.mqtt.objects.messages.pinboard.UpdateNoteMark;
import team.uplink.app.mqtt.objects.messages.pinboard.UpdatePinboard;
import team.uplink.app.mqtt.objects.messages.site.GetSites;
import team.uplink.app.mqtt.objects.messages.site.GetSitesResponse;
import team.uplink.app.mqtt.objects.messages.suggestion.CreateSuggestionResponse;
import team.uplink.app.mqtt.objects.messages.tags.AddTagsMessage;
import team.uplink.app.mqtt.objects.messages.tags.AddTagsResponse;
import team.uplink.app.mqtt.objects.messages.tags.AllTagsResponse;
import team.uplink.app.mqtt.objects.messages.tags.MyTagsResponse;
import team.uplink.app.mqtt.objects.messages.tags.RemoveTagsMessage;
import team.uplink.app.mqtt.objects.messages.tags.RemoveTagsResponse;
import team.uplink.app.mqtt.objects.messages.tags.TagCreated;
import team.uplink.app.mqtt.objects.messages.tags.TagDeleted;
import team.uplink.app.mqtt.objects.messages.user.ChangePasswordMessage;
import team.uplink.app.mqtt.objects.messages.user.ChangePasswordResponse;
import team.uplink.app.mqtt.objects.messages.user.ReportUserMessage;
import team.uplink.app.mqtt.objects.messages.user.ReportUserResponse;
import team.uplink.app.mqtt.objects.messages.user.UserConfigJsonValueResponse;
import team.uplink.app.mqtt.objects.messages.user.UserConfigMessage;
import team.uplink.app.mqtt.objects.messages.user.UserConfigResponse;
import team.uplink.app.mqtt.objects.messages.user.UserCreatedResponse;
import team.uplink.app.mqtt.objects.messages.user.UserDeletedResponse;
import team.uplink.app.mqtt.objects.messages.user.UserProfileMessage;
import team.uplink.app.mqtt.objects.messages.user.UserProfileResponse;
import team.uplink.app.mqtt.objects.messages.user.UserUpdatedResponse;
import team.uplink.app.mqtt.objects.messages.user.UsersMessage;
import team.uplink.app.mqtt.objects.messages.user.UsersResponse;
import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;
import team.uplink.app.mqtt.service.MqttServiceDelegate;

/**
 * Process-wide singleton that holds the shared Gson configuration and the resubscribe flag. Its
 * static helpers (send, isStatusCodeOk, getMessageType) need no instance, so other managers in the
 * package can call them directly.
 */
public class MyMessageManager {

    /**
     * Lazily created by getInstance and reused afterwards. Every caller therefore reads and writes
     * the same mIsResubscribing flag.
     */
    private static MyMessageManager sMyMessageManager;

    /**
     * Holds every custom type adapter registered in the constructor. Handlers call create() on it
     * for each message, so each Gson they use decodes the same polymorphic and enum types the same
     * way. Register any new adapter here before the first message is handled.
     */
    private GsonBuilder mGsonBuidler;
    /**
     * Set when a RESUBSCRIBE arrives, or through setResubscribing. handleAllTags reads it to also
     * request the user profile and the full user list. handleUsers clears it after queueing the
     * remaining reloads. While it is true, every ALL_TAGS response triggers those extra requests.
     */
    private boolean mIsResubscribing = false;

    /**
     * Private so that getInstance is the only way to get an instance. The registrations below must
     * all be in place before any handler runs, because handlers build their Gson from this
     * builder.
     */
    private MyMessageManager(){
        mGsonBuidler = new GsonBuilder();
        // The three GsonInterfaceAdapter registrations let Gson produce concrete objects for these
        // base types, which it could not instantiate by reflection alone. CommMessageWrapper gets
        // its own adapter, which handleSuggestionMessages relies on when it parses a list of
        // wrappers.
        mGsonBuidler.registerTypeAdapter(BaseResponseMessage.class, new GsonInterfaceAdapter<BaseResponseMessage>());
        mGsonBuidler.registerTypeAdapter(BaseIdMessage.class, new GsonInterfaceAdapter<BaseIdMessage>());
        mGsonBuidler.registerTypeAdapter(CommMessage.class, new GsonInterfaceAdapter<CommMessage>());
        mGsonBuidler.registerTypeAdapter(CommMessageWrapper.class, new CommMessageWrapperAdapter<CommMessageWrapper>());
        // Server status codes, group types, form request states, roles and request methods all go
        // through dedicated deserializers instead of Gson's default enum-by-name matching.
        // Response objects can then hold these enum types directly.
        mGsonBuidler.registerTypeAdapter(StatusCode.class, new StatusCodeDeserializer());
        mGsonBuidler.registerTypeAdapter(GroupType.class, new GroupTypeDeserializer());
        mGsonBuidler.registerTypeAdapter(FormRequestState.class, new FormRequestStateDeserializer());
        mGsonBuidler.registerTypeAdapter(UserRole.class, new UserRoleDeserializer());
        mGsonBuidler.registerTypeAdapter(RequestMethod.class, new RequestMethodDeserializer());
    }

    /**
     * Creates the manager on the first call and returns the same instance on every later call.
     */
    public static MyMessageManager getInstance() {
        if (sMyMessageManager == null)
            sMyMessageManager = new MyMessageManager();

        return sMyMessageManager;
    }

    /**
     * Package-visible so other managers can decode with the same adapters. Each call builds a
     * fresh Gson from the builder rather than caching one.
     */
    Gson getGson(){
        return mGsonBuidler.create();
    }

    /**
     * Parses the raw JSON and reads the top-level "u" field. Only when that field is absent does
     * it parse again and fall back to "c". The message counts as from a minion when the chosen id
     * passes isUserAMinion. If neither field exists, the result is false.
     */
    public static boolean isFromMinion(String jsonMessage) {
        // getAsJsonObject assumes the top level is a JSON object. The JsonParser is not inside a
        // try block, so parse errors here propagate to handleMessage's caller.
        JsonElement idElement = new JsonParser().parse(jsonMessage).getAsJsonObject().get("u");
        if (idElement == null)
            idElement = new JsonParser().parse(jsonMessage).getAsJsonObject().get("c");
        // Short-circuit order matters here. A null idElement returns false before getAsString is
        // called. For example, {"c":"/x"} has no "u", falls back to "/x" and returns true.
        return idElement != null && isUserAMinion(idElement.getAsString());
    }

    /**
     * Decides purely on a leading slash. For example, "/abc" yields true, while "abc" or "a/bc"
     * yields false. An empty string yields false.
     */
    static boolean isUserAMinion(String userId) {
        return userId.startsWith("/");
    }

    /**
     * A topic belongs to this user when it starts with either receive prefix that MyUserManager
     * provides. A prefix match means subtopics under either one also count. handleMessage uses
     * this to tell user traffic from group chat traffic.
     */
    public static boolean isUserTopic(String topic) {
        return topic.startsWith(MyUserManager.getInstance().getMyUserReceiveTopic()) ||
                topic.startsWith(MyUserManager.getInstance().getMyClientReceiveTopic());
    }

    /**
     * Reads the nested "m" object's "ty" string and maps it with MessageType.fromString.
     * Unparseable JSON, or a top level that is not an object, falls into the catch and becomes
     * UNKNOWN. The result is never null unless fromString itself returns null.
     */
    public static MessageType getMessageType(String jsonMessage) {
        MessageType messageType = null;
        String typeString = null;
        try{
            typeString = new JsonParser().parse(jsonMessage).getAsJsonObject().getAsJsonObject("m").get("ty").getAsString();
        }
        catch (JsonParseException | IllegalStateException exception) {
            // JsonParseException also covers JsonSyntaxException. IllegalStateException comes from
            // getAsJsonObject when the root is not a JSON object.
            messageType = MessageType.UNKNOWN;
        }
        // typeString stays null only when the catch ran, so the else branch keeps the UNKNOWN
        // already set there. If it is left null, the switch in handleMessage would fail on it.
        if (typeString != null)
            messageType = MessageType.fromString(typeString);
        else if (messageType == null)
            messageType = MessageType.UNKNOWN;

        return messageType;
    }

    /**
     * Returns true only for OK. Every other code is broadcast as an error tagged with the given
     * message type before false is returned. Callers that branch on this result therefore need no
     * error broadcast of their own for non-OK codes. For example, an INVALID_PARAMS ADD_TAGS
     * response produces one error broadcast and the handler stops.
     */
    static boolean isStatusCodeOk(StatusCode statusCode, MessageType messageType) {
        switch (statusCode){
            case OK:
                return true;
            default:
                MessageBroadcaster.broadcastError(statusCode, messageType);
                return false;
        }
    }

    /**
     * Lets code outside this class start the same reload chain that a RESUBSCRIBE message starts.
     * Setting it to true makes the next ALL_TAGS response also request the profile and all users.
     */
    public void setResubscribing(boolean isResubscribing) {
        mIsResubscribing = isResubscribing;
    }

    /**
     * Single exit point for every MQTT publish in this class. It logs the topic and picks a
     * transport. The payload bytes, retained flag and QoS level are passed through unchanged.
     */
    static void send(IMqttClient mqttClient, String topic, byte[] message, boolean retained, int qos) {
        Log.i("mqttMessage send", "topic: " + topic);
        // A null client routes through MqttServiceDelegate with the application context, which is
        // why handleUsers can pass null when it queues follow-up requests. A non-null client is
        // published directly with MqttJobPublisher.
        if (mqttClient == null)
            MqttServiceDelegate.publish(MyApplication.getContext(), topic, message, retained, qos);
        else
            MqttJobPublisher.publish(mqttClient, topic, message, retained, qos);
    }

    /**
     * Entry point for every received MQTT message. The topic is checked first, then the sender,
     * then the type, and only then is a handler picked. Messages whose type has no case are
     * dropped silently. Most cases are skipped while MyUserManager reports a login in progress.
     */
    public void handleMessage(IMqttClient mqttClient, String topic, String message){
        Log.i("mqttMessage receive", "topic: " + topic);
        // User receive topics carry server (minion) responses and admin events. Every other topic
        // is treated as a group chat topic and handled in the outer else branch.
        if (isUserTopic(topic)) {
            if (isFromMinion(message)) {
                MessageType messageType = getMessageType(message);
                // Eleven type groups run even during login: ALL_TAGS, USER_PROFILE, USER_CONFIG,
                // DELETE_GROUP and DELETE_GROUP_ADMIN, NEWS_LIKES, NEWS_CONFIRMED, APPLICATIONS,
                // GET_APPLICATION_STATES, TOKEN, BROKER_SECRET and FCM_TOKEN. Every other case
                // either requires that no login is in progress or uses a compound condition.
                switch (messageType) {
                    case MY_FORMS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleMyForms(message);
                        }
                        break;
                    case ALL_FORMS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleAllForms(message);
                        }
                        break;
                    case MY_FORM_REQUESTS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleMyFormRequests(message);
                        }
                        break;
                    case ALL_FORM_REQUESTS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleAllFormRequests(message);
                        }
                        break;
                    case CREATE_FORM_REQUEST:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleFormRequestCreated(message);
                        }
                        break;
                    case UPDATE_FORM_REQUEST:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleFormRequestUpdated(message);
                        }
                        break;
                    case DELETE_FORM_REQUEST:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleFormRequestDeleted(message);
                        }
                        break;
                    case GET_SITES:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleSites(message);
                        }
                        break;
                    case MY_TAGS:
                        // Java binds && tighter than ||, so this reads (not logging in and not
                        // updating info) or tags loaded. For example, during login with tags
                        // already loaded the message is still handled. Outside login, while info
                        // is updating and tags are not loaded, it is dropped. USERS, GET_NEWS,
                        // OPINIONS and MY_PINBOARDS use the same test.
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn() && !MyUserManager.getInstance().isCurrentlyUpdatingInfo() || LoginHelper.getInstance().areTagsLoaded()) {
                            handleMyTags(message);
                        }
                        break;
                    case ALL_TAGS:
                        handleAllTags(mqttClient, message);
                        break;
                    case ADD_TAGS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleTagsAdded(mqttClient, message);
                        }
                        break;
                    case REMOVE_TAGS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleTagsRemoved(mqttClient, message);
                        }
                        break;
                    case TAG_CREATED:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleTagCreated(message);
                        }
                        // a created tag also triggers the tag update refresh
                    case TAG_UPDATED:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleTagUpdated(mqttClient);
                        }
                        break;
                    case TAG_DELETED:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleTagDeleted(mqttClient, message);
                        }
                        break;
                    case ADDED_TO_TAG:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleAddedToTag(mqttClient);
                        }
                        break;
                    case REMOVED_FROM_TAG:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleRemovedFromTag(mqttClient);
                        }
                        break;
                    case CHANGE_PASSWORD:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleChangePassword(message);
                        }
                        break;
                    case USERS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn() && !MyUserManager.getInstance().isCurrentlyUpdatingInfo() || LoginHelper.getInstance().areTagsLoaded()) {
                            handleUsers(message);
                        }
                        break;
                    case REPORT_USER:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleReportUser(message);
                        }
                        break;
                    case USER_PROFILE:
                        handleUserProfile(message);
                        break;
                    // Starts the staged reload. The flag is set first so that handleAllTags,
                    // reacting to the ALL_TAGS reply, continues the chain. The local data tables
                    // are wiped before the first request goes out.
                    case RESUBSCRIBE:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            mIsResubscribing = true;
                            // Runs before getAllTags, so the tag, user, group and other replies
                            // refill empty tables instead of merging with stale rows.
                            DbManager.getInstance().deleteAllDataTables();
                            getAllTags(mqttClient);
                        }
                        break;
                    case USER_CREATED_ADMIN:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleUserCreated(message);
                        }
                        break;
                    case USER_UPDATED_ADMIN:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleUserUpdated(mqttClient, message);
                        }
                        break;
                    case USER_DELETED_ADMIN:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleUserDeleted(message);
                        }
                        break;
                    case USER_IMAGE:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleUserImageUpdated(message);
                        }
                        break;
                    case USER_CONFIG:
                        handleUserConfig(message);
                        break;
                    // Both the user-initiated and the admin variants share one handler, which then
                    // branches on the group type inside the response.
                    case CREATE_GROUP:
                    case CREATE_GROUP_ADMIN:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleCreateGroup(message);
                        }
                        break;
                    // This is the only group mutation that is not gated on login, so a deletion
                    // arriving mid-login still removes the local group.
                    case DELETE_GROUP:
                    case DELETE_GROUP_ADMIN:
                        handleDeleteGroup(message);
                        break;
                    case UPDATE_GROUP:
                    case UPDATE_GROUP_ADMIN:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleUpdateGroup(message);
                        }
                        break;
                    case GROUPS:
                        // Same precedence as the MY_TAGS test. Here the fallback needs both tags
                        // and users loaded. For example, during login with tags loaded but users
                        // not yet loaded, a GROUPS reply is dropped.
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn() && !MyUserManager.getInstance().isCurrentlyUpdatingInfo() || LoginHelper.getInstance().areTagsLoaded() && LoginHelper.getInstance().areUsersLoaded()) {
                            handleGroups(mqttClient, message);
                        }
                        break;
                    case ADMIN_PEER_GROUPS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn() && !MyUserManager.getInstance().isCurrentlyUpdatingInfo() || LoginHelper.getInstance().areTagsLoaded() && LoginHelper.getInstance().areUsersLoaded()) {
                            handleAdminPeerGroups(mqttClient, message);
                        }
                        break;
                    case REMOVE_ME_FROM_GROUP:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleRemoveMeFromGroup(message);
                        }
                        break;
                    case CREATE_PEER_GROUP:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleCreatePeerGroup(message);
                        }
                        break;
                    case CREATE_PEER_GROUP_ADMIN:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleCreatePeerGroupAdmin(message);
                        }
                        break;
                    case DELETE_PEER_GROUP_ADMIN:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleDeletePeerGroupAdmin(message);
                        }
                        break;
                    case UPDATE_PEER_GROUP:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleUpdatePeerGroup(message);
                        }
                        break;
                    case UPDATE_PEER_GROUP_ADMIN:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleUpdatePeerGroupAdmin(message);
                        }
                        break;
                    // Chat-level events on the user topic go to ChatMessageManager, and news
                    // events go to NewsManager. This class only routes them.
                    case CHAT_ALLOCATOR:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            ChatMessageManager.handleChatAllocator(message);
                        }
                        break;
                    case UPDATE_COMM_MESSAGE:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            ChatMessageManager.handleMessageUpdated(message, topic);
                        }
                        break;
                    case MESSAGE_DELETED:
                    case MESSAGE_DELETED_USER:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            ChatMessageManager.handleMessageDeleted(message);
                        }
                        break;
                    case MESSAGES_DELETED:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            ChatMessageManager.handleMessagesDeleted(message);
                        }
                        break;
                    case MESSAGES_ACROSS_PEER:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            ChatMessageManager.handleMessagesAcrossPeer(message);
                        }
                        break;
                    case MESSAGE_FORWARDED:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            ChatMessageManager.handleForwardMessage(message);
                        }
                        break;
                    case MESSAGE_BROADCAST:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            ChatMessageManager.handleMessageBroadcast(message);
                        }
                        break;
                    case NEWS_READ:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            NewsManager.handleNewsRead(message);
                        }
                        break;
                    case NEWS_LIKE:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            NewsManager.handleNewsLike(message);
                        }
                        break;
                    case GET_NEWS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn() && !MyUserManager.getInstance().isCurrentlyUpdatingInfo() || LoginHelper.getInstance().areTagsLoaded()) {
                            NewsManager.handleGetNews(message);
                        }
                        break;
                    case QUERY_NEWS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            NewsManager.handleQueryNews(message);
                        }
                        break;
                    case SPECIFIC_NEWS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            NewsManager.handleSpecificNews(message);
                        }
                        break;
                    case NEWS_LIKES:
                        NewsManager.handleNewsLikes(message);
                        break;
                    case NEWS_TEXT:
                    case NEWS_PDF:
                    case NEWS_LINK:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            NewsManager.handleNewsPublished(message);
                        }
                        break;
                    case NEWS_EAVESDROPPER:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            NewsManager.handleNewsEavesdropper(message);
                        }
                        break;
                    case NEWS_UPDATE:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            NewsManager.handleNewsUpdated(message);
                        }
                        break;
                    case NEWS_DELETE:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            NewsManager.handleNewsDeleted(message);
                        }
                        break;
                    case NEWS_CONFIRM:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            NewsManager.handleNewsConfirm(message);
                        }
                        break;
                    case NEWS_CONFIRMED:
                        NewsManager.handleNewsConfirmed(message);
                        break;
                    case MY_OPINIONS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleMyOpinions(message);
                        }
                        break;
                    case OPINION_VOTE:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleVote(message);
                        }
                        break;
                    case OPINIONS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn() && !MyUserManager.getInstance().isCurrentlyUpdatingInfo() || LoginHelper.getInstance().areTagsLoaded()) {
                            handleOpinions(message);
                        }
                        break;
                    case OPINION_RESULTS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleOpinionResults(message);
                        }
                        break;
                    case SPECIFIC_OPINIONS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleSpecificOpinions(message);
                        }
                        break;
                    case QUERY_OPINIONS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleQueryOpinions(message);
                        }
                        break;
                    case OPINION:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleOpinionPublished(message);
                        }
                        break;
                    case OPINION_EAVESDROPPER:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleOpinionEavesdropper(message);
                        }
                        break;
                    case ALREADY_VOTED:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleAlreadyVoted(message);
                        }
                        break;
                    case OPINION_DELETE:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleOpinionDeleted(message);
                        }
                        break;
                    case ALLOCATE_NOTES:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleNotesAllocator(message);
                        }
                        break;
                    case MY_PINBOARDS:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn() && !MyUserManager.getInstance().isCurrentlyUpdatingInfo() || LoginHelper.getInstance().areTagsLoaded()) {
                            handleMyPinboards(message);
                        }
                        break;
                    case CREATE_NOTE:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleNoteCreated(message);
                        }
                        break;
                    case UPDATE_NOTE:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleNoteUpdated(message);
                        }
                        break;
                    case DELETE_NOTE:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleNoteDeleted(message);
                        }
                        break;
                    case CREATE_PINBOARD:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleCreatePinboard(message);
                        }
                        break;
                    case DELETE_PINBOARD:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleDeletePinboard(message);
                        }
                        break;
                    case UPDATE_PINBOARD:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleUpdatePinboard(message);
                        }
                        break;
                    case APPLICATIONS:
                        handleApplications(message);
                        break;
                    case CREATE_APPLICATION:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleApplicationCreated(message);
                        }
                        break;
                    case UPDATE_APPLICATION:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleApplicationUpdated(message);
                        }
                        break;
                    case DELETE_APPLICATION:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleApplicationDeleted(message);
                        }
                        break;
                    case CREATE_APPLICATION_STATE:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleApplicationStateCreated(message);
                        }
                        break;
                    case DELETE_APPLICATION_STATE:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleApplicationStateDeleted(message);
                        }
                        break;
                    case UPDATE_APPLICATION_STATE:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleApplicationStateUpdated(message);
                        }
                        break;
                    case GET_APPLICATION_STATES:
                        handleApplicationStates(message);
                        break;
                    case DATA:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleData(message);
                        }
                        break;
                    case CREATE_DATA:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleDataCreated(message);
                        }
                        break;
                    case DELETE_DATA:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                            handleDataDeleted(message);
                        }
                        break;
                    case TOKEN:
                        handleToken(message);
                        break;
                    case BROKER_SECRET:
                        handleBrokerSecret(message);
                        break;
                    case FCM_TOKEN:
                        handleFCMToken(message);
                        break;
                    default:
                        break;

                }
            }
            else {
                // Non-minion senders on a user topic are honoured for exactly one type, and every
                // other type is ignored.
                MessageType messageType = getMessageType(message);
                switch (messageType) {
                    case PEER_GROUP_IMAGE:
                        if (!MyUserManager.getInstance().isCurrentlyLoggingIn())
                            handlePeerGroupImageUpdated(message);
                        break;
                    default:
                        break;
                }
            }
        }
        else {
            // On a group topic the login check comes before parsing the type, so nothing on chat
            // topics is processed during login.
            if (!MyUserManager.getInstance().isCurrentlyLoggingIn()) {
                MessageType messageType = getMessageType(message);
                switch (messageType) {
                    case TEXT:
                        ChatMessageManager.handleTextMessage(message, topic);
                        break;
                    case IMAGE:
                    case VIDEO:
                    case FILE:
                        ChatMessageManager.handleMediaMessage(message, topic);
                        break;
                    case UPDATE_COMM_MESSAGE:
                        ChatMessageManager.handleMessageUpdated(message, topic);
                        break;
                    case GROUP_IMAGE:
                        // Passes the topic rather than the message, because on this branch the
                        // topic itself names the group whose image changed.
                        handleGroupImageUpdated(topic);
                        break;
                    case TYPING:
                        ChatMessageManager.handleTyping(message, topic);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sends a fixed literal payload with QoS 1 and no connection check. The reply arrives as
     * MY_TAGS and replaces the my-tags table in handleMyTags.
     */
    public void getMyTags(IMqttClient mqttClient) {
        send(mqttClient, "b/m/v1/tag_request_mine", "t_r".getBytes(), false, 1);
    }

    /**
     * Also the first request of the resubscribe chain. Its ALL_TAGS reply is handled even during
     * login.
     */
    public void getAllTags(IMqttClient mqttClient) {
        send(mqttClient, "b/m/v1/tag_request_all", "t_g".getBytes(), false, 1);
    }

    /**
     * Like the other mutating requests, it refuses to publish offline. It broadcasts NO_CONNECTION
     * for this type instead, so the UI gets an immediate failure rather than a queued message.
     */
    public void addTags(IMqttClient mqttClient, List<String> tagIds) {
        if (!ConnectionDetector.isConnected())
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.ADD_TAGS);
        else {
            // The request is stamped with a fresh id from DbManager. Several reply handlers later
            // look at the sign of the id they get back.
            long messageId = DbManager.getInstance().getNewMqttMessageId();
            AddTagsMessage addTagsMessage = new AddTagsMessage(tagIds, messageId);
            byte[] message = MessagePayloadCreator.getBytes(addTagsMessage);
            send(mqttClient, "b/m/v1/tag_add", message, false, 1);
        }
    }

    public void removeTags(IMqttClient mqttClient, List<String> tagIds) {
        if (!ConnectionDetector.isConnected())
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.REMOVE_TAGS);
        else {
            long messageId = DbManager.getInstance().getNewMqttMessageId();
            RemoveTagsMessage removeTagsMessage = new RemoveTagsMessage(tagIds, messageId);
            byte[] message = MessagePayloadCreator.getBytes(removeTagsMessage);
            send(mqttClient, "b/m/v1/tag_remove", message, false, 1);
        }
    }

    /**
     * QoS 2 asks the broker for exactly-once delivery under the MQTT standard, so the password
     * change is not repeated. Reports, votes and form creation also use level 2.
     */
    public void changePassword(IMqttClient mqttClient, String oldPassword, String newPassword) {
        if (!ConnectionDetector.isConnected())
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.CHANGE_PASSWORD);
        else {
            long messageId = DbManager.getInstance().getNewMqttMessageId();
            ChangePasswordMessage changePasswordMessage = new ChangePasswordMessage(oldPassword, newPassword, messageId);
            byte[] message = MessagePayloadCreator.getBytes(changePasswordMessage);
            send(mqttClient, "b/m/v1/user_pw", message, false, 2);
        }
    }

    /**
     * No connection check. A null tagId is what handleUsers treats as a full user list, which lets
     * it delete local users missing from the reply.
     */
    public void getUsers(IMqttClient mqttClient, String tagId) {
        UsersMessage usersMessage = new UsersMessage(tagId);
        byte[] message = MessagePayloadCreator.getBytes(usersMessage);
        send(mqttClient, "b/m/v1/user_get", message, false, 1);
    }

    /**
     * Published under the "t/" topic prefix, unlike most requests here, which use "b/". The reason
     * and crime enum travel in ReportUserMessage.
     */
    public void reportUser(IMqttClient mqttClient, String userId, String reason, UserCrime crime) {
        if (!ConnectionDetector.isConnected())
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.REPORT_USER);
        else {
            long messageId = DbManager.getInstance().getNewMqttMessageId();
            ReportUserMessage reportUserMessage = new ReportUserMessage(userId, reason, crime, messageId);
            byte[] message = MessagePayloadCreator.getBytes(reportUserMessage);
            send(mqttClient, "t/m/v1/user_report", message, false, 2);
        }
    }

    /**
     * handleUserProfile only stores the reply as the own user info when the returned id is the
     * current user's. Otherwise the profile is just broadcast.
     */
    public void getUserProfile(IMqttClient mqttClient, String userId) {
        UserProfileMessage userProfileMessage = new UserProfileMessage(userId);
        byte[] message = MessagePayloadCreator.getBytes(userProfileMessage);
        send(mqttClient, "b/m/v1/user_profile", message, false, 1);
    }

    /**
     * Forwards the custom-link paging and filter flags unchanged into UserConfigMessage. Its reply
     * is parsed by handleUserConfig in two possible shapes.
     */
    public void getUserConfig(IMqttClient mqttClient, String customLinksEtag, JsonElement customLinksElement, boolean customLinksNext, boolean customLinksPrevious, boolean customLinksTerminated, boolean customLinksTags, boolean customLinksUsers, boolean customLinksAll) {
        if (!ConnectionDetector.isConnected())
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.USER_CONFIG);
        else {
            long messageId = DbManager.getInstance().getNewMqttMessageId();
            UserConfigMessage userConfigMessage = new UserConfigMessage(messageId, customLinksEtag, customLinksElement, customLinksNext, customLinksPrevious, customLinksTerminated, customLinksTags, customLinksUsers, customLinksAll);
            byte[] message = MessagePayloadCreator.getBytes(userConfigMessage);
            send(mqttClient, "b/m/v1/user_config", message, false, 1);
        }
    }

    /**
     * QoS 0 is fire-and-forget under MQTT, with no retry if the packet is lost. That suits a
     * repeated activity ping with a fixed one-character payload.
     */
    public void sendActive(IMqttClient mqttClient) {
        send(mqttClient, "t/m/v1/user_active", "x".getBytes(), false, 0);
    }

    /**
     * Private worker for the public overload. The offline error uses CREATE_GROUP whatever the
     * group type, and the request goes at QoS 2.
     */
    private void createGroup(IMqttClient mqttClient, String title, List<String> userIds, GroupType groupType) {
        if (!ConnectionDetector.isConnected())
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.CREATE_GROUP);
        else {
            long messageId = DbManager.getInstance().getNewMqttMessageId();
            CreateGroupMessage createGroupMessage = new CreateGroupMessage(title, userIds, groupType, messageId);
            byte[] message = MessagePayloadCreator.getBytes(createGroupMessage);
            send(mqttClient, "b/m/v1/group_create", message, false, 2);
        }
    }

    /**
     * Flattens a Group into title, member ids and type. The topic and owner are not sent, so a new
     * group's topic comes back in the CREATE_GROUP reply.
     */
    public void createGroup(IMqttClient mqttClient, Group group) {
        createGroup(mqttClient, group.getTitle(), UsersHelper.getUserIds(group.getMembers()), group.getGroupType());
    }

    /**
     * The group is identified by its topic string. The DELETE_GROUP reply is applied locally by
     * handleDeleteGroup.
     */
    public void deleteGroup(IMqttClient mqttClient, String groupTopic) {
        if (!ConnectionDetector.isConnected())
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.DELETE_GROUP);
        else {
            long messageId = DbManager.getInstance().getNewMqttMessageId();
            DeleteGroupMessage deleteGroupMessage = new DeleteGroupMessage(groupTopic, messageId);
            byte[] message = MessagePayloadCreator.getBytes(deleteGroupMessage);
            send(mqttClient, "b/m/v1/group_delete", message, false, 1);
        }
    }

    /**
     * Requests the user's full group list. handleGroups treats the reply as authoritative and
     * deletes local groups that are missing from it, apart from peer groups owned by others.
     */
    public void getMyGroups(IMqttClient mqttClient) {
        send(mqttClient, "b/m/v1/group_get", "g_g".getBytes(), false, 1);
    }

    /**
     * Requests the admin peer groups. handleAdminPeerGroups reconciles the local copies against
     * the reply.
     */
    public void getMyAdminPeerGroups(IMqttClient mqttClient) {
        send(mqttClient, "b/m/v1/group_get_peer", "g_h".getBytes(), false, 1);
    }

    /**
     * The group topic is sent as groupId. Member ids replace the whole member list rather than
     * adding to it.
     */
    private void updateGroup(IMqttClient mqttClient, String groupId, String title, String ownerId, List<String> userIds) {
        if (!ConnectionDetector.isConnected())
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.UPDATE_GROUP);
        else {
            long messageId = DbManager.getInstance().getNewMqttMessageId();
            UpdateGroupMessage updateGroupMessage = new UpdateGroupMessage(groupId, title, ownerId, userIds, messageId);
            byte[] message = MessagePayloadCreator.getBytes(updateGroupMessage);
            send(mqttClient, "b/m/v1/group_update", message, false, 1);
        }
    }

    /**
     * Takes the topic, title, owner and member ids from the Group. Local state is only updated
     * once the reply is handled in handleUpdateGroup.
     */
    public void updateGroup(IMqttClient mqttClient, Group group) {
        updateGroup(mqttClient, group.getTopic(), group.getTitle(), group.getOwnerId(), UsersHelper.getUserIds(group.getMembers()));
    }

    /**
     * The reply is handled by handleRemoveMeFromGroup. That handler also processes removals of
     * other members that arrive on the same type.
     */
    public void removeMeFromGroup(IMqttClient mqttClient, String groupId) {
        if (!ConnectionDetector.isConnected())
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.REMOVE_ME_FROM_GROUP);
        else {
            long messageId = DbManager.getInstance().getNewMqttMessageId();
            RemoveMeFromGroup removeMeFromGroup = new RemoveMeFromGroup(groupId, messageId);
            byte[] message = MessagePayloadCreator.getBytes(removeMeFromGroup);
            send(mqttClient, "b/m/v1/group_remove_me", message, false, 1);
        }
    }

    /**
     * The timestamp is forwarded as given, and the request is sent even when offline.
     */
    public void getMyOpinions(IMqttClient mqttClient, long timestamp) {
        GetMyOpinionsMessage getMyOpinionsMessage = new GetMyOpinionsMessage(timestamp);
        byte[] message = MessagePayloadCreator.getBytes(getMyOpinionsMessage);
        send(mqttClient, "b/m/v1/opinion_mine", message, false, 2);
    }

    /**
     * The vote is an integer option index for the opinion identified by voteTopic. handleVote
     * stores the returned poll options.
     */
    public void sendVote(IMqttClient mqttClient, String voteTopic, int vote) {
        if (!ConnectionDetector.isConnected())
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.OPINION_VOTE);
        else {
            long messageId = DbManager.getInstance().getNewMqttMessageId();
            VoteMessage voteMessage = new VoteMessage(voteTopic, vote, messageId);
            byte[] message = MessagePayloadCreator.getBytes(voteMessage);
            send(mqttClient, "b/m/v1/opinion_vote", message, false, 2);
        }
    }

    /**
     * lastUpdate and tagIds are passed through as given. handleUsers calls this with
     * OpinionUtils.DEFAULT_REQUEST_TIMESTAMP and null tags during a resubscribe.
     */
    public void getOpinions(IMqttClient mqttClient, long lastUpdate, List<String> tagIds) {
        GetOpinionsMessage getOpinionsMessage = new GetOpinionsMessage(lastUpdate, tagIds);
        byte[] message = MessagePayloadCreator.getBytes(getOpinionsMessage);
        send(mqttClient, "b/m/v1/opinion_get", message, false, 2);
    }

    /**
     * The reply's results are stored as poll options and broadcast as JSON by
     * handleOpinionResults.
     */
    public void getOpinionResults(IMqttClient mqttClient, List<String> topics) {
        GetOpinionResultsMessage getOpinionResultsMessage = new GetOpinionResultsMessage(topics);
        byte[] message = MessagePayloadCreator.getBytes(getOpinionResultsMessage);
        send(mqttClient, "b/m/v1/opinion_results", message, false, 1);
    }

    public void getSpecificOpinions(IMqttClient mqttClient, List<String> opinionIds) {
        // The second argument is fixed at -1L here, so callers only choose the opinion ids.
        GetSpecificOpinionsMessage getSpecificOpinionsMessage = new GetSpecificOpinionsMessage(opinionIds, -1L);
        byte[] message = MessagePayloadCreator.getBytes(getSpecificOpinionsMessage);
        send(mqttClient, "b/m/v1/opinion_specific", message, false, 1);
    }

    /**
     * Search results come back through handleQueryOpinions. They are broadcast but never written
     * to the database.
     */
    public void queryOpinions(IMqttClient mqttClient, long timestamp, String query, int limit) {
        QueryOpinionsMessage queryOpinionsMessage = new QueryOpinionsMessage(timestamp, query, limit);
        byte[] message = MessagePayloadCreator.getBytes(queryOpinionsMessage);
        send(mqttClient, "b/m/v1/opinion_query", message, false, 2);
    }

    /**
     * Private worker. pinboarId is the pinboard topic. The request gets no MQTT message id and no
     * connection check.
     */
    private void allocateNotes(IMqttClient mqttClient, String pinboarId, long timestamp) {
        AllocateNotes allocateNotes = new AllocateNotes(pinboarId, timestamp);
        byte[] message = MessagePayloadCreator.getBytes(allocateNotes);
        send(mqttClient, "b/m/v1/pinboard_allocate", message, false, 2);
    }

    public void allocateNotes(IMqttClient mqttClient, String pinboarId) {
        // Callers cannot choose a timestamp. The same constant is also passed to
        // NewsManager.getNews in handleUsers.
        allocateNotes(mqttClient, pinboarId, 4102358400000000L);
    }

    /**
     * Fixed literal payload. handleMyPinboards replaces the whole pinboards table with the reply.
     */
    public void getMyPinboards(IMqttClient mqttClient) {
        send(mqttClient, "b/m/v1/pinboard_get", "p_a".getBytes(), false, 1);
    }

    /**
     * The note text travels inside a full TextMessage, with placeholder id "-1" and the pinboard
     * id as its topic. Its first timestamp is in microseconds (milliseconds times 1000, so 1,700
     * ms becomes 1,700,000), while its last time argument stays in milliseconds.
     */
    public void createNote(IMqttClient mqttClient, String pinboardId, String text, long position) {
        if (!ConnectionDetector.isConnected())
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.CREATE_NOTE);
        else {
            long messageId = DbManager.getInstance().getNewMqttMessageId();
            TextMessage textMessage = new TextMessage("-1", MyUserManager.getInstance().getClientId(), MyUserManager.getInstance().getUserId(), MyUserManager.getInstance().getUsername(), pinboardId, System.currentTimeMillis() * 1000, text, MessageStatus.SIGNED, System.currentTimeMillis(), null);
            CreateNote createNote = new CreateNote(textMessage, pinboardId, position, messageId);
            // getBytesWithExcludes is used instead of getBytes, as for every pinboard note payload
            // here. The exclusion rules are decided in MessagePayloadCreator.
            byte[] message = MessagePayloadCreator.getBytesWithExcludes(createNote);
            send(mqttClient, "t/m/v1/pinboard_note", message, false, 2);
        }
    }

    /**
     * Sends the replacement text as a new TextMessage, plus the note's timestamp and mark flag.
     * The reply comes back through handleNoteUpdated.
     */
    public void updateNote(IMqttClient mqttClient, String messageTopic, String message, long timestamp, boolean mark) {
        if (!ConnectionDetector.isConnected())
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.UPDATE_NOTE);
        else {
            long messageId = DbManager.getInstance().getNewMqttMessageId();
            TextMessage textMessage = new TextMessage("-1", MyUserManager.getInstance().getClientId(), MyUserManager.getInstance().getUserId(), MyUserManager.getInstance().getUsername(), messageTopic, System.currentTimeMillis() * 1000, message, MessageStatus.SIGNED, System.currentTimeMillis(), null);
            UpdateNote updateNote = new UpdateNote(textMessage, messageTopic, timestamp, mark, messageId);
            byte[] postMessage = MessagePayloadCreator.getBytesWithExcludes(updateNote);
            send(mqttClient, "b/m/v1/pinboard_update", postMessage, false, 2);
        }
    }

    /**
     * messageId here is the note's id. msgId is the fresh MQTT request id, so the two must not be
     * swapped. It shares the topic and the offline error type with updateNote.
     */
    public void updateNoteMark(IMqttClient mqttClient, String messageId, boolean mark) {
        if (!ConnectionDetector.isConnected())
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.UPDATE_NOTE);
        else {
            long msgId = DbManager.getInstance().getNewMqttMessageId();
            UpdateNoteMark updateNoteMark = new UpdateNoteMark(messageId, mark, msgId);
            byte[] postMessage = MessagePayloadCreator.getBytesWithExcludes(updateNoteMark);
            send(mqttClient, "b/m/v1/pinboard_update", postMessage, false, 2);
        }
    }

    /**
     * Carries only the note id, with no MQTT request id. Success is reported by handleNoteDeleted
     * reading the raw "i" field.
     */
    public void deleteNote(IMqttClient mqttClient, String messageId) {
        if (!ConnectionDetector.isConnected())
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.DELETE_NOTE);
        else {
            DeleteNote deleteNote = new DeleteNote(messageId);
            byte[] message = MessagePayloadCreator.getBytes(deleteNote);
            send(mqttClient, "b/m/v1/pinboard_delete", message, false, 1);
        }
    }

  /**
   * excludedApplicationIds and query go to the server as given. handleApplications only persists
   * the reply when the server marks it as not filtered.
   */
  public void getApplications(IMqttClient mqttClient, long timestamp, List<String> excludedApplicationIds, String query) {
        GetApplicationsMessage getApplicationsMessage = new GetApplicationsMessage(timestamp, excludedApplicationIds, query);
        byte[] message = MessagePayloadCreator.getBytes(getApplicationsMessage);
        send(mqttClient, "b/m/v1/application_get", message, false, 2);
    }

    /**
     * Fixed literal payload. handleApplicationStates clears the states table and then refills it.
     */
    public void getApplicationStates(IMqttClient mqttClient) {
        send(mqttClient, "b/m/v1/application_states", "a_r".getBytes(), false, 1);
    }

    /**
     * topic names the application and stateId the target state. handleApplicationStateUpdated then
     * resolves both locally.
     */
    public void updateApplicationState(IMqttClient mqttClient, String topic, String stateId) {
        if (!ConnectionDetector.isConnected())
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.UPDATE_APPLICATION_STATE);
        else {
            long messageId = DbManager.getInstance().getNewMqttMessageId();
            UpdateApplicationStateMessage updateApplicationStateMessage = new UpdateApplicationStateMessage(topic, stateId, messageId);
            byte[] message = MessagePayloadCreator.getBytes(updateApplicationStateMessage);
            send(mqttClient, "b/m/v1/application_update", message, false, 1);
        }
    }

    /* form requests */

    public void getMyForms(IMqttClient mqttClient) {
        // Form read requests allocate a message id but skip the connection check, as the tag and
        // group reads do. QoS 2 is used for both form lists.
        long messageId = DbManager.getInstance().getNewMqttMessageId();
        MyForms myForms = new MyForms(messageId);
        byte[] message = MessagePayloadCreator.getBytes(myForms);
        send(mqttClient, "b/m/v1/form_get", message, false, 2);
    }

    public void getMyFormRequests(IMqttClient mqttClient) {
        long messageId = DbManager.getInstance().getNewMqttMessageId();
        MyFormRequests myFormRequests = new MyFormRequests(messageId);
        byte[] message = MessagePayloadCreator.getBytes(myFormRequests);
        send(mqttClient, "b/m/v1/form_request_get", message, false, 2);
    }

    /**
     * fields is the filled-in form as a JSON object and is sent as it is. The reply's request id
     * is broadcast by handleFormRequestCreated.
     */
    public void createFormRequest(IMqttClient mqttClient, String formId, JsonObject fields) {
        if (!ConnectionDetector.isConnected())
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.CREATE_FORM_REQUEST);
        else {
            long messageId = DbManager.getInstance().getNewMqttMessageId();
            CreateFormRequest formRequest = new CreateFormRequest(formId, fields, messageId);
            byte[] message = MessagePayloadCreator.getBytes(formRequest);
            send(mqttClient, "b/m/v1/form_request_create", message, false, 2);
        }
    }

    /**
     * Changes only the state of an existing request. The new state comes back in the reply and is
     * broadcast together with the request id.
     */
    public void updateFormRequest(IMqttClient mqttClient, String requestId, FormRequestState state) {
        if (!ConnectionDetector.isConnected())
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.UPDATE_FORM_REQUEST);
        else {
            long messageId = DbManager.getInstance().getNewMqttMessageId();
            UpdateFormRequest formRequest = new UpdateFormRequest(requestId, state, messageId);
            byte[] message = MessagePayloadCreator.getBytes(formRequest);
            send(mqttClient, "b/m/v1/form_request_update", message, false, 1);
        }
    }

    public void deleteFormRequest(IMqttClient mqttClient, String requestId) {
        if (!ConnectionDetector.isConnected())
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.DELETE_FORM_REQUEST);
        else {
            long messageId = DbManager.getInstance().getNewMqttMessageId();
            DeleteFormRequest formRequest = new DeleteFormRequest(requestId, messageId);
            byte[] message = MessagePayloadCreator.getBytes(formRequest);
            send(mqttClient, "b/m/v1/form_request_delete", message, false, 2);
        }
    }

    /**
     * Unlike getMyForms, this asks for every form. Both replies are only broadcast as JSON and
     * never stored.
     */
    public void getAllForms(IMqttClient mqttClient) {
        long messageId = DbManager.getInstance().getNewMqttMessageId();
        AllForms allForms = new AllForms(messageId);
        byte[] message = MessagePayloadCreator.getBytes(allForms);
        send(mqttClient, "b/m/v1/form_get_all", message, false, 2);
    }

    /**
     * state, query and timestamp filter the request list on the server. The reply is broadcast
     * unchanged by handleAllFormRequests.
     */
    public void getAllFormRequests(IMqttClient mqttClient, FormRequestState state, String query, long timestamp) {
        long messageId = DbManager.getInstance().getNewMqttMessageId();
        AllFormRequests allFormRequests = new AllFormRequests(state, query, timestamp, messageId);
        byte[] message = MessagePayloadCreator.getBytes(allFormRequests);
        send(mqttClient, "b/m/v1/form_request_get_all", message, false, 2);
    }

    /* sites */
    public void getSites(IMqttClient mqttClient) {
        // The reply is broadcast by handleSites only when MyUserManager reports that sites are
        // enabled.
        long messageId = DbManager.getInstance().getNewMqttMessageId();
        GetSites getSites = new GetSites(messageId);
        byte[] message = MessagePayloadCreator.getBytes(getSites);
        send(mqttClient, "b/m/v1/sites_get_all", message, false, 2);
    }

    /* media */

    public void getData(IMqttClient mqttClient, String dataId) {
        // The new message id is created inline, and there is no connection check.
        GetDataMessage getDataMessage = new GetDataMessage(dataId, DbManager.getInstance().getNewMqttMessageId());
        byte[] message = MessagePayloadCreator.getBytes(getDataMessage);
        send(mqttClient, "b/m/v1/data_get", message, false, 2);
    }

    /**
     * Deletes over HTTP rather than MQTT. The result reaches the UI only as an error: a 404 or a
     * transport failure broadcasts UNKNOWN_ERROR, and every other status code is silent.
     */
    public void deleteData(Data data) {
        if (!ConnectionDetector.isConnected())
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.DELETE_DATA);
        else {
            MultipartBody body;
            // The "x" part is added only when the data belongs to a tag. Otherwise the form
            // carries just the id in "i".
            if (data.getTagId() == null) {
                body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("i", data.getId())
                        .build();
            } else {
                body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("i", data.getId())
                        .addFormDataPart("x", data.getTagId())
                        .build();
            }
            // Authenticates with HTTP Basic using MediaUtils' base64 credentials. OkHttp's
            // delete(body) sends the multipart form as the body of a DELETE request.
            Request request = new Request.Builder()
                    .url(MediaUtils.getDataDeleteUrl())
                    .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                    .delete(body)
                    .build();

            // enqueue returns at once, and OkHttp runs the callback on its own worker thread.
            // Nothing in this callback touches UI state directly; it only broadcasts.
            HttpClient.getInstance().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.DELETE_DATA);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    switch (response.code()) {
                        case 404:
                            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.DELETE_DATA);
                            break;
                        default:
                            break;
                    }
                    // The body is never read here, so the response must be closed explicitly to
                    // release the connection.
                    response.close();
                }
            });
        }
    }

    /* suggestions */

    public void createSuggestion(String subject, String suggestion) {
        // Needs both a connection and a cached suggestions token. Without a token it asks for one
        // and fails this call at once with INVALID_PARAMS, so the caller must try again after the
        // token broadcast.
        if (!ConnectionDetector.isConnected())
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.CREATE_SUGGESTION);
        else {
            String suggestionsToken = MyUserManager.getInstance().getSuggestionsToken();
            if (suggestionsToken != null) {
                // One IV is drawn per request and used for both encrypted fields. It is sent in
                // clear as "i" so the server can decrypt with the shared secret key.
                String iv = CryptoHelper.getIV();
                // Subject and suggestion are encrypted with AES-CFB under MyCompanyManager's
                // secret key. handleBrokerSecret stores a key through
                // MyCompanyManager.setSecretKey.
                MultipartBody multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("t", suggestionsToken)
                        .addFormDataPart("z", CryptoHelper.encryptWithAesCfb(iv, MyCompanyManager.getInstance().getSecretKey(), subject))
                        .addFormDataPart("x", CryptoHelper.encryptWithAesCfb(iv, MyCompanyManager.getInstance().getSecretKey(), suggestion))
                        .addFormDataPart("i", iv)
                        .build();
                Request request = new Request.Builder()
                        .url("https://suggestions.example:8041/v1/sg")
                        .post(multipartBody)
                        .build();
                HttpClient.getInstance().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.CREATE_SUGGESTION);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // On 200 the body is read as a string, which consumes and closes it under
                        // OkHttp. A 404 is mapped to INVALID_PARAMS, and any other code is
                        // ignored.
                        switch (response.code()) {
                            case 200:
                                handleSuggestionCreated(response.body().string());
                                break;
                            case 404:
                                MessageBroadcaster.broadcastError(StatusCode.INVALID_PARAMS, MessageType.CREATE_SUGGESTION);
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
            else {
                // The caller's type is passed on so that the token broadcast tells listeners which
                // operation was waiting for it.
                getSuggestionsToken(MessageType.CREATE_SUGGESTION);
                MessageBroadcaster.broadcastError(StatusCode.INVALID_PARAMS, MessageType.CREATE_SUGGESTION);
            }
        }
    }

    /**
     * Performs no connection check, unlike the other suggestion calls. Without a token it only
     * requests one and broadcasts no error.
     */
    public void getMySuggestions() {
        if (MyUserManager.getInstance().getSuggestionsToken() != null) {
            // The token goes as plain query parameter "t" on a GET. The reply is decrypted later
            // by handleMySuggestions.
            HttpUrl.Builder urlBuilder = HttpUrl.parse("https://suggestions.example:8041/v1/sg").newBuilder();
            urlBuilder.addQueryParameter("t", MyUserManager.getInstance().getSuggestionsToken());
            String url = urlBuilder.build().toString();
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            HttpClient.getInstance().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.MY_SUGGESTIONS);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    switch (response.code()) {
                        case 200:
                            handleMySuggestions(response.body().string());
                            break;
                        case 404:
                            MessageBroadcaster.broadcastError(StatusCode.INVALID_PARAMS, MessageType.MY_SUGGESTIONS);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
        else
            getSuggestionsToken(MessageType.MY_SUGGESTIONS);
    }

    /**
     * Same token and encryption pattern as createSuggestion. Here the suggestion id is encrypted
     * into "s", and success is a plain minion-response broadcast for SUGGESTION_MESSAGE.
     */
    public void sendSuggestionMessage(String suggestionId, String message) {
        if (!ConnectionDetector.isConnected())
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.SUGGESTION_MESSAGE);
        else {
            String suggestionsToken = MyUserManager.getInstance().getSuggestionsToken();
            if (suggestionsToken != null) {
                String iv = CryptoHelper.getIV();
                MultipartBody multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("t", suggestionsToken)
                        .addFormDataPart("s", CryptoHelper.encryptWithAesCfb(iv, MyCompanyManager.getInstance().getSecretKey(), suggestionId))
                        .addFormDataPart("x", CryptoHelper.encryptWithAesCfb(iv, MyCompanyManager.getInstance().getSecretKey(), message))
                        .addFormDataPart("i", iv)
                        .build();
                Request request = new Request.Builder()
                        .url("https://suggestions.example:8041/v1/sm")
                        .post(multipartBody)
                        .build();
                HttpClient.getInstance().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.SUGGESTION_MESSAGE);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        switch (response.code()) {
                            case 200:
                                MessageBroadcaster.broadcastMinionResponse(MessageType.SUGGESTION_MESSAGE);
                                break;
                            case 404:
                                MessageBroadcaster.broadcastError(StatusCode.INVALID_PARAMS, MessageType.SUGGESTION_MESSAGE);
                                break;
                            default:
                                break;
                        }
                        response.close();
                    }
                });
            }
            else {
                getSuggestionsToken(MessageType.SUGGESTION_MESSAGE);
                MessageBroadcaster.broadcastError(StatusCode.INVALID_PARAMS, MessageType.SUGGESTION_MESSAGE);
            }
        }
    }

    /**
     * Fetches a suggestion's message thread with a GET. The id and timestamp are encrypted into
     * query parameters under one IV.
     */
    public void allocateSuggestionMessages(String suggestionId, long timestamp) {
        if (!ConnectionDetector.isConnected())
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.SUGGESTION_MESSAGES);
        else {
            String suggestionsToken = MyUserManager.getInstance().getSuggestionsToken();
            if (suggestionsToken != null) {
                String iv = CryptoHelper.getIV();
                HttpUrl.Builder urlBuilder = HttpUrl.parse("https://suggestions.example:8041/v1/sm").newBuilder();
                urlBuilder.addQueryParameter("t", suggestionsToken);
                urlBuilder.addQueryParameter("s", CryptoHelper.encryptWithAesCfb(iv, MyCompanyManager.getInstance().getSecretKey(), suggestionId));
                // The timestamp is encrypted as its decimal string. For example, 1500 becomes
                // "1500" before AES-CFB is applied.
                urlBuilder.addQueryParameter("x", CryptoHelper.encryptWithAesCfb(iv, MyCompanyManager.getInstance().getSecretKey(), String.valueOf(timestamp)));
                urlBuilder.addQueryParameter("i", iv);
                String url = urlBuilder.build().toString();
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                HttpClient.getInstance().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.SUGGESTION_MESSAGES);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        switch (response.code()) {
                            case 200:
                                // The callback captures the plain suggestionId, because the
                                // request carried only the encrypted form.
                                // handleSuggestionMessages needs the plain id for its broadcast.
                                handleSuggestionMessages(suggestionId, response.body().string());
                                break;
                            case 404:
                                MessageBroadcaster.broadcastError(StatusCode.INVALID_PARAMS, MessageType.SUGGESTION_MESSAGES);
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
            else {
                getSuggestionsToken(MessageType.SUGGESTION_MESSAGES);
                MessageBroadcaster.broadcastError(StatusCode.INVALID_PARAMS, MessageType.SUGGESTION_MESSAGES);
            }
        }
    }

    /**
     * Requests a new suggestions token over HTTPS. It is called by the suggestion methods whenever
     * MyUserManager holds none.
     */
    private void getSuggestionsToken(MessageType callerMessageType) {
        // A fresh salt is drawn per request and sent in "s". The login token is hashed with it
        // using SHA-512 in "a". The anonymity pin is hashed with the user id in "p". The company
        // name is lowercased before it is sent in "c".
        String salt = CryptoHelper.getSalt();
        MultipartBody multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("s", salt)
                .addFormDataPart("a", CryptoHelper.getBase64EncodedSha512(MyUserManager.getInstance().getToken(), salt))
                .addFormDataPart("p", CryptoHelper.getBase64EncodedSha512(MyUserManager.getInstance().getAnonymityPin(), MyUserManager.getInstance().getUserId()))
                .addFormDataPart("c", MyCompanyManager.getInstance().getName().toLowerCase())
                .build();
        Request request = new Request.Builder()
                .url("https://suggestions.example:8041/v1/tm")
                .post(multipartBody)
                .build();
        HttpClient.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.SUGGESTIONS_TOKEN);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                switch (response.code()) {
                    case 200:
                        // On 200 the whole body string becomes the token in
                        // handleSuggestionsToken. callerMessageType is only forwarded in the
                        // broadcast.
                        handleSuggestionsToken(response.body().string(), callerMessageType);
                        break;
                    case 404:
                        MessageBroadcaster.broadcastError(StatusCode.INVALID_PARAMS, MessageType.SUGGESTIONS_TOKEN);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /* general */

    public void getBrokerSecret(IMqttClient mqttClient) {
        // Fixed literal payload under the "c/" prefix. The reply's key is stored only when
        // suggestions are enabled.
        send(mqttClient, "c/m/v1/broker_secret", "b_s".getBytes(), false, 1);
    }

    /**
     * Registers the device's FCM token with the server. A non-OK reply is broadcast as an error by
     * handleFCMToken, and OK is silent.
     */
    public void sendFCMToken(IMqttClient mqttClient, String fcmToken) {
        if (!ConnectionDetector.isConnected())
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.FCM_TOKEN);
        else {
            FCMTokenMessage fcmTokenMessage = new FCMTokenMessage(fcmToken);
            byte[] message = MessagePayloadCreator.getBytes(fcmTokenMessage);
            send(mqttClient, "b/m/v1/messages_set_device_token", message, false, 1);
        }
    }

    /* send pending messages */
    
    public void sendPendingMessage(IMqttClient mqttClient, CommMessage message) {
        // Resends one stored message. The id is copied into the sender id first, exactly as the
        // bulk variant does.
        Log.i("mqtt", "send signed message " + message.getId());
        message.setSenderId(message.getId());
        switch (message.getType()) {
            case TEXT:
                if (ConnectionDetector.isConnected()) {
                    ChatMessageManager.sendCommMessage(mqttClient, message);
                }
                break;
            case IMAGE:
            case VIDEO:
            case FILE:
                // The cast relies on the IMAGE, VIDEO and FILE types always being MediaMessage
                // instances.
                MediaMessage mediaMessage = (MediaMessage) message;
                // Media is only resent when it never uploaded or last failed. Uploading or
                // finished media is left alone, so calling this twice does not start a second
                // upload.
                if (mediaMessage.getDownloadStatus() == MediaDownloadStatus.NOT_UPLOADED || mediaMessage.getDownloadStatus() == MediaDownloadStatus.TRANSMISSION_FAILED) {
                    // In order: the stored message token is dropped, the status becomes UPLOADING
                    // and is saved, listeners are told (old and new id are the same), and only
                    // then does MediaManager start the upload with a null second argument.
                    DbManager.getInstance().deleteMessageTokenWithMessageId(message.getId());
                    mediaMessage.setDownloadStatus(MediaDownloadStatus.UPLOADING);
                    DbManager.getInstance().updateMessage(message);
                    MessageBroadcaster.broadcastMessageStatusChanged(message.getTopic(), message.getId(), message.getId(), false);
                    MediaManager.getInstance().sendMediaMessage(mediaMessage, null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs over every PENDING message. Text is published when connected, but media is never
     * uploaded here. Media that never uploaded is instead marked TRANSMISSION_FAILED, which makes
     * it eligible for sendPendingMessage later.
     */
    public void sendPendingMessages(IMqttClient mqttClient) {
        Log.i("mqtt", "send signed messages");
        List<CommMessage> messagesToSubmit = DbManager.getInstance().getMessagesWithStatus(MessageStatus.PENDING);
        if (messagesToSubmit.size() > 0) {
            // Reverses the order in which DbManager returns the messages, so sends go out in the
            // opposite order. An empty list skips the loop entirely.
            Collections.reverse(messagesToSubmit);
            for (CommMessage message : messagesToSubmit) {
                message.setSenderId(message.getId());
                switch (message.getType()) {
                    case TEXT:
                        if (ConnectionDetector.isConnected()) {
                            ChatMessageManager.sendCommMessage(mqttClient, message);
                        }
                        break;
                    case IMAGE:
                    case VIDEO:
                    case FILE:
                        MediaMessage mediaMessage = (MediaMessage) message;
                        // Only NOT_UPLOADED is converted here. Media already in
                        // TRANSMISSION_FAILED keeps its status and is not touched.
                        if (mediaMessage.getDownloadStatus() == MediaDownloadStatus.NOT_UPLOADED) {
                            mediaMessage.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                            DbManager.getInstance().deleteMessageTokenWithMessageId(message.getId());
                            DbManager.getInstance().updateMessage(message);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /* handle MQTT messages */


    private void handleMyTags(String messageText) {
        // Handles MY_TAGS. On OK the my-tags table is emptied and refilled with no size check, so
        // an empty reply leaves the user with no tags. Decode failures broadcast UNKNOWN_ERROR for
        // MY_TAGS.
        Gson gson = mGsonBuidler.create();
        JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
        try {
            MyTagsResponse myTagsResponse = gson.fromJson(messageBody, MyTagsResponse.class);
            if (myTagsResponse != null) {
                if (isStatusCodeOk(myTagsResponse.getStatusCode(), myTagsResponse.getType())) {
                    DbManager.getInstance().deleteMyTagsTable();
                    DbManager.getInstance().insertMyTags(myTagsResponse.getTags());
                    MessageBroadcaster.broadcastMinionResponse(myTagsResponse.getType());
                }
            }
        } catch (Exception e) {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.MY_TAGS);
        }
    }

    /**
     * Handles ALL_TAGS, even during login. It replaces the tag table, asks for my tags, and, while
     * resubscribing, continues the reload chain with the profile and full user requests.
     */
    private void handleAllTags(IMqttClient mqttClient, String messageText) {
        Gson gson = mGsonBuidler.create();
        JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
        try {
            AllTagsResponse allTagsResponse = gson.fromJson(messageBody, AllTagsResponse.class);
            if (allTagsResponse != null) {
                if (isStatusCodeOk(allTagsResponse.getStatusCode(), allTagsResponse.getType())) {
                    // Unlike handleMyTags, an empty or missing tag list leaves the existing table
                    // untouched instead of clearing it.
                    if (allTagsResponse.getTags() != null && allTagsResponse.getTags().size() > 0) {
                        DbManager.getInstance().deleteTagsTable();
                        DbManager.getInstance().insertTags(allTagsResponse.getTags());
                    }
                    // My tags are only requested outside login and info updates, so this handler
                    // does not fire its own MY_TAGS request in the middle of those flows.
                    if (!MyUserManager.getInstance().isCurrentlyLoggingIn() && !MyUserManager.getInstance().isCurrentlyUpdatingInfo())
                        getMyTags(mqttClient);
                    // The flag is not cleared here. handleUsers clears it once the user list
                    // arrives, so a second ALL_TAGS before that point would repeat these two
                    // requests.
                    if (mIsResubscribing) {
                        getUserProfile(mqttClient, MyUserManager.getInstance().getUserId());
                        getUsers(mqttClient, null);
                    }
                    MessageBroadcaster.broadcastMinionResponse(allTagsResponse.getType());
                }
            }
        } catch (Exception e) {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.ALL_TAGS);
        }
    }

    /**
     * On OK it does not apply the change locally. It re-requests my tags so that MY_TAGS refreshes
     * the table from the server's view.
     */
    private void handleTagsAdded(IMqttClient mqttClient, String messageText) {
        Gson gson = mGsonBuidler.create();
        JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
        try {
            AddTagsResponse addTagsResponse = gson.fromJson(messageBody, AddTagsResponse.class);
            if (addTagsResponse != null) {
                if (isStatusCodeOk(addTagsResponse.getStatusCode(), addTagsResponse.getType())) {
                    getMyTags(mqttClient);
                    MessageBroadcaster.broadcastMinionResponse(addTagsResponse.getType());
                }
            }
        } catch (Exception e) {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.ADD_TAGS);
        }
    }

    /**
     * Mirror of handleTagsAdded. A successful removal triggers a fresh MY_TAGS request instead of
     * a local delete.
     */
    private void handleTagsRemoved(IMqttClient mqttClient, String messageText) {
        Gson gson = mGsonBuidler.create();
        JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
        try {
            RemoveTagsResponse removeTagsResponse = gson.fromJson(messageBody, RemoveTagsResponse.class);
            if (removeTagsResponse != null) {
                if (isStatusCodeOk(removeTagsResponse.getStatusCode(), removeTagsResponse.getType())) {
                    getMyTags(mqttClient);
                    MessageBroadcaster.broadcastMinionResponse(removeTagsResponse.getType());
                }
            }
        } catch (Exception e) {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.ADD_TAGS);
        }
    }

    /**
     * Inserts the single created tag on OK and broadcasts nothing itself. In handleMessage the
     * case then falls through to handleTagUpdated, which refreshes tags, groups and pinboards.
     */
    private void handleTagCreated(String messageText) {
        Gson gson = mGsonBuidler.create();
        JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
        try {
            TagCreated tagCreated = gson.fromJson(messageBody, TagCreated.class);
            if (tagCreated != null) {
                switch (tagCreated.getStatusCode()) {
                    case OK:
                        DbManager.getInstance().insertTag(tagCreated.getTag());
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Exception e) {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.TAG_CREATED);
        }
    }

    /**
     * Re-requests all tags, the group list and the pinboards in that order. Each reply is
     * processed by its own handler, so no local state is changed here.
     */
    private void handleTagUpdated(IMqttClient mqttClient) {
        getAllTags(mqttClient);
        getMyGroups(mqttClient);
        getMyPinboards(mqttClient);
    }

    /**
     * On OK it removes everything tied to the tag, then refreshes pinboards from the server. Any
     * other status code is ignored without a broadcast.
     */
    private void handleTagDeleted(IMqttClient mqttClient, String messageText) {
        Gson gson = mGsonBuidler.create();
        JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
        try {
            TagDeleted tagDeleted = gson.fromJson(messageBody, TagDeleted.class);
            if (tagDeleted != null) {
                switch (tagDeleted.getStatusCode()) {
                    case OK:
                        // Groups carrying the tag are removed through GroupsManager first, while
                        // the tag row still exists. Then the tag matching rows and finally the tag
                        // itself are deleted.
                        GroupsManager.getInstance().deleteGroupsWithTag(tagDeleted.getTagId());
                        DbManager.getInstance().deleteTagMatching(null, tagDeleted.getTagId());
                        DbManager.getInstance().deleteTag(tagDeleted.getTagId());
                        getMyPinboards(mqttClient);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Exception e) {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.TAG_DELETED);
        }
    }

    /**
     * Same three refresh requests as handleRemovedFromTag. Membership changes are reloaded from
     * the server rather than applied from the event.
     */
    private void handleAddedToTag(IMqttClient mqttClient) {
        getMyTags(mqttClient);
        getMyGroups(mqttClient);
        getMyPinboards(mqttClient);
    }

    private void handleRemovedFromTag(IMqttClient mqttClient) {
        getMyTags(mqttClient);
        getMyGroups(mqttClient);
        getMyPinboards(mqttClient);
    }

    /**
     * Broadcasts success for CHANGE_PASSWORD only when the OK reply carries a non-negative id.
     * Non-OK codes were already broadcast by isStatusCodeOk.
     */
    private void handleChangePassword(String messageText) {
        Gson gson = mGsonBuidler.create();
        JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
        try {
            ChangePasswordResponse changePasswordResponse = gson.fromJson(messageBody, ChangePasswordResponse.class);
            if (changePasswordResponse != null) {
                if (isStatusCodeOk(changePasswordResponse.getStatusCode(), changePasswordResponse.getType())) {
                    // A negative id ends the handler with no broadcast at all.
                    if (changePasswordResponse.getId() < 0) return;
                    MessageBroadcaster.broadcastMinionResponse(changePasswordResponse.getType());
                }
            }
        } catch (Exception e) {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.CHANGE_PASSWORD);
        }
    }

    /**
     * Handles USERS. Parsing sits inside the try block, unlike most handlers, so malformed JSON is
     * also reported as UNKNOWN_ERROR. A null or empty user list changes nothing, and the
     * resubscribe flag stays set in that case.
     */
    private void handleUsers(String messageText) {
        Gson gson = mGsonBuidler.create();
        try {
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            UsersResponse usersResponse = gson.fromJson(messageBody, UsersResponse.class);
            if (usersResponse != null) {
                if (isStatusCodeOk(usersResponse.getStatusCode(), usersResponse.getType())) {
                    Log.i("users size", "size: " + (usersResponse.getUsers() == null ? 0 : usersResponse.getUsers().size()));
                    if (usersResponse.getUsers() != null && usersResponse.getUsers().size() > 0) {
                        // A null tag id marks the reply as the complete user list. Only then are
                        // local users missing from it deleted. A tag-filtered reply only adds or
                        // updates users.
                        if (usersResponse.getTagId() == null) {
                            List<User> existingUsers = DbManager.getInstance().getUsers();
                            // Compares every local user against every incoming one, for n times m
                            // id comparisons. For example, local ids {a, b} against incoming {a}
                            // deletes b.
                            for (int i = 0; i < existingUsers.size(); i++) {
                                boolean contained = false;
                                for (UserIf userIf : usersResponse.getUsers()) {
                                    if (userIf.getId().equals(existingUsers.get(i).getId())) {
                                        contained = true;
                                        break;
                                    }
                                }
                                if (!contained)
                                    DbManager.getInstance().deleteUser(existingUsers.get(i).getId());
                            }
                        }
                        List<String> userIds = new ArrayList<>();
                        for (UserIf userIf : usersResponse.getUsers()) {
                            // The incoming user objects have no image timestamp of their own, so
                            // the stored one is copied over before the insert. Otherwise the
                            // insert would replace it.
                            User user = DbManager.getInstance().getUser(userIf.getId());
                            if (user != null)
                                userIf.setImageTimestamp(user.getImageTimestamp());
                            userIds.add(userIf.getId());
                        }
                        // Users are inserted only after the ids have been collected. The broadcast
                        // then lists exactly the ids from this reply.
                        DbManager.getInstance().insertUsersIf(usersResponse.getUsers());
                        MessageBroadcaster.broadcastUsers(userIds);
                        // Final stage of the resubscribe chain. The flag is cleared before the
                        // follow-up requests are queued, so a later USERS reply does not queue
                        // them again.
                        if (mIsResubscribing) {
                            mIsResubscribing = false;
                            if (!MyUserManager.getInstance().isCurrentlyLoggingIn() && !MyUserManager.getInstance().isCurrentlyUpdatingInfo()) {
                                // Each request is passed a null client, so send routes it through
                                // MqttServiceDelegate. The broker secret is requested last.
                                getMyGroups(null);
                                getMyAdminPeerGroups(null);
                                NewsManager.getNews(null, 4102358400000000L, null);
                                getOpinions(null, OpinionUtils.DEFAULT_REQUEST_TIMESTAMP, null);
                                getMyPinboards(null);
                                getBrokerSecret(null);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.USERS);
            e.printStackTrace();
        }
    }

    /**
     * Same shape as handleChangePassword. An OK reply with a non-negative id broadcasts
     * REPORT_USER success, and a negative id returns silently.
     */
    private void handleReportUser(String messageText) {
        Gson gson = mGsonBuidler.create();
        JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
        try {
            ReportUserResponse reportUserResponse = gson.fromJson(messageBody, ReportUserResponse.class);
            if (reportUserResponse != null) {
                if (isStatusCodeOk(reportUserResponse.getStatusCode(), reportUserResponse.getType())) {
                    if (reportUserResponse.getId() < 0) return;
                    MessageBroadcaster.broadcastMinionResponse(reportUserResponse.getType());
                }
            }
        } catch (Exception e) {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.REPORT_USER);
        }
    }

    /**
     * Runs even during login, since USER_PROFILE is not gated in handleMessage. Every OK profile
     * is broadcast, and only the current user's profile is also stored.
     */
    private void handleUserProfile(String messageText) {
        Gson gson = mGsonBuidler.create();
        try {
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            UserProfileResponse userProfileResponse = gson.fromJson(messageBody, UserProfileResponse.class);
            if (userProfileResponse != null) {
                if (isStatusCodeOk(userProfileResponse.getStatusCode(), userProfileResponse.getType())) {
                    // setMyUserInfo receives the whole response. Profiles of other users are not
                    // written anywhere here.
                    if (MyUserManager.getInstance().isMyUserId(userProfileResponse.getUserId())) {
                        MyUserManager.getInstance().setMyUserInfo(userProfileResponse);
                    }
                    MessageBroadcaster.broadcastUserProfile(userProfileResponse);
                }
            }
        } catch (Exception e) {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.USER_PROFILE);
            e.printStackTrace();
        }
    }

    /**
     * Stores a user the admin created and broadcasts its id. Any stored image timestamp for that
     * id is kept, as in handleUsers.
     */
    private void handleUserCreated(String messageText) {
        Gson gson = mGsonBuidler.create();
        JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
        try {
            UserCreatedResponse userCreatedResponse = gson.fromJson(messageBody, UserCreatedResponse.class);
            if (userCreatedResponse != null) {
                if (isStatusCodeOk(userCreatedResponse.getStatusCode(), userCreatedResponse.getType())) {
                    if (userCreatedResponse.getUser() != null) {
                        User user = DbManager.getInstance().getUser(userCreatedResponse.getUser().getId());
                        if (user != null)
                            userCreatedResponse.getUser().setImageTimestamp(user.getImageTimestamp());
                    }
                    DbManager.getInstance().insertUserIf(userCreatedResponse.getUser());
                    MessageBroadcaster.broadcastUserCreated(userCreatedResponse.getUser().getId());
                }
            }
        } catch (Exception e) {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.USER_CREATED_ADMIN);
        }
    }

    /**
     * On OK with a non-negative id it returns at once. Otherwise an update to the current user
     * triggers refreshes of groups, pinboards and tags, while an update to anyone else is written
     * to the users table.
     */
    private void handleUserUpdated(IMqttClient mqttClient, String messageText) {
        Gson gson = mGsonBuidler.create();
        JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
        try {
            UserUpdatedResponse userUpdatedResponse = gson.fromJson(messageBody, UserUpdatedResponse.class);
            if (userUpdatedResponse != null) {
                if (isStatusCodeOk(userUpdatedResponse.getStatusCode(), userUpdatedResponse.getType())) {
                    if (userUpdatedResponse.getId() >= 0) return;
                    // For the current user nothing is stored locally. The three requests reload
                    // everything that the change could affect.
                    if (MyUserManager.getInstance().isMyUserId(userUpdatedResponse.getUser().getId())) {
                        getMyGroups(mqttClient);
                        getMyPinboards(mqttClient);
                        getMyTags(mqttClient);
                    } else {
                        // A user that already exists locally gets the current time as its image
                        // timestamp. A user not yet stored keeps whatever timestamp came in the
                        // reply.
                        if (userUpdatedResponse.getUser() != null) {
                            User user = DbManager.getInstance().getUser(userUpdatedResponse.getUser().getId());
                            if (user != null)
                                userUpdatedResponse.getUser().setImageTimestamp(System.currentTimeMillis());
                        }
                        DbManager.getInstance().insertUserIf(userUpdatedResponse.getUser());
                    }
                    MessageBroadcaster.broadcastUserUpdated(userUpdatedResponse.getUser().getId());
                }
            }
        } catch (Exception e) {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.USER_UPDATED_ADMIN);
        }
    }

    /**
     * Deletes the user on OK and, when the reply says so, all of that user's messages. The user
     * deletion runs first, and the broadcast comes after both.
     */
    private void handleUserDeleted(String messageText) {
        Gson gson = mGsonBuidler.create();
        JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
        try {
            UserDeletedResponse userDeletedResponse = gson.fromJson(messageBody, UserDeletedResponse.class);
            if (userDeletedResponse != null) {
                if (isStatusCodeOk(userDeletedResponse.getStatusCode(), userDeletedResponse.getType())) {
                    DbManager.getInstance().deleteUser(userDeletedResponse.getUserId());
                    if (userDeletedResponse.isDeleteAllMessages())
                        DbManager.getInstance().deleteMessagesOfUser(userDeletedResponse.getUserId());
                    MessageBroadcaster.broadcastUserDeleted(userDeletedResponse.getUserId());
                }
            }
        } catch (Exception e) {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.USER_DELETED_ADMIN);
        }
    }

    /**
     * Reads the raw "u" field of the body rather than a typed model. A user that is stored locally
     * gets the current time as image timestamp and is rewritten. Any exception is swallowed
     * without a broadcast.
     */
    private void handleUserImageUpdated(String messageText) {
        JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
        try {
            String userId = messageBody.getAsJsonObject().get("u").getAsString();
            if (userId != null) {
                User user = DbManager.getInstance().getUser(userId);
                if (user != null) {
                    user.setImageTimestamp(System.currentTimeMillis());
                    DbManager.getInstance().insertUser(user);
                    MessageBroadcaster.broadcastUserUpdated(userId);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Handles USER_CONFIG, even during login. The body is decoded first as UserConfigResponse, and
     * then as UserConfigJsonValueResponse if Gson rejects the first shape.
     */
    private void handleUserConfig(String messageText) {
        Gson gson = mGsonBuidler.create();
        try {
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            // The inner try only catches JsonSyntaxException. It can come from the first fromJson
            // or from reading the value as a CustomLink list, and both send the body to the
            // fallback model.
            try {
                UserConfigResponse userConfigResponse = gson.fromJson(messageBody, UserConfigResponse.class);
                if (userConfigResponse != null) {
                    if (isStatusCodeOk(userConfigResponse.getStatusCode(), userConfigResponse.getType())) {
                        if (userConfigResponse.getValue() != null) {
                            // An anonymous TypeToken subclass keeps the generic List<CustomLink>
                            // type, which Gson needs to build CustomLink elements instead of
                            // generic maps.
                            Type listType = new TypeToken<List<CustomLink>>() {
                            }.getType();
                            List<CustomLink> customLinks = gson.fromJson(userConfigResponse.getValue(), listType);
                            DbManager.getInstance().deleteCustomLinksTable();
                            DbManager.getInstance().insertCustomLinks(customLinks);
                            MessageBroadcaster.broadcastMinionResponse(MessageType.USER_CONFIG);
                        }
                    }
                }
            } catch (JsonSyntaxException e) {
                // The fallback only clears the custom links table and broadcasts success. No links
                // are inserted on this path. Exceptions thrown here go to the outer catch.
                UserConfigJsonValueResponse userConfigJsonValueResponse = gson.fromJson(messageBody, UserConfigJsonValueResponse.class);
                if (userConfigJsonValueResponse != null) {
                    if (isStatusCodeOk(userConfigJsonValueResponse.getStatusCode(), userConfigJsonValueResponse.getType()) && userConfigJsonValueResponse.getValue() != null) {
                        DbManager.getInstance().deleteCustomLinksTable();
                        MessageBroadcaster.broadcastMinionResponse(MessageType.USER_CONFIG);
                    }
                }
            }
        }
        catch (Exception e) {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.USER_CONFIG);
            e.printStackTrace();
        }
    }



    /**
     * Handles CREATE_GROUP and CREATE_GROUP_ADMIN only while chats are enabled. There is no
     * try/catch here, so decoding errors propagate to handleMessage's caller. Each group type has
     * its own filter before the local group is created or rebuilt.
     */
    private void handleCreateGroup(String messageText) {
        if (MyUserManager.getInstance().areChatsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            CreateGroupResponse createGroupResponse = gson.fromJson(messageBody, CreateGroupResponse.class);
            if (createGroupResponse != null) {
                if (isStatusCodeOk(createGroupResponse.getStatusCode(), createGroupResponse.getType())) {
                    // TAG and PEER share one branch. USER and ONE_ON_ONE take their members from
                    // different response fields, and any other type is ignored.
                    switch (createGroupResponse.getGroupType()) {
                        case TAG:
                        case PEER:
                            // Tag and peer groups are applied only when the id is negative and a
                            // tag is present. Otherwise the method returns before touching the
                            // database.
                            if (createGroupResponse.getId() >= 0 || createGroupResponse.getTag() == null) return;
                            // The topic decides between creating the group and rebuilding it. A
                            // rebuild keeps the last message fields, the message count and the
                            // mute flag from the stored group.
                            Group existingGroup = DbManager.getInstance().getGroup(createGroupResponse.getTopic());
                            if (existingGroup == null) {
                                // The last message timestamp is in microseconds (milliseconds
                                // times 1000), the same unit the admin message gets at 1789. The
                                // count starts at 0.
                                Group group = new Group(createGroupResponse.getTopic(), createGroupResponse.getTitle(), null, createGroupResponse.getOwnerId(),
                                        createGroupResponse.getGroupType(), TagsHelper.getTag(createGroupResponse.getTag()), String.format(MyApplication.getContext().getString(R.string.new_group_created), createGroupResponse.getTitle()),
                                        MyUserManager.getInstance().getUsername(), System.currentTimeMillis() * 1000, 0,  -1, null, false, createGroupResponse.getCustomFields());
                                GroupsManager.getInstance().subscribeToGroup(group);
                                GroupsManager.getInstance().insertGroup(group);
                                // The admin message is inserted with timestamp 0. Its timestamp is
                                // set afterwards only on the in-memory copy, so setLatestMessage
                                // sees the current time while the stored row keeps 0.
                                AdminCommMessage newGroupCreatedMessage = AdminCommMessage.createNewGroupCreatedMessage(group.getTopic(), MyUserManager.getInstance().getClientId(), MyUserManager.getInstance().getUserId(), MyUserManager.getInstance().getUsername(), String.format(MyApplication.getContext().getString(R.string.new_group_created), group.getTitle()), MessageStatus.DELIVERED, 0, null, null);
                                DbManager.getInstance().insertMessage(newGroupCreatedMessage);
                                newGroupCreatedMessage.setTimestamp(System.currentTimeMillis() * 1000);
                                GroupsManager.getInstance().setLatestMessage(newGroupCreatedMessage);
                                MessageBroadcaster.broadcastGroupCreated(group.getTopic());
                            } else {
                                // Replaces the stored group with a fresh object built from the
                                // reply. The subscription and admin message steps are skipped
                                // because the group already existed.
                                Group group = new Group(createGroupResponse.getTopic(), createGroupResponse.getTitle(), null, createGroupResponse.getOwnerId(),
                                        createGroupResponse.getGroupType(), TagsHelper.getTag(createGroupResponse.getTag()), existingGroup.getLastMessage(),
                                        existingGroup.getLastMessageUsername(), existingGroup.getLastMessageTimestamp(), existingGroup.getMessageCount(), System.currentTimeMillis(), null, existingGroup.isMuted(), createGroupResponse.getCustomFields());
                                GroupsManager.getInstance().insertGroup(group);
                                MessageBroadcaster.broadcastGroupUpdated(group.getTopic());
                            }
                            break;
                        case USER:
                            // own echo of a group this user created is ignored
                            if (createGroupResponse.getId() >= 0 && MyUserManager.getInstance().isMyUserId(createGroupResponse.getOwnerId()))
                                return;
                            // Members that UsersHelper cannot resolve are dropped. If none
                            // resolve, the whole event is ignored.
                            List<User> users = UsersHelper.getUsers(createGroupResponse.getMembers());
                            if (users.size() > 0) {
                                Group existingUserGroup = DbManager.getInstance().getGroup(createGroupResponse.getTopic());
                                if (existingUserGroup == null) {
                                    Group group = new Group(createGroupResponse.getTopic(), createGroupResponse.getTitle(), users, createGroupResponse.getOwnerId(),
                                            createGroupResponse.getGroupType(), null, String.format(MyApplication.getContext().getString(R.string.new_group_created), createGroupResponse.getTitle()),
                                            MyUserManager.getInstance().getUsername(), System.currentTimeMillis() * 1000, 0, -1, null, false, createGroupResponse.getCustomFields());
                                    GroupsManager.getInstance().subscribeToGroup(group);
                                    GroupsManager.getInstance().insertGroup(group);
                                    AdminCommMessage newGroupCreatedMessage = AdminCommMessage.createNewGroupCreatedMessage(group.getTopic(), MyUserManager.getInstance().getClientId(), MyUserManager.getInstance().getUserId(), MyUserManager.getInstance().getUsername(), String.format(MyApplication.getContext().getString(R.string.new_group_created), group.getTitle()), MessageStatus.DELIVERED, 0, null, null);
                                    DbManager.getInstance().insertMessage(newGroupCreatedMessage);
                                    newGroupCreatedMessage.setTimestamp(System.currentTimeMillis() * 1000);
                                    GroupsManager.getInstance().setLatestMessage(newGroupCreatedMessage);
                                    MessageBroadcaster.broadcastGroupCreated(group.getTopic());
                                } else {
                                    // The old row is removed before the new one is inserted.
                                    // existingUserGroup still holds the old values that are passed
                                    // to insertUpdateMessages below.
                                    DbManager.getInstance().deleteGroup(existingUserGroup.getTopic(), false);
                                    Group group = new Group(createGroupResponse.getTopic(), createGroupResponse.getTitle(), users, createGroupResponse.getOwnerId(),
                                            createGroupResponse.getGroupType(), null, existingUserGroup.getLastMessage(), existingUserGroup.getLastMessageUsername(),
                                            existingUserGroup.getLastMessageTimestamp(), existingUserGroup.getMessageCount(), System.currentTimeMillis(), null, existingUserGroup.isMuted(), createGroupResponse.getCustomFields());
                                    GroupsManager.getInstance().insertGroup(group);
                                    // Gets the group as it was before the change, plus the new
                                    // title, member ids and owner. This lets GroupsHelper base its
                                    // update messages on the old state.
                                    GroupsHelper.insertUpdateMessages(existingUserGroup, createGroupResponse.getTitle(), createGroupResponse.getMembers(), createGroupResponse.getOwnerId());
                                    MessageBroadcaster.broadcastGroupUpdated(group.getTopic());
                                }
                            }
                            break;
                        // Uses the fixed members instead of the regular ones, and also stores them
                        // serialized as JSON with a plain Gson.
                        case ONE_ON_ONE:
                            if (createGroupResponse.getId() >= 0 && MyUserManager.getInstance().isMyUserId(createGroupResponse.getOwnerId()))
                                return;
                            List<User> oneOnOneUsers = UsersHelper.getUsers(createGroupResponse.getFixedMembers());
                            if (oneOnOneUsers.size() > 0) {
                                Group existingOneOnOneUserGroup = DbManager.getInstance().getGroup(createGroupResponse.getTopic());
                                if (existingOneOnOneUserGroup == null) {
                                    // A new one-on-one group starts with no last message and
                                    // timestamp -1. Its admin message is inserted but, unlike the
                                    // other branches, is not set as the latest message.
                                    Group group = new Group(createGroupResponse.getTopic(), createGroupResponse.getTitle(), oneOnOneUsers, createGroupResponse.getOwnerId(),
                                            createGroupResponse.getGroupType(), null, null, MyUserManager.getInstance().getUsername(), -1, 0, -1, new Gson().toJson(createGroupResponse.getFixedMembers()), false, createGroupResponse.getCustomFields());
                                    // The title is recomputed from the finished group by
                                    // GroupsHelper, replacing the title that the reply sent.
                                    group.setTitle(GroupsHelper.setGroupTitle(group));
                                    GroupsManager.getInstance().subscribeToGroup(group);
                                    GroupsManager.getInstance().insertGroup(group);
                                    AdminCommMessage newGroupCreatedMessage = AdminCommMessage.createNewGroupCreatedMessage(group.getTopic(), MyUserManager.getInstance().getClientId(), MyUserManager.getInstance().getUserId(), MyUserManager.getInstance().getUsername(), String.format(MyApplication.getContext().getString(R.string.new_group_created), group.getTitle()), MessageStatus.DELIVERED, 0, null, null);
                                    DbManager.getInstance().insertMessage(newGroupCreatedMessage);
                                    MessageBroadcaster.broadcastGroupCreated(group.getTopic());
                                } else {
                                    DbManager.getInstance().deleteGroup(existingOneOnOneUserGroup.getTopic(), false);
                                    Group group = new Group(createGroupResponse.getTopic(), createGroupResponse.getTitle(), oneOnOneUsers, createGroupResponse.getOwnerId(),
                                            createGroupResponse.getGroupType(), null, existingOneOnOneUserGroup.getLastMessage(), existingOneOnOneUserGroup.getLastMessageUsername(),
                                            existingOneOnOneUserGroup.getLastMessageTimestamp(), existingOneOnOneUserGroup.getMessageCount(), System.currentTimeMillis(), new Gson().toJson(createGroupResponse.getFixedMembers()), existingOneOnOneUserGroup.isMuted(), createGroupResponse.getCustomFields());
                                    group.setTitle(GroupsHelper.setGroupTitle(group));
                                    GroupsManager.getInstance().insertGroup(group);
                                    MessageBroadcaster.broadcastGroupUpdated(group.getTopic());
                                }
                            }
                    }
                }
            }
        }
    }

    /**
     * Applies a title and custom-field change to a stored group. Only OK replies with a negative
     * id are applied, and unknown topics are ignored.
     */
    private void handleUpdateGroup(String messageText) {
        if (MyUserManager.getInstance().areChatsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            UpdateGroupResponse updateGroupResponse = gson.fromJson(messageBody, UpdateGroupResponse.class);
            if (updateGroupResponse != null) {
                if (isStatusCodeOk(updateGroupResponse.getStatusCode(), updateGroupResponse.getType())) {
                    if (updateGroupResponse.getId() >= 0) return;
                    Group existingGroup = DbManager.getInstance().getGroup(updateGroupResponse.getTopic());
                    if (existingGroup != null) {
                        // The reply's title is set first because GroupsHelper.setGroupTitle reads
                        // the group. The second call then replaces it with the helper's result.
                        existingGroup.setTitle(updateGroupResponse.getTitle());
                        existingGroup.setTitle(GroupsHelper.setGroupTitle(existingGroup));
                        existingGroup.setCustomFields(updateGroupResponse.getCustomFields());
                        GroupsManager.getInstance().insertGroup(existingGroup);
                        MessageBroadcaster.broadcastGroupUpdated(existingGroup.getTopic());
                    }
                }
            }
        }
    }

    /**
     * Deletes the stored group through GroupsManager and broadcasts its topic and title. An
     * unknown topic, or a null one, does nothing.
     */
    private void handleDeleteGroup(String messageText) {
        if (MyUserManager.getInstance().areChatsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            DeleteGroupResponse deleteGroupResponse = gson.fromJson(messageBody, DeleteGroupResponse.class);
            if (deleteGroupResponse != null) {
                if (isStatusCodeOk(deleteGroupResponse.getStatusCode(), deleteGroupResponse.getType())) {
                    String deletedGroupId = deleteGroupResponse.getTopic();
                    if (deletedGroupId != null) {
                        Group existingGroup = DbManager.getInstance().getGroup(deletedGroupId);
                        if (existingGroup != null) {
                            // A non-negative id on a group owned by the current user returns
                            // without deleting.
                            if (deleteGroupResponse.getId() >= 0 && MyUserManager.getInstance().isMyUserId(existingGroup.getOwnerId()))
                                return;
                            GroupsManager.getInstance().deleteGroup(deletedGroupId);
                            MessageBroadcaster.broadcastGroupDeleted(existingGroup.getTopic(), existingGroup.getTitle());
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles CREATE_PEER_GROUP while chats are enabled. Only the PEER type is acted on, with the
     * same negative-id and non-null-tag filter as handleCreateGroup.
     */
    private void handleCreatePeerGroup(String messageText) {
        if (MyUserManager.getInstance().areChatsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            CreateGroupResponse createGroupResponse = gson.fromJson(messageBody, CreateGroupResponse.class);
            if (createGroupResponse != null) {
                if (isStatusCodeOk(createGroupResponse.getStatusCode(), createGroupResponse.getType())) {
                    switch (createGroupResponse.getGroupType()) {
                        case PEER:
                            if (createGroupResponse.getId() >= 0 || createGroupResponse.getTag() == null) return;
                            Group existingPeerGroup = DbManager.getInstance().getGroup(createGroupResponse.getTopic());
                            if (existingPeerGroup == null) {
                                // Members are loaded from DbManager by the reply's member ids, and
                                // the type is forced to PEER. A new peer group's last message
                                // timestamp starts at -1.
                                Group group = new Group(createGroupResponse.getTopic(), createGroupResponse.getTitle(), DbManager.getInstance().getUsers(createGroupResponse.getMembers()), createGroupResponse.getOwnerId(),
                                        GroupType.PEER, TagsHelper.getTag(createGroupResponse.getTag()), String.format(MyApplication.getContext().getString(R.string.new_group_created), createGroupResponse.getTitle()),
                                        MyUserManager.getInstance().getUsername(), -1, 0, System.currentTimeMillis(), null, false, createGroupResponse.getCustomFields());
                                // Subscribes by topic string before the group row is inserted.
                                GroupsManager.getInstance().subscribeToGroup(createGroupResponse.getTopic());
                                GroupsManager.getInstance().insertGroup(group);
                                AdminCommMessage newGroupCreatedMessage = AdminCommMessage.createNewGroupCreatedMessage(group.getTopic(), MyUserManager.getInstance().getClientId(), MyUserManager.getInstance().getUserId(), MyUserManager.getInstance().getUsername(), String.format(MyApplication.getContext().getString(R.string.new_group_created), group.getTitle()), MessageStatus.DELIVERED, 0, null, null);
                                DbManager.getInstance().insertMessage(newGroupCreatedMessage);
                                MessageBroadcaster.broadcastGroupCreated(group.getTopic());
                            } else {
                                Group group = new Group(createGroupResponse.getTopic(), createGroupResponse.getTitle(), DbManager.getInstance().getUsers(createGroupResponse.getMembers()), createGroupResponse.getOwnerId(),
                                        GroupType.PEER, TagsHelper.getTag(createGroupResponse.getTag()), existingPeerGroup.getLastMessage(), existingPeerGroup.getLastMessageUsername(), existingPeerGroup.getLastMessageTimestamp(), existingPeerGroup.getMessageCount(), System.currentTimeMillis(), null, existingPeerGroup.isMuted(), createGroupResponse.getCustomFields());
                                GroupsManager.getInstance().insertGroup(group);
                                MessageBroadcaster.broadcastGroupUpdated(group.getTopic());
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Admin variant of peer group creation. The group is keyed by peer group id, and a new one is
     * subscribed on every detail topic.
     */
    private void handleCreatePeerGroupAdmin(String messageText) {
        if (MyUserManager.getInstance().areChatsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            CreatePeerGroupAdminResponse createPeerGroupAdminResponse = gson.fromJson(messageBody, CreatePeerGroupAdminResponse.class);
            if (createPeerGroupAdminResponse != null) {
                if (isStatusCodeOk(createPeerGroupAdminResponse.getStatusCode(), createPeerGroupAdminResponse.getType())) {
                    switch (createPeerGroupAdminResponse.getGroupType()) {
                        case PEER:
                            if (createPeerGroupAdminResponse.getId() >= 0 || createPeerGroupAdminResponse.getTag() == null) return;
                            // The existence check uses getGroup with the peer group id. That
                            // decides between insertAdminPeerGroup and updateAdminPeerGroup.
                            Group existingPeerGroup = DbManager.getInstance().getGroup(createPeerGroupAdminResponse.getPeerGroupId());
                            if (existingPeerGroup == null) {
                                GroupsManager.getInstance().insertAdminPeerGroup(createPeerGroupAdminResponse);
                                // Each detail carries its own topic, so one admin peer group can
                                // mean several subscriptions.
                                for (AdminPeerGroupDetail detail : createPeerGroupAdminResponse.getDetails()) {
                                    GroupsManager.getInstance().subscribeToGroup(detail.getTopic());
                                }
                                MessageBroadcaster.broadcastGroupCreated(createPeerGroupAdminResponse.getPeerGroupId());
                            } else {
                                GroupsManager.getInstance().updateAdminPeerGroup(createPeerGroupAdminResponse, existingPeerGroup);
                                MessageBroadcaster.broadcastGroupUpdated(createPeerGroupAdminResponse.getPeerGroupId());
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds a stored peer group from the reply when the id is negative. The topic, owner, tag,
     * last message fields and mute flag are kept.
     */
    private void handleUpdatePeerGroup(String messageText) {
        if (MyUserManager.getInstance().areChatsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            UpdatePeerGroupResponse updatePeerGroupResponse = gson.fromJson(messageBody, UpdatePeerGroupResponse.class);
            if (updatePeerGroupResponse != null) {
                if (isStatusCodeOk(updatePeerGroupResponse.getStatusCode(), updatePeerGroupResponse.getType())) {
                    if (updatePeerGroupResponse.getId() >= 0) return;
                    Group existingGroup = DbManager.getInstance().getGroup(updatePeerGroupResponse.getTopic());
                    if (existingGroup != null) {
                        // The member list is replaced by the users matching the reply's admin ids,
                        // loaded from the database.
                        Group peerGroup = new Group(existingGroup.getTopic(), updatePeerGroupResponse.getTitle(), DbManager.getInstance().getUsers(updatePeerGroupResponse.getAdminIds()), existingGroup.getOwnerId(),
                                GroupType.PEER, existingGroup.getTag(), existingGroup.getLastMessage(), existingGroup.getLastMessageUsername(), existingGroup.getLastMessageTimestamp(), existingGroup.getMessageCount(), System.currentTimeMillis(), null, existingGroup.isMuted(), updatePeerGroupResponse.getCustomFields());
                        GroupsManager.getInstance().insertGroup(peerGroup);
                        MessageBroadcaster.broadcastGroupUpdated(existingGroup.getTopic());
                    }
                }
            }
        }
    }

    /**
     * Updates an admin peer group looked up with getAdminPeerGroup. A non-negative id, or an
     * unknown peer group, leaves the database unchanged.
     */
    private void handleUpdatePeerGroupAdmin(String messageText) {
        if (MyUserManager.getInstance().areChatsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            UpdatePeerGroupAdminResponse updatePeerGroupAdminResponse = gson.fromJson(messageBody, UpdatePeerGroupAdminResponse.class);
            if (updatePeerGroupAdminResponse != null) {
                if (isStatusCodeOk(updatePeerGroupAdminResponse.getStatusCode(), updatePeerGroupAdminResponse.getType())) {
                    if (updatePeerGroupAdminResponse.getId() >= 0) return;
                    PeerGroup existingPeerGroup = DbManager.getInstance().getAdminPeerGroup(updatePeerGroupAdminResponse.getPeerGroupId());
                    if (existingPeerGroup != null) {
                        GroupsManager.getInstance().updateAdminPeerGroup(updatePeerGroupAdminResponse, existingPeerGroup);
                        MessageBroadcaster.broadcastGroupUpdated(existingPeerGroup.getTopic());
                    }
                }
            }
        }
    }

    /**
     * Deletes an admin peer group on OK whenever it exists locally. There is no id sign check
     * here, unlike the other peer group handlers.
     */
    private void handleDeletePeerGroupAdmin(String messageText) {
        if (MyUserManager.getInstance().areChatsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            DeletePeerGroupResponse deletePeerGroupResponse = gson.fromJson(messageBody, DeletePeerGroupResponse.class);
            if (deletePeerGroupResponse != null) {
                if (isStatusCodeOk(deletePeerGroupResponse.getStatusCode(), deletePeerGroupResponse.getType())) {
                    String deletedPeerGroupId = deletePeerGroupResponse.getPeerGroupId();
                    if (deletedPeerGroupId != null) {
                        PeerGroup existingPeerGroup = DbManager.getInstance().getAdminPeerGroup(deletedPeerGroupId);
                        if (existingPeerGroup != null) {
                            GroupsManager.getInstance().deleteAdminPeerGroup(deletedPeerGroupId);
                            MessageBroadcaster.broadcastGroupDeleted(existingPeerGroup.getTopic(), existingPeerGroup.getTitle());
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles the local groups with the server list in three passes: drop stale groups, fix
     * changed types and collect new ones, then insert the new ones with their latest messages.
     * Afterwards it calls resubscribe and broadcasts only the newly inserted topics.
     */
    private void handleGroups(IMqttClient mqttClient, String messageText) {
        if (MyUserManager.getInstance().areChatsEnabled()) {
            try {
                Gson gson = mGsonBuidler.create();
                JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
                GroupsResponse groupsResponse = gson.fromJson(messageBody, GroupsResponse.class);
                if (groupsResponse != null) {
                    if (isStatusCodeOk(groupsResponse.getStatusCode(), groupsResponse.getType())) {
                        // This log line dereferences the group list, so a reply without groups
                        // ends in the catch and is reported as a GROUPS error.
                        Log.i("groups size", "size: " + groupsResponse.getGroups().size());

                        List<Group> existingGroups = DbManager.getInstance().getGroups();
                        for (int i = 0; i < existingGroups.size(); i++) {
                            // Peer groups owned by someone else are excluded from deletion,
                            // because this list does not carry them. Every other stored group that
                            // is missing from the reply is deleted and unsubscribed.
                            if (existingGroups.get(i).getGroupType() != GroupType.PEER || MyUserManager.getInstance().isMyUserId(existingGroups.get(i).getOwnerId())) {
                                String existingGroupTopic = existingGroups.get(i).getTopic();
                                boolean contained = false;
                                for (GroupIf group : groupsResponse.getGroups()) {
                                    if (group.getTopic().equals(existingGroupTopic)) {
                                        contained = true;
                                        break;
                                    }
                                }
                                // deleteGroup is passed true here, while the create handlers pass
                                // false when they rebuild a group. Unsubscribing follows the row
                                // deletion.
                                if (!contained) {
                                    DbManager.getInstance().deleteGroup(existingGroups.get(i).getTopic(), true);
                                    GroupsManager.getInstance().unsubscribeFromGroup(existingGroups.get(i).getTopic());
                                }
                            }
                        }

                        // Groups that already exist are never reinserted. Only their type is
                        // corrected, so local fields such as the last message survive.
                        List<GroupIf> groupsToInsert = new ArrayList<>();
                        for (GroupIf group : groupsResponse.getGroups()) {
                            boolean found = false;
                            String groupTopic = group.getTopic();
                            for (int i = 0; i < existingGroups.size(); i++) {
                                if (groupTopic.equals(existingGroups.get(i).getTopic())) {
                                    // A type change is written straight through
                                    // DbManager.insertGroup without a broadcast.
                                    if (group.getGroupType() != existingGroups.get(i).getGroupType()) {
                                        existingGroups.get(i).setGroupType(group.getGroupType());
                                        DbManager.getInstance().insertGroup(existingGroups.get(i));
                                    }
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                // New groups without the downloadable-data key get it set to true.
                                // When custom fields exist but lack the key, a new object holding
                                // only that key takes their place.
                                if (group.getCustomFields() == null || group.getCustomFields().get(CompanySettings.Groups.CustomFields.DOWNLOADABLE_DATA_KEY) == null) {
                                    JsonObject customFields = new JsonObject();
                                    customFields.addProperty(CompanySettings.Groups.CustomFields.DOWNLOADABLE_DATA_KEY, true);
                                    group.setCustomFields(customFields);
                                }
                                // The title comes from GroupsHelper instead of the server value,
                                // as in the one-on-one create path.
                                group.setTitle(GroupsHelper.setGroupTitle(group));
                                groupsToInsert.add(group);
                            }
                        }

                        if (groupsToInsert.size() > 0) {
                            GroupsManager.getInstance().insertGroupsIf(groupsToInsert);
                            for (GroupIf groupIf : groupsToInsert) {
                                // All four group types get the same treatment. A latest message is
                                // applied only when both it and its text are present.
                                switch (groupIf.getGroupType()) {
                                    case TAG:
                                    case PEER:
                                    case USER:
                                    case ONE_ON_ONE:
                                        if (groupIf.getLatestMessage() != null && groupIf.getLatestMessage().getMessage() != null)
                                            GroupsManager.getInstance().setLatestMessage(groupIf.getLatestMessage());
                                        break;
                                }
                            }
                        }

                        // Runs after every OK reply, even one with no new groups.
                        MyUserManager.getInstance().resubscribe();

                        MessageBroadcaster.broadcastGroupsReceived(GroupsHelper.getTopics(groupsToInsert));
                    }
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.GROUPS);
                e.printStackTrace();
            }
        }
    }

    /**
     * Same reconcile pattern for admin peer groups, keyed by peer group id. Existing ones are
     * updated in place from the reply, and only new ones are inserted and subscribed.
     */
    private void handleAdminPeerGroups(IMqttClient mqttClient, String messageText) {
        if (MyUserManager.getInstance().areChatsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            try {
                AdminPeerGroupsResponse adminPeerGroupsResponse = gson.fromJson(messageBody, AdminPeerGroupsResponse.class);
                if (adminPeerGroupsResponse != null) {
                    if (isStatusCodeOk(adminPeerGroupsResponse.getStatusCode(), adminPeerGroupsResponse.getType())) {
                        Log.i("peer groups size", "size: " + adminPeerGroupsResponse.getGroups().size());

                        // The stale pass also shrinks this list, so the matching pass only
                        // compares against peer groups that survived.
                        List<PeerGroup> existingPeerGroups = DbManager.getInstance().getAdminPeerGroups();
                        for (int i = 0; i < existingPeerGroups.size(); i++) {
                            String existingPeerGroupId = existingPeerGroups.get(i).getPeerGroupId();
                            boolean contained = false;
                            for (AdminPeerGroupIf group : adminPeerGroupsResponse.getGroups()) {
                                if (group.getPeerGroupId().equals(existingPeerGroupId)) {
                                    contained = true;
                                    break;
                                }
                            }
                            if (!contained) {
                                GroupsManager.getInstance().deleteAdminPeerGroup(existingPeerGroupId);
                                // Removing index i shifts later entries left, so i is decremented
                                // to recheck the same index. For example, with [A, B, C] and A
                                // stale, A is removed at i=0, i becomes -1, the loop makes it 0,
                                // and B is checked next.
                                existingPeerGroups.remove(i);
                                i--;
                            }
                        }

                        List<AdminPeerGroupIf> groupsToInsert = new ArrayList<>();
                        for (AdminPeerGroupIf group : adminPeerGroupsResponse.getGroups()) {
                            boolean found = false;
                            String groupPeerGroupId = group.getPeerGroupId();
                            for (int i = 0; i < existingPeerGroups.size(); i++) {
                                if (groupPeerGroupId.equals(existingPeerGroups.get(i).getPeerGroupId())) {
                                    // A changed type is written through DbManager.insertGroup
                                    // before the full update below.
                                    if (group.getGroupType() != existingPeerGroups.get(i).getGroupType()) {
                                        existingPeerGroups.get(i).setGroupType(group.getGroupType());
                                        DbManager.getInstance().insertGroup(existingPeerGroups.get(i));
                                    }
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                groupsToInsert.add(group);
                            }
                            else {
                                // Matched peer groups are reloaded from the database and updated
                                // from the reply every time, whether or not their type changed.
                                PeerGroup peerGroup = DbManager.getInstance().getAdminPeerGroup(group.getPeerGroupId());
                                GroupsManager.getInstance().updateAdminPeerGroup(group, peerGroup);
                            }
                        }

                        // Latest messages and topics are collected per detail. The subscription is
                        // done once for all topics, and only when at least one exists.
                        if (groupsToInsert.size() > 0) {
                            List<String> topics = new ArrayList<>();
                            GroupsManager.getInstance().insertAdminPeerGroupsIf(groupsToInsert);
                            for (AdminPeerGroupIf adminPeerGroupIf : groupsToInsert) {
                                for (AdminPeerGroupDetail adminPeerGroupDetail : adminPeerGroupIf.getDetails()) {
                                    topics.add(adminPeerGroupDetail.getTopic());
                                    if (adminPeerGroupDetail.getLatestMessage() != null && adminPeerGroupDetail.getLatestMessage().getMessage() != null)
                                        GroupsManager.getInstance().setLatestMessage(adminPeerGroupDetail.getLatestMessage());
                                }
                            }
                            if (topics.size() > 0)
                                GroupsManager.getInstance().subscribeToGroupTopics(topics);
                        }

                        // Broadcasts only the topics of newly inserted admin peer groups. Updated
                        // ones are not listed.
                        MessageBroadcaster.broadcastAdminPeerGroupsReceived(GroupsHelper.getAdminPeerGroupTopics(groupsToInsert));
                    }
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.GROUPS);
                e.printStackTrace();
            }
        }
    }

    /**
     * Called for PEER_GROUP_IMAGE from non-minion senders. It stores only a new image timestamp of
     * the current time on the group named in the body. Errors are swallowed.
     */
    public void handlePeerGroupImageUpdated(String messageText) {
        if (MyUserManager.getInstance().areChatsEnabled()) {
            try {
                Gson gson = mGsonBuidler.create();
                JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
                ChangePeerGroupImage changePeerGroupImage = gson.fromJson(messageBody, ChangePeerGroupImage.class);
                if (changePeerGroupImage != null && changePeerGroupImage.getTopic() != null) {
                    Group existingGroup = DbManager.getInstance().getGroup(changePeerGroupImage.getTopic());
                    if (existingGroup != null) {
                        existingGroup.setImageTimestamp(System.currentTimeMillis());
                        DbManager.getInstance().insertGroup(existingGroup);
                        MessageBroadcaster.broadcastGroupUpdated(changePeerGroupImage.getTopic());
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * One reply type covers two cases. If the removed member is the current user, the whole group
     * is deleted. Otherwise only that member is removed, and a local admin message records it.
     */
    private void handleRemoveMeFromGroup(String messageText) {
        if (MyUserManager.getInstance().areChatsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            RemoveMeFromGroupResponse removeMeFromGroupResponse = gson.fromJson(messageBody, RemoveMeFromGroupResponse.class);
            if (removeMeFromGroupResponse != null) {
                if (isStatusCodeOk(removeMeFromGroupResponse.getStatusCode(), removeMeFromGroupResponse.getType())) {
                    if (removeMeFromGroupResponse.getMemberId() != null) {
                        if (MyUserManager.getInstance().isMyUserId(removeMeFromGroupResponse.getMemberId())) {
                            Group group = DbManager.getInstance().getGroup(removeMeFromGroupResponse.getTopic());
                            if (group != null) {
                                GroupsManager.getInstance().deleteGroup(group.getTopic());
                                MessageBroadcaster.broadcastGroupDeleted(group.getTopic(), group.getTitle());
                            }
                        } else {
                            // The user is read before the association is deleted, so the message
                            // can name them. If no user is stored, the raw member id is used as
                            // the name.
                            User user = DbManager.getInstance().getUser(removeMeFromGroupResponse.getMemberId());
                            DbManager.getInstance().deleteGroupUserAssoc(removeMeFromGroupResponse.getTopic(), removeMeFromGroupResponse.getMemberId());
                            NotificationsManager.getInstance().incrementGroupNotification(removeMeFromGroupResponse.getTopic());
                            // The message text is the name followed by a space and the localized
                            // suffix, for example "Alex " plus the removed_from_group_others
                            // string.
                            String userName = user == null ? removeMeFromGroupResponse.getMemberId() : user.getName();
                            String message = MyApplication.getContext().getString(R.string.removed_from_group_others);
                            AdminCommMessage removedFromGroupMessage = AdminCommMessage.createNewMessage(removeMeFromGroupResponse.getTopic(), MyUserManager.getInstance().getClientId(), MyUserManager.getInstance().getUserId(),
                                    MyUserManager.getInstance().getUsername(), userName + " " + message, MessageStatus.DELIVERED, 0, AdminMessageType.GROUP_USER_REMOVE, removeMeFromGroupResponse.getMemberId());
                            // insertMessage returns the stored message id. The same id goes to
                            // both broadcasts, so listeners can find the new admin message.
                            String messageId = DbManager.getInstance().insertMessage(removedFromGroupMessage);
                            List<String> removedUsers = new ArrayList<>();
                            removedUsers.add(removeMeFromGroupResponse.getMemberId());
                            MessageBroadcaster.broadcastRemovedUserFromGroup(removeMeFromGroupResponse.getTopic(), false, removedUsers, messageId);
                            MessageBroadcaster.broadcastReceivedMessage(messageId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles GROUP_IMAGE from a chat topic, where the topic itself identifies the group. Only the
     * image timestamp changes, and a null or unknown topic is ignored.
     */
    public void handleGroupImageUpdated(String topic) {
        if (MyUserManager.getInstance().areChatsEnabled()) {
            if (topic != null) {
                try {
                    Group existingGroup = DbManager.getInstance().getGroup(topic);
                    if (existingGroup != null) {
                        existingGroup.setImageTimestamp(System.currentTimeMillis());
                        DbManager.getInstance().insertGroup(existingGroup);
                        MessageBroadcaster.broadcastGroupUpdated(topic);
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Stores and broadcasts the user's own opinions while opinions are enabled. The broadcast is
     * the reply list serialized with the adapter-aware Gson.
     */
    private void handleMyOpinions(String messageText) {
        if (MyUserManager.getInstance().areOpinionsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            try {
                GetMyOpinionsResponse getMyOpinionsResponse = gson.fromJson(messageBody, GetMyOpinionsResponse.class);
                if (getMyOpinionsResponse != null) {
                    if (isStatusCodeOk(getMyOpinionsResponse.getStatusCode(), getMyOpinionsResponse.getType())) {
                        DbManager.getInstance().insertOpinionsIf(getMyOpinionsResponse.getOpinions());
                        MessageBroadcaster.broadcastMyOpinions(gson.toJson(getMyOpinionsResponse.getOpinions()));
                    }
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.MY_OPINIONS);
            }
        }
    }

    /**
     * Applies a vote result when the id is negative. The reply's poll options are stored under the
     * opinion topic and broadcast as JSON.
     */
    private void handleVote(String messageText) {
        if (MyUserManager.getInstance().areOpinionsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            try {
                VoteResponse voteResponse = gson.fromJson(messageBody, VoteResponse.class);
                if (voteResponse != null) {
                    if (isStatusCodeOk(voteResponse.getStatusCode(), voteResponse.getType())) {
                        if (voteResponse.getId() >= 0) return;
                        DbManager.getInstance().insertPollOptions(voteResponse.getTopic(), voteResponse.getPollOptions());
                        MessageBroadcaster.broadcastVote(voteResponse.getTopic(), gson.toJson(voteResponse.getPollOptions()));
                    }
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.OPINION_VOTE);
            }
        }
    }

    /**
     * Stores the opinions, stores each vote of 0 or higher, then reloads the same topics from the
     * database so that the broadcast reflects merged local state. For example, a vote of 2 is
     * stored and a vote of -1 is skipped.
     */
    private void handleOpinions(String messageText) {
        if (MyUserManager.getInstance().areOpinionsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            try {
                OpinionsResponse opinionsResponse = gson.fromJson(messageBody, OpinionsResponse.class);
                if (opinionsResponse != null) {
                    if (isStatusCodeOk(opinionsResponse.getStatusCode(), opinionsResponse.getType())) {
                        List<OpinionIf> opinions = opinionsResponse.getOpinions();
                        DbManager.getInstance().insertOpinionsIf(opinions);
                        List<String> topics = new ArrayList<>();
                        for (OpinionIf opinionIf : opinions) {
                            if (opinionIf.getVote() >= 0)
                                DbManager.getInstance().insertVote(opinionIf.getTopic(), opinionIf.getVote());
                            topics.add(opinionIf.getTopic());
                        }
                        // The reload comes after both inserts. Collections.sort then uses
                        // Opinion's natural ordering before serialization.
                        List<Opinion> opinionsToSend = DbManager.getInstance().getOpinions(topics);
                        Collections.sort(opinionsToSend);
                        MessageBroadcaster.broadcastOpinions(gson.toJson(opinionsToSend));
                    }
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.OPINIONS);
            }
        }
    }

    /**
     * Poll results for several opinions are written together and broadcast as the reply's result
     * list.
     */
    private void handleOpinionResults(String messageText) {
        if (MyUserManager.getInstance().areOpinionsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            try {
                OpinionResultsResponse opinionResultsResponse = gson.fromJson(messageBody, OpinionResultsResponse.class);
                if (opinionResultsResponse != null) {
                    if (isStatusCodeOk(opinionResultsResponse.getStatusCode(), opinionResultsResponse.getType())) {
                        DbManager.getInstance().insertPollOptions(opinionResultsResponse.getResults());
                        MessageBroadcaster.broadcastOpinionResults(gson.toJson(opinionResultsResponse.getResults()));
                    }
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.OPINION_RESULTS);
            }
        }
    }

    /**
     * Same store, vote, reload and sort sequence as handleOpinions. The result goes to the
     * specific-opinions broadcast.
     */
    private void handleSpecificOpinions(String messageText) {
        if (MyUserManager.getInstance().areOpinionsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            try {
                SpecificOpinionsResponse specificOpinionsResponse = gson.fromJson(messageBody, SpecificOpinionsResponse.class);
                if (specificOpinionsResponse != null) {
                    if (isStatusCodeOk(specificOpinionsResponse.getStatusCode(), specificOpinionsResponse.getType())) {
                        List<OpinionIf> opinions = specificOpinionsResponse.getOpinions();
                        DbManager.getInstance().insertOpinionsIf(opinions);
                        List<String> topics = new ArrayList<>();
                        for (OpinionIf opinionIf : opinions) {
                            if (opinionIf.getVote() >= 0)
                                DbManager.getInstance().insertVote(opinionIf.getTopic(), opinionIf.getVote());
                            topics.add(opinionIf.getTopic());
                        }
                        List<Opinion> opinionsToSend = DbManager.getInstance().getOpinions(topics);
                        Collections.sort(opinionsToSend);
                        MessageBroadcaster.broadcastSpecificOpinions(gson.toJson(opinionsToSend));
                    }
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.SPECIFIC_OPINIONS);
            }
        }
    }

    /**
     * Search results are turned into Opinion objects in memory and never stored. Each gets the
     * current time and the NOT_DOWNLOADED media status.
     */
    private void handleQueryOpinions(String messageText) {
        if (MyUserManager.getInstance().areOpinionsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            try {
                QueryOpinionsResponse queryOpinionsResponse = gson.fromJson(messageBody, QueryOpinionsResponse.class);
                if (queryOpinionsResponse != null) {
                    if (isStatusCodeOk(queryOpinionsResponse.getStatusCode(), queryOpinionsResponse.getType())) {
                        List<OpinionIf> opinionIfs = queryOpinionsResponse.getOpinions();
                        List<Opinion> opinions = new ArrayList<>();
                        for (OpinionIf opinionIf : opinionIfs) {
                            opinions.add(new Opinion(opinionIf.getTopic(), opinionIf.getTitle(), opinionIf.getText(), opinionIf.getPollType(),
                                    TagsHelper.getTags(opinionIf.getTags(), true), opinionIf.getMedia(), opinionIf.getPollOptions(), opinionIf.getCreator(), opinionIf.getCreatorName(),
                                    opinionIf.getPublishTimestamp(), opinionIf.getCommentsCount(), opinionIf.isPush(), opinionIf.isBoardActive(), System.currentTimeMillis(), opinionIf.getVote(), MediaDownloadStatus.NOT_DOWNLOADED));
                        }
                        Collections.sort(opinions);
                        MessageBroadcaster.broadcastQueryOpinions(gson.toJson(opinions));
                    }
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.QUERY_OPINIONS);
            }
        }
    }

    /**
     * The stored opinion is read before the insert. This lets the handler tell a new opinion from
     * a re-sent one, and only a new opinion adds a notification and a published broadcast.
     */
    private void handleOpinionPublished(String messageText) {
        if (MyUserManager.getInstance().areOpinionsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            try {
                OpinionIf opinionIf = gson.fromJson(messageBody, OpinionIf.class);
                if (opinionIf != null) {
                    Opinion opinion = DbManager.getInstance().getOpinionWithTopic(opinionIf.getTopic());
                    DbManager.getInstance().insertOpinionIf(opinionIf);
                    if (opinion == null) {
                        NotificationsManager.getInstance().addNotification(NotificationsManager.OPINIONS_INDEX);
                        MessageBroadcaster.broadcastOpinionPublished(opinionIf.getTopic());
                    }
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.OPINION);
            }
        }
    }

    /**
     * Updates only the comment count of the stored opinion and broadcasts topic and count. There
     * is no status check.
     */
    private void handleOpinionEavesdropper(String messageText) {
        if (MyUserManager.getInstance().areOpinionsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            try {
                OpinionEavesdropperMessage opinionEavesdropperMessage = gson.fromJson(messageBody, OpinionEavesdropperMessage.class);
                if (opinionEavesdropperMessage != null) {
                    Opinion opinion = DbManager.getInstance().getOpinionWithTopic(opinionEavesdropperMessage.getTopic());
                    opinion.setCommentsCount(opinionEavesdropperMessage.getCount());
                    DbManager.getInstance().insertOpinion(opinion);
                    MessageBroadcaster.broadcastOpinionEavesdropper(opinionEavesdropperMessage.getTopic(), opinionEavesdropperMessage.getCount());
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.OPINION_EAVESDROPPER);
            }
        }
    }

    /**
     * Unlike most handlers here, this one returns on a negative id. Only non-negative ids store
     * the chosen option as the vote.
     */
    private void handleAlreadyVoted(String messageText) {
        if (MyUserManager.getInstance().areOpinionsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            try {
                AlreadyVoted alreadyVoted = gson.fromJson(messageBody, AlreadyVoted.class);
                if (alreadyVoted != null) {
                    if (isStatusCodeOk(alreadyVoted.getStatusCode(), alreadyVoted.getType())) {
                        if (alreadyVoted.getId() < 0) return;
                        DbManager.getInstance().insertVote(alreadyVoted.getTopic(), alreadyVoted.getOption());
                        MessageBroadcaster.broadcastAlreadyVoted(alreadyVoted.getTopic(), alreadyVoted.getOption());
                    }
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.ALREADY_VOTED);
            }
        }
    }

    /**
     * Reads the raw "p" field as the opinion topic, deletes it and broadcasts the deletion. There
     * is no status code check.
     */
    private void handleOpinionDeleted(String messageText) {
        if (MyUserManager.getInstance().areOpinionsEnabled()) {
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            try {
                String topic = messageBody.getAsJsonObject().get("p").getAsString();
                if (topic != null) {
                    DbManager.getInstance().deleteOpinion(topic);
                    MessageBroadcaster.broadcastOpinionDeleted(topic);
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.OPINION_DELETE);
            }
        }
    }

    /**
     * Inserts a pinboard built from the reply's topic id, title and tags when pinboards are
     * enabled, the status is OK and the id is negative.
     */
    private void handleCreatePinboard(String messageText) {
        if (MyUserManager.getInstance().arePinboardsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            CreatePinboard createPinboardResponse = gson.fromJson(messageBody, CreatePinboard.class);
            if (createPinboardResponse != null) {
                if (isStatusCodeOk(createPinboardResponse.getStatusCode(), createPinboardResponse.getType())) {
                    if (createPinboardResponse.getId() >= 0) return;
                    PinboardIf pinboardIf = new PinboardIf(createPinboardResponse.getTopicId(), createPinboardResponse.getTitle(), createPinboardResponse.getTags());
                    DbManager.getInstance().insertPinboard(pinboardIf);
                    MessageBroadcaster.broadcastPinboardCreated(pinboardIf.getId());
                }
            }
        }
    }

    /**
     * The stored pinboard is read before the replacement is written. A pinboard that was unknown
     * is still inserted, but no update is broadcast for it.
     */
    private void handleUpdatePinboard(String messageText) {
        if (MyUserManager.getInstance().arePinboardsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            UpdatePinboard updatePinboardResponse = gson.fromJson(messageBody, UpdatePinboard.class);
            if (updatePinboardResponse != null) {
                if (isStatusCodeOk(updatePinboardResponse.getStatusCode(), updatePinboardResponse.getType())) {
                    if (updatePinboardResponse.getId() >= 0) return;
                    Pinboard existingPinboard = DbManager.getInstance().getPinboard(updatePinboardResponse.getTopicId());
                    DbManager.getInstance().insertPinboard(new PinboardIf(updatePinboardResponse.getTopicId(), updatePinboardResponse.getTitle(), updatePinboardResponse.getTags()));
                    if (existingPinboard != null)
                        MessageBroadcaster.broadcastPinboardUpdated(existingPinboard.getId());
                }
            }
        }
    }

    /**
     * The id sign is checked only after the pinboard is found locally. The stored title is
     * broadcast along with the deleted id.
     */
    private void handleDeletePinboard(String messageText) {
        if (MyUserManager.getInstance().arePinboardsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            DeletePinboard deletePinboardResponse = gson.fromJson(messageBody, DeletePinboard.class);
            if (deletePinboardResponse != null) {
                if (isStatusCodeOk(deletePinboardResponse.getStatusCode(), deletePinboardResponse.getType())) {
                    String deletedPinboardId = deletePinboardResponse.getTopicId();
                    if (deletedPinboardId != null) {
                        Pinboard existingPinboard = DbManager.getInstance().getPinboard(deletedPinboardId);
                        if (existingPinboard != null) {
                            if (deletePinboardResponse.getId() >= 0) return;
                            DbManager.getInstance().deletePinboard(deletedPinboardId);
                            MessageBroadcaster.broadcastPinboardDeleted(deletedPinboardId, existingPinboard.getTitle());
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the note list for one pinboard. Each author's stored image timestamp is copied onto
     * the note before sorting and broadcasting. There is no status check or database write.
     */
    private void handleNotesAllocator(String messageText) {
        if (MyUserManager.getInstance().arePinboardsEnabled()) {
            try {
                Gson gson = mGsonBuidler.create();
                JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
                AllocateNotesResponse allocateNotesResponse = gson.fromJson(messageBody, AllocateNotesResponse.class);
                if (allocateNotesResponse != null) {
                    List<Note> notes = allocateNotesResponse.getNotes();
                    for (Note note : notes) {
                        User user = DbManager.getInstance().getUser(note.getUserId());
                        if (user != null)
                            note.setUserImgTimestamp(user.getImageTimestamp());
                    }
                    Collections.sort(notes);
                    MessageBroadcaster.broadcastNotesAllocation(allocateNotesResponse.getPinboardId(), gson.toJson(notes));
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.ALLOCATE_NOTES);
            }
        }
    }

    /**
     * Replaces the whole pinboards table with the reply without a status check. The list is sorted
     * in place after the insert, so only the broadcast order is affected.
     */
    private void handleMyPinboards(String messageText) {
        if (MyUserManager.getInstance().arePinboardsEnabled()) {
            try {
                Gson gson = mGsonBuidler.create();
                JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
                MyPinboardsResponse myPinboardsResponse = gson.fromJson(messageBody, MyPinboardsResponse.class);
                if (myPinboardsResponse != null) {
                    DbManager.getInstance().deletePinboardsTable();
                    List<PinboardIf> pinboards = myPinboardsResponse.getPinboards();
                    DbManager.getInstance().insertPinboardsIf(pinboards);
                    Collections.sort(pinboards);
                    MessageBroadcaster.broadcastMyPinboards(gson.toJson(pinboards));
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.MY_PINBOARDS);
            }
        }
    }

    /**
     * On OK with a negative id, a note from another user adds a pinboard notification, and the
     * whole reply is broadcast as JSON. A non-OK code is read again from the raw "s" field for the
     * error broadcast.
     */
    private void handleNoteCreated(String messageText) {
        if (MyUserManager.getInstance().arePinboardsEnabled()) {
            try {
                Gson gson = mGsonBuidler.create();
                JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
                CreateNoteResponse createNoteResponse = gson.fromJson(messageBody, CreateNoteResponse.class);
                switch (createNoteResponse.getStatusCode()) {
                    case OK:
                        if (createNoteResponse.getId() >= 0) return;
                        if (!MyUserManager.getInstance().isMyUserId(createNoteResponse.getUserId()))
                            NotificationsManager.getInstance().addNotification(NotificationsManager.PINBOARDS_INDEX);
                        MessageBroadcaster.broadcastNoteCreated(gson.toJson(createNoteResponse));
                        break;
                    default:
                        MessageBroadcaster.broadcastError(StatusCode.fromInteger(messageBody.getAsJsonObject().get("s").getAsInt()), MessageType.CREATE_NOTE);
                        break;
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.CREATE_NOTE);
            }
        }
    }

    /**
     * Works on the raw JSON. On OK it broadcasts the new text from "x" with the note id from "i";
     * other codes are broadcast as UPDATE_NOTE errors.
     */
    private void handleNoteUpdated(String messageText) {
        if (MyUserManager.getInstance().arePinboardsEnabled()) {
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            try {
                switch (StatusCode.fromInteger(messageBody.getAsJsonObject().get("s").getAsInt())) {
                    case OK:
                        String messageId = messageBody.getAsJsonObject().get("i").getAsString();
                        MessageBroadcaster.broadcastNoteUpdated(messageBody.getAsJsonObject().get("x").getAsString(), messageId);
                        break;
                    default:
                        MessageBroadcaster.broadcastError(StatusCode.fromInteger(messageBody.getAsJsonObject().get("s").getAsInt()), MessageType.UPDATE_NOTE);
                        break;
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.UPDATE_NOTE);
            }
        }
    }

    /**
     * Raw-field variant like handleNoteUpdated. On OK only the note id from "i" is broadcast.
     */
    private void handleNoteDeleted(String messageText) {
        if (MyUserManager.getInstance().arePinboardsEnabled()) {
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            try {
                switch (StatusCode.fromInteger(messageBody.getAsJsonObject().get("s").getAsInt())) {
                    case OK:
                        MessageBroadcaster.broadcastNoteDeleted(messageBody.getAsJsonObject().get("i").getAsString());
                        break;
                    default:
                        MessageBroadcaster.broadcastError(StatusCode.fromInteger(messageBody.getAsJsonObject().get("s").getAsInt()), MessageType.DELETE_NOTE);
                        break;
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.DELETE_NOTE);
            }
        }
    }

    /**
     * The HTTP body is JSON holding an IV in "i" and ciphertext in "s". It is decrypted with the
     * company secret key, and the plaintext is broadcast unchanged. A null decryption result is
     * ignored silently.
     */
    private void handleMySuggestions(String messageText) {
        if (MyUserManager.getInstance().areSuggestionsEnabled()) {
            try {
                String iv = new JsonParser().parse(messageText).getAsJsonObject().get("i").getAsString();
                String decryptedString = CryptoHelper.decryptWithAesCfb(iv, MyCompanyManager.getInstance().getSecretKey(), new JsonParser().parse(messageText).getAsJsonObject().get("s").getAsString());
                if (decryptedString != null) {
                    MessageBroadcaster.broadcastSuggestions(decryptedString);
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.MY_SUGGESTIONS);
            }
        }
    }

    /**
     * The body is parsed directly, not from an "m" field, since it comes from HTTP rather than
     * MQTT. Only the new suggestion id is broadcast.
     */
    private void handleSuggestionCreated(String messageText) {
        if (MyUserManager.getInstance().areSuggestionsEnabled()) {
            Gson gson = mGsonBuidler.create();
            try {
                CreateSuggestionResponse createSuggestionResponse = gson.fromJson(messageText, CreateSuggestionResponse.class);
                if (createSuggestionResponse != null) {
                    MessageBroadcaster.broadcastSuggestionCreated(createSuggestionResponse.getSuggestionId());
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.CREATE_SUGGESTION);
            }
        }
    }

    /**
     * Decrypts the "m" ciphertext with the IV in "i". The plaintext is parsed as a list of
     * CommMessageWrapper, each inner message gets its wrapper's metadata, and the messages are
     * stored. The count is broadcast even when it is zero.
     */
    private void handleSuggestionMessages(String suggestionId, String messageText) {
        if (MyUserManager.getInstance().areSuggestionsEnabled()) {
            Gson gson = mGsonBuidler.create();
            try {
                String iv = new JsonParser().parse(messageText).getAsJsonObject().get("i").getAsString();
                String decryptedString = CryptoHelper.decryptWithAesCfb(iv, MyCompanyManager.getInstance().getSecretKey(), new JsonParser().parse(messageText).getAsJsonObject().get("m").getAsString());
                if (decryptedString != null) {
                    Type listType = new TypeToken<List<CommMessageWrapper>>() {
                    }.getType();
                    // Uses the registered CommMessageWrapperAdapter. The TypeToken keeps the
                    // element type for the list.
                    List<CommMessageWrapper> messages = gson.fromJson(decryptedString, listType);
                    List<CommMessage> convertedMessages = new ArrayList<>();
                    for (int i = 0; i < messages.size(); i++) {
                        // The instanceof test is false for null entries, so null elements in the
                        // parsed list are skipped.
                        if (messages.get(i) instanceof CommMessageWrapper) {
                            CommMessage convertedMessage = messages.get(i).getMessage();
                            convertedMessage.setTimestamp(messages.get(i).getTimestamp());
                            convertedMessage.setClientId(messages.get(i).getClientId());
                            convertedMessage.setUserId(messages.get(i).getUserId());
                            // A missing username becomes an empty string, so the message never
                            // gets a null display name.
                            if (messages.get(i).getUsername() == null)
                                messages.get(i).setUsername("");
                            convertedMessage.setDisplayName(messages.get(i).getUsername());
                            convertedMessage.setTopic(messages.get(i).getTopic());
                            convertedMessage.setId(messages.get(i).getId());
                            convertedMessages.add(convertedMessage);
                        }
                    }
                    if (convertedMessages.size() > 0) {
                        DbManager.getInstance().insertMessages(convertedMessages);
                    }
                    MessageBroadcaster.broadcastChatAllocation(suggestionId, convertedMessages.size());
                }
                else {
                    MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.SUGGESTION_MESSAGES);
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.SUGGESTION_MESSAGES);
            }
        }
    }

    /**
     * The raw response body is stored as the token without parsing. The broadcast carries the type
     * of the operation that asked for it.
     */
    private void handleSuggestionsToken(String messageText, MessageType type) {
        if (MyUserManager.getInstance().areSuggestionsEnabled() && messageText != null) {
            MyUserManager.getInstance().setSuggestionsToken(messageText);
            MessageBroadcaster.broadcastSuggestionsToken(type);
        }
    }

    /**
     * Persists the application list only when the reply is unfiltered, so filtered search results
     * do not overwrite stored applications. Both kinds are broadcast.
     */
    private void handleApplications(String messageText) {
        if (MyUserManager.getInstance().areApplicationsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            try {
                GetApplicationsResponse getApplicationsResponse = gson.fromJson(messageBody, GetApplicationsResponse.class);
                if (getApplicationsResponse != null) {
                    if (isStatusCodeOk(getApplicationsResponse.getStatusCode(), getApplicationsResponse.getType())) {
                        if (!getApplicationsResponse.isFiltered())
                            DbManager.getInstance().insertApplicationsIf(getApplicationsResponse.getApplications());
                        MessageBroadcaster.broadcastGetApplications(gson.toJson(getApplicationsResponse.getApplications()));
                    }
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.APPLICATIONS);
            }
        }
    }

    /**
     * Reads the stored application before the insert. A notification and a created broadcast
     * follow only when the topic was not stored yet.
     */
    private void handleApplicationCreated(String messageText) {
        if (MyUserManager.getInstance().areApplicationsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            try {
                CreateApplication createApplication = gson.fromJson(messageBody, CreateApplication.class);
                if (createApplication != null) {
                    Application application = DbManager.getInstance().getApplicationWithTopic(createApplication.getApplication().getTopic());
                    DbManager.getInstance().insertApplicationIf(createApplication.getApplication());
                    if (application == null) {
                        NotificationsManager.getInstance().addNotification(NotificationsManager.APPLICATIONS_INDEX);
                        MessageBroadcaster.broadcastApplicationCreated(createApplication.getApplication().getTopic());
                    }
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.CREATE_APPLICATION);
            }
        }
    }

    /**
     * Reads the raw "p" field as the application topic, deletes it and broadcasts the topic,
     * without a status check.
     */
    private void handleApplicationDeleted(String messageText) {
        if (MyUserManager.getInstance().areApplicationsEnabled()) {
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            try {
                String topic = messageBody.getAsJsonObject().get("p").getAsString();
                if (topic != null) {
                    DbManager.getInstance().deleteApplication(topic);
                    MessageBroadcaster.broadcastApplicationDeleted(topic);
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.DELETE_APPLICATION);
            }
        }
    }

    /**
     * Overwrites the stored application with the reply and broadcasts its topic, without a status
     * or id check.
     */
    private void handleApplicationUpdated(String messageText) {
        if (MyUserManager.getInstance().areApplicationsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            try {
                UpdateApplication updateApplication = gson.fromJson(messageBody, UpdateApplication.class);
                if (updateApplication != null) {
                    DbManager.getInstance().insertApplicationIf(updateApplication.getApplication());
                    MessageBroadcaster.broadcastApplicationUpdated(updateApplication.getApplication().getTopic());
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.UPDATE_APPLICATION);
            }
        }
    }

    /**
     * Runs even during login and regardless of the applications setting. On OK the states table is
     * cleared before refilling, so an empty state list leaves it empty.
     */
    private void handleApplicationStates(String messageText) {
        Gson gson = mGsonBuidler.create();
        JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
        try {
            ApplicationStates applicationStatesResponse = gson.fromJson(messageBody, ApplicationStates.class);
            if (applicationStatesResponse != null) {
                if (isStatusCodeOk(applicationStatesResponse.getStatusCode(), applicationStatesResponse.getType())) {
                    DbManager.getInstance().deleteApplicationStatesTable();
                    if (applicationStatesResponse.getStates() != null && applicationStatesResponse.getStates().size() > 0)
                        DbManager.getInstance().insertApplicationStates(applicationStatesResponse.getStates());
                    MessageBroadcaster.broadcastMinionResponse(applicationStatesResponse.getType());
                }
            }
        } catch (Exception e) {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.GET_APPLICATION_STATES);
        }
    }

    /**
     * Inserts one state on OK with no broadcast. It runs whether or not applications are enabled.
     */
    private void handleApplicationStateCreated(String messageText) {
        Gson gson = mGsonBuidler.create();
        JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
        try {
            CreateApplicationState createApplicationState = gson.fromJson(messageBody, CreateApplicationState.class);
            if (createApplicationState != null) {
                switch (createApplicationState.getStatusCode()) {
                    case OK:
                        DbManager.getInstance().insertApplicationState(createApplicationState.getState());
                        break;
                }
            }
        }
        catch (Exception e) {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.CREATE_APPLICATION_STATE);
        }
    }

    /**
     * Deletes one state by id on OK with no broadcast, and with no check of the applications
     * setting.
     */
    private void handleApplicationStateDeleted(String messageText) {
        Gson gson = mGsonBuidler.create();
        JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
        try {
            DeleteApplicationState deleteApplicationState = gson.fromJson(messageBody, DeleteApplicationState.class);
            if (deleteApplicationState != null) {
                switch (deleteApplicationState.getStatusCode()) {
                    case OK:
                        DbManager.getInstance().deleteApplicationState(deleteApplicationState.getStateId());
                        break;
                }
            }
        }
        catch (Exception e) {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.DELETE_APPLICATION_STATE);
        }
    }

    /**
     * Checks the id before the status. Only an id of exactly -1 continues, so a non-OK reply with
     * any other id produces no error broadcast at all.
     */
    private void handleApplicationStateUpdated(String messageText) {
        if (MyUserManager.getInstance().areApplicationsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            try {
                UpdateApplicationStateResponse updateApplicationStateResponse = gson.fromJson(messageBody, UpdateApplicationStateResponse.class);
                if (updateApplicationStateResponse != null) {
                    if (updateApplicationStateResponse.getId() != -1) return;
                    if (isStatusCodeOk(updateApplicationStateResponse.getStatusCode(), updateApplicationStateResponse.getType())) {
                        Application existingApplication = DbManager.getInstance().getApplicationWithTopic(updateApplicationStateResponse.getTopic());
                        // The state is resolved from the local states table by its id. If either
                        // the application or the state is unknown, nothing changes.
                        ApplicationState existingState = DbManager.getInstance().getApplicationState(updateApplicationStateResponse.getState());
                        if (existingApplication != null && existingState != null) {
                            existingApplication.setState(existingState);
                            DbManager.getInstance().insertApplication(existingApplication);
                            MessageBroadcaster.broadcastApplicationUpdated(updateApplicationStateResponse.getTopic());
                        }
                    }
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.UPDATE_APPLICATION_STATE);
            }
        }
    }

    /**
     * Sorts the data entries by their natural order and broadcasts them as JSON without storing
     * them or checking the status.
     */
    private void handleData(String messageText) {
        Gson gson = mGsonBuidler.create();
        JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
        try {
            GetDataResponse getDataResponse = gson.fromJson(messageBody, GetDataResponse.class);
            if (getDataResponse != null) {
                List<Data> data = getDataResponse.getData();
                Collections.sort(data);
                MessageBroadcaster.broadcastData(gson.toJson(data));
            }
        } catch (Exception e) {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.ALLOCATE_NOTES);
        }
    }

    /**
     * Works on the raw JSON. On OK it broadcasts only when the "d" field is negative, passing the
     * message id, the optional tag id and the group topic.
     */
    private void handleDataCreated(String messageText) {
        JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
        try {
            switch (StatusCode.fromInteger(messageBody.getAsJsonObject().get("s").getAsInt())) {
                case OK:
                    if (messageBody.getAsJsonObject().get("d").getAsLong() < 0) {
                        String messageId = messageBody.getAsJsonObject().get("i").getAsString();
                        // A JSON null in "x" becomes a Java null tag id instead of failing in
                        // getAsString.
                        String tagId = !messageBody.getAsJsonObject().get("x").isJsonNull() ? messageBody.getAsJsonObject().get("x").getAsString() : null;
                        String groupTopic = messageBody.getAsJsonObject().get("c").getAsString();
                        MessageBroadcaster.broadcastDataCreated(messageId, tagId, groupTopic);
                    }
                    break;
                default:
                    MessageBroadcaster.broadcastError(StatusCode.fromInteger(messageBody.getAsJsonObject().get("s").getAsInt()), MessageType.CREATE_DATA);
                    break;
            }
        } catch (Exception e) {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.CREATE_DATA);
        }
    }

    /**
     * Raw-field twin of handleDataCreated without the "d" check. Every OK reply broadcasts the id
     * and the optional tag id.
     */
    private void handleDataDeleted(String messageText) {
        JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
        try {
            switch (StatusCode.fromInteger(messageBody.getAsJsonObject().get("s").getAsInt())) {
                case OK:
                    String messageId = messageBody.getAsJsonObject().get("i").getAsString();
                    String tagId = !messageBody.getAsJsonObject().get("x").isJsonNull() ? messageBody.getAsJsonObject().get("x").getAsString() : null;
                    MessageBroadcaster.broadcastDataDeleted(messageId, tagId);
                    break;
                default:
                    MessageBroadcaster.broadcastError(StatusCode.fromInteger(messageBody.getAsJsonObject().get("s").getAsInt()), MessageType.DELETE_DATA);
                    break;
            }
        } catch (Exception e) {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.DELETE_DATA);
        }
    }

    /**
     * Stores a non-null token through MyUserManager and broadcasts the reply's type. There is no
     * status check.
     */
    private void handleToken(String messageText) {
        Gson gson = mGsonBuidler.create();
        JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
        try {
            TokenResponseMessage tokenResponseMessage = gson.fromJson(messageBody, TokenResponseMessage.class);
            if (tokenResponseMessage != null) {
                if (tokenResponseMessage.getToken() != null) {
                    MyUserManager.getInstance().setToken(tokenResponseMessage.getToken());
                    MessageBroadcaster.broadcastMinionResponse(tokenResponseMessage.getType());
                }
            }
        } catch (Exception e) {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.TOKEN);
        }
    }

    /**
     * Applied only while suggestions are enabled. A non-null key is stored through
     * MyCompanyManager.setSecretKey, and no success broadcast follows.
     */
    private void handleBrokerSecret(String messageText) {
        if (MyUserManager.getInstance().areSuggestionsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            try {
                BrokerSecretMessage brokerSecretMessage = gson.fromJson(messageBody, BrokerSecretMessage.class);
                if (brokerSecretMessage != null) {
                    if (brokerSecretMessage.getKey() != null) {
                        MyCompanyManager.getInstance().setSecretKey(brokerSecretMessage.getKey());
                    }
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.BROKER_SECRET);
            }
        }
    }

    /**
     * An OK status is deliberately a no-op. Only failures reach listeners, as FCM_TOKEN errors.
     */
    private void handleFCMToken(String messageText) {
        JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
        try {
            switch (StatusCode.fromInteger(messageBody.getAsJsonObject().get("s").getAsInt())) {
                case OK:
                    break;
                default:
                    MessageBroadcaster.broadcastError(StatusCode.fromInteger(messageBody.getAsJsonObject().get("s").getAsInt()), MessageType.FCM_TOKEN);
                    break;
            }
        } catch (Exception e) {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.FCM_TOKEN);
        }
    }

    /**
     * Forms handlers only broadcast, and nothing is stored. This one serializes the user's forms
     * after an OK status while forms are enabled.
     */
    private void handleMyForms(String messageText) {
        if (MyUserManager.getInstance().areFormsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            try {
                GetMyFormsResponse myFormsResponse = gson.fromJson(messageBody, GetMyFormsResponse.class);
                if (myFormsResponse != null) {
                    if (isStatusCodeOk(myFormsResponse.getStatusCode(), myFormsResponse.getType())) {
                        MessageBroadcaster.broadcastMyForms(gson.toJson(myFormsResponse.getForms()));
                    }
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.MY_FORMS);
            }
        }
    }

    /**
     * Broadcasts the user's own form requests as JSON on OK.
     */
    private void handleMyFormRequests(String messageText) {
        if (MyUserManager.getInstance().areFormsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            try {
                GetMyFormRequestsResponse myFormRequestsResponse = gson.fromJson(messageBody, GetMyFormRequestsResponse.class);
                if (myFormRequestsResponse != null) {
                    if (isStatusCodeOk(myFormRequestsResponse.getStatusCode(), myFormRequestsResponse.getType())) {
                        MessageBroadcaster.broadcastMyFormRequests(gson.toJson(myFormRequestsResponse.getRequests()));
                    }
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.ALL_FORMS);
            }
        }
    }

    /**
     * Broadcasts just the new request id on OK.
     */
    private void handleFormRequestCreated(String messageText) {
        if (MyUserManager.getInstance().areFormsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            try {
                CreateFormRequestResponse createFormRequestResponse = gson.fromJson(messageBody, CreateFormRequestResponse.class);
                if (createFormRequestResponse != null) {
                    if (isStatusCodeOk(createFormRequestResponse.getStatusCode(), createFormRequestResponse.getType())) {
                        MessageBroadcaster.broadcastFormRequestCreated(createFormRequestResponse.getRequestId());
                    }
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.CREATE_FORM_REQUEST);
            }
        }
    }

    /**
     * Broadcasts the request id together with its new state on OK.
     */
    private void handleFormRequestUpdated(String messageText) {
        if (MyUserManager.getInstance().areFormsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            try {
                UpdateFormRequestResponse updateFormRequestResponse = gson.fromJson(messageBody, UpdateFormRequestResponse.class);
                if (updateFormRequestResponse != null) {
                    if (isStatusCodeOk(updateFormRequestResponse.getStatusCode(), updateFormRequestResponse.getType())) {
                        MessageBroadcaster.broadcastFormRequestUpdated(updateFormRequestResponse.getRequestId(), updateFormRequestResponse.getNewState());
                    }
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.UPDATE_FORM_REQUEST);
            }
        }
    }

    /**
     * Broadcasts the deleted request id on OK.
     */
    private void handleFormRequestDeleted(String messageText) {
        if (MyUserManager.getInstance().areFormsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            try {
                DeleteFormRequestResponse deleteFormRequestResponse = gson.fromJson(messageBody, DeleteFormRequestResponse.class);
                if (deleteFormRequestResponse != null) {
                    if (isStatusCodeOk(deleteFormRequestResponse.getStatusCode(), deleteFormRequestResponse.getType())) {
                        MessageBroadcaster.broadcastFormRequestDeleted(deleteFormRequestResponse.getRequestId());
                    }
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.DELETE_FORM_REQUEST);
            }
        }
    }

    /**
     * Broadcasts every form as JSON on OK while forms are enabled.
     */
    private void handleAllForms(String messageText) {
        if (MyUserManager.getInstance().areFormsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            try {
                AllFormsResponse allFormsResponse = gson.fromJson(messageBody, AllFormsResponse.class);
                if (allFormsResponse != null) {
                    if (isStatusCodeOk(allFormsResponse.getStatusCode(), allFormsResponse.getType())) {
                        MessageBroadcaster.broadcastAllForms(gson.toJson(allFormsResponse.getForms()));
                    }
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.ALL_FORMS);
            }
        }
    }

    /**
     * Broadcasts the admin-side request list as JSON on OK.
     */
    private void handleAllFormRequests(String messageText) {
        if (MyUserManager.getInstance().areFormsEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            try {
                AllFormRequestsResponse allFormRequestsResponse = gson.fromJson(messageBody, AllFormRequestsResponse.class);
                if (allFormRequestsResponse != null) {
                    if (isStatusCodeOk(allFormRequestsResponse.getStatusCode(), allFormRequestsResponse.getType())) {
                        MessageBroadcaster.broadcastAllFormRequests(gson.toJson(allFormRequestsResponse.getRequests()));
                    }
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.ALL_FORM_REQUESTS);
            }
        }
    }

    /**
     * Broadcasts the site list as JSON on OK, and only while sites are enabled.
     */
    private void handleSites(String messageText) {
        if (MyUserManager.getInstance().areSitesEnabled()) {
            Gson gson = mGsonBuidler.create();
            JsonElement messageBody = new JsonParser().parse(messageText).getAsJsonObject().get("m");
            try {
                GetSitesResponse getSitesResponse = gson.fromJson(messageBody, GetSitesResponse.class);
                if (getSitesResponse != null) {
                    if (isStatusCodeOk(getSitesResponse.getStatusCode(), getSitesResponse.getType())) {
                        MessageBroadcaster.broadcastSites(gson.toJson(getSitesResponse.getSites()));
                    }
                }
            } catch (Exception e) {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.GET_SITES);
            }
        }
    }

}

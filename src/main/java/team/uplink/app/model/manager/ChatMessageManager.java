/*
 * Sends chat requests over MQTT and turns chat responses and incoming messages into rows in the
 * local database, notification counters and app broadcasts. Outgoing messages are first recorded
 * as a MessageToken in SIGNED state, and deliveryComplete or mediaDeliveryComplete later moves
 * them to SEALED. Incoming handlers parse a JSON envelope whose body sits under "m" and whose
 * sender data sits under "t", "c", "u", "b" and "i". They copy that data onto the decoded
 * CommMessage, then store it and notify listeners. Delete notices and the message handlers share
 * the deleted-id list in DbManager, so a message can become a placeholder even when its delete
 * notice arrives first. burp, reburp, belch and rebelch send one-to-one requests to a client's
 * receive topic, and burp picks a partner from offers the database holds after a two-second wait.
 */
package team.uplink.app.model.manager;

import android.Manifest;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.helper.UsersHelper;
import team.uplink.app.model.objects.BurpOffer;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.MessageToken;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.util.DataUtils;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.helper.MessagePayloadCreator;
import team.uplink.app.mqtt.helper.MqttJobPublisher;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.chat.BelchMessage;
import team.uplink.app.mqtt.objects.messages.chat.BurpMessage;
import team.uplink.app.mqtt.objects.messages.chat.ChatAllocatorMessage;
import team.uplink.app.mqtt.objects.messages.chat.ChatAllocatorResponse;
import team.uplink.app.mqtt.objects.messages.chat.CommMessageBroadcastResponse;
import team.uplink.app.mqtt.objects.messages.chat.DeleteMessage;
import team.uplink.app.mqtt.objects.messages.chat.ForwardMessageMessage;
import team.uplink.app.mqtt.objects.messages.chat.ForwardMessageResponse;
import team.uplink.app.mqtt.objects.messages.chat.MessageDeleted;
import team.uplink.app.mqtt.objects.messages.chat.MessagesAcrossPeerMessage;
import team.uplink.app.mqtt.objects.messages.chat.MessagesAcrossPeerResponse;
import team.uplink.app.mqtt.objects.messages.chat.MessagesDeleted;
import team.uplink.app.mqtt.objects.messages.chat.RebelchMessage;
import team.uplink.app.mqtt.objects.messages.chat.ReburpMessage;
import team.uplink.app.mqtt.objects.messages.chat.TypingMessage;
import team.uplink.app.mqtt.objects.messages.chat.UpdateCommMessageMark;
import team.uplink.app.mqtt.objects.messages.chat.UpdateCommMessageResponse;
import team.uplink.app.mqtt.objects.messages.chat.UpdateCommMessageText;
import team.uplink.app.mqtt.objects.messages.communication.AdminCommMessage;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;
import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;
import team.uplink.app.mqtt.service.MqttServiceDelegate;

/**
 * Only static methods and no fields, so all shared state lives in the DbManager, MyUserManager,
 * NotificationsManager and GroupsManager singletons, and any thread may call in.
 */
public class ChatMessageManager {


    /**
     * Public entry point that only delegates, so text messages get the same token bookkeeping and
     * publish path as every other CommMessage.
     */
    public static void sendTextMessage(IMqttClient mqttClient, CommMessage commMessage){
        sendCommMessage(mqttClient, commMessage);
    }

    /**
     * Records a SIGNED token keyed by the message id and then publishes. With a null client it
     * publishes through MqttServiceDelegate using the application context; otherwise it publishes
     * directly on the given client.
     */
    static void sendCommMessage(IMqttClient mqttClient, CommMessage message){
        // Writes the topic and the full serialized payload to the log. The same
        // getBytesWithExcludes call runs again for the publish below, so the body is serialized
        // twice per send.
        Log.i("mqttMessage send", "topic: " + message.getTopic() + ", message: " + new String(MessagePayloadCreator.getBytesWithExcludes(message)));

        // The token starts with -1 in its second field and status SIGNED; deliveryComplete only
        // seals tokens that are still SIGNED.
        MessageToken messageToken = new MessageToken(message.getId(), -1, MessageStatus.SIGNED);
        // Stored before publishing so the token row already exists when a delivery callback for
        // this send could arrive.
        DbManager.getInstance().insertMessageToken(messageToken);

        if(mqttClient == null){
            MqttServiceDelegate.publishCommMessage(MyApplication.getContext(), message.getTopic(), MessagePayloadCreator.getBytesWithExcludes(message), message.getId());
        } else {
            MqttJobPublisher.publishCommMessage(mqttClient, message.getTopic(), MessagePayloadCreator.getBytesWithExcludes(message), message.getId());
        }
    }

    /**
     * Requests the stored messages of one topic from the fixed messages_allocator topic;
     * handleChatAllocator is the parser for the ChatAllocatorResponse that matches this request
     * type.
     */
    public static void allocateChatMessages(IMqttClient mqttClient, String topic, long timestamp){
        MyMessageManager.send(mqttClient, "b/m/v1/messages_allocator", MessagePayloadCreator.getBytes(new ChatAllocatorMessage(topic, timestamp)), false, 2);

    }

    /**
     * Same request shape as allocateChatMessages but sent to the messages_across_peer topic;
     * handleMessagesAcrossPeer parses the MessagesAcrossPeerResponse type.
     */
    public static void allocateMessagesAcross(IMqttClient mqttClient, String topic, long timestamp){
        MyMessageManager.send(mqttClient, "b/m/v1/messages_across_peer", MessagePayloadCreator.getBytes(new MessagesAcrossPeerMessage(topic, timestamp)), false, 2);
    }

    /**
     * Returns -1 and sends nothing when there is no connection, after broadcasting NO_CONNECTION
     * for UPDATE_COMM_MESSAGE. Otherwise it returns a fresh id from DbManager that is embedded in
     * the request, so the caller can match the reply.
     */
    public static long updateCommMessage(IMqttClient mqttClient, String topic, String commMessageId, String text, boolean mark){
        long id = -1;
        if(!ConnectionDetector.isConnected()){
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.UPDATE_COMM_MESSAGE);
            return id;
        }
        // handleMessageUpdated returns early for responses whose id is zero or more, so it only
        // applies updates that carry a negative id.
        id = DbManager.getInstance().getNewMqttMessageId();

        byte[] payload;
        // A null text selects a mark update and ignores nothing else; any non-null text selects a
        // text update and drops the mark argument. For example, text "hi" with mark true sends
        // only UpdateCommMessageText with "hi".
        if(text == null)
            payload = MessagePayloadCreator.getBytes(new UpdateCommMessageMark(commMessageId, mark, id));
        else
            payload = MessagePayloadCreator.getBytes(new UpdateCommMessageText(commMessageId, text, id));

        MyMessageManager.send(mqttClient, "t/m/v1/messages_update", payload, false, 2);

        return id;
    }

    /**
     * Sends without a connection check and with a null client, so MyMessageManager.send chooses
     * the publish path. The returned id is the one placed in the DeleteMessage payload.
     */
    public static long deleteMessage(String commMessageId){
        long id = DbManager.getInstance().getNewMqttMessageId();

        byte[] payload = MessagePayloadCreator.getBytes(new DeleteMessage(commMessageId, id));

        MyMessageManager.send(null, "b/m/v1/messages_delete", payload, false, 2);

        return id;
    }

    /**
     * Like deleteMessage, draws a fresh id, embeds it in the request and returns it.
     * handleForwardMessage broadcasts the id from the response, which lets the caller pair the
     * two.
     */
    public static long forwardMessage(String originalTopic, String targetTopic, String commMessageId){
        long id = DbManager.getInstance().getNewMqttMessageId();

        byte[] payload = MessagePayloadCreator.getBytes(new ForwardMessageMessage(originalTopic, targetTopic, commMessageId, id));

        MyMessageManager.send(null, "b/m/v1/messages_forward", payload, false, 2);

        return id;
    }

    /**
     * Publishes a burp request and then, after 2000 ms on a background Timer thread, reads the
     * offers stored for this topic and timestamp and belches to the best one. topic, timestamp and
     * mqttClient are final because the anonymous task captures them.
     */
    static void burp(final IMqttClient mqttClient, final String topic, final long timestamp){

        MyMessageManager.send(mqttClient, "b/m/v1/messages_burp", MessagePayloadCreator.getBytes(new BurpMessage(timestamp, topic, null)), false, 1);

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling from inside the task ends this one-shot Timer so its thread can exit
                // once run returns.
                timer.cancel();
                List<BurpOffer> offers = DbManager.getInstance().getBurpOffers(topic, timestamp);
                // The offers are removed before one is chosen, so a later burp with the same topic
                // and timestamp starts from an empty set.
                DbManager.getInstance().deleteBurpOffers(topic, timestamp); // Remove burpoffers from db
                BurpOffer maxOffer = null;
                // Keeps the offer with the highest count; the strict comparison means ties go to
                // the earlier offer. Counts 3, 5, 5 select the first 5. An empty list leaves
                // maxOffer null, and then no belch is sent.
                for(BurpOffer offer : offers){
                    if(maxOffer == null || offer.getCount() > maxOffer.getCount())
                        maxOffer = offer;
                }
                if(maxOffer != null) // Belch client
                    ChatMessageManager.belch(mqttClient, maxOffer.getTopic(), maxOffer.getTimestamp(), maxOffer.getClientId());

            }
        }, 2000L);
    }

    // Respond to burping client
    static void reburp(IMqttClient mqttClient, String topic, String clientId, int numberOfMessages, long timestamp){

        // Addressed to the burping client's own receive topic and carries this client's id, so the
        // reply can come back here. The count, timestamp and topic let the receiver match it to
        // its burp.
        MyMessageManager.send(mqttClient, UsersHelper.getClientReceiveTopic(clientId), MessagePayloadCreator.getBytes(new ReburpMessage(MessageType.REBURP, MyUserManager.getInstance().getClientId(), numberOfMessages, timestamp, topic)), false, 0);


    }

    /**
     * Asks the chosen client for its messages, sent one-to-one like reburp with this client's id
     * as the return address.
     */
    static void belch(IMqttClient mqttClient, String topic, long timestamp, String clientId){

        MyMessageManager.send(mqttClient, UsersHelper.getClientReceiveTopic(clientId), MessagePayloadCreator.getBytes(new BelchMessage(timestamp, MyUserManager.getInstance().getClientId(), topic)), false, 0);

    }

    // Answer with rebelchable msgs
    static void rebelch(IMqttClient mqttClient, String topic, List<CommMessageWrapper> messages, String clientId, long timestamp){
        // Any exception from building or sending the reply is swallowed, so a failed rebelch gives
        // the caller no error and no broadcast.
        try {
            MyMessageManager.send(mqttClient, UsersHelper.getClientReceiveTopic(clientId), MessagePayloadCreator.getBytes(new RebelchMessage(MessageType.REBELCH, messages, MyUserManager.getInstance().getClientId(), timestamp, topic)), false, 0);
        } catch (Exception e){

        }
    }

    /**
     * Requests history only for TAG and PEER groups; the switch has no default, so every other
     * group type is skipped. The same fixed timestamp is passed for each group.
     */
    static void allocateAllGroupMessages(IMqttClient mqttClient){
        for(Group group: DbManager.getInstance().getGroups()){
            switch (group.getGroupType()){
                case TAG: case PEER:
                    ChatMessageManager.allocateChatMessages(mqttClient, group.getTopic(), 4102358400000000L);
                    break;
            }
        }
    }



    /**
     * JSON parsing runs outside the try, so a malformed envelope throws to the caller. Failures
     * while decoding the body or storing messages are caught and broadcast as UNKNOWN_ERROR for
     * CHAT_ALLOCATOR.
     */
    static void handleChatAllocator(String message){
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonParser parser = new JsonParser();
        JsonObject json = parser.parse(message).getAsJsonObject();

        JsonElement mJson = json.get("m");

        try {
            ChatAllocatorResponse response = gson.fromJson(mJson, ChatAllocatorResponse.class);
            if(response!=null){
                // A status that MyMessageManager.isStatusCodeOk rejects ends the handler without
                // the error broadcast used for a null response.
                if(!MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) return;

                List<CommMessageWrapper> wrappers = response.getWrapperMessages();
                List<CommMessage> messages = new ArrayList<>();
                // Null entries fail the instanceof test and are skipped. Every other wrapper gives
                // its message the wrapper's timestamp, client, user, name and id, plus the
                // response's single topic.
                for(int i=0; i<wrappers.size();i++){
                    if(wrappers.get(i) instanceof CommMessageWrapper){
                        CommMessage commMessage = wrappers.get(i).getMessage();
                        commMessage.setTimestamp(wrappers.get(i).getTimestamp());
                        commMessage.setClientId(wrappers.get(i).getClientId());
                        commMessage.setUserId(wrappers.get(i).getUserId());
                        commMessage.setDisplayName(wrappers.get(i).getUsername());
                        commMessage.setTopic(response.getTopic());
                        commMessage.setId(wrappers.get(i).getId());
                        messages.add(commMessage);
                    }
                }

                // The topic decides how results are used. An unknown type (null) stores and
                // broadcasts nothing. TAG and PEER store only when there are messages and chats
                // are enabled. OPINION, NEWS and APPLICATION ignore the chat setting and broadcast
                // the count even when it is 0.
                GroupType type = GroupsHelper.getGroupType(response.getTopic());
                if(type != null){
                    switch (type){
                        case TAG: case PEER:
                            if(messages.size()>0 && MyUserManager.getInstance().areChatsEnabled()){
                                DbManager.getInstance().insertMessages(messages);
                                MessageBroadcaster.broadcastChatAllocation(response.getTopic(), messages.size());
                            }
                            break;
                        case USER:
                            if(messages.size()>0 && MyUserManager.getInstance().areChatsEnabled()){
                                // For USER topics the first message in response order becomes the
                                // group's latest message. The group-updated broadcast goes out
                                // before the messages are inserted.
                                GroupsManager.getInstance().setLatestMessage(messages.get(0));
                                MessageBroadcaster.broadcastGroupUpdated(response.getTopic());
                                DbManager.getInstance().insertMessages(messages);
                                MessageBroadcaster.broadcastChatAllocation(response.getTopic(), messages.size());
                            }
                            break;
                        case OPINION: case NEWS: case APPLICATION:
                            if(messages.size()>0){
                                DbManager.getInstance().insertMessages(messages);
                            }
                            MessageBroadcaster.broadcastChatAllocation(response.getTopic(), messages.size());
                            break;
                    }
                }

            } else {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.CHAT_ALLOCATOR);
            }

        } catch (Exception e){
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.CHAT_ALLOCATOR);

        }
    }

    /**
     * Same envelope and error handling as handleChatAllocator. Each wrapper supplies its own topic
     * because the results can span several peer groups.
     */
    static void handleMessagesAcrossPeer(String message){
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonParser parser = new JsonParser();
        JsonObject json = parser.parse(message).getAsJsonObject();

        JsonElement mJson = json.get("m");

        try {
            MessagesAcrossPeerResponse response = gson.fromJson(mJson, MessagesAcrossPeerResponse.class);
            if(response!=null){
                if(!MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) return;

                List<CommMessageWrapper> wrappers = response.getWrapperMessages();
                List<CommMessage> messages = new ArrayList<>();
                for(int i=0; i<wrappers.size();i++){
                    if(wrappers.get(i) instanceof CommMessageWrapper){
                        CommMessage commMessage = wrappers.get(i).getMessage();
                        commMessage.setTimestamp(wrappers.get(i).getTimestamp());
                        commMessage.setClientId(wrappers.get(i).getClientId());
                        commMessage.setUserId(wrappers.get(i).getUserId());
                        commMessage.setDisplayName(wrappers.get(i).getUsername());
                        commMessage.setTopic(wrappers.get(i).getTopic());
                        commMessage.setId(wrappers.get(i).getId());
                        messages.add(commMessage);
                    }
                }

                // Messages are stored only when peer groups are enabled, but the JSON list is
                // broadcast either way; with no messages listeners receive "[]".
                if(messages.size()>0 && MyUserManager.getInstance().arePeerGroupsEnabled()){
                    DbManager.getInstance().insertMessages(messages);
                }
                MessageBroadcaster.broadcastMessagesAcrossPeer(gson.toJson(messages));


            } else {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.MESSAGES_ACROSS_PEER);
            }

        } catch (Exception e){
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.MESSAGES_ACROSS_PEER);

        }
    }

    /**
     * Does nothing while chats are disabled. Unlike the other handlers it has no try, so any parse
     * or decode exception reaches the caller.
     */
    static void handleForwardMessage(String message){
        if(!MyUserManager.getInstance().areChatsEnabled()) return;
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonParser parser = new JsonParser();
        JsonObject json = parser.parse(message).getAsJsonObject();

        JsonElement mJson = json.get("m");
        ForwardMessageResponse response = gson.fromJson(mJson, ForwardMessageResponse.class);
        if(response!=null){
            if(!MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) return;
            MessageBroadcaster.broadcastMessageForwarded(response.getId());
        }
    }

    /**
     * Handles a server broadcast of one message. The message is used only when the response is
     * non-null, its status passes and its id is -1. Any other case, including a non-null response
     * with a different id, goes to the else branch and broadcasts UNKNOWN_ERROR for
     * MESSAGE_BROADCAST. Caught exceptions are reported under the GROUPS type.
     */
    static void handleMessageBroadcast(String message) {
        if(!MyUserManager.getInstance().areChatsEnabled()) return;
        try {
            Gson gson = MyMessageManager.getInstance().getGson();
            JsonParser parser = new JsonParser();
            JsonObject json = parser.parse(message).getAsJsonObject();

            JsonElement mJson = json.get("m");
            CommMessageBroadcastResponse response = gson.fromJson(mJson, CommMessageBroadcastResponse.class);
            if(response!=null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())
                    && response.getId() == -1){
                CommMessage commMessage = response.getMessageWrapper().getMessage();
                if(commMessage != null){
                    commMessage.setTimestamp(response.getMessageWrapper().getTimestamp());
                    commMessage.setClientId(response.getMessageWrapper().getClientId());
                    commMessage.setUserId(response.getMessageWrapper().getUserId());
                    commMessage.setDisplayName(response.getMessageWrapper().getUsername());
                    commMessage.setId(response.getMessageWrapper().getId());
                    // A non-empty user id list stores one copy per user. Each pass refetches the
                    // message, resets every field and sets that user's peer-group topic before
                    // inserting. For ids [A, B], rows go to getPeerGroupTopic(topic, A) and then
                    // (topic, B).
                    if(response.getUserIds()!=null && (response.getUserIds().size()!=0)){ //peerGroup
                        for(int i=0; i<response.getUserIds().size();i++){
                            commMessage = response.getMessageWrapper().getMessage();
                            commMessage.setTimestamp(response.getMessageWrapper().getTimestamp());
                            commMessage.setClientId(response.getMessageWrapper().getClientId());
                            commMessage.setUserId(response.getMessageWrapper().getUserId());
                            commMessage.setDisplayName(response.getMessageWrapper().getUsername());
                            commMessage.setId(response.getMessageWrapper().getId());

                            commMessage.setTopic(GroupsHelper.getPeerGroupTopic(response.getTopic(), response.getUserIds().get(i)));

                            // When this account sent it, the topic's unread count is reset and the
                            // system notification with id topic.hashCode() is cancelled; other
                            // senders raise the count. This branch sends one
                            // broadcastMessageBroadcast after the loop instead of one received
                            // broadcast per message.
                            if(MyUserManager.getInstance().isMyUserId(commMessage.getUserId())){
                                NotificationsManager.getInstance().setGroupNotification(commMessage.getTopic(), 0);
                                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyApplication.getContext());
                                notificationManager.cancel(commMessage.getTopic().hashCode());
                                DbManager.getInstance().insertMessage(commMessage);
                            } else {
                                DbManager.getInstance().insertMessage(commMessage);
                                NotificationsManager.getInstance().incrementGroupNotification(commMessage.getTopic());
                            }
                        }
                        MessageBroadcaster.broadcastMessageBroadcast(response.getTopic(), response.getUserIds());
                    } else {
                        // Single-topic case. If both user and client are this device, received is
                        // broadcast only for forwarded messages. If the user matches but the
                        // client is another device, received is broadcast. For any other sender
                        // the unread count is raised and received is broadcast.
                        commMessage.setTopic(response.getTopic());
                        DbManager.getInstance().insertMessage(commMessage);

                        if(MyUserManager.getInstance().isMyUserId(commMessage.getUserId())){
                            NotificationsManager.getInstance().setGroupNotification(commMessage.getTopic(), 0);
                            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyApplication.getContext());
                            notificationManager.cancel(commMessage.getTopic().hashCode());

                            if(MyUserManager.getInstance().isMyClientId(response.getMessageWrapper().getClientId())){
                                if(commMessage.getForwardedFrom() != null){
                                    DbManager.getInstance().insertMessage(commMessage);
                                    MessageBroadcaster.broadcastReceivedMessage(commMessage.getId());
                                } else {
                                    DbManager.getInstance().insertMessage(commMessage);
                                }
                            } else {
                                DbManager.getInstance().insertMessage(commMessage);
                                MessageBroadcaster.broadcastReceivedMessage(commMessage.getId());
                            }
                        } else {
                            DbManager.getInstance().insertMessage(commMessage);
                            NotificationsManager.getInstance().incrementGroupNotification(commMessage.getTopic());
                            MessageBroadcaster.broadcastReceivedMessage(commMessage.getId());
                        }

                    }
                }
            } else {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.MESSAGE_BROADCAST);
            }

        } catch (Exception e){
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.GROUPS);
            e.printStackTrace();
        }
    }

    /**
     * topic is not read here; the stored message supplies its own topic for the broadcast.
     * Responses with an id of zero or more return early, as do unknown message ids.
     */
    static void handleMessageUpdated(String message, String topic){
        try {
            boolean commMessageChanged = false;
            Gson gson = MyMessageManager.getInstance().getGson();
            JsonParser parser = new JsonParser();
            JsonObject json = parser.parse(message).getAsJsonObject();

            JsonElement mJson = json.get("m");
            UpdateCommMessageResponse response = gson.fromJson(mJson, UpdateCommMessageResponse.class);

            if(response!=null){
                if(!MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) return;

                if(response.getId() >= 0) return;
                CommMessage commMessage = DbManager.getInstance().getMessage(response.getMessageId());
                if(commMessage != null){
                    // The sender comes from the outer envelope's "u", not from the body. A missing
                    // field throws inside the try and is reported as UNKNOWN_ERROR for
                    // UPDATE_COMM_MESSAGE.
                    JsonElement jsonUser = json.get("u");
                    String userId = jsonUser.getAsString();

                    if(userId!=null){
                        // Changes are applied only when MyMessageManager.isUserAMinion accepts the
                        // sender. Otherwise commMessageChanged stays false and nothing is stored
                        // or broadcast.
                        if(MyMessageManager.isUserAMinion(userId)){
                            if(response.getText() != null){
                                // The text is replaced only by a strictly newer update. If the
                                // stored update timestamp is 100, a response stamped 90 keeps the
                                // old text, but the done marks below are still overwritten.
                                if(response.getTimestamp() > commMessage.getUpdateTimestamp()) {
                                    commMessage.setUpdateTimestamp(response.getTimestamp());
                                    commMessage.setText(response.getText());
                                }
                            }
                            commMessage.setDoneMarks(response.getDoneMarks());
                            commMessageChanged = true;
                        }

                        if(commMessageChanged) {
                            DbManager.getInstance().insertMessage(commMessage);
                            MessageBroadcaster.broadcastMessageUpdated(response.getMessageId(), commMessage.getTopic());
                        }
                    }
                }
            }
        } catch (Exception e){
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.UPDATE_COMM_MESSAGE);
        }
    }

    /**
     * Decode or storage failures are caught and broadcast as UNKNOWN_ERROR for MESSAGE_DELETED; a
     * rejected status returns silently.
     */
    public static void handleMessageDeleted(String message){
        try {
            Gson gson = MyMessageManager.getInstance().getGson();
            JsonParser parser = new JsonParser();
            JsonObject json = parser.parse(message).getAsJsonObject();

            JsonElement mJson = json.get("m");
            MessageDeleted response = gson.fromJson(mJson, MessageDeleted.class);

            if(response!=null){
                if(!MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) return;

                CommMessage originalMessage = DbManager.getInstance().getMessage(response.getMessageId());

                // The original row must be read before deleteMessage runs, because the placeholder
                // copies its id, client, user, display name, topic and timestamp. If no row
                // exists, nothing is deleted and the id from the notice is remembered.
                if(DbManager.getInstance().deleteMessage(response.getMessageId())) { // Message successfully deleted
                    // The placeholder keeps the original id, topic and timestamp, so it takes the
                    // deleted message's place in the chat. Its text comes from the message_deleted
                    // string resource, with status DELIVERED.
                    DbManager.getInstance().insertMessage(new AdminCommMessage(originalMessage.getId(), originalMessage.getClientId(), originalMessage.getUserId(), originalMessage.getDisplayName(), originalMessage.getTopic(), originalMessage.getTimestamp(), MyApplication.getContext().getString(R.string.message_deleted), MessageStatus.DELIVERED, 0, null, null));
                    MessageBroadcaster.broadcastMessageDeleted(originalMessage.getId(), originalMessage.getTopic());
                } else {
                    // Remembering the id means a later arrival of that message is handled
                    // accordingly. handleTextMessage and handleMediaMessage store a placeholder
                    // for it, and the persistence handlers drop it.
                    DbManager.getInstance().insertDeletedMessageId(response.getMessageId());
                }
            }
        } catch (Exception e){
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.MESSAGE_DELETED);
        }
    }

    /**
     * Applies the single-delete logic to each id in order. An exception on one id stops the rest
     * of the list, and ids already handled stay deleted.
     */
    public static void handleMessagesDeleted(String message){
        try {
            Gson gson = MyMessageManager.getInstance().getGson();
            JsonParser parser = new JsonParser();
            JsonObject json = parser.parse(message).getAsJsonObject();

            JsonElement mJson = json.get("m");
            MessagesDeleted response = gson.fromJson(mJson, MessagesDeleted.class);

            if(response!=null){
                if(!MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) return;

                CommMessage originalMessage;

                // Each id is looked up before deletion so the placeholder can copy its fields. Ids
                // with no local row go to the deleted-id list.
                for(String messageId : response.getMessageIds()){
                    originalMessage = DbManager.getInstance().getMessage(messageId);
                    if(DbManager.getInstance().deleteMessage(messageId)){
                        DbManager.getInstance().insertMessage(new AdminCommMessage(originalMessage.getId(), originalMessage.getClientId(), originalMessage.getUserId(), originalMessage.getDisplayName(), originalMessage.getTopic(), originalMessage.getTimestamp(), MyApplication.getContext().getString(R.string.message_deleted), MessageStatus.DELIVERED, 0, null, null));
                        MessageBroadcaster.broadcastMessageDeleted(originalMessage.getId(), originalMessage.getTopic());
                    } else {
                        DbManager.getInstance().insertDeletedMessageId(messageId);
                    }
                }
            }
        } catch (Exception e){
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.MESSAGE_DELETED);
        }
    }

    /**
     * Live text message handler with no try block, so envelope or body failures propagate to the
     * caller. The deleted-id check comes first, so a message deleted before arrival is stored as a
     * placeholder built from the envelope fields.
     */
    static void handleTextMessage(String message, String topic){
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonParser parser = new JsonParser();
        JsonObject json = parser.parse(message).getAsJsonObject();

        long timestamp = json.get("t").getAsLong();
        String clientId = json.get("c").getAsString();
        String userId = json.get("u").getAsString();
        String displayName = json.get("b").getAsString();
        String id = json.get("i").getAsString();

        if(!DbManager.getInstance().isMessageIdDeleted(id)) {
            if(id == null) return;
            // Dropping repeats before decoding means a second delivery of the same id neither
            // raises the unread count nor broadcasts again.
            if(DbManager.getInstance().getMessage(id) != null) return; // Duplicate message

            JsonElement mJson = json.get("m");
            TextMessage commMessage = gson.fromJson(mJson, TextMessage.class);

            // Messages for a topic with a local group are dropped while chats are disabled. Topics
            // with no group row are still processed.
            if(DbManager.getInstance().getGroup(topic) != null && !MyUserManager.getInstance().areChatsEnabled()) return;

            commMessage.setTimestamp(timestamp);
            commMessage.setClientId(clientId);
            commMessage.setUserId(userId);
            commMessage.setDisplayName(displayName);
            commMessage.setTopic(topic);
            commMessage.setId(id);
            commMessage.setStatus(MessageStatus.DELIVERED);

            if (MyUserManager.getInstance().isMyUserId(userId)) { // Allocate/ self-echo
                NotificationsManager.getInstance().setGroupNotification(topic, 0);
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyApplication.getContext());
                notificationManager.cancel(topic.hashCode()); // Remove group notification
                // From this exact client, a forwarded copy is stored and announced. A message with
                // a sender id replaces the temporary local row. With neither, nothing is stored.
                // Example: echo "srv9" with sender id "tmp1" deletes row tmp1, inserts srv9 and
                // reports tmp1 changing to srv9.
                if (MyUserManager.getInstance().isMyClientId(clientId)) {
                    if(commMessage.getForwardedFrom() != null){
                        DbManager.getInstance().insertMessage(commMessage); // Own forwarded message
                        MessageBroadcaster.broadcastReceivedMessage(id);
                    } else if(commMessage.getSenderId() != null){
                        DbManager.getInstance().deleteMessage(commMessage.getSenderId());
                        DbManager.getInstance().insertMessage(commMessage); // Own message
                        onOwnMessageReceived(commMessage.getTopic(), commMessage.getSenderId(), commMessage.getId());
                    }

                } else { // Allocate
                    DbManager.getInstance().insertMessage(commMessage);
                    MessageBroadcaster.broadcastReceivedMessage(id);
                }
            } else {
                DbManager.getInstance().insertMessage(commMessage); // Regular message
                NotificationsManager.getInstance().incrementGroupNotification(topic);
                MessageBroadcaster.broadcastReceivedMessage(id);
            }
        } else {
            /// Message is in deleted Ids list
            DbManager.getInstance().insertMessage(new AdminCommMessage(id, clientId, userId, displayName, topic, timestamp, MyApplication.getContext().getString(R.string.message_deleted), MessageStatus.DELIVERED, 0, null, null));
        }

    }

    /**
     * Like handleTextMessage, but the envelope fields are read inside a try, so those failures are
     * broadcast as UNKNOWN_ERROR for IMAGE. The initial parse still happens outside it.
     */
    static void handleMediaMessage(String message, String topic){
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonParser parser = new JsonParser();
        JsonObject json = parser.parse(message).getAsJsonObject();

        try {
            long timestamp = json.get("t").getAsLong();
            String clientId = json.get("c").getAsString();
            String userId = json.get("u").getAsString();
            String displayName = json.get("b").getAsString();
            String id = json.get("i").getAsString();

            if(!DbManager.getInstance().isMessageIdDeleted(id)) {
                if(id == null) return;
                if(DbManager.getInstance().getMessage(id) != null) return; // Duplicate message

                JsonElement mJson = json.get("m");
                MediaMessage commMessage = gson.fromJson(mJson, MediaMessage.class);

                if(DbManager.getInstance().getGroup(topic) != null && !MyUserManager.getInstance().areChatsEnabled()) return;

                commMessage.setTimestamp(timestamp);
                commMessage.setClientId(clientId);
                commMessage.setUserId(userId);
                commMessage.setDisplayName(displayName);
                commMessage.setTopic(topic);
                commMessage.setId(id);
                commMessage.setStatus(MessageStatus.DELIVERED);

                if (MyUserManager.getInstance().isMyUserId(userId)) { // Allocate/ self-echo
                    NotificationsManager.getInstance().setGroupNotification(topic, 0);
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyApplication.getContext());
                    notificationManager.cancel(topic.hashCode());
                    // Forwarded media from this client skips this branch and is treated like media
                    // from another device, so it goes through the download decision.
                    if (MyUserManager.getInstance().isMyClientId(clientId) && commMessage.getForwardedFrom() == null) {
                        if(commMessage.getSenderId() != null){
                            // The row under the sender id is cast to MediaMessage. If that row
                            // holds another message type, the cast throws and the catch reports an
                            // IMAGE error.
                            MediaMessage originalMessage = (MediaMessage) DbManager.getInstance().getMessage(commMessage.getSenderId());
                            // If the local file still exists, it is copied to the new message's
                            // storage path (unless it already is that path) and marked DOWNLOADED,
                            // so no download is needed. Otherwise the message is marked
                            // NOT_DOWNLOADED.
                            if(originalMessage != null && MediaUtils.fileExists(originalMessage.getMediaSrc())){ // We still have the local file and can copy it
                                if(!originalMessage.getMediaSrc().equals(MediaUtils.Storage.getMediaMessageStoragePath(commMessage, false)))
                                    DataUtils.copyFile(originalMessage.getMediaSrc(), MediaUtils.Storage.getMediaMessageStoragePath(commMessage, false));
                                commMessage.setDownloadStatus(MediaDownloadStatus.DOWNLOADED);
                            } else {
                                commMessage.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
                            }
                            DbManager.getInstance().deleteMessage(commMessage.getSenderId());
                            DbManager.getInstance().insertMessage(commMessage); // Own message
                            MessageBroadcaster.broadcastFileUploaded(commMessage.getTopic(), commMessage.getSenderId(), commMessage.getId());
                        }
                    } else { // Allocate
                        // The media name is set to the source before storing. Automatic download
                        // needs all three: an IMAGE type, the auto-download preference (true when
                        // unset) and granted external storage write permission.
                        commMessage.setMediaName(commMessage.getMediaSrc());
                        if(commMessage.getMediaType() == MediaType.IMAGE
                                && PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).getBoolean(MyApplication.getContext().getString(R.string.prefs_image_download_automatically), true)
                                && ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                            commMessage.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                        } else {
                            commMessage.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
                        }
                        DbManager.getInstance().insertMessage(commMessage);
                        // the download updates the stored message, so it starts once that is stored
                        if (commMessage.getDownloadStatus() == MediaDownloadStatus.DOWNLOADING)
                            MediaManager.getInstance().downloadChatMedia(commMessage.getMediaSrc(), commMessage.getId(), commMessage.getTopic(), false);
                        MessageBroadcaster.broadcastReceivedMessage(id);
                    }
                } else {
                    // Same download decision as the other-device branch above, followed by a
                    // raised unread count because the sender is another account.
                    commMessage.setMediaName(commMessage.getMediaSrc());
                    if(commMessage.getMediaType() == MediaType.IMAGE
                            && PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).getBoolean(MyApplication.getContext().getString(R.string.prefs_image_download_automatically), true)
                            && ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                        commMessage.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                    } else {
                        commMessage.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
                    }
                    DbManager.getInstance().insertMessage(commMessage); // Regular message
                    if (commMessage.getDownloadStatus() == MediaDownloadStatus.DOWNLOADING)
                        MediaManager.getInstance().downloadChatMedia(commMessage.getMediaSrc(), commMessage.getId(), commMessage.getTopic(), false);
                    NotificationsManager.getInstance().incrementGroupNotification(topic);
                    MessageBroadcaster.broadcastReceivedMessage(id);
                }
            } else {
                /// Message is in deleted Ids list
                DbManager.getInstance().insertMessage(new AdminCommMessage(id, clientId, userId, displayName, topic, timestamp, MyApplication.getContext().getString(R.string.message_deleted), MessageStatus.DELIVERED, 0, null, null));
            }
        } catch (Exception e){
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.IMAGE);
        }
    }

    /**
     * Ignored while chats are disabled. A typing notice is broadcast for the topic unless
     * MyUserManager.isMyClientId matches the body's user id. Parse failures outside the inner try
     * propagate; a failed broadcast is reported under the CHAT_ALLOCATOR type.
     */
    static void handleTyping(String message, String topic){
        if(!MyUserManager.getInstance().areChatsEnabled()) return;
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonParser parser = new JsonParser();
        JsonObject json = parser.parse(message).getAsJsonObject();

        JsonElement mJson = json.get("m");
        TypingMessage commMessage = gson.fromJson(mJson, TypingMessage.class);

        if(commMessage!=null){
            if(!MyUserManager.getInstance().isMyClientId(commMessage.getUserId()))
                try {
                    MessageBroadcaster.broadcastTyping(topic, commMessage.getUserId());
                } catch (Exception e){
                   MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.CHAT_ALLOCATOR);
                }
        }
    }

    /**
     * Drops the delivery token of the temporary id if one exists, then tells listeners the
     * temporary id now maps to the server id, passing false as the final flag.
     */
    private static void onOwnMessageReceived(String topic, String tempMessageId, String newMessageId){
        if(DbManager.getInstance().getMessageTokenWithMessageId(tempMessageId)!=null)
            DbManager.getInstance().deleteMessageTokenWithMessageId(tempMessageId);

        MessageBroadcaster.broadcastMessageStatusChanged(topic, tempMessageId, newMessageId, false);
    }

    /**
     * Persistence variant of handleTextMessage. Duplicates are checked before deleted ids, and
     * deleted ids are dropped with no placeholder. The display name comes from the local user
     * table, falling back to the user id, or "" when the id is null. It has no try block.
     */
    public static void handlePersistenceTextMessage(String message, String topic){
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonParser parser = new JsonParser();
        JsonObject json = parser.parse(message).getAsJsonObject();

        String id = json.get("i").getAsString();

        if(id == null) return;
        if(DbManager.getInstance().getMessage(id) != null) return; // Duplicate message

        String clientId = json.get("c").getAsString();

        if(DbManager.getInstance().isMessageIdDeleted(id)) {
            return;
        }

        if(DbManager.getInstance().getGroup(topic) != null && !MyUserManager.getInstance().areChatsEnabled()) return;

        long timestamp = json.get("t").getAsLong();

        String userId = json.get("u").getAsString();
        String displayName = "";
        if (userId != null) {
            User user = DbManager.getInstance().getUser(userId);
            displayName = user == null ? userId : user.getName();
        }

        JsonElement mJson = json.get("m");
        TextMessage commMessage = gson.fromJson(mJson, TextMessage.class);

        commMessage.setTimestamp(timestamp);
        commMessage.setClientId(clientId);
        commMessage.setUserId(userId);
        commMessage.setDisplayName(displayName);
        commMessage.setTopic(topic);
        commMessage.setId(id);
        commMessage.setStatus(MessageStatus.DELIVERED);

        if (MyUserManager.getInstance().isMyUserId(userId)) { // Allocate/ self-echo
            NotificationsManager.getInstance().setGroupNotification(topic, 0);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyApplication.getContext());
            notificationManager.cancel(topic.hashCode());

            if (MyUserManager.getInstance().isMyClientId(clientId)) {
                // The own-message swap happens only while the temporary row still exists;
                // otherwise nothing is stored. Unlike the live handler there is no separate
                // forwarded case.
                if(commMessage.getSenderId() != null && DbManager.getInstance().getMessage(commMessage.getSenderId()) != null){
                    DbManager.getInstance().deleteMessage(commMessage.getSenderId());
                    DbManager.getInstance().insertMessage(commMessage);
                    onOwnMessageReceived(commMessage.getTopic(), commMessage.getSenderId(), commMessage.getId());
                }

            } else { // Allocate
                DbManager.getInstance().insertMessage(commMessage);
                MessageBroadcaster.broadcastReceivedMessage(id);
            }
        } else {
            DbManager.getInstance().insertMessage(commMessage); // Regular message
            NotificationsManager.getInstance().incrementGroupNotification(topic);
            MessageBroadcaster.broadcastReceivedMessage(id);
        }
    }


    /**
     * Persistence variant of handleMediaMessage. Deleted ids are dropped silently, failures are
     * broadcast as UNKNOWN_ERROR for IMAGE, and the body is decoded before the chat-enabled check.
     */
    public static void handlePersistenceMediaMessage(String message, String topic){
        Gson gson = MyMessageManager.getInstance().getGson();
        JsonParser parser = new JsonParser();
        JsonObject json = parser.parse(message).getAsJsonObject();

        try{
            String id = json.get("i").getAsString();

            if(id == null) return;
            if(DbManager.getInstance().getMessage(id) != null) return; // Duplicate message

            if(DbManager.getInstance().isMessageIdDeleted(id)) {
                return;
            }

            JsonElement mJson = json.get("m");
            MediaMessage commMessage = gson.fromJson(mJson, MediaMessage.class);

            if(DbManager.getInstance().getGroup(topic) != null && !MyUserManager.getInstance().areChatsEnabled()) return;

            long timestamp = json.get("t").getAsLong();

            String clientId = json.get("c").getAsString();

            String userId = json.get("u").getAsString();
            String displayName = "";
            if (userId != null) {
                User user = DbManager.getInstance().getUser(userId);
                displayName = user == null ? userId : user.getName();
            }

            commMessage.setTimestamp(timestamp);
            commMessage.setClientId(clientId);
            commMessage.setUserId(userId);
            commMessage.setDisplayName(displayName);
            commMessage.setTopic(topic);
            commMessage.setId(id);
            commMessage.setStatus(MessageStatus.DELIVERED);

            if (MyUserManager.getInstance().isMyUserId(userId)) { // Allocate/ self-echo
                NotificationsManager.getInstance().setGroupNotification(topic, 0);
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyApplication.getContext());
                notificationManager.cancel(topic.hashCode());

                if (MyUserManager.getInstance().isMyClientId(clientId)) {
                    if(commMessage.getSenderId() != null && DbManager.getInstance().getMessage(commMessage.getSenderId()) != null){
                        MediaMessage originalMessage = (MediaMessage) DbManager.getInstance().getMessage(commMessage.getSenderId());
                        // The file is copied only when the original source differs from the new
                        // message's source. The message is then marked DOWNLOADED whether or not
                        // the copy ran, without checking that the file exists.
                        if(originalMessage != null && !originalMessage.getMediaSrc().equals(commMessage.getMediaSrc())) {
                            DataUtils.copyFile(originalMessage.getMediaSrc(), MediaUtils.Storage.getMediaMessageStoragePath(commMessage, false));
                        }
                        commMessage.setDownloadStatus(MediaDownloadStatus.DOWNLOADED);
                        DbManager.getInstance().deleteMessage(commMessage.getSenderId());
                        DbManager.getInstance().insertMessage(commMessage); // Own message
                        MessageBroadcaster.broadcastFileUploaded(commMessage.getTopic(), commMessage.getSenderId(), commMessage.getId());
                    }
                } else { // Allocate
                    commMessage.setMediaName(commMessage.getMediaSrc());
                    // The auto-download rule here checks only the preference and the storage
                    // permission, not the media type, so any media kind can start downloading.
                    if(PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).getBoolean(MyApplication.getContext().getString(R.string.prefs_image_download_automatically), true)
                            && ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                        commMessage.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                        MediaManager.getInstance().downloadChatMedia(commMessage.getMediaSrc(), commMessage.getId(), commMessage.getTopic(), false);
                    } else {
                        commMessage.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
                    }
                    DbManager.getInstance().insertMessage(commMessage);
                    MessageBroadcaster.broadcastReceivedMessage(id);
                }
            } else {
                commMessage.setMediaName(commMessage.getMediaSrc());
                if(PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).getBoolean(MyApplication.getContext().getString(R.string.prefs_image_download_automatically), true)
                        && ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                    commMessage.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                    MediaManager.getInstance().downloadChatMedia(commMessage.getMediaSrc(), commMessage.getId(), commMessage.getTopic(), false);
                } else {
                    commMessage.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
                }
                DbManager.getInstance().insertMessage(commMessage); // Regular message
                NotificationsManager.getInstance().incrementGroupNotification(topic);
                MessageBroadcaster.broadcastReceivedMessage(id);
            }
        } catch (Exception e){
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.IMAGE);
        }
    }


    /**
     * Finds the token by the MQTT delivery id. A SIGNED token whose message still exists is
     * sealed, and so is the message, then listeners get the same id as old and new. Any other
     * token (message gone, or already sealed) is deleted. A repeated callback therefore seals on
     * the first call and removes the token on the second.
     */
    public static void deliveryComplete(IMqttDeliveryToken token){
        MessageToken messageToken = DbManager.getInstance().getMessageTokenWithTokenId(token.getMessageId());
        if(messageToken != null){
            CommMessage commMessage = DbManager.getInstance().getMessage(messageToken.getMessageId());
            if(commMessage != null && messageToken.getStatus() == MessageStatus.SIGNED){
                messageToken.setStatus(MessageStatus.SEALED);
                DbManager.getInstance().insertMessageToken(messageToken);

                commMessage.setStatus(MessageStatus.SEALED);
                DbManager.getInstance().updateMessage(commMessage);

                MessageBroadcaster.broadcastMessageStatusChanged(commMessage.getTopic(), commMessage.getId(), commMessage.getId(), false);
            } else {
                DbManager.getInstance().deleteMessageTokenWithTokenId(token.getMessageId());
            }
        }
    }

    /**
     * Seals a media message only from SIGNED or PENDING, leaving other states unchanged. The
     * file-uploaded broadcast passes the same id as both old and new.
     */
    public static void mediaDeliveryComplete(String messageId){
        CommMessage commMessage = DbManager.getInstance().getMessage(messageId);
        if(commMessage != null && (commMessage.getStatus() == MessageStatus.SIGNED || commMessage.getStatus() == MessageStatus.PENDING)){
            commMessage.setStatus(MessageStatus.SEALED);
            DbManager.getInstance().updateMessage(commMessage);

            MessageBroadcaster.broadcastFileUploaded(commMessage.getTopic(), messageId, messageId);
        }
    }

    public static void sendTyping(IMqttClient mqttClient, String topic){
    }

}

/*
 * Replays MQTT messages left in the Paho file store as received publishes, then asks the server
 * for fresh data in the areas they touched. checkInboundMessages walks every stored key and
 * rebuilds each packet with restoreMessage. It passes the topic and payload of each received
 * PUBLISH to handlePersistenceMessage and deletes its key. handlePersistenceMessage either handles
 * a chat or deletion message at once or sets an update flag, and once the walk ends each set flag
 * triggers its refresh requests. The flags are instance state shared by both methods.
 */
package team.uplink.app.mqtt.helper;

import android.util.Log;

import com.jakewharton.processphoenix.ProcessPhoenix;

import java.util.Enumeration;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttPersistable;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPublish;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttWireMessage;

import team.uplink.app.MyApplication;
import team.uplink.app.model.manager.ChatMessageManager;
import team.uplink.app.model.manager.MyMessageManager;
import team.uplink.app.model.manager.NewsManager;
import team.uplink.app.model.util.OpinionUtils;
import team.uplink.app.mqtt.impl.fixes.MqttDefaultFilePersistence;

public class MqttPersistenceChecker {

    /**
     * Keys with this prefix hold received packets; keys without it are left in the store
     * untouched.
     */
    private final static String PERSISTENCE_RECEIVED_PREFIX = "r-";

    /**
     * Set by handlePersistenceMessage and read after the key walk. Nothing in this class clears
     * them, so they stay true for later calls on the same instance.
     */
    boolean updateTags, updateUsers, updateGroups, updateNews, updateOpinions, updatePinboards;

    public void checkInboundMessages(MqttDefaultFilePersistence dataStore) {
        if (dataStore != null) {
            try {
                Enumeration<String> messageKeys = null;
                try {
                    //retrieve persisted keys
                    messageKeys = dataStore.keys();
                } catch (MqttPersistenceException e) {
                    // If the keys cannot be listed, the app process is restarted through
                    // ProcessPhoenix; with messageKeys still null, the rest of this call is
                    // skipped.
                    e.printStackTrace();
                    ProcessPhoenix.triggerRebirth(MyApplication.getContext());
                }
                if (messageKeys != null) {
                    while (messageKeys.hasMoreElements()) {
                        String key = messageKeys.nextElement();
                        MqttPersistable persistable = null;
                        try {
                            persistable = dataStore.get(key);
                        } catch (MqttException e) {
                            e.printStackTrace();
                        }
                        if (persistable != null) {
                            // Restore the message from the persisted state
                            MqttWireMessage message = restoreMessage(dataStore, key, persistable);
                            if (message != null) {
                                // Only received PUBLISH packets are replayed; other packet types
                                // under the received prefix stay stored.
                                if (key.startsWith(PERSISTENCE_RECEIVED_PREFIX)
                                        && message.getType() == MqttWireMessage.MESSAGE_TYPE_PUBLISH) {
                                    MqttPublish pubMsg = (MqttPublish) message;
                                    Log.i("publish header", "header: " + pubMsg.getTopicName());
                                    Log.i("publish payload", "payload: " + new String(pubMsg.getMessage().getPayload()));
                                    // Payload bytes are decoded with the platform default charset.
                                    // The key is removed only after handling returns, so a handler
                                    // that throws leaves the message stored.
                                    handlePersistenceMessage(pubMsg.getTopicName(), new String(pubMsg.getMessage().getPayload()));
                                    dataStore.remove(key);
                                }
                            }
                        }
                    }

                    // Refreshes run once per flag after all keys are processed, so ten stored
                    // messages that each set updateTags still cause a single tag request.
                    if(updateTags) {
                        MyMessageManager.getInstance().getAllTags(null);
                    }
                    if(updateUsers) {
                        MyMessageManager.getInstance().getUsers(null, null);
                    }
                    if(updateGroups) {
                        // A group change refreshes both the regular groups and the admin peer
                        // groups.
                        MyMessageManager.getInstance().getMyGroups(null);
                        MyMessageManager.getInstance().getMyAdminPeerGroups(null);
                    }
                    if(updateNews) {
                        NewsManager.getNews(null, 4102358400000000L, null);
                    }
                    if(updateOpinions) {
                        MyMessageManager.getInstance().getMyOpinions(null, OpinionUtils.DEFAULT_REQUEST_TIMESTAMP);
                    }
                    if(updatePinboards) {
                        MyMessageManager.getInstance().getMyPinboards(null);
                    }
                }
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null for a packet that cannot be parsed, cut short or not, after deleting its key, so
     * it is never retried and does not stop the packets after it.
     */
    private MqttWireMessage restoreMessage(MqttDefaultFilePersistence dataStore, String key, MqttPersistable persistable) throws MqttException {
        MqttWireMessage message = null;

        try {
            message = MqttWireMessage.createWireMessage(persistable);
        } catch (MqttException ex) {
            if (key != null) {
                // this will remove unreadable packet from DB and
                // it will not be recovered
                dataStore.remove(key);
            }
        }

        return message;
    }

    /**
     * Dispatches first on whether the topic is a user topic, then on whether isFromMinion accepts
     * the payload, then on the message type. Types with no case change nothing.
     */
    public void handlePersistenceMessage(String topic, String message) {
        if (MyMessageManager.isUserTopic(topic)) {
            if (MyMessageManager.isFromMinion(message)) {
                switch (MyMessageManager.getMessageType(message)) {
                    case MY_TAGS:
                    case ALL_TAGS:
                    case TAG_CREATED:
                    case TAG_UPDATED:
                    case TAG_DELETED:
                        updateTags = true;
                        break;
                    // Tag membership changes mark tags, groups and pinboards for refresh at once.
                    case ADDED_TO_TAG:
                    case REMOVED_FROM_TAG:
                        updateTags = true;
                        updateGroups = true;
                        updatePinboards = true;
                        break;
                    case USERS:
                    case USER_IMAGE:
                    case USER_CREATED_ADMIN:
                    case USER_UPDATED_ADMIN:
                    case USER_DELETED_ADMIN:
                        updateUsers = true;
                        break;
                    case GROUPS:
                    case CREATE_GROUP:
                    case CREATE_GROUP_ADMIN:
                    case UPDATE_GROUP:
                    case UPDATE_GROUP_ADMIN:
                    case DELETE_GROUP:
                    case DELETE_GROUP_ADMIN:
                    case REMOVE_ME_FROM_GROUP:
                    case ADMIN_PEER_GROUPS:
                    case CREATE_PEER_GROUP:
                    case CREATE_PEER_GROUP_ADMIN:
                    case UPDATE_PEER_GROUP:
                    case UPDATE_PEER_GROUP_ADMIN:
                    case DELETE_PEER_GROUP_ADMIN:
                        updateGroups = true;
                        break;
                    // Deletions are applied straight away through ChatMessageManager instead of
                    // setting a flag.
                    case MESSAGE_DELETED:
                        ChatMessageManager.handleMessageDeleted(message);
                        break;
                    case MESSAGES_DELETED:
                        ChatMessageManager.handleMessagesDeleted(message);
                        break;
                    case GET_NEWS:
                    case NEWS_TEXT:
                    case NEWS_PDF:
                    case NEWS_LINK:
                    case NEWS_READ:
                    case NEWS_LIKE:
                    case NEWS_LIKES:
                    case NEWS_EAVESDROPPER:
                    case NEWS_UPDATE:
                    case NEWS_DELETE:
                        updateNews = true;
                        break;
                    case MY_OPINIONS:
                    case OPINION_VOTE:
                    case OPINIONS:
                    case OPINION_RESULTS:
                    case OPINION:
                    case OPINION_EAVESDROPPER:
                    case OPINION_DELETE:
                        updateOpinions = true;
                        break;
                    case CREATE_PINBOARD:
                    case MY_PINBOARDS:
                    case UPDATE_PINBOARD:
                    case DELETE_PINBOARD:
                        updatePinboards = true;
                        break;
                }
            } else {
                switch (MyMessageManager.getMessageType(message)) {
                    case TEXT:
                        break;
                    case FILE:
                        break;
                    case GROUP_IMAGE:
                        break;
                }
            }
        } else {
            // On other topics, text and media messages are replayed into ChatMessageManager with
            // their topic, and a group image message makes MyMessageManager handle that topic's
            // group image update.
            switch (MyMessageManager.getMessageType(message)) {
                case TEXT:
                    ChatMessageManager.handlePersistenceTextMessage(message, topic);
                    break;
                case FILE:
                case VIDEO:
                case IMAGE:
                    ChatMessageManager.handlePersistenceMediaMessage(message, topic);
                    break;
                case GROUP_IMAGE:
                    MyMessageManager.getInstance().handleGroupImageUpdated(topic);
                    break;
            }
        }
    }
}

/*
 * Keeps the app's chat messages, groups and synced server entities in one SQLite database through
 * a single shared instance. Public insert, get and delete methods turn model objects into
 * ContentValues rows, and per-table read functions turn rows back into objects. All of this goes
 * through a few helpers (query, first, replace, merge, delete and inTransaction), and the query
 * and delete helpers return empty results instead of running when an argument is null. Batch
 * inserts wrap single inserts in one transaction, and inserts of server objects merge into stored
 * rows so local-only columns survive. Related rows such as group members, tag links, poll options
 * and votes live in their own tables and are rewritten with their owner.
 */
package team.uplink.app.model.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.UsersHelper;
import team.uplink.app.model.objects.Application;
import team.uplink.app.model.objects.ApplicationState;
import team.uplink.app.model.objects.BurpOffer;
import team.uplink.app.model.objects.CustomLink;
import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.MessageToken;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.Opinion;
import team.uplink.app.model.objects.OpinionResult;
import team.uplink.app.model.objects.PeerGroup;
import team.uplink.app.model.objects.Pinboard;
import team.uplink.app.model.objects.PollOption;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.NewsConfirmationType;
import team.uplink.app.model.objects.enums.PollType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.mqtt.objects.AdminPeerGroupDetail;
import team.uplink.app.mqtt.objects.ApplicationIf;
import team.uplink.app.mqtt.objects.NewsIf;
import team.uplink.app.mqtt.objects.OpinionIf;
import team.uplink.app.mqtt.objects.PinboardIf;
import team.uplink.app.mqtt.objects.UserIf;
import team.uplink.app.mqtt.objects.enums.AdminMessageType;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.AdminCommMessage;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;

/**
 * The local SQLite store of the chat history and of every entity the server syncs. One table per
 * entity; lists and objects that no query looks into are kept as JSON text. Lists come newest
 * first. A chat message stored with a null or "-1" id gets a local id, a negative number taken
 * from the same increasing sequence as the MQTT request ids.
 */
public class DbManager extends SQLiteOpenHelper {

    private static final String DB_NAME = "uplink.db";
    private static final int DB_VERSION = 1;
    private static final int MESSAGES_PAGE = 50;
    private static final int NEWS_PAGE = 50;
    /**
     * Used on each side of the pivot in getNewsTopicsAroundTime, so that list holds at most 20 + 1
     * + 20 = 41 topics.
     */
    private static final int NEWS_AROUND = 20;

    /**
     * Server data that deleteAllDataTables empties before a fresh fetch; deleteAllTables empties
     * these together with LOCAL_TABLES.
     */
    private static final String[] DATA_TABLES = {"users", "tags", "my_tags", "tag_matching", "news",
            "opinions", "poll_options", "votes", "pinboards", "applications", "application_states",
            "custom_links"};
    /**
     * Chat and this device's own state: kept by deleteAllDataTables. The group syncs prune and
     * update the groups themselves, so their unread counts and mute flags survive a refill.
     */
    private static final String[] LOCAL_TABLES = {"messages", "deleted_message_ids",
            "message_tokens", "burp_offers", "mqtt_ids", "chat_groups", "group_users",
            "group_last_visited", "admin_peer_groups", "admin_peer_group_details"};

    /**
     * Run in order by onCreate. burp_offers, poll_options and custom_links have no key, so replace
     * acts on them as a plain insert and a repeated write adds another row; insertPollOptions
     * deletes a topic's options first for that reason. The messages_topic index covers the topic
     * filter and timestamp order of the paging queries.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE messages (id TEXT PRIMARY KEY, type INTEGER, topic TEXT, client_id TEXT,"
                    + " user_id TEXT, display_name TEXT, timestamp INTEGER, text TEXT, status INTEGER,"
                    + " sender_id TEXT, forwarded_from TEXT, done_marks TEXT, update_timestamp INTEGER,"
                    + " media_src TEXT, thumbnail BLOB, download_status INTEGER, media_name TEXT,"
                    + " admin_type INTEGER, reference_id TEXT)",
            "CREATE INDEX messages_topic ON messages (topic, timestamp)",
            "CREATE TABLE deleted_message_ids (id TEXT PRIMARY KEY)",
            "CREATE TABLE message_tokens (message_id TEXT PRIMARY KEY, token_id INTEGER, status INTEGER)",
            "CREATE TABLE burp_offers (topic TEXT, timestamp INTEGER, client_id TEXT, offer_count INTEGER)",
            "CREATE TABLE mqtt_ids (id INTEGER PRIMARY KEY AUTOINCREMENT)",
            "CREATE TABLE chat_groups (topic TEXT PRIMARY KEY, title TEXT, owner_id TEXT,"
                    + " group_type INTEGER, tag_id TEXT, last_message TEXT, last_message_username TEXT,"
                    + " last_message_timestamp INTEGER, message_count INTEGER, image_timestamp INTEGER,"
                    + " fixed_members TEXT, muted INTEGER, custom_fields TEXT)",
            "CREATE TABLE group_users (topic TEXT, user_id TEXT, PRIMARY KEY (topic, user_id))",
            "CREATE TABLE group_last_visited (topic TEXT PRIMARY KEY, timestamp INTEGER)",
            "CREATE TABLE admin_peer_groups (peer_group_id TEXT PRIMARY KEY, topic TEXT, title TEXT,"
                    + " owner_id TEXT, group_type INTEGER, tag_id TEXT, message_count INTEGER,"
                    + " custom_fields TEXT)",
            "CREATE TABLE admin_peer_group_details (topic TEXT PRIMARY KEY, peer_group_id TEXT,"
                    + " owner_id TEXT, last_message TEXT, last_message_username TEXT,"
                    + " last_message_timestamp INTEGER, message_count INTEGER)",
            "CREATE TABLE users (id TEXT PRIMARY KEY, name TEXT, image_timestamp INTEGER)",
            "CREATE TABLE tags (id TEXT PRIMARY KEY, name TEXT, parent TEXT, scope INTEGER)",
            "CREATE TABLE my_tags (tag_id TEXT PRIMARY KEY)",
            "CREATE TABLE tag_matching (item_id TEXT, tag_id TEXT, PRIMARY KEY (item_id, tag_id))",
            "CREATE TABLE news (topic TEXT PRIMARY KEY, title TEXT, text TEXT, media TEXT,"
                    + " timestamp INTEGER, creator TEXT, creator_name TEXT, type INTEGER,"
                    + " read_count INTEGER, likes_count INTEGER, comments_count INTEGER,"
                    + " is_push INTEGER, board_active INTEGER, is_like INTEGER DEFAULT 0,"
                    + " creator_image_timestamp INTEGER, confirmation_type INTEGER,"
                    + " is_confirmed INTEGER, sticky INTEGER, media_download_status INTEGER,"
                    + " attachments TEXT)",
            "CREATE TABLE opinions (topic TEXT PRIMARY KEY, title TEXT, text TEXT, poll_type INTEGER,"
                    + " creator TEXT, creator_name TEXT, publish_timestamp INTEGER,"
                    + " comments_count INTEGER, media TEXT, is_push INTEGER, board_active INTEGER,"
                    + " creator_image_timestamp INTEGER, media_download_status INTEGER DEFAULT 0)",
            "CREATE TABLE poll_options (topic TEXT, option_id INTEGER, text TEXT, votes INTEGER)",
            "CREATE TABLE votes (topic TEXT PRIMARY KEY, option_id INTEGER)",
            "CREATE TABLE pinboards (id TEXT PRIMARY KEY, title TEXT)",
            "CREATE TABLE applications (topic TEXT PRIMARY KEY, title TEXT, text TEXT,"
                    + " timestamp INTEGER, creator TEXT, creator_name TEXT, state_id TEXT)",
            "CREATE TABLE application_states (id TEXT PRIMARY KEY, title TEXT)",
            "CREATE TABLE custom_links (type INTEGER, title TEXT, param TEXT)"
    };

    /**
     * Search suggestion rows: SearchManager's _ID, SUGGEST_COLUMN_TEXT_1 and
     * SUGGEST_COLUMN_INTENT_DATA_ID (the user id, appended to the "users" path).
     */
    private static final String SUGGESTIONS = "SELECT rowid AS _id, name AS suggest_text_1,"
            + " id AS suggest_intent_data_id FROM users";

    /**
     * One shared Gson turns done marks, media and attachments into the JSON text columns and back.
     */
    private static final Gson GSON = new Gson();
    /**
     * Type tokens keep the element type of the generic lists, which a plain List.class would lose
     * to erasure, so Gson rebuilds DoneMark and BaseMedia objects rather than maps.
     */
    private static final Type DONE_MARKS = new TypeToken<List<DoneMark>>() {
    }.getType();
    private static final Type MEDIA_LIST = new TypeToken<List<BaseMedia>>() {
    }.getType();

    private static DbManager sDbManager;

    /**
     * Maps the cursor's current row to one object; query moves the cursor itself, so a Row only
     * reads from it.
     */
    private interface Row<T> {
        T read(Cursor c);
    }

    private DbManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized so that concurrent first calls still build one helper; it takes the context
     * from MyApplication, so no caller's context is held.
     */
    public static synchronized DbManager getInstance() {
        if (sDbManager == null) {
            sDbManager = new DbManager(MyApplication.getContext());
        }
        return sDbManager;
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet; the statements
     * run in SCHEMA order.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /* chat messages */

    /**
     * Stores the message, replacing a row with the same id, and returns its id. A message with a
     * null or "-1" id first gets a new local id.
     */
    public String insertMessage(CommMessage message) {
        // Local ids are negative: getNewMqttMessageId returns at least 1, so an id of 5 gives
        // "-6". The largest local id, "-2", can never equal the "-1" marker, so a stored message
        // does not get a second local id.
        if (message.getId() == null || message.getId().equals("-1")) {
            message.setId(String.valueOf(-1 - getNewMqttMessageId()));
        }
        ContentValues v = new ContentValues();
        v.put("id", message.getId());
        v.put("type", message.getType().getValue());
        v.put("topic", message.getTopic());
        v.put("client_id", message.getClientId());
        v.put("user_id", message.getUserId());
        v.put("display_name", message.getDisplayName());
        v.put("timestamp", message.getTimestamp());
        v.put("text", message.getText());
        // Messages from the server carry no status: they count as delivered.
        v.put("status", (message.getStatus() == null ? MessageStatus.DELIVERED : message.getStatus()).getValue());
        v.put("sender_id", message.getSenderId());
        v.put("forwarded_from", message.getForwardedFrom());
        // Null marks are stored as SQL NULL; readMessage turns that back into an empty list.
        v.put("done_marks", message.getDoneMarks() == null ? null : GSON.toJson(message.getDoneMarks()));
        v.put("update_timestamp", message.getUpdateTimestamp());
        // Only the columns of the message's own kind are set; the others stay NULL, since replace
        // writes a whole new row.
        if (message instanceof MediaMessage) {
            MediaMessage media = (MediaMessage) message;
            v.put("media_src", media.getMediaSrc());
            v.put("thumbnail", media.getThumbnail());
            // A media message without a download status is stored as not downloaded.
            v.put("download_status", (media.getDownloadStatus() == null ? MediaDownloadStatus.NOT_DOWNLOADED : media.getDownloadStatus()).getValue());
            v.put("media_name", media.getMediaName());
        } else if (message instanceof AdminCommMessage) {
            AdminMessageType adminType = ((AdminCommMessage) message).getAdminMessageType();
            v.put("admin_type", adminType == null ? null : adminType.getValue());
            v.put("reference_id", ((AdminCommMessage) message).getReferenceId());
        }
        // replace deletes any row with the same id and inserts this one, so columns not set here
        // become NULL rather than keeping old values.
        replace("messages", v);
        return message.getId();
    }

    public void insertMessages(List<CommMessage> messages) {
        // One transaction covers the whole batch, so an exception from any message rolls back all
        // of them.
        inTransaction(() -> {
            for (CommMessage message : messages) {
                insertMessage(message);
            }
        });
    }

    public void updateMessage(CommMessage message) {
        // unlike an insert, it leaves a message gone that the server's copy replaced meanwhile
        inTransaction(() -> {
            // The lookup and the write share the transaction, so the check and the replace happen
            // as one step.
            if (getMessage(message.getId()) != null) {
                insertMessage(message);
            }
        });
    }

    public CommMessage getMessage(String id) {
        return first(DbManager::readMessage, "SELECT * FROM messages WHERE id = ?", id);
    }

    public boolean deleteMessage(String id) {
        // True only when a row was removed; a null id deletes nothing and gives false.
        return delete("messages", "id = ?", id) > 0;
    }

    public void deleteMessagesOfUser(String userId) {
        delete("messages", "user_id = ?", userId);
    }

    public List<CommMessage> getMessagesFromTopic(String topic, int offset) {
        return getMessagesFromTopic(topic, offset, true);
    }

    /**
     * A page of 50 messages of the topic, newest first, after the first offset ones. Without
     * withBlocked, messages of blocked users are left out and not counted.
     */
    public List<CommMessage> getMessagesFromTopic(String topic, int offset, boolean withBlocked) {
        // Paging happens in messages, in Java, rather than with LIMIT and OFFSET, so blocked rows
        // can be skipped without counting toward the offset.
        return messages(withBlocked, offset, MESSAGES_PAGE,
                "SELECT * FROM messages WHERE topic = ? ORDER BY timestamp DESC", topic);
    }

    public List<CommMessage> getMessagesWithStatus(MessageStatus status) {
        // The status is bound as its integer code in text form; the INTEGER affinity of the column
        // makes the comparison numeric.
        return query(DbManager::readMessage, "SELECT * FROM messages WHERE status = ? ORDER BY timestamp DESC",
                String.valueOf(status.getValue()));
    }

    /**
     * Text messages of every topic that contain the query, newest first.
     */
    public List<CommMessage> queryMessages(String query) {
        // The query is bound as a LIKE pattern with % on both sides, so "hi" matches "this"; % or
        // _ inside the query still act as wildcards, and SQLite's LIKE ignores ASCII case.
        return query(DbManager::readMessage, "SELECT * FROM messages WHERE type = ? AND text LIKE ?"
                + " ORDER BY timestamp DESC", String.valueOf(MessageType.TEXT.getValue()), "%" + query + "%");
    }

    /**
     * The pivot itself between up to chunk older and chunk newer image and video messages of its
     * topic, oldest first as the pager shows them.
     */
    public List<CommMessage> getImageMessagesAroundTime(CommMessage pivot, int chunk, boolean withBlocked) {
        // With chunk 2, the older side gives t4, t3 and becomes t3, t4; the pivot t5 follows; the
        // newer side gives t7, t6 and becomes t6, t7. The result is t3 to t7 in time order.
        List<CommMessage> list = getOlderImageMessages(pivot, chunk, withBlocked);
        Collections.reverse(list);
        list.add(pivot);
        List<CommMessage> newer = getNewerImageMessages(pivot, chunk, withBlocked);
        Collections.reverse(newer);
        list.addAll(newer);
        return list;
    }

    /**
     * The limit image and video messages next after the pivot, newest first.
     */
    public List<CommMessage> getNewerImageMessages(CommMessage pivot, int limit, boolean withBlocked) {
        // Ascending order makes the limit in messages keep the messages nearest the pivot, and the
        // reverse then gives newest first. With pivot t5, limit 2 and newer t6, t7 and t8, t6 and
        // t7 are kept and returned as t7, t6.
        List<CommMessage> list = imageMessages(pivot, limit, withBlocked, "> ? ORDER BY timestamp ASC");
        Collections.reverse(list);
        return list;
    }

    public List<CommMessage> getOlderImageMessages(CommMessage pivot, int limit, boolean withBlocked) {
        // Descending order already yields the nearest older messages first.
        return imageMessages(pivot, limit, withBlocked, "< ? ORDER BY timestamp DESC");
    }

    private List<CommMessage> imageMessages(CommMessage pivot, int limit, boolean withBlocked, String timeOrder) {
        // The pivot's timestamp bounds the range strictly, so the pivot and any message with
        // exactly its timestamp are left out of both sides.
        return messages(withBlocked, 0, limit, "SELECT * FROM messages WHERE topic = ? AND type IN (?, ?)"
                        + " AND timestamp " + timeOrder, pivot.getTopic(),
                String.valueOf(MessageType.IMAGE.getValue()), String.valueOf(MessageType.VIDEO.getValue()),
                String.valueOf(pivot.getTimestamp()));
    }

    private List<CommMessage> messages(boolean withBlocked, int offset, int limit, String sql, String... args) {
        List<CommMessage> list = new ArrayList<>();
        // A null argument, such as a pivot without a topic, gives an empty page without querying.
        if (hasNull(args)) return list;
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            // Reading stops as soon as limit rows are collected, so the cursor is not walked to
            // the end.
            while (list.size() < limit && c.moveToNext()) {
                // offset-- <= 0 drops the first offset qualifying rows. With offset 2, the first
                // two rows see 2 and 1 and are dropped, and the third sees 0 and is kept. The
                // block check comes first, so a skipped blocked row never uses up the offset.
                if ((withBlocked || !UsersHelper.isUserBlocked(str(c, "user_id"))) && offset-- <= 0) {
                    list.add(readMessage(c));
                }
            }
        }
        return list;
    }

    private static CommMessage readMessage(Cursor c) {
        MessageType type = MessageType.fromInteger(num(c, "type"));
        MessageStatus status = MessageStatus.fromInteger(num(c, "status"));
        CommMessage message;
        // Image, video and file rows become MediaMessage, admin rows become AdminCommMessage, and
        // every other type becomes TextMessage; the media and admin columns are read only for
        // their kinds.
        switch (type) {
            case IMAGE:
            case VIDEO:
            case FILE:
                message = new MediaMessage(type, str(c, "id"), str(c, "client_id"), str(c, "user_id"),
                        str(c, "display_name"), str(c, "topic"), lng(c, "timestamp"), str(c, "text"),
                        str(c, "media_src"), c.getBlob(c.getColumnIndexOrThrow("thumbnail")),
                        MediaDownloadStatus.fromInteger(num(c, "download_status")), str(c, "media_name"),
                        status, lng(c, "update_timestamp"), str(c, "forwarded_from"));
                break;
            case ADMIN:
                // Read through code so that a stored NULL stays a null AdminMessageType.
                Integer adminType = code(c, "admin_type");
                message = new AdminCommMessage(str(c, "id"), str(c, "client_id"), str(c, "user_id"),
                        str(c, "display_name"), str(c, "topic"), lng(c, "timestamp"), str(c, "text"),
                        status, lng(c, "update_timestamp"),
                        adminType == null ? null : AdminMessageType.fromInteger(adminType), str(c, "reference_id"));
                break;
            default:
                message = new TextMessage(str(c, "id"), str(c, "client_id"), str(c, "user_id"),
                        str(c, "display_name"), str(c, "topic"), lng(c, "timestamp"), str(c, "text"),
                        status, lng(c, "update_timestamp"), str(c, "forwarded_from"));
        }
        message.setSenderId(str(c, "sender_id"));
        String doneMarks = str(c, "done_marks");
        // the long-press options look through the marks of a stored message
        message.setDoneMarks(doneMarks == null ? new ArrayList<>() : GSON.fromJson(doneMarks, DONE_MARKS));
        return message;
    }

    /**
     * Ids of messages deleted before they arrived here.
     */
    public void insertDeletedMessageId(String id) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        // The id is the key, so storing the same id twice leaves one row.
        replace("deleted_message_ids", v);
    }

    public boolean isMessageIdDeleted(String id) {
        // The mapper only marks that a row exists; first returns null when none does, or when the
        // id is null.
        return first(c -> true, "SELECT id FROM deleted_message_ids WHERE id = ?", id) != null;
    }

    /**
     * The increasing id of a request; also the source of local message ids. Never below 1.
     */
    public long getNewMqttMessageId() {
        SQLiteDatabase db = getWritableDatabase();
        // An empty row needs the nullColumnHack "id": SQLite then inserts NULL there, and
        // AUTOINCREMENT assigns the next id, never reusing one even after deletes.
        long id = db.insert("mqtt_ids", "id", new ContentValues());
        // Only the newest row is kept: with row 7 stored, the insert returns 8 and rows below 8
        // are removed. Emptying the table does not reset the sequence, which SQLite keeps in
        // sqlite_sequence.
        db.delete("mqtt_ids", "id < ?", new String[]{String.valueOf(id)});
        return id;
    }

    /* delivery tokens, one per message */

    public void insertMessageToken(MessageToken token) {
        ContentValues v = new ContentValues();
        v.put("message_id", token.getMessageId());
        v.put("token_id", token.getTokenId());
        v.put("status", token.getStatus().getValue());
        // message_id is the key, so a message holds at most one token and a new token replaces the
        // old one.
        replace("message_tokens", v);
    }

    public MessageToken getMessageTokenWithTokenId(int tokenId) {
        // token_id is not a key, so first returns the first matching row in whatever order SQLite
        // yields.
        return first(DbManager::readMessageToken, "SELECT * FROM message_tokens WHERE token_id = ?", String.valueOf(tokenId));
    }

    public MessageToken getMessageTokenWithMessageId(String messageId) {
        return first(DbManager::readMessageToken, "SELECT * FROM message_tokens WHERE message_id = ?", messageId);
    }

    public void deleteMessageTokenWithTokenId(int tokenId) {
        delete("message_tokens", "token_id = ?", String.valueOf(tokenId));
    }

    public void deleteMessageTokenWithMessageId(String messageId) {
        delete("message_tokens", "message_id = ?", messageId);
    }

    private static MessageToken readMessageToken(Cursor c) {
        return new MessageToken(str(c, "message_id"), num(c, "token_id"), MessageStatus.fromInteger(num(c, "status")));
    }

    /* burp offers */

    public List<BurpOffer> getBurpOffers(String topic, long timestamp) {
        // Matches on topic and exact timestamp together; the table has no key, so several offers
        // can share both.
        return query(c -> new BurpOffer(str(c, "topic"), lng(c, "timestamp"), str(c, "client_id"), num(c, "offer_count")),
                "SELECT * FROM burp_offers WHERE topic = ? AND timestamp = ?", topic, String.valueOf(timestamp));
    }

    public void deleteBurpOffers(String topic, long timestamp) {
        delete("burp_offers", "topic = ? AND timestamp = ?", topic, String.valueOf(timestamp));
    }

    /* groups */

    public Group getGroup(String topic) {
        return first(this::readGroup, "SELECT * FROM chat_groups WHERE topic = ?", topic);
    }

    public List<Group> getGroups() {
        // Groups with the newest last message come first; each row also runs a member query and a
        // tag lookup in readGroup.
        return query(this::readGroup, "SELECT * FROM chat_groups ORDER BY last_message_timestamp DESC");
    }

    /**
     * Replaces the group and its member list. A peer group is an admin's group and goes to its
     * own table.
     */
    public void insertGroup(Group group) {
        // A PeerGroup is written only to admin_peer_groups, so getGroup and getGroups never return
        // it.
        if (group instanceof PeerGroup) {
            insertAdminPeerGroup((PeerGroup) group);
            return;
        }
        ContentValues v = new ContentValues();
        v.put("topic", group.getTopic());
        v.put("title", group.getTitle());
        v.put("owner_id", group.getOwnerId());
        v.put("group_type", group.getGroupType() == null ? null : group.getGroupType().getValue());
        v.put("tag_id", group.getTag() == null ? null : group.getTag().getId());
        v.put("last_message", group.getLastMessage());
        v.put("last_message_username", group.getLastMessageUsername());
        v.put("last_message_timestamp", group.getLastMessageTimestamp());
        v.put("message_count", group.getMessageCount());
        v.put("image_timestamp", group.getImageTimestamp());
        v.put("fixed_members", group.getFixedMembers());
        // Booleans are stored as 1 or 0; readGroup reads muted back by comparing with 0.
        v.put("muted", group.isMuted());
        // The custom fields object is stored as its JSON text and parsed back by json when read.
        v.put("custom_fields", group.getCustomFields() == null ? null : group.getCustomFields().toString());
        // The group row and its member links change in one transaction. Members are dropped and
        // written again, so the stored list is exactly the given one; a null member list leaves
        // the group with none.
        inTransaction(() -> {
            replace("chat_groups", v);
            delete("group_users", "topic = ?", group.getTopic());
            if (group.getMembers() != null) {
                for (User member : group.getMembers()) {
                    ContentValues row = new ContentValues();
                    row.put("topic", group.getTopic());
                    row.put("user_id", member.getId());
                    replace("group_users", row);
                }
            }
        });
    }

    /**
     * Removes the group and its member list; with withMessages also its chat messages.
     */
    public void deleteGroup(String topic, boolean withMessages) {
        // Member links go too, so no link rows remain for the topic.
        delete("chat_groups", "topic = ?", topic);
        delete("group_users", "topic = ?", topic);
        if (withMessages) {
            delete("messages", "topic = ?", topic);
        }
    }

    public void deleteGroupUserAssoc(String topic, String userId) {
        delete("group_users", "topic = ? AND user_id = ?", topic, userId);
    }

    public void insertGroupLastVisited(String topic, long timestamp) {
        // Keyed by topic, so each visit overwrites the previous timestamp.
        ContentValues v = new ContentValues();
        v.put("topic", topic);
        v.put("timestamp", timestamp);
        replace("group_last_visited", v);
    }

    /**
     * The unread messages of all groups, the admin's peer groups included.
     */
    public int getGroupNotificationSum() {
        // IFNULL turns the NULL sum of an empty table into 0. With counts 3 and 2 in chat_groups
        // and 4 in admin_peer_groups, the result is 9.
        return first(c -> c.getInt(0), "SELECT (SELECT IFNULL(SUM(message_count), 0) FROM chat_groups)"
                + " + (SELECT IFNULL(SUM(message_count), 0) FROM admin_peer_groups)");
    }

    /**
     * Members are the stored users linked to the group; the list can be changed.
     */
    private Group readGroup(Cursor c) {
        String topic = str(c, "topic");
        // The join keeps only members whose user row is stored; a link to a user missing from
        // users is left out of the list.
        List<User> members = query(DbManager::readUser, "SELECT u.* FROM users u JOIN group_users g"
                + " ON g.user_id = u.id WHERE g.topic = ? ORDER BY u.name", topic);
        Integer groupType = code(c, "group_type");
        // getTag with a null tag_id returns null through the null-argument check, so an untagged
        // group gets no tag.
        return new Group(topic, str(c, "title"), members, str(c, "owner_id"),
                groupType == null ? null : GroupType.fromInteger(groupType), getTag(str(c, "tag_id")),
                str(c, "last_message"), str(c, "last_message_username"), lng(c, "last_message_timestamp"),
                num(c, "message_count"), lng(c, "image_timestamp"), str(c, "fixed_members"),
                num(c, "muted") != 0, json(str(c, "custom_fields")));
    }

    /* the admin's peer groups and their conversations (details) */

    public PeerGroup getAdminPeerGroup(String peerGroupId) {
        return first(this::readPeerGroup, "SELECT * FROM admin_peer_groups WHERE peer_group_id = ?", peerGroupId);
    }

    public List<PeerGroup> getAdminPeerGroups() {
        return query(this::readPeerGroup, "SELECT * FROM admin_peer_groups ORDER BY title");
    }

    public void insertAdminPeerGroup(PeerGroup peerGroup) {
        ContentValues v = new ContentValues();
        v.put("peer_group_id", peerGroup.getPeerGroupId());
        v.put("topic", peerGroup.getTopic());
        v.put("title", peerGroup.getTitle());
        v.put("owner_id", peerGroup.getOwnerId());
        v.put("group_type", peerGroup.getGroupType() == null ? null : peerGroup.getGroupType().getValue());
        v.put("tag_id", peerGroup.getTag() == null ? null : peerGroup.getTag().getId());
        v.put("message_count", peerGroup.getMessageCount());
        // Unlike insertGroup, this writes no member list and no last-message fields; the
        // conversations of a peer group keep those in admin_peer_group_details.
        v.put("custom_fields", peerGroup.getCustomFields() == null ? null : peerGroup.getCustomFields().toString());
        replace("admin_peer_groups", v);
    }

    /**
     * Removes the peer group with its details.
     */
    public void deleteAdminPeerGroup(String peerGroupId) {
        delete("admin_peer_groups", "peer_group_id = ?", peerGroupId);
        // Details are found by peer_group_id, so every conversation of the group is removed with
        // it.
        delete("admin_peer_group_details", "peer_group_id = ?", peerGroupId);
    }

    public AdminPeerGroupDetail getAdminPeerGroupDetail(String topic) {
        return first(DbManager::readDetail, "SELECT * FROM admin_peer_group_details WHERE topic = ?", topic);
    }

    public List<AdminPeerGroupDetail> getAdminPeerGroupDetails(String peerGroupId) {
        // The conversations of one peer group, most recent last message first.
        return query(DbManager::readDetail, "SELECT * FROM admin_peer_group_details WHERE peer_group_id = ?"
                + " ORDER BY last_message_timestamp DESC", peerGroupId);
    }

    public void insertAdminPeerGroupDetail(String peerGroupId, AdminPeerGroupDetail detail) {
        ContentValues v = new ContentValues();
        v.put("topic", detail.getTopic());
        // Ties the detail to its peer group; deleteAdminPeerGroup, getAdminPeerGroupDetails and
        // getPeerGroupId find it through this column. The topic is the key, so a detail belongs to
        // one peer group at a time.
        v.put("peer_group_id", peerGroupId);
        v.put("owner_id", detail.getOwnerId());
        v.put("last_message", detail.getLastMessage());
        v.put("last_message_username", detail.getLastMessageUsername());
        v.put("last_message_timestamp", detail.getLastMessageTimestamp());
        v.put("message_count", detail.getMessageCount());
        replace("admin_peer_group_details", v);
    }

    public String getPeerGroupId(String detailTopic) {
        return first(c -> str(c, "peer_group_id"), "SELECT peer_group_id FROM admin_peer_group_details WHERE topic = ?", detailTopic);
    }

    public PeerGroup getPeerGroupFromDetailTopic(String detailTopic) {
        // An unknown detail topic gives a null id, and getAdminPeerGroup then returns null without
        // querying.
        return getAdminPeerGroup(getPeerGroupId(detailTopic));
    }

    /**
     * The member whose conversation with the admin the detail topic is.
     */
    public String getPeerGroupOwner(String detailTopic) {
        // Null for a detail topic that is not stored, or for a null topic.
        return first(c -> str(c, "owner_id"), "SELECT owner_id FROM admin_peer_group_details WHERE topic = ?", detailTopic);
    }

    /**
     * Peer groups are built without members; as in readGroup, a missing tag gives null.
     */
    private PeerGroup readPeerGroup(Cursor c) {
        Integer groupType = code(c, "group_type");
        return new PeerGroup(str(c, "peer_group_id"), str(c, "topic"), str(c, "title"), str(c, "owner_id"),
                groupType == null ? null : GroupType.fromInteger(groupType), getTag(str(c, "tag_id")),
                num(c, "message_count"), json(str(c, "custom_fields")));
    }

    private static AdminPeerGroupDetail readDetail(Cursor c) {
        return new AdminPeerGroupDetail(str(c, "topic"), str(c, "owner_id"), str(c, "last_message"),
                str(c, "last_message_username"), lng(c, "last_message_timestamp"), num(c, "message_count"));
    }

    /* users */

    public User getUser(String id) {
        return first(DbManager::readUser, "SELECT * FROM users WHERE id = ?", id);
    }

    public List<User> getUsers() {
        return query(DbManager::readUser, "SELECT * FROM users ORDER BY name");
    }

    public List<User> getUsers(List<String> ids) {
        // in and args both drop null ids, so placeholders and values stay equal in number: the ids
        // "a", null, "b" give "(?, ?)" bound to "a" and "b".
        return query(DbManager::readUser, "SELECT * FROM users WHERE id IN " + in(ids) + " ORDER BY name", args(ids));
    }

    public void insertUser(User user) {
        // User and UserIf both go through the private insertUser, so both write the same three
        // columns.
        insertUser(user.getId(), user.getName(), user.getImageTimestamp());
    }

    public void insertUserIf(UserIf user) {
        insertUser(user.getId(), user.getName(), user.getImageTimestamp());
    }

    public void insertUsersIf(List<UserIf> users) {
        inTransaction(() -> {
            for (UserIf user : users) {
                insertUserIf(user);
            }
        });
    }

    private void insertUser(String id, String name, long imageTimestamp) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("name", name);
        v.put("image_timestamp", imageTimestamp);
        // replace overwrites a stored user with the same id, name and image timestamp included.
        replace("users", v);
    }

    public void deleteUser(String id) {
        delete("users", "id = ?", id);
    }

    /**
     * The user as a search suggestion row, like queryUsersCursor.
     */
    public Cursor getUsersCursor(String id) {
        // The open cursor passes to the caller, who must close it.
        return getReadableDatabase().rawQuery(SUGGESTIONS + " WHERE id = ?", new String[]{id});
    }

    /**
     * Search suggestions for the users whose name contains the query.
     */
    public Cursor queryUsersCursor(String query) {
        // Same row shape as getUsersCursor; the name filter is a bound %query% LIKE pattern,
        // ordered by name.
        return getReadableDatabase().rawQuery(SUGGESTIONS + " WHERE name LIKE ? ORDER BY name", new String[]{"%" + query + "%"});
    }

    private static User readUser(Cursor c) {
        return new User(str(c, "id"), str(c, "name"), lng(c, "image_timestamp"));
    }

    /* tags: scopes are tags with the scope flag */

    public Tag getTag(String id) {
        return first(DbManager::readTag, "SELECT * FROM tags WHERE id = ?", id);
    }

    public List<Tag> getTags(List<String> ids, boolean isScope) {
        List<String> args = args(ids);
        // The scope flag is appended after the ids to match the placeholder order: the IN list
        // first, then scope.
        args.add(isScope ? "1" : "0");
        return query(DbManager::readTag, "SELECT * FROM tags WHERE id IN " + in(ids) + " AND scope = ?", args);
    }

    public void insertTag(Tag tag) {
        ContentValues v = new ContentValues();
        v.put("id", tag.getId());
        v.put("name", tag.getName());
        v.put("parent", tag.getParent());
        // Stored as 1 or 0, the values getTags and getMyTags compare with.
        v.put("scope", tag.isScope());
        replace("tags", v);
    }

    public void insertTags(List<Tag> tags) {
        inTransaction(() -> {
            for (Tag tag : tags) {
                insertTag(tag);
            }
        });
    }

    public void deleteTag(String id) {
        delete("tags", "id = ?", id);
    }

    public void deleteTagsTable() {
        // A null where clause with no arguments deletes every row of the table.
        delete("tags", null);
    }

    public List<Tag> getMyTags(boolean isScope) {
        // my_tags holds ids only; the join returns the full tag rows, and an id with no stored tag
        // is left out.
        return query(DbManager::readTag, "SELECT t.* FROM tags t JOIN my_tags m ON m.tag_id = t.id"
                + " WHERE t.scope = ?", isScope ? "1" : "0");
    }

    public void insertMyTags(List<String> tagIds) {
        inTransaction(() -> {
            for (String tagId : tagIds) {
                ContentValues v = new ContentValues();
                v.put("tag_id", tagId);
                replace("my_tags", v);
            }
        });
    }

    public void deleteMyTagsTable() {
        delete("my_tags", null);
    }

    /**
     * Unlinks the tag from the item (news, opinion or application topic), or from every item when
     * the item is null.
     */
    public void deleteTagMatching(String itemId, String tagId) {
        // A null item removes the links of the tag to every item.
        if (itemId == null) {
            delete("tag_matching", "tag_id = ?", tagId);
        } else {
            delete("tag_matching", "item_id = ? AND tag_id = ?", itemId, tagId);
        }
    }

    private void matchTags(String itemId, List<String> tagIds) {
        // Old links go first, so the item ends up linked to exactly the given tags; a null list
        // leaves it with none. Callers run this inside their own transaction.
        delete("tag_matching", "item_id = ?", itemId);
        if (tagIds != null) {
            for (String tagId : tagIds) {
                ContentValues v = new ContentValues();
                v.put("item_id", itemId);
                v.put("tag_id", tagId);
                replace("tag_matching", v);
            }
        }
    }

    /**
     * A null tag list gives an empty id list, which matchTags treats as no tags.
     */
    private static List<String> tagIds(List<Tag> tags) {
        List<String> ids = new ArrayList<>();
        if (tags != null) {
            for (Tag tag : tags) {
                ids.add(tag.getId());
            }
        }
        return ids;
    }

    private ArrayList<Tag> tagsOf(String itemId) {
        // Tags linked to the item but missing from tags drop out of the join.
        return query(DbManager::readTag, "SELECT t.* FROM tags t JOIN tag_matching m ON m.tag_id = t.id"
                + " WHERE m.item_id = ?", itemId);
    }

    /**
     * Any non-zero scope value reads as true.
     */
    private static Tag readTag(Cursor c) {
        return new Tag(str(c, "id"), str(c, "name"), str(c, "parent"), num(c, "scope") != 0);
    }

    /* news */

    public News getNewsWithTopic(String topic) {
        return first(this::readNews, "SELECT * FROM news WHERE topic = ?", topic);
    }

    public List<News> getNews(List<String> topics) {
        return query(this::readNews, "SELECT * FROM news WHERE topic IN " + in(topics) + " ORDER BY timestamp DESC", args(topics));
    }

    /**
     * The page of 50 news items older than the timestamp, newest first. The list shows the items
     * up to that timestamp already, so the offset (their count) is not applied again.
     */
    public List<News> getNews(long beforeTimestamp, int offset) {
        // Strictly older, so an item with exactly that timestamp is not returned again.
        return query(this::readNews, "SELECT * FROM news WHERE timestamp < ? ORDER BY timestamp DESC LIMIT ?",
                String.valueOf(beforeTimestamp), String.valueOf(NEWS_PAGE));
    }

    public List<News> getOlderNews(String tagId, Long timestamp, int limit) {
        return newsNextTo(tagId, timestamp, limit, "< ? ORDER BY timestamp DESC LIMIT ?");
    }

    /**
     * The limit items next after the timestamp, newest first.
     */
    public List<News> getNewerNews(String tagId, Long timestamp, int limit) {
        // Ascending order with LIMIT keeps the items nearest the timestamp, and the reverse gives
        // newest first, as getOlderNews does.
        List<News> list = newsNextTo(tagId, timestamp, limit, "> ? ORDER BY timestamp ASC LIMIT ?");
        Collections.reverse(list);
        return list;
    }

    /**
     * The topic between the topics of up to 20 newer and 20 older items, newest first; the tag,
     * if any, filters the others.
     */
    public List<String> getNewsTopicsAroundTime(String tagId, String topic, Long timestamp) {
        // Newer items come newest first, then the topic, then older items newest first, so the
        // whole list runs newest to oldest. With 3 newer and 25 older items it holds 3 + 1 + 20 =
        // 24 topics.
        List<String> topics = new ArrayList<>();
        for (News news : getNewerNews(tagId, timestamp, NEWS_AROUND)) {
            topics.add(news.getTopic());
        }
        topics.add(topic);
        for (News news : getOlderNews(tagId, timestamp, NEWS_AROUND)) {
            topics.add(news.getTopic());
        }
        return topics;
    }

    private List<News> newsNextTo(String tagId, Long timestamp, int limit, String timeOrder) {
        if (tagId == null) {
            // timeOrder ends in LIMIT ?, so the arguments go timestamp first, then limit.
            return query(this::readNews, "SELECT * FROM news WHERE timestamp " + timeOrder,
                    String.valueOf(timestamp), String.valueOf(limit));
        }
        // With a tag, only items linked to it in tag_matching are considered.
        return query(this::readNews, "SELECT * FROM news WHERE topic IN (SELECT item_id FROM tag_matching"
                + " WHERE tag_id = ?) AND timestamp " + timeOrder, tagId, String.valueOf(timestamp), String.valueOf(limit));
    }

    public void insertNews(News news) {
        ContentValues v = newsValues(news.getTopic(), news.getTitle(), news.getText(), news.getMedia(),
                news.getTimestamp(), news.getCreator(), news.getCreatorName(), news.getType(),
                news.getReadCount(), news.getLikesCount(), news.getCommentsCount(), news.isPush(),
                news.isBoardActive(), news.getCreatorImageTimestamp(), news.getConfirmationType(),
                news.isConfirmed(), news.isSticky(), news.getMediaDownloadStatus(), news.getAttachments());
        // The like flag is written only from a local News object.
        v.put("is_like", news.isLike());
        inTransaction(() -> {
            // replace writes a whole new row, so every column comes from the given object.
            replace("news", v);
            matchTags(news.getTopic(), tagIds(news.getTags()));
        });
    }

    public void insertNews(List<News> newsList) {
        // Each insertNews opens its own transaction inside this one; Android joins nested
        // transactions to the outer one, so the list is stored all at once or, on an exception,
        // not at all.
        inTransaction(() -> {
            for (News news : newsList) {
                insertNews(news);
            }
        });
    }

    /**
     * Stores the server's item. A stored item keeps its like flag, which the server sends apart;
     * the item is sticky while a required confirmation is missing.
     */
    public void insertNewsIf(NewsIf news) {
        ContentValues v = newsValues(news.getTopic(), news.getTitle(), news.getText(), news.getMedia(),
                news.getTimestamp(), news.getCreator(), news.getCreatorName(), news.getType(),
                news.getReadCount(), news.getLikesCount(), news.getCommentsCount(), news.isPush(),
                news.isBoardActive(), System.currentTimeMillis(), news.getConfirmationType(),
                news.isConfirmed(), news.getConfirmationType() == NewsConfirmationType.CONFIRM && !news.isConfirmed(),
                news.getMediaDownloadStatus(), news.getAttachments());
        inTransaction(() -> {
            // merge updates only the columns in v, so is_like, which v lacks, keeps its stored
            // value; a new row gets the column default 0.
            merge("news", v, "topic");
            matchTags(news.getTopic(), news.getTags());
        });
    }

    public void insertNewsListIf(List<NewsIf> newsList) {
        inTransaction(() -> {
            for (NewsIf news : newsList) {
                // Null entries in the server list are skipped.
                if (news != null) {
                    insertNewsIf(news);
                }
            }
        });
    }

    public void deleteNews(String topic) {
        delete("news", "topic = ?", topic);
        // The tag links go too, so tag filters no longer reach the removed topic.
        delete("tag_matching", "item_id = ?", topic);
    }

    /**
     * Builds every news column except is_like, so the merge in insertNewsIf leaves that column as
     * stored.
     */
    private static ContentValues newsValues(String topic, String title, String text, BaseMedia media,
                                            Long timestamp, String creator, String creatorName,
                                            MessageType type, int readCount, int likesCount,
                                            int commentsCount, boolean push, boolean boardActive,
                                            long creatorImageTimestamp,
                                            NewsConfirmationType confirmationType, boolean confirmed,
                                            boolean sticky, MediaDownloadStatus downloadStatus,
                                            List<BaseMedia> attachments) {
        ContentValues v = new ContentValues();
        v.put("topic", topic);
        v.put("title", title);
        v.put("text", text);
        v.put("media", media == null ? null : GSON.toJson(media));
        v.put("timestamp", timestamp);
        v.put("creator", creator);
        v.put("creator_name", creatorName);
        v.put("type", type == null ? null : type.getValue());
        v.put("read_count", readCount);
        v.put("likes_count", likesCount);
        v.put("comments_count", commentsCount);
        v.put("is_push", push);
        v.put("board_active", boardActive);
        v.put("creator_image_timestamp", creatorImageTimestamp);
        v.put("confirmation_type", confirmationType == null ? null : confirmationType.getValue());
        v.put("is_confirmed", confirmed);
        v.put("sticky", sticky);
        // A missing download status is stored as not downloaded.
        v.put("media_download_status", (downloadStatus == null ? MediaDownloadStatus.NOT_DOWNLOADED : downloadStatus).getValue());
        v.put("attachments", attachments == null ? null : GSON.toJson(attachments));
        return v;
    }

    private News readNews(Cursor c) {
        String topic = str(c, "topic");
        Integer type = code(c, "type");
        Integer confirmationType = code(c, "confirmation_type");
        String attachments = str(c, "attachments");
        // A stored NULL timestamp stays null, since code checks the column before lng reads it;
        // Gson returns null for a null media text.
        return new News(topic, str(c, "title"), str(c, "text"), GSON.fromJson(str(c, "media"), BaseMedia.class),
                code(c, "timestamp") == null ? null : lng(c, "timestamp"), str(c, "creator"),
                str(c, "creator_name"), tagsOf(topic), type == null ? null : MessageType.fromInteger(type),
                num(c, "read_count"), num(c, "likes_count"), num(c, "comments_count"),
                num(c, "is_push") != 0, num(c, "board_active") != 0, num(c, "is_like") != 0,
                lng(c, "creator_image_timestamp"),
                confirmationType == null ? null : NewsConfirmationType.fromInteger(confirmationType),
                num(c, "is_confirmed") != 0, num(c, "sticky") != 0,
                MediaDownloadStatus.fromInteger(num(c, "media_download_status")),
                attachments == null ? null : GSON.fromJson(attachments, MEDIA_LIST));
    }

    /* opinions: the poll options and my vote are kept apart from the opinion */

    public Opinion getOpinionWithTopic(String topic) {
        return first(this::readOpinion, "SELECT * FROM opinions WHERE topic = ?", topic);
    }

    public List<Opinion> getOpinions(List<String> topics) {
        // Unlike getNews there is no ORDER BY, so the order is whatever SQLite returns.
        return query(this::readOpinion, "SELECT * FROM opinions WHERE topic IN " + in(topics), args(topics));
    }

    public void insertOpinion(Opinion opinion) {
        ContentValues v = opinionValues(opinion.getTopic(), opinion.getTitle(), opinion.getText(),
                opinion.getPollType(), opinion.getCreator(), opinion.getCreatorName(),
                opinion.getPublishTimestamp(), opinion.getCommentsCount(), opinion.getMedia(),
                opinion.isPush(), opinion.isBoardActive(), opinion.getCreatorImageTimestamp());
        MediaDownloadStatus status = opinion.getMediaDownloadStatus();
        v.put("media_download_status", (status == null ? MediaDownloadStatus.NOT_DOWNLOADED : status).getValue());
        // The opinion row, its tag links, options and vote change together; a null option list
        // keeps the stored options, since insertPollOptions returns early.
        inTransaction(() -> {
            replace("opinions", v);
            matchTags(opinion.getTopic(), tagIds(opinion.getTags()));
            insertPollOptions(opinion.getTopic(), opinion.getPollOptions());
            insertVote(opinion.getTopic(), opinion.getVote());
        });
    }

    /**
     * Stores the server's opinion; a stored one keeps its media download status and my vote.
     */
    public void insertOpinionIf(OpinionIf opinion) {
        ContentValues v = opinionValues(opinion.getTopic(), opinion.getTitle(), opinion.getText(),
                opinion.getPollType(), opinion.getCreator(), opinion.getCreatorName(),
                opinion.getPublishTimestamp(), opinion.getCommentsCount(), opinion.getMedia(),
                opinion.isPush(), opinion.isBoardActive(), System.currentTimeMillis());
        inTransaction(() -> {
            // No vote is written here, so the stored vote stays; options are replaced only when
            // the server sends them.
            merge("opinions", v, "topic");
            matchTags(opinion.getTopic(), opinion.getTags());
            insertPollOptions(opinion.getTopic(), opinion.getPollOptions());
        });
    }

    public void insertOpinionsIf(List<OpinionIf> opinions) {
        inTransaction(() -> {
            for (OpinionIf opinion : opinions) {
                insertOpinionIf(opinion);
            }
        });
    }

    public void deleteOpinion(String topic) {
        delete("opinions", "topic = ?", topic);
        delete("poll_options", "topic = ?", topic);
        // Options, vote and tag links are keyed by topic and are removed with the opinion.
        delete("votes", "topic = ?", topic);
        delete("tag_matching", "item_id = ?", topic);
    }

    public void insertVote(String topic, int option) {
        ContentValues v = new ContentValues();
        v.put("topic", topic);
        v.put("option_id", option);
        // topic is the key of votes, so a new vote replaces the previous one.
        replace("votes", v);
    }

    /**
     * Replaces the options of the poll.
     */
    public void insertPollOptions(String topic, List<PollOption> options) {
        // Null keeps the stored options; an empty list, by contrast, clears them.
        if (options == null) return;
        inTransaction(() -> {
            delete("poll_options", "topic = ?", topic);
            for (PollOption option : options) {
                ContentValues v = new ContentValues();
                v.put("topic", topic);
                v.put("option_id", option.getId());
                v.put("text", option.getText());
                v.put("votes", option.getVotes());
                replace("poll_options", v);
            }
        });
    }

    public void insertPollOptions(List<OpinionResult> results) {
        inTransaction(() -> {
            for (OpinionResult result : results) {
                // Updates the tallies of several polls in one transaction; each result replaces
                // the options of its poll.
                insertPollOptions(result.getTopic(), result.getPollOptions());
            }
        });
    }

    /**
     * Leaves out media_download_status; insertOpinion adds it and insertOpinionIf does not, so
     * merge keeps the stored value there.
     */
    private static ContentValues opinionValues(String topic, String title, String text, PollType pollType,
                                               String creator, String creatorName, long publishTimestamp,
                                               int commentsCount, BaseMedia media, boolean push,
                                               boolean boardActive, long creatorImageTimestamp) {
        ContentValues v = new ContentValues();
        v.put("topic", topic);
        v.put("title", title);
        v.put("text", text);
        v.put("poll_type", pollType == null ? null : pollType.getValue());
        v.put("creator", creator);
        v.put("creator_name", creatorName);
        v.put("publish_timestamp", publishTimestamp);
        v.put("comments_count", commentsCount);
        v.put("media", media == null ? null : GSON.toJson(media));
        v.put("is_push", push);
        v.put("board_active", boardActive);
        v.put("creator_image_timestamp", creatorImageTimestamp);
        return v;
    }

    private Opinion readOpinion(Cursor c) {
        String topic = str(c, "topic");
        Integer pollType = code(c, "poll_type");
        // first gives null when no vote row exists, and that becomes -1 below.
        Integer vote = first(row -> row.getInt(0), "SELECT option_id FROM votes WHERE topic = ?", topic);
        // Options come ordered by option_id.
        return new Opinion(topic, str(c, "title"), str(c, "text"),
                pollType == null ? null : PollType.fromInteger(pollType), tagsOf(topic),
                GSON.fromJson(str(c, "media"), BaseMedia.class),
                query(row -> new PollOption(num(row, "option_id"), str(row, "text"), num(row, "votes")),
                        "SELECT * FROM poll_options WHERE topic = ? ORDER BY option_id", topic),
                str(c, "creator"), str(c, "creator_name"), lng(c, "publish_timestamp"),
                num(c, "comments_count"), num(c, "is_push") != 0, num(c, "board_active") != 0,
                lng(c, "creator_image_timestamp"), vote == null ? -1 : vote,
                MediaDownloadStatus.fromInteger(num(c, "media_download_status")));
    }

    /* pinboards */

    public Pinboard getPinboard(String id) {
        return first(c -> new Pinboard(str(c, "id"), str(c, "title")), "SELECT * FROM pinboards WHERE id = ?", id);
    }

    public void insertPinboard(PinboardIf pinboard) {
        ContentValues v = new ContentValues();
        v.put("id", pinboard.getId());
        v.put("title", pinboard.getTitle());
        replace("pinboards", v);
    }

    public void insertPinboardsIf(List<PinboardIf> pinboards) {
        inTransaction(() -> {
            for (PinboardIf pinboard : pinboards) {
                insertPinboard(pinboard);
            }
        });
    }

    public void deletePinboard(String id) {
        delete("pinboards", "id = ?", id);
    }

    public void deletePinboardsTable() {
        delete("pinboards", null);
    }

    /* applications and their states */

    public Application getApplicationWithTopic(String topic) {
        return first(this::readApplication, "SELECT * FROM applications WHERE topic = ?", topic);
    }

    public void insertApplication(Application application) {
        insertApplication(application.getTopic(), application.getTitle(), application.getText(),
                application.getTimestamp(), application.getCreator(), application.getCreatorName(),
                tagIds(application.getTags()), application.getState() == null ? null : application.getState().getId());
    }

    public void insertApplicationIf(ApplicationIf application) {
        insertApplication(application.getTopic(), application.getTitle(), application.getText(),
                application.getTimestamp(), application.getCreator(), application.getCreatorName(),
                application.getTags(), application.getState());
    }

    public void insertApplicationsIf(List<ApplicationIf> applications) {
        inTransaction(() -> {
            for (ApplicationIf application : applications) {
                insertApplicationIf(application);
            }
        });
    }

    private void insertApplication(String topic, String title, String text, long timestamp, String creator,
                                   String creatorName, List<String> tagIds, String stateId) {
        ContentValues v = new ContentValues();
        v.put("topic", topic);
        v.put("title", title);
        v.put("text", text);
        v.put("timestamp", timestamp);
        v.put("creator", creator);
        v.put("creator_name", creatorName);
        v.put("state_id", stateId);
        // The row and its tag links change together.
        inTransaction(() -> {
            replace("applications", v);
            matchTags(topic, tagIds);
        });
    }

    public void deleteApplication(String topic) {
        delete("applications", "topic = ?", topic);
        delete("tag_matching", "item_id = ?", topic);
    }

    public ApplicationState getApplicationState(String id) {
        return first(c -> new ApplicationState(str(c, "id"), str(c, "title")),
                "SELECT * FROM application_states WHERE id = ?", id);
    }

    public void insertApplicationState(ApplicationState state) {
        ContentValues v = new ContentValues();
        v.put("id", state.getId());
        v.put("title", state.getTitle());
        replace("application_states", v);
    }

    public void insertApplicationStates(List<ApplicationState> states) {
        inTransaction(() -> {
            for (ApplicationState state : states) {
                insertApplicationState(state);
            }
        });
    }

    public void deleteApplicationState(String id) {
        delete("application_states", "id = ?", id);
    }

    public void deleteApplicationStatesTable() {
        delete("application_states", null);
    }

    private Application readApplication(Cursor c) {
        String topic = str(c, "topic");
        return new Application(topic, str(c, "title"), str(c, "text"), lng(c, "timestamp"), str(c, "creator"),
                str(c, "creator_name"), tagsOf(topic), getApplicationState(str(c, "state_id")));
    }

    /* custom links */

    public void insertCustomLinks(List<CustomLink> links) {
        inTransaction(() -> {
            for (CustomLink link : links) {
                ContentValues v = new ContentValues();
                v.put("type", link.getType() == null ? null : link.getType().getValue());
                v.put("title", link.getTitle());
                v.put("param", link.getParam());
                // custom_links has no key, so each call appends rows and a repeated call adds the
                // same links again unless the table was emptied.
                replace("custom_links", v);
            }
        });
    }

    public void deleteCustomLinksTable() {
        delete("custom_links", null);
    }

    /* housekeeping */

    /**
     * Empties every table, at logout.
     */
    public void deleteAllTables() {
        // Both lists are emptied in one transaction, so a failure part way leaves every table as
        // it was.
        inTransaction(() -> {
            deleteTables(DATA_TABLES);
            deleteTables(LOCAL_TABLES);
        });
    }

    /**
     * Empties the tables of server data that is fetched anew (login, resubscribe); chat messages,
     * groups and this device's own state stay.
     */
    public void deleteAllDataTables() {
        // Only the data tables are emptied, inside one transaction.
        inTransaction(() -> deleteTables(DATA_TABLES));
    }

    private void deleteTables(String[] tables) {
        for (String table : tables) {
            delete(table, null);
        }
    }

    /* helpers */

    private void replace(String table, ContentValues values) {
        // CONFLICT_REPLACE deletes a row whose key clashes and inserts the new one; in a table
        // without a key it is a plain insert.
        getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Updates the given columns of the row with the key, or inserts it; other columns keep their
     * stored values.
     */
    private void merge(String table, ContentValues values, String key) {
        SQLiteDatabase db = getWritableDatabase();
        // The key value is read from values, so the key must be among them; zero updated rows
        // means the key is new, and the values are inserted.
        if (db.update(table, values, key + " = ?", new String[]{values.getAsString(key)}) == 0) {
            db.insert(table, null, values);
        }
    }

    private int delete(String table, String where, String... args) {
        // A null argument skips the delete and reports 0 rows; a null where clause with no
        // arguments empties the whole table.
        return hasNull(args) ? 0 : getWritableDatabase().delete(table, where, args);
    }

    private void inTransaction(Runnable work) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            work.run();
            // Marked successful only when work returns; on an exception endTransaction rolls back
            // and the exception reaches the caller.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private <T> ArrayList<T> query(Row<T> row, String sql, List<String> args) {
        // For argument lists built at run time, such as the IN lists.
        return query(row, sql, args.toArray(new String[0]));
    }

    /**
     * A null argument matches nothing.
     */
    private <T> ArrayList<T> query(Row<T> row, String sql, String... args) {
        ArrayList<T> list = new ArrayList<>();
        if (hasNull(args)) return list;
        // try-with-resources closes the cursor even when a Row throws.
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                list.add(row.read(c));
            }
        }
        return list;
    }

    private <T> T first(Row<T> row, String sql, String... args) {
        List<T> list = query(row, sql, args);
        // Reads every matching row and keeps the first; null when there is none or when an
        // argument is null.
        return list.isEmpty() ? null : list.get(0);
    }

    private static boolean hasNull(String[] args) {
        // An empty argument array has no nulls, so statements without arguments always run.
        for (String arg : args) {
            if (arg == null) return true;
        }
        return false;
    }

    /**
     * "(?, ?, ...)" for the ids that args gives.
     */
    private static String in(List<String> ids) {
        StringBuilder builder = new StringBuilder("(");
        // Counts the non-null ids, so "a", "b", "c" give "(?, ?, ?)"; only the last placeholder
        // gets no comma.
        for (int i = args(ids).size(); i > 0; i--) {
            builder.append(i > 1 ? "?, " : "?");
        }
        return builder.append(")").toString();
    }

    /**
     * The ids without nulls.
     */
    private static List<String> args(List<String> ids) {
        List<String> args = new ArrayList<>();
        if (ids != null) {
            for (String id : ids) {
                if (id != null) args.add(id);
            }
        }
        return args;
    }

    private static String str(Cursor c, String column) {
        // getColumnIndexOrThrow throws when the cursor lacks the column, so a wrong column name
        // fails at once.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static long lng(Cursor c, String column) {
        return c.getLong(c.getColumnIndexOrThrow(column));
    }

    private static int num(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    /**
     * An enum code or null.
     */
    private static Integer code(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        // Checks for NULL first, so a nullable enum column is told apart from code 0.
        return c.isNull(index) ? null : c.getInt(index);
    }

    private static JsonObject json(String text) {
        // Null text gives null; text that is not a JSON object makes getAsJsonObject throw.
        return text == null ? null : JsonParser.parseString(text).getAsJsonObject();
    }
}

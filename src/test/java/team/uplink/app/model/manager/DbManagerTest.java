/*
 * Exercises DbManager directly on the Robolectric database, with no server involved. It covers
 * message paging, local ids for unsent messages, remembered deleted ids, groups with members and
 * tags, news paging and merging, and which tables each clearing call wipes. Every test starts from
 * empty tables because clear runs deleteAllTables before each one. The text and news helpers build
 * fixtures whose timestamp is also the sort key the paging checks rely on.
 */
package team.uplink.app.model.manager;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.objects.NewsIf;
import team.uplink.app.mqtt.objects.UserIf;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Needs the manifest's application class, MyApplication, whose context DbManager opens.
 */
@RunWith(RobolectricTestRunner.class)
public class DbManagerTest {

    private final DbManager mDb = DbManager.getInstance();

    @Before
    public void clear() {
        // deleteAllTables also removes chats, unlike deleteAllDataTables, so nothing carries over
        // between tests through the shared singleton.
        mDb.deleteAllTables();
    }

    private static TextMessage text(String id, String topic, long timestamp) {
        // The message text follows from the timestamp; for example, timestamp 5 gives "hello 5".
        return new TextMessage(id, "c1", "u1", "Ann", topic, timestamp, "hello " + timestamp,
                MessageStatus.DELIVERED, 0, null);
    }

    private static News news(String topic, long timestamp) {
        // The timestamp is the only field that varies, so it alone decides where an item falls in
        // a page.
        return new News(topic, "title", "text", null, timestamp, "u1", "Ann", new ArrayList<Tag>(),
                MessageType.NEWS_TEXT, 0, 0, 0, false, false, 0, null, false, false,
                MediaDownloadStatus.NOT_DOWNLOADED, null);
    }

    @Test
    public void messagesOfATopicComeNewestFirstInPagesOf50() {
        // Sixty messages with timestamps 1 to 60, plus one on another topic that must not appear
        // in c/g1's pages.
        for (int i = 1; i <= 60; i++) {
            mDb.insertMessage(text(String.valueOf(i), "c/g1", i));
        }
        mDb.insertMessage(text("99", "c/g2", 99));

        // Pages hold 50 messages, newest first. The first page runs from 60 down to 11, and the
        // second, asked for at offset 50, holds the remaining 10, starting with the message
        // stamped 10.
        List<CommMessage> first = mDb.getMessagesFromTopic("c/g1", 0);
        assertEquals(50, first.size());
        assertEquals(60, first.get(0).getTimestamp());
        assertEquals(11, first.get(49).getTimestamp());
        List<CommMessage> second = mDb.getMessagesFromTopic("c/g1", first.size(), false);
        assertEquals(10, second.size());
        assertEquals("10", second.get(0).getId());
    }

    @Test
    public void unsentMessageGetsANegativeLocalIdAndIsReplacedByItsId() {
        // An id of "-1" marks the message as unsent. insertMessage swaps it for a fresh local id
        // below -1, writes that id back into the message object and returns it.
        CommMessage message = text("-1", "c/g1", 5);
        String id = mDb.insertMessage(message);
        assertTrue(Long.parseLong(id) < -1);
        assertEquals(id, message.getId());
        // A null id also gets a new local id, different from the first. getNewMqttMessageId
        // returns a larger value on each call.
        assertNotEquals(id, mDb.insertMessage(text(null, "c/g1", 6)));
        assertTrue(mDb.getNewMqttMessageId() < mDb.getNewMqttMessageId());

        // Inserting the same object again, now carrying its local id, updates that row in place.
        // The topic still holds just two messages, and the new SEALED status is stored.
        message.setStatus(MessageStatus.SEALED);
        assertEquals(id, mDb.insertMessage(message));
        assertEquals(2, mDb.getMessagesFromTopic("c/g1", 0).size());
        assertEquals(MessageStatus.SEALED, mDb.getMessagesWithStatus(MessageStatus.SEALED).get(0).getStatus());

        // A media message keeps its local file path, its UPLOADING download status and its PENDING
        // status through a store and load.
        MediaMessage media = new MediaMessage(MessageType.IMAGE, "-1", "c1", "u1", "Ann", "c/g1", 7, "",
                "/sdcard/a.jpg", null, MediaDownloadStatus.UPLOADING, "a.jpg", MessageStatus.PENDING, 0, null);
        MediaMessage stored = (MediaMessage) mDb.getMessage(mDb.insertMessage(media));
        assertEquals("/sdcard/a.jpg", stored.getMediaSrc());
        assertEquals(MediaDownloadStatus.UPLOADING, stored.getDownloadStatus());
        assertEquals(MessageStatus.PENDING, stored.getStatus());
    }

    @Test
    public void deletedMessageIdIsRemembered() {
        mDb.insertMessage(text("7", "c/g1", 7));
        // deleteMessage reports whether a row was removed, so an unknown id gives false.
        assertTrue(mDb.deleteMessage("7"));
        assertNull(mDb.getMessage("7"));
        assertFalse(mDb.deleteMessage("8"));

        // Remembered deleted ids are kept apart from the messages themselves: "8" was never
        // stored, yet it can still be marked as deleted.
        assertFalse(mDb.isMessageIdDeleted("8"));
        mDb.insertDeletedMessageId("8");
        assertTrue(mDb.isMessageIdDeleted("8"));
    }

    @Test
    public void groupKeepsItsMembersUntilOneIsRemoved() {
        mDb.insertUsersIf(Arrays.asList(new UserIf("u1", "Ann", 1), new UserIf("u2", "Bob", 2)));
        mDb.insertTag(new Tag("t1", "Sales", null, false));
        JsonObject fields = new JsonObject();
        fields.addProperty("", true);
        // Members are looked up from the users just inserted, and the tag comes from the tag table
        // by id.
        mDb.insertGroup(new Group("c/h1", "Team", mDb.getUsers(Arrays.asList("u1", "u2")), "u1",
                GroupType.USER, mDb.getTag("t1"), "hi", "Ann", 5, 3, 0, null, true, fields));

        Group group = mDb.getGroup("c/h1");
        assertEquals(Arrays.asList(new User("u1", null, 0), new User("u2", null, 0)), group.getMembers());
        assertEquals("Sales", group.getTag().getName());
        assertTrue(group.isMuted());
        assertEquals(fields, group.getCustomFields());
        // With only this group stored, the sum equals the 3 the group was created with.
        assertEquals(3, mDb.getGroupNotificationSum());

        // Removing one membership leaves the group and its other member in place.
        mDb.deleteGroupUserAssoc("c/h1", "u2");
        assertEquals(Arrays.asList(new User("u1", null, 0)), mDb.getGroup("c/h1").getMembers());
    }

    @Test
    public void newsPagesGoBackFromTheOldestShownItem() {
        for (int i = 1; i <= 60; i++) {
            mDb.insertNews(news("c/n" + i, i));
        }
        // The first page is taken back from a bound above every seeded timestamp, so it starts at
        // c/n60 and ends at c/n11.
        List<News> first = mDb.getNews(4102358400000000L, 0);
        assertEquals(50, first.size());
        assertEquals("c/n60", first.get(0).getTopic());
        // The next page passes the oldest shown item's timestamp (11) and the count already shown
        // (50). It returns the 10 remaining items, newest first, starting at c/n10.
        List<News> second = mDb.getNews(first.get(49).getTimestamp(), first.size());
        assertEquals(10, second.size());
        assertEquals("c/n10", second.get(0).getTopic());
    }

    @Test
    public void serverNewsKeepsTheLocalLike() {
        News liked = news("c/n1", 1);
        liked.setLike(true);
        mDb.insertNews(liked);
        // A NewsIf for the same topic overwrites the title but not the like flag that was set
        // locally.
        mDb.insertNewsIf(new NewsIf("c/n1", "new title", "text", null, 1, "u1", "Ann", null,
                MessageType.NEWS_TEXT, 4, 2, 0, false, false, null, null));

        News stored = mDb.getNewsWithTopic("c/n1");
        assertEquals("new title", stored.getTitle());
        assertTrue(stored.isLike());
    }

    @Test
    public void dataTablesGoAtLoginButChatsStayUntilLogout() {
        mDb.insertUserIf(new UserIf("u1", "Ann", 1));
        mDb.insertMessage(text("1", "c/g1", 1));
        mDb.insertGroup(new Group("c/g1", "Tag chat", null, "u1", GroupType.TAG, null, null, null,
                0, 0, 0, null, false, null));

        // deleteAllDataTables clears users but keeps messages and groups; only deleteAllTables
        // removes the chats too.
        mDb.deleteAllDataTables();
        assertNull(mDb.getUser("u1"));
        assertNotNull(mDb.getMessage("1"));
        assertNotNull(mDb.getGroup("c/g1"));

        mDb.deleteAllTables();
        assertNull(mDb.getMessage("1"));
    }
}

/*
 * Drives ChatMessageManager's send, edit, done-mark, delete, forward and history-page jobs after
 * logging in, and checks what lands in the DbManager store or in broadcasts recorded through the
 * AppHost rule. Most tests begin with send, which waits until the server's copy of a new text
 * message is stored, and then use that copy's id for the job being tested. Each list returned by
 * mHost.record is started before the call whose answer it should catch. mHost.await then polls
 * until the answer or the stored change appears.
 */
package team.uplink.app.model.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import team.uplink.app.AppHost;
import team.uplink.app.R;
import team.uplink.app.mqtt.helper.CommMessageHelper;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;

@RunWith(RobolectricTestRunner.class)
public class ChatMessageManagerJobsTest {

    @Rule
    public final AppHost mHost = new AppHost();

    private final DbManager mDb = DbManager.getInstance();

    @Before
    public void login() {
        mHost.login("frank", "frank-pw");
    }

    /** The stored copy of a message with the server's id. */
    private CommMessage find(String topic, String text) {
        // Looks only at the first page (offset 0) of the topic. It skips ids starting with "-"
        // because an unsent message is stored under a negative local id until its server copy
        // replaces it. A null result means the server copy has not arrived yet.
        for (CommMessage message : mDb.getMessagesFromTopic(topic, 0))
            if (text.equals(message.getText()) && !message.getId().startsWith("-"))
                return message;
        return null;
    }

    /** Sends a text message as the chat screens do and waits for the server's copy. */
    private CommMessage send(String topic, String text) {
        ChatMessageManager.sendTextMessage(null, CommMessageHelper.createNewTextMessage(text, topic));
        // Polls until the server copy is stored, so the second find returns it; its id is the one
        // every later step of a test refers to.
        mHost.await(() -> find(topic, text) != null);
        return find(topic, text);
    }

    @Test
    public void editsAndDoneMarksComeBackOnTheGroupTopic() {
        String id = send("c/g1", "Hello team").getId();
        ChatMessageManager.updateCommMessage(null, "c/g1", id, "Hello all", false);
        mHost.await(() -> "Hello all".equals(mDb.getMessage(id).getText()));

        // A null text together with true marks the message done instead of editing it. The first
        // done mark is expected to belong to the logged-in user.
        ChatMessageManager.updateCommMessage(null, "c/g1", id, null, true);
        mHost.await(() -> mDb.getMessage(id).getDoneMarks() != null && !mDb.getMessage(id).getDoneMarks().isEmpty());
        assertEquals("frank", mDb.getMessage(id).getDoneMarks().get(0).getUserId());
    }

    @Test
    public void aDeletedMessageLeavesAPlaceholder() {
        String id = send("c/g1", "Oops").getId();
        // Recording starts before deleteMessage, so the broadcast answering it cannot slip by
        // unseen.
        List<Intent> deleted = mHost.record("MESSAGE_DELETED_INTENT");
        ChatMessageManager.deleteMessage(id);
        mHost.await(() -> !deleted.isEmpty());
        // The stored message is kept, but its text becomes the app's deleted-message string.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_deleted), mDb.getMessage(id).getText());
    }

    @Test
    public void aForwardedMessageArrivesInTheTargetGroup() {
        String id = send("c/g1", "Forward me").getId();
        List<Intent> forwarded = mHost.record("MESSAGE_FORWARDED_INTENT");
        // The returned request id must equal the MESSAGE_FORWARDED_ID extra of the answer, which
        // is how a caller pairs an answer with its request. The copy in the target group names the
        // sender in forwardedFrom.
        long requestId = ChatMessageManager.forwardMessage("c/g1", "c/h3", id);
        mHost.await(() -> !forwarded.isEmpty() && find("c/h3", "Forward me") != null);
        assertEquals(requestId, forwarded.get(0).getLongExtra("MESSAGE_FORWARDED_ID", 0));
        assertEquals("frank", find("c/h3", "Forward me").getForwardedFrom());
    }

    @Test
    public void historyPagesBringBackOlderMessages() {
        String id = send("c/g1", "Older news").getId();
        // Removing the local copy first means the message can only reappear through the history
        // page fetched below.
        mDb.deleteMessage(id);
        List<Intent> pages = mHost.record("CHAT_ALLOCATOR_INTENT");
        ChatMessageManager.allocateChatMessages(null, "c/g1", 4102358400000000L);
        mHost.await(() -> !pages.isEmpty());
        assertNotNull(mDb.getMessage(id));
        // The broadcast names the topic whose page was loaded in CHAT_ALLOCATOR_TOPIC.
        assertEquals("c/g1", pages.get(0).getStringExtra("CHAT_ALLOCATOR_TOPIC"));
    }
}

/*
 * Feeds raw JSON payloads straight into MyMessageManager.handleMessage, together with a topic, and
 * checks the resulting token, stored messages, placeholders and broadcasts. The only test that
 * starts real requests does so with no active network. Each payload wraps a body under "m" whose
 * "ty" decides how it is handled: the tests expect a token, an OPINIONS error, a delete notice or
 * a group notice from the different values. Every test sets a fixed user id first, so the handlers
 * have a current user whose receive topics the payloads are sent on.
 */
package team.uplink.app.model.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import team.uplink.app.AppHost;
import team.uplink.app.R;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.objects.enums.UserCrime;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;

/** How MyMessageManager hands an incoming payload to its handler and broadcast (no server). */
@RunWith(RobolectricTestRunner.class)
public class MyMessageManagerDispatchTest {

    @Rule
    public final AppHost mHost = new AppHost();

    private final MyMessageManager mManager = MyMessageManager.getInstance();
    private MyUserManager mUser;

    @Before
    public void setUser() {
        mUser = MyUserManager.getInstance();
        mUser.setUserId("alice");
    }

    @Test
    public void aTokenPushFromAMinionStoresTheTokenAndOneFromAnyoneElseIsIgnored() {
        List<Intent> minion = mHost.record("MINION_INTENT");
        // A token payload from "/server" on the client receive topic replaces the stored token and
        // is passed on as a MINION broadcast of type TOKEN.
        mManager.handleMessage(null, mUser.getMyClientReceiveTopic(), "{\"u\":\"/server\",\"m\":{\"ty\":\"l_t\",\"s\":0,\"d\":-1,\"t\":\"token-1\"}}");
        assertEquals("token-1", mUser.getToken());
        mHost.await(() -> !minion.isEmpty());
        assertEquals(MessageType.TOKEN, minion.get(0).getSerializableExtra("MINION_MESSAGE_TYPE"));

        // The same kind of payload from an ordinary user, here on the user receive topic, leaves
        // the token as it was.
        mManager.handleMessage(null, mUser.getMyUserReceiveTopic(), "{\"u\":\"bob\",\"m\":{\"ty\":\"l_t\",\"s\":0,\"d\":-1,\"t\":\"token-2\"}}");
        assertEquals("token-1", mUser.getToken());
    }

    /**
     * Collects the MSG_REC_ID extra of every broadcast whose action ends in MSG_REC, read from the
     * application's shadow. It therefore counts across the whole test, including the repeated
     * deliveries below.
     */
    private List<String> receivedMessageIds() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> intent.getAction().endsWith("MSG_REC"))
                .map(intent -> intent.getStringExtra("MSG_REC_ID")).collect(Collectors.toList());
    }

    @Test
    public void aChatEnvelopeOnAGroupTopicIsStoredAndBroadcastOnce() {
        String envelope = "{\"t\":1000,\"c\":\"bob-phone\",\"u\":\"bob\",\"b\":\"Bob Brown\",\"i\":\"42\",\"p\":\"c/g1\","
                + "\"m\":{\"ty\":\"t\",\"x\":\"Hi all\"}}";
        // The stored message takes its id from "i" and its text from the body's "x".
        mManager.handleMessage(null, "c/g1", envelope);
        assertEquals("Hi all", DbManager.getInstance().getMessage("42").getText());
        assertEquals("c/g1", DbManager.getInstance().getMessage("42").getTopic());
        assertEquals(List.of("42"), receivedMessageIds());

        // a redelivery is neither stored nor announced again; while a login runs chat topics wait
        mManager.handleMessage(null, "c/g1", envelope);
        mUser.setCurrentlyLoggingIn(true);
        // Only the id changes, so this payload counts as new but arrives while a login is in
        // progress.
        mManager.handleMessage(null, "c/g1", envelope.replace("\"42\"", "\"43\""));
        // The list still holds only 42, and nothing is stored under 43.
        assertEquals(List.of("42"), receivedMessageIds());
        assertNull(DbManager.getInstance().getMessage("43"));
    }

    @Test
    public void anErrorStatusReachesTheErrorReceiversHandler() {
        List<Object> errors = new ArrayList<>();
        ErrorMessageReceiver receiver = new ErrorMessageReceiver();
        // The handler receives the status code and the message type. The receiver listens on the
        // ordered local broadcast manager under the company prefix plus ERROR_INTENT.
        receiver.registerHandler((statusCode, messageType) -> errors.add(messageType + ": " + statusCode));
        OrderEnabledLocalBroadcastManager broadcasts = OrderEnabledLocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcasts.registerReceiver(receiver, new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT"));

        // A server answer to an opinions request carrying an error status is turned into an error
        // broadcast. The expected result is OPINIONS with INVALID_PARAMS.
        mManager.handleMessage(null, mUser.getMyUserReceiveTopic(), "{\"u\":\"/server\",\"m\":{\"ty\":\"o_r\",\"s\":2,\"d\":-1}}");
        mHost.await(() -> !errors.isEmpty());
        // Unregistering before the assertion keeps this receiver from staying on the shared
        // broadcast manager after the test.
        broadcasts.unregisterReceiver(receiver);
        assertEquals(List.of(MessageType.OPINIONS + ": " + StatusCode.INVALID_PARAMS), errors);
    }

    @Test
    public void aDeleteNoticeForAMessageNotYetStoredTurnsItIntoAPlaceholderWhenItArrives() {
        // The delete notice comes first, for id 77, which is not stored yet, so the app can only
        // remember the id. When the chat payload for 77 then arrives, it is stored with the
        // placeholder text instead of its own.
        mManager.handleMessage(null, mUser.getMyUserReceiveTopic(), "{\"u\":\"/server\",\"m\":{\"ty\":\"m_d\",\"s\":0,\"d\":-1,\"i\":\"77\"}}");
        mManager.handleMessage(null, "c/g1", "{\"t\":1000,\"c\":\"bob-phone\",\"u\":\"bob\",\"b\":\"Bob Brown\",\"i\":\"77\",\"p\":\"c/g1\","
                + "\"m\":{\"ty\":\"t\",\"x\":\"Hi all\"}}");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_deleted), DbManager.getInstance().getMessage("77").getText());
    }

    @Test
    public void anotherMemberRemovedWhoIsNotStoredLeavesANoticeWithTheirId() {
        // A group notice naming another user who is not in the users table writes a notice message
        // into that group's topic. The raw id is used where a name would go.
        mManager.handleMessage(null, mUser.getMyUserReceiveTopic(), "{\"u\":\"/server\",\"m\":{\"ty\":\"g_s\",\"s\":0,\"d\":-1,\"u\":\"zed\",\"p\":\"c/h9\"}}");
        assertEquals("zed " + RuntimeEnvironment.getApplication().getString(R.string.removed_from_group_others),
                DbManager.getInstance().getMessagesFromTopic("c/h9", 0).get(0).getText());
    }

    @Test
    public void requestsMadeOfflineReportTheirOwnType() {
        // Clearing the active network makes each request below fail without being sent.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        List<Intent> errors = mHost.record("ERROR_INTENT");
        // Three different requests each produce one ERROR_INTENT carrying its own MessageType, in
        // the order the requests were made.
        mManager.reportUser(null, "bob", "spam", UserCrime.SPAM);
        mManager.getUserConfig(null, null, null, false, false, false, false, false, false);
        mManager.updateApplicationState(null, "c/a1", "s1");
        mHost.await(() -> errors.size() == 3);
        assertEquals(List.of(MessageType.REPORT_USER, MessageType.USER_CONFIG, MessageType.UPDATE_APPLICATION_STATE),
                errors.stream().map(error -> error.getSerializableExtra("ERROR_MESSAGE_TYPE")).collect(Collectors.toList()));
    }
}

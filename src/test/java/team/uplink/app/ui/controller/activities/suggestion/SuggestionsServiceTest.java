/*
 * Robolectric tests of the suggestion box against the suggestions service reached through AppHost.
 * The list screen obtains a suggestions token, and the creating test also waits for the company
 * key from the broker before it creates a suggestion. That suggestion must then show in the list
 * and carry a message through its thread screen. The other tests cover a rejected token, and a
 * thread request made without a token, which must lead to an error broadcast and then a token
 * broadcast. The local await advances the main looper before waiting, because the screens post
 * their requests with a delay.
 */
package team.uplink.app.ui.controller.activities.suggestion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import team.uplink.app.AppHost;
import team.uplink.app.R;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyMessageManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.MainActivityTest;
import team.uplink.app.ui.controller.activities.chat.SuggestionMessagingActivity;
import team.uplink.app.ui.controller.adapters.suggestion.SuggestionsAdapter;

/**
 * The suggestion box against the stand-in's suggestions service, encrypted with the company key
 * that the broker hands out.
 */
@RunWith(RobolectricTestRunner.class)
public class SuggestionsServiceTest {

    @Rule
    public final AppHost mHost = new AppHost();

    /** Runs the screens' delayed requests, then waits for the condition. */
    private void await(java.util.function.BooleanSupplier condition) {
        // Advances the main looper 100 ms so that delayed requests are sent before the wait
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        mHost.await(condition);
    }

    @Test
    public void aListRequestTheServiceRefusesStopsTheSpinner() {
        MainActivityTest.login();
        // The service rejects this token, so the list request fails with INVALID_PARAMS.
        MyUserManager.getInstance().setSuggestionsToken("expired");
        SuggestionsActivity list = Robolectric.buildActivity(SuggestionsActivity.class).setup().get();
        await(() -> "MY_SUGGESTIONS: INVALID_PARAMS".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((SwipeRefreshLayout) list.findViewById(R.id.suggestions_srl)).isRefreshing());
    }

    @Test
    public void aSuggestionMadeOnItsScreenIsListedAndTalkedAbout() {
        mHost.login("sven.b", "sven-pw");
        MyUserManager.getInstance().setLoggedIn(true);
        // Asks the broker for the company key; the test waits until MyCompanyManager holds it
        // before opening any suggestion screen.
        MyMessageManager.getInstance().getBrokerSecret(null);
        mHost.await(() -> MyCompanyManager.getInstance().getSecretKey() != null);

        ActivityController<SuggestionsActivity> list = Robolectric.buildActivity(SuggestionsActivity.class).setup();
        RecyclerView rows = list.get().findViewById(R.id.suggestions_rv);
        // The list screen first obtains a suggestions token, and the new-suggestion menu is used
        // only after it arrives.
        await(() -> MyUserManager.getInstance().getSuggestionsToken() != null);
        shadowOf(list.get()).clickMenuItem(R.id.action_new);
        Intent create = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(CreateSuggestionActivity.class.getName(), create.getComponent().getClassName());

        CreateSuggestionActivity form = Robolectric.buildActivity(CreateSuggestionActivity.class, create).setup().get();
        ((EditText) form.findViewById(R.id.title_et)).setText("Coffee");
        ((EditText) form.findViewById(R.id.text_et)).setText("Better beans, please");
        form.findViewById(R.id.done_layout).performClick();
        // The form finishes once the suggestion has been accepted.
        mHost.await(form::isFinishing);

        // Pausing and resuming reloads the list, which brings in the new suggestion as its only
        // row.
        list.pause().resume();
        await(() -> rows.getAdapter().getItemCount() == 1);
        rows.measure(480, 800);
        rows.layout(0, 0, 480, 800);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent thread = shadowOf(list.get()).getNextStartedActivity();
        // The suggestion's id is also the topic under which its thread messages are stored.
        String id = ((SuggestionsAdapter) rows.getAdapter()).getSuggestion(0).getId();

        SuggestionMessagingActivity chat = Robolectric.buildActivity(SuggestionMessagingActivity.class, thread).setup().get();
        ((EditText) chat.findViewById(R.id.message_prompt_et)).setText("Any news?");
        chat.findViewById(R.id.message_prompt_enter).performClick();
        // The sent message is stored under the suggestion's id, so the wait ends once that topic
        // has a message.
        await(() -> !DbManager.getInstance().getMessagesFromTopic(id, 0).isEmpty());
        List<CommMessage> messages = DbManager.getInstance().getMessagesFromTopic(id, 0);
        assertEquals("Any news?", messages.get(0).getText());
        assertEquals("Sven Stone", messages.get(0).getDisplayName());
    }

    @Test
    public void olderThreadMessagesAskedForWithoutATokenFetchOneForThatRequest() {
        // User, company and password token are set directly, with no login and no suggestions
        // token.
        MyUserManager.getInstance().setUserId("alice");
        MyCompanyManager.getInstance().setName("demo");
        MyUserManager.getInstance().setToken("alice-pw");
        // record collects every broadcast of the given action from here on.
        List<Intent> errors = mHost.record("ERROR_INTENT");
        List<Intent> tokens = mHost.record("SUGGESTIONS_TOKEN_INTENT");
        // Requests thread "1" with Long.MAX_VALUE as the time bound.
        MyMessageManager.getInstance().allocateSuggestionMessages("1", Long.MAX_VALUE);
        mHost.await(() -> !tokens.isEmpty());
        // errors is read only after tokens has filled, so the error for SUGGESTION_MESSAGES must
        // be broadcast before the token for the same type.
        assertEquals(MessageType.SUGGESTION_MESSAGES, errors.get(0).getSerializableExtra("ERROR_MESSAGE_TYPE"));
        assertEquals(MessageType.SUGGESTION_MESSAGES, tokens.get(0).getSerializableExtra("SUGGESTIONS_TOKEN_TYPE"));
    }
}

/*
 * Robolectric tests for the suggestion list and the form for a new suggestion, run after the
 * shared login. The list is filled through handleMySuggestions rather than by a server, and a
 * tapped row must hand its suggestion on as JSON. The form test checks through the progress bar
 * whether pressing done sent anything.
 */
package team.uplink.app.ui.controller.activities.suggestion;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import team.uplink.app.R;
import team.uplink.app.model.objects.Suggestion;
import team.uplink.app.ui.controller.activities.MainActivityTest;
import team.uplink.app.ui.controller.activities.chat.SuggestionMessagingActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SuggestionsActivityTest {

    @Test
    public void mySuggestionsAreListedAndATapOpensTheThread() {
        MainActivityTest.login();
        SuggestionsActivity activity = Robolectric.buildActivity(SuggestionsActivity.class).setup().get();
        // The list is filled through handleMySuggestions directly, with no server reply.
        activity.handleMySuggestions(Collections.singletonList(new Suggestion("s1", "Coffee", "Better coffee", 5)));
        // Idles the main looper so that adapter updates posted to it are applied before layout.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.suggestions_rv);
        list.measure(480, 800);
        list.layout(0, 0, 480, 800);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SuggestionMessagingActivity.class.getName(), intent.getComponent().getClassName());
        // The suggestion travels as Gson JSON under the json extra, and decoding it gives back the
        // subject.
        assertEquals("Coffee", new Gson().fromJson(intent.getStringExtra("json"), Suggestion.class).getSubject());
    }

    @Test
    public void aSuggestionIsSentOnlyWithTitleAndText() {
        MainActivityTest.login();
        CreateSuggestionActivity activity = Robolectric.buildActivity(CreateSuggestionActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.text_et)).setText("Better coffee");
        activity.findViewById(R.id.done_layout).performClick();
        // With text but no title, done sends nothing and the progress bar stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());

        ((EditText) activity.findViewById(R.id.title_et)).setText("Coffee");
        activity.findViewById(R.id.done_layout).performClick();
        // Once a title is set, the request starts and the progress bar shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
    }
}

/*
 * Robolectric tests of UserProfileActivity opened with a "userId" extra. Each test first logs in
 * and stores user "ann". One test checks that the stored name is shown and then replaced by the
 * values from a profile broadcast. The other checks that an id with no stored user makes the
 * activity finish during setup.
 */
package team.uplink.app.ui.controller.activities.user;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.objects.User;
import team.uplink.app.ui.controller.activities.MainActivityTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {

    @Before
    public void setUp() {
        MainActivityTest.login();
        // "zoe" is never stored, so the second test opens the activity for an id with no stored
        // user.
        DbManager.getInstance().insertUser(new User("ann", "Ann", 0));
    }

    @Test
    public void profileShowsTheStoredUserAndTheProfileAnswer() {
        UserProfileActivity activity = Robolectric.buildActivity(UserProfileActivity.class, new Intent().putExtra("userId", "ann")).setup().get();
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.user_profile_name_tv)).getText().toString());

        // The action is the company prefix plus "PROFILE_INTENT", and "PROFILE_ID" is "ann", the
        // id of the open profile.
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(
                new Intent(MyCompanyManager.getInstance().getPrefix() + "PROFILE_INTENT")
                        .putExtra("PROFILE_ID", "ann").putExtra("PROFILE_USERNAME", "Ann Smith")
                        .putExtra("PROFILE_POSITION", "Nurse").putExtra("PROFILE_MAIL", "ann@example.org"));
        // Idling the main looper runs the queued work, so the broadcast is handled before the
        // assertions below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ann Smith", ((TextView) activity.findViewById(R.id.user_profile_name_tv)).getText().toString());
        // The details text is the position and the mail joined by a line break.
        assertEquals("Nurse\nann@example.org", ((TextView) activity.findViewById(R.id.user_profile_details_tv)).getText().toString());
    }

    @Test
    public void profileClosesForAUserNotStored() {
        // setup() runs create, start and resume, and isFinishing() is true only if the activity
        // called finish() during them.
        assertTrue(Robolectric.buildActivity(UserProfileActivity.class, new Intent().putExtra("userId", "zoe")).setup().get().isFinishing());
    }
}

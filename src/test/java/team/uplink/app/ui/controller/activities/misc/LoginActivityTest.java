/*
 * Runs the login screen under the AppHost rule and waits for asynchronous results with its await.
 * A helper builds a set-up LoginActivity, fills user id, company and password and clicks login. It
 * returns the controller, so tests can pause, resume or retry on the same screen. The tests cover
 * a login that reaches MainActivity and stores user, tag, group and news data; a refused password
 * that stores no user; a retry after a refusal; and a retry after a login paused partway.
 */
package team.uplink.app.ui.controller.activities.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import team.uplink.app.AppHost;
import team.uplink.app.R;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.ui.controller.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * JUnit requires a rule field to be public.
     */
    @Rule
    public final AppHost mHost = new AppHost();

    private ActivityController<LoginActivity> login(String userId, String company, String password) {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.input_userid_et)).setText(userId);
        ((EditText) activity.findViewById(R.id.input_company_et)).setText(company);
        ((EditText) activity.findViewById(R.id.input_password_et)).setText(password);
        activity.findViewById(R.id.login_ok_btn).performClick();
        return controller;
    }

    @Test
    public void aSeededUserLogsInThroughTheWholeChainToMainActivity() {
        // Padded user id and capitalised company: the stored id is checked as "alice", so the
        // input is trimmed and lower-cased.
        ActivityController<LoginActivity> controller = login(" Alice ", "Demo", "alice-pw");
        // peek leaves the started activity queued for getNextStartedActivity below.
        mHost.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        controller.pause();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // A successful login finishes the login screen.
        assertTrue(controller.get().isFinishing());
        assertTrue(MyUserManager.getInstance().isLoggedIn());
        assertEquals("alice", MyUserManager.getInstance().getUserId());
        assertEquals("Alice Adams", MyUserManager.getInstance().getUsername());
        DbManager db = DbManager.getInstance();
        // Tags, users, groups and news fetched during the login are stored in DbManager.
        assertEquals("Sales", db.getTag("sales").getName());
        assertEquals("Bob Brown", db.getUser("bob").getName());
        assertNotNull(db.getGroup("c/g1"));
        assertEquals("Welcome", db.getNewsWithTopic("c/n1").getTitle());
    }

    @Test
    public void aWrongPasswordIsRefusedWithAConnectError() {
        ActivityController<LoginActivity> controller = login("bob", "demo", "not-bobs-pw");
        // Waits for the same toast text that an empty user id gives.
        mHost.await(() -> "CONNECT: INVALID_PARAMS".equals(ShadowToast.getTextOfLatestToast()));
        controller.pause();

        assertFalse(MyUserManager.getInstance().isLoggedIn());
        assertFalse(MyUserManager.getInstance().isConnected());
        assertEquals(0, DbManager.getInstance().getUsers().size());
    }

    @Test
    public void aLoginAfterARefusedOneRunsItsWholeChainToMainActivity() {
        ActivityController<LoginActivity> controller = login("bob", "demo", "not-bobs-pw");
        mHost.await(() -> "CONNECT: INVALID_PARAMS".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) controller.get().findViewById(R.id.input_password_et)).setText("bob-pw1");
        controller.get().findViewById(R.id.login_ok_btn).performClick();
        mHost.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLoginAfterOneLeftAfterTheTagsRunsItsWholeChainToMainActivity() {
        ActivityController<LoginActivity> controller = login("wim", "demo", "wim-pw");
        TextView progress = controller.get().findViewById(R.id.login_progress_tv);
        // the tags and the own tags have come (and the disabled applications count)
        mHost.await(() -> progress.getText().toString().matches(".*: ([3-9]|1.) of.*"));
        controller.pause();
        // The screen stays paused for more than one second of wall-clock time before it resumes.
        long resumed = System.currentTimeMillis() + 1000;
        mHost.await(() -> System.currentTimeMillis() > resumed);
        controller.resume();
        ((EditText) controller.get().findViewById(R.id.input_password_et)).setText("wim-pw");
        controller.get().findViewById(R.id.login_ok_btn).performClick();
        mHost.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The user row is stored by the second run of the login.
        assertEquals("Wim Wolf", DbManager.getInstance().getUser("wim").getName());
    }
}

/*
 * Shows a stored user's name and picture at once, then asks for the full profile and fills in the
 * details when the answer arrives. Between onResume and onPause, a UserProfileReceiver with this
 * activity as its handler is registered on the ordered local broadcast manager, and the request is
 * sent. onPause undoes the registration, so answers are handled only while the screen is resumed.
 * handleUserProfile gathers the non-empty detail lines on the calling thread and posts the view
 * changes to the UI thread.
 */
package team.uplink.app.ui.controller.activities.user;

import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyMessageManager;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.Gender;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.user.UserProfileReceiver;
import team.uplink.app.mqtt.handler.user.UserProfileHandler;
import team.uplink.app.ui.controller.activities.BaseActivity;

/**
 * A user's profile ("userId"): picture and name of the stored user at once, then position,
 * department, site, phone and mail from the USER_PROFILE answer. A user that is not stored closes
 * the screen.
 */
public class UserProfileActivity extends BaseActivity implements UserProfileHandler {

    /**
     * Set once from the extra. handleUserProfile compares each answer's id against it.
     */
    private String mUserId;
    /**
     * Non-null only between onResume and onPause. onPause uses that to tell whether there is
     * anything to unregister.
     */
    private UserProfileReceiver mUserProfileReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserId = getIntent().getStringExtra("userId");
        // A null id or an unknown user ends the screen before any content view is set.
        User user = mUserId == null ? null : DbManager.getInstance().getUser(mUserId);
        if (user == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_user_profile);
        setTitle(user.getName());
        ((TextView) findViewById(R.id.user_profile_name_tv)).setText(user.getName());
        GlideApp.with(MyApplication.getContext())
                .load(MediaUtils.getUserProfileGlideUrl(mUserId))
                .placeholder(R.drawable.person_image_placeholder)
                .error(R.drawable.person_image_placeholder)
                .into((ImageView) findViewById(R.id.user_profile_iv));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen that onCreate has already finished neither registers a receiver nor sends a
        // request.
        if (isFinishing()) {
            return;
        }
        mUserProfileReceiver = new UserProfileReceiver();
        mUserProfileReceiver.registerHandler(this);
        // The action is the current company prefix followed by "PROFILE_INTENT", so only profile
        // broadcasts under that prefix match.
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "PROFILE_INTENT");
        // On the ordered local broadcast manager, this priority places the receiver ahead of
        // lower-priority receivers of the same action.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mUserProfileReceiver, filter);

        // Sent after registration, so the answer cannot arrive before the receiver is listening.
        MyMessageManager.getInstance().getUserProfile(null, mUserId);
    }

    @Override
    protected void onPause() {
        if (mUserProfileReceiver != null) {
            mUserProfileReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mUserProfileReceiver);
            mUserProfileReceiver = null;
        }
        super.onPause();
    }

    @Override
    public void handleUserProfile(String id, String username, Gender gender, long dob, String position, Tag department,
                                  Tag site, List<Tag> tags, long lastActive, String phone, String mail, JsonObject customFields) {
        // Answers for any other user id are ignored.
        if (!mUserId.equals(id)) {
            return;
        }
        // Null and empty fields are dropped. For example, a profile with only a position and a
        // mail gives two lines, with no blank lines in between.
        List<String> lines = new ArrayList<>();
        for (String line : new String[]{position, department == null ? null : department.getName(),
                site == null ? null : site.getName(), phone, mail}) {
            if (line != null && line.length() > 0) {
                lines.add(line);
            }
        }
        // runOnUiThread lets the views be updated whichever thread calls the handler. A null
        // username keeps the stored name already shown.
        runOnUiThread(() -> {
            if (username != null) {
                ((TextView) findViewById(R.id.user_profile_name_tv)).setText(username);
            }
            ((TextView) findViewById(R.id.user_profile_details_tv)).setText(TextUtils.join("\n", lines));
        });
    }
}

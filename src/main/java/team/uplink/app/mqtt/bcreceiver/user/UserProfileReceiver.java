/*
 * Turns a local broadcast carrying a user profile into typed values and hands them to every
 * registered handler. Plain fields are read straight from the intent extras. Department, site and
 * tag ids are resolved to Tag objects through DbManager, and an optional custom-fields string is
 * parsed as JSON. Registration keeps one entry per handler, and handlers are called in
 * registration order.
 */
package team.uplink.app.mqtt.bcreceiver.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.Gender;
import team.uplink.app.mqtt.handler.user.UserProfileHandler;

public class UserProfileReceiver extends LocalBroadcastReceiver {

    private List<UserProfileHandler> mProfileHandlers = new ArrayList<>();

    public void registerHandler(UserProfileHandler profileHandler) {
        if(!mProfileHandlers.contains(profileHandler)) {
            mProfileHandlers.add(profileHandler);
        }
    }

    public void unregisterHandler(UserProfileHandler profileHandler) {
        mProfileHandlers.remove(profileHandler);
    }

    public void clearHandlers() {
        mProfileHandlers.clear();
    }

    public boolean hasHandlers() {
        return mProfileHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();

        Bundle extras = intent.getExtras();
        String id = extras.getString("PROFILE_ID");
        String username = extras.getString("PROFILE_USERNAME");
        // Bundle.getInt yields 0 when the key is absent, so a missing gender reaches fromInteger
        // as 0.
        Gender gender = Gender.fromInteger(extras.getInt("PROFILE_GENDER"));
        // A missing long, here and for last active, reads as 0.
        long dob = extras.getLong("PROFILE_DOB");
        String position = extras.getString("PROFILE_POSITION");
        Tag department = DbManager.getInstance().getTag(extras.getString("PROFILE_DEPARTMENT"));
        Tag site = DbManager.getInstance().getTag(extras.getString("PROFILE_SITE"));
        // The whole tag id list is resolved in one call; the false flag is passed through to
        // getTags as is.
        List<Tag> tags = DbManager.getInstance().getTags(extras.getStringArrayList("PUBLIC_PROFILE_TAGS"), false);
        long lastActive = extras.getLong("PUBLIC_PROFILE_LAST_ACTIVE");
        String phone = extras.getString("PROFILE_PHONE");
        String mail = extras.getString("PROFILE_MAIL");
        JsonObject customFields = null;
        // Custom fields stay null unless the key is present; when present, the text must parse to
        // a JSON object or Gson throws.
        if(extras.getString("CUSTOM_FIELDS") != null) {
            customFields = new JsonParser().parse(extras.getString("CUSTOM_FIELDS")).getAsJsonObject();
        }

        for(UserProfileHandler profileHandler : mProfileHandlers) {
            profileHandler.handleUserProfile(id, username, gender, dob, position,
                    department, site, tags, lastActive, phone, mail, customFields);
        }
    }
}

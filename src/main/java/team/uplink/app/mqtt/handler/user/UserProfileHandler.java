package team.uplink.app.mqtt.handler.user;

import com.google.gson.JsonObject;

import java.util.List;

import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.Gender;

/**
 * Callback with a user profile; lastActive is negative for a deactivated user.
 */
public interface UserProfileHandler {

    void handleUserProfile(String id, String username, Gender gender, long dob, String position, Tag department,
                           Tag site, List<Tag> tags, long lastActive, String phone, String mail,
                           JsonObject customFields);
}

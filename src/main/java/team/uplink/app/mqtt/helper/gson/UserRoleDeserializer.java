/*
 * Maps the integer wire code of a UserRole onto the enum through UserRole.fromInteger.
 */
package team.uplink.app.mqtt.helper.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import team.uplink.app.model.objects.enums.UserRole;

/**
 * Reads the integer wire code of a UserRole.
 */
public class UserRoleDeserializer implements JsonDeserializer<UserRole> {

    @Override
    public UserRole deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // A numeric string is parsed as well; a non-numeric value throws first.
        return UserRole.fromInteger(json.getAsInt());
    }
}

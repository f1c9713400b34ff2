/*
 * Maps the integer wire code of a GroupType onto the enum through GroupType.fromInteger.
 */
package team.uplink.app.mqtt.helper.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import team.uplink.app.mqtt.objects.enums.GroupType;

/**
 * Reads the integer wire code of a GroupType.
 */
public class GroupTypeDeserializer implements JsonDeserializer<GroupType> {

    @Override
    public GroupType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // A code outside 0 to 6, say 9, falls through the switch in fromInteger and reads as TAG.
        return GroupType.fromInteger(json.getAsInt());
    }
}

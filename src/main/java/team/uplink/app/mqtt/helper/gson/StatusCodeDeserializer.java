/*
 * Maps the integer wire code of a StatusCode onto the enum through StatusCode.fromInteger.
 */
package team.uplink.app.mqtt.helper.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import team.uplink.app.mqtt.objects.enums.StatusCode;

/**
 * Reads the integer wire code of a StatusCode.
 */
public class StatusCodeDeserializer implements JsonDeserializer<StatusCode> {

    @Override
    public StatusCode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // A numeric string such as "0" is parsed too; a non-numeric value throws before
        // fromInteger runs.
        return StatusCode.fromInteger(json.getAsInt());
    }
}

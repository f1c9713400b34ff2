/*
 * Maps the integer wire code of a RequestMethod onto the enum through RequestMethod.fromInteger.
 */
package team.uplink.app.mqtt.helper.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import team.uplink.app.mqtt.objects.enums.RequestMethod;

/**
 * Reads the integer wire code of a RequestMethod.
 */
public class RequestMethodDeserializer implements JsonDeserializer<RequestMethod> {

    @Override
    public RequestMethod deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // getAsInt accepts a number or a numeric string such as "1"; any other value throws before
        // fromInteger runs.
        return RequestMethod.fromInteger(json.getAsInt());
    }
}

/*
 * Maps the integer wire code of a FormRequestState onto the enum through
 * FormRequestState.fromInteger.
 */
package team.uplink.app.mqtt.helper.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import team.uplink.app.model.objects.enums.FormRequestState;

/**
 * Reads the integer wire code of a FormRequestState.
 */
public class FormRequestStateDeserializer implements JsonDeserializer<FormRequestState> {

    @Override
    public FormRequestState deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // getAsInt also parses a numeric string such as "2"; a non-numeric value throws instead of
        // reaching fromInteger.
        return FormRequestState.fromInteger(json.getAsInt());
    }
}

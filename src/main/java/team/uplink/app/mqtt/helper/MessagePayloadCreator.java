package team.uplink.app.mqtt.helper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;

/**
 * Turns outgoing messages into MQTT payloads (UTF-8 JSON).
 */
public class MessagePayloadCreator {

    public static byte[] getBytes(Object message) {
        return new Gson().toJson(message).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes only the fields marked with @Expose, leaving out what only the device keeps.
     */
    public static byte[] getBytesWithExcludes(Object message) {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(message)
                .getBytes(StandardCharsets.UTF_8);
    }
}

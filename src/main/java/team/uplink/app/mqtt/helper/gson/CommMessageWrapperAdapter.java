/*
 * Converts a CommMessageWrapper to and from its short-keyed JSON envelope. Writing puts each
 * header field under its one-letter key and hands the inner message to Gson with its runtime
 * class. Reading builds a wrapper from those keys and resolves "m" through
 * GsonInterfaceAdapter.getCommMessageClass, so the shared "ty" lookup picks the concrete message
 * class in both adapters.
 */
package team.uplink.app.mqtt.helper.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;

/**
 * Reads and writes the chat envelope {"t", "c", "u", "b", "i", "p", "m"}; the message under "m"
 * becomes the CommMessage subclass that its "ty" names.
 */
public class CommMessageWrapperAdapter<T extends CommMessageWrapper> implements JsonSerializer<T>,
        JsonDeserializer<T> {

    @Override
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("t", src.getTimestamp());
        json.addProperty("c", src.getClientId());
        json.addProperty("u", src.getUserId());
        json.addProperty("b", src.getUsername());
        json.addProperty("i", src.getId());
        json.addProperty("p", src.getTopic());
        if (src.getMessage() != null)
            json.add("m", context.serialize(src.getMessage(), src.getMessage().getClass()));
        return json;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject wrapper = json.getAsJsonObject();
        JsonElement message = wrapper.get("m");
        // A plain CommMessageWrapper is built whatever T is, so the cast fits a T of
        // CommMessageWrapper; a missing "t" reads as 0, and missing or JSON-null string keys read
        // as null.
        return (T) new CommMessageWrapper(
                wrapper.has("t") ? wrapper.get("t").getAsLong() : 0,
                getString(wrapper, "c"), getString(wrapper, "u"), getString(wrapper, "b"),
                getString(wrapper, "i"), getString(wrapper, "p"),
                message == null || message.isJsonNull() ? null
                        : context.deserialize(message, GsonInterfaceAdapter.getCommMessageClass(message)));
    }

    /**
     * Gives null for an absent key or a JSON null, else the string form of the value, so a number
     * 42 under "c" reads as "42"; an object or array value makes getAsString throw.
     */
    private static String getString(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}

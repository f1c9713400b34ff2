/*
 * Lets Gson handle values whose declared type is a base type. Writing delegates to the value's
 * runtime class so subclass fields are kept. Reading is only possible for CommMessage, whose
 * concrete class getCommMessageClass picks from the "ty" key; CommMessageWrapperAdapter uses the
 * same method for its "m" field.
 */
package team.uplink.app.mqtt.helper.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.AdminCommMessage;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;

/**
 * For values declared with a base type: they are written with all the fields of their own class,
 * and a CommMessage is read back as the subclass that its "ty" names.
 */
public class GsonInterfaceAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T> {

    @Override
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
        // Asking for src.getClass() instead of typeOfSrc makes Gson use the adapter of the
        // concrete class, so a TextMessage declared as CommMessage is written with its own fields.
        return context.serialize(src, src.getClass());
    }

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // Only the exact CommMessage type is resolved; any other declared type, subclasses
        // included, ends in a parse error.
        if (typeOfT != CommMessage.class)
            throw new JsonParseException("No concrete class known for " + typeOfT);
        return context.deserialize(json, getCommMessageClass(json));
    }

    static Class<? extends CommMessage> getCommMessageClass(JsonElement json) {
        // A missing "ty" is handed to MessageType.fromString as null rather than failing here.
        JsonElement type = json.getAsJsonObject().get("ty");
        switch (MessageType.fromString(type == null ? null : type.getAsString())) {
            case TEXT:
                return TextMessage.class;
            // Image, video and file messages all share MediaMessage.
            case IMAGE:
            case VIDEO:
            case FILE:
                return MediaMessage.class;
            case ADMIN:
                return AdminCommMessage.class;
        }
        // Reached for any MessageType not listed above, such as the news types; the message shows
        // the raw "ty" element.
        throw new JsonParseException("Unknown chat message type " + type);
    }
}

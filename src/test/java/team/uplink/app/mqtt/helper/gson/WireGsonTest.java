/*
 * Checks that the Gson setup turns wire JSON into message objects and back. Integer codes become
 * enum constants, unknown codes fall back to set constants, and each chat envelope becomes the
 * subclass named by its inner "ty". A list typed as CommMessage keeps each element's class through
 * a round trip. It runs under plain JUnit.
 */
package team.uplink.app.mqtt.helper.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.model.objects.enums.UserRole;
import team.uplink.app.mqtt.objects.enums.AdminMessageType;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.RequestMethod;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.BaseIdMessage;
import team.uplink.app.mqtt.objects.messages.BaseResponseMessage;
import team.uplink.app.mqtt.objects.messages.chat.ChatAllocatorResponse;
import team.uplink.app.mqtt.objects.messages.communication.AdminCommMessage;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;
import team.uplink.app.mqtt.objects.messages.group.CreateGroupResponse;
import team.uplink.app.mqtt.objects.messages.user.UserProfileResponse;
import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class WireGsonTest {

    /**
     * The adapters MyMessageManager registers before it parses any payload.
     */
    private final Gson mGson = new GsonBuilder()
            .registerTypeAdapter(BaseResponseMessage.class, new GsonInterfaceAdapter<BaseResponseMessage>())
            .registerTypeAdapter(BaseIdMessage.class, new GsonInterfaceAdapter<BaseIdMessage>())
            .registerTypeAdapter(CommMessage.class, new GsonInterfaceAdapter<CommMessage>())
            .registerTypeAdapter(CommMessageWrapper.class, new CommMessageWrapperAdapter<CommMessageWrapper>())
            .registerTypeAdapter(StatusCode.class, new StatusCodeDeserializer())
            .registerTypeAdapter(GroupType.class, new GroupTypeDeserializer())
            .registerTypeAdapter(FormRequestState.class, new FormRequestStateDeserializer())
            .registerTypeAdapter(UserRole.class, new UserRoleDeserializer())
            .registerTypeAdapter(RequestMethod.class, new RequestMethodDeserializer())
            .create();

    @Test
    public void integerCodesOfAResponseBecomeTheirConstants() {
        // The codes are built from getValue of the constants, so the test holds even if their
        // numbers change.
        CreateGroupResponse response = mGson.fromJson("{\"ty\":\"g_b\",\"s\":" + StatusCode.OK.getValue()
                + ",\"d\":-1,\"k\":" + GroupType.PEER.getValue() + ",\"p\":\"x/g1\",\"g\":\"tag\"}",
                CreateGroupResponse.class);
        assertEquals(MessageType.CREATE_GROUP, response.getType());
        assertEquals(StatusCode.OK, response.getStatusCode());
        assertEquals(GroupType.PEER, response.getGroupType());
        // The "d" field is read as the response id.
        assertEquals(-1, response.getId());

        // A profile response carries the role under "r", which UserRoleDeserializer turns into a
        // constant.
        UserProfileResponse profile = mGson.fromJson("{\"ty\":\"u_x\",\"s\":" + StatusCode.INVALID_PARAMS.getValue()
                + ",\"r\":" + UserRole.LITE.getValue() + "}", UserProfileResponse.class);
        assertEquals(StatusCode.INVALID_PARAMS, profile.getStatusCode());
        assertEquals(UserRole.LITE, profile.getRole());
    }

    @Test
    public void unknownCodesFallBack() {
        // A code of 99, which these tests treat as unknown, becomes UNKNOWN_ERROR for a status and
        // TAG for a group type.
        assertEquals(StatusCode.UNKNOWN_ERROR, mGson.fromJson("99", StatusCode.class));
        assertEquals(GroupType.TAG, mGson.fromJson("99", GroupType.class));
        // MyUserManager stores -1 for "no role" and reads it back as null
        assertNull(UserRole.fromInteger(-1));
    }

    @Test
    public void tokenTypesComeBackFromTheirNumbers() {
        // Each token type maps to its value and back through fromInteger to the same constant.
        for (MessageType type : new MessageType[] {MessageType.TOKEN, MessageType.BROKER_SECRET, MessageType.FCM_TOKEN})
            assertEquals(type, MessageType.fromInteger(type.getValue()));
    }

    @Test
    public void newsDeletesAndUpdatesKeepTheirWireCodes() {
        // No adapter is registered for MessageType, so its string codes come from the enum itself,
        // both when reading and when writing.
        assertEquals(MessageType.NEWS_DELETE, mGson.fromJson("\"n_d\"", MessageType.class));
        assertEquals("\"n_u\"", mGson.toJson(MessageType.NEWS_UPDATE));
    }

    @Test
    public void chatEnvelopesBecomeTheSubclassOfTheirType() {
        // Outer envelope fields are "t" timestamp, "b" user name and "i" id. The inner "ty" of "t"
        // gives a TextMessage whose "e" sender id stays the string "-3", and "v" gives a video
        // MediaMessage with "m" as its media source.
        ChatAllocatorResponse response = mGson.fromJson("{\"ty\":\"m_a\",\"s\":0,\"p\":\"x/g1\",\"m\":["
                + "{\"t\":5,\"c\":\"client\",\"u\":\"anna\",\"b\":\"Anna\",\"i\":\"42\",\"m\":{\"ty\":\"t\",\"x\":\"hi\",\"e\":\"-3\"}},"
                + "{\"t\":6,\"u\":\"bob\",\"i\":\"43\",\"m\":{\"ty\":\"v\",\"m\":\"file-1\"}}]}", ChatAllocatorResponse.class);
        CommMessageWrapper text = response.getWrapperMessages().get(0);
        assertEquals(5, text.getTimestamp());
        assertEquals("Anna", text.getUsername());
        assertEquals("42", text.getId());
        assertTrue(text.getMessage() instanceof TextMessage);
        assertEquals("hi", text.getMessage().getText());
        assertEquals("-3", text.getMessage().getSenderId());
        // The second envelope has no "c" or "b" field and still parses.
        MediaMessage video = (MediaMessage) response.getWrapperMessages().get(1).getMessage();
        assertEquals(MessageType.VIDEO, video.getType());
        assertEquals("file-1", video.getMediaSrc());
    }

    @Test(expected = JsonParseException.class)
    public void aChatMessageOfUnknownTypeIsRefused() {
        // The inner type "zz" matches no subclass, so parsing throws instead of returning a plain
        // CommMessage.
        mGson.fromJson("{\"t\":5,\"i\":\"42\",\"m\":{\"ty\":\"zz\"}}", CommMessageWrapper.class);
    }

    @Test
    public void messagesListedAsCommMessagesKeepTheirClass() {
        List<CommMessage> messages = Arrays.asList(
                new TextMessage("1", "c", "u", "U", "x/g1", 5, "hi", MessageStatus.DELIVERED, 0, null),
                new AdminCommMessage("2", "c", "u", "U", "x/g1", 6, "left", MessageStatus.DELIVERED, 0,
                        AdminMessageType.GROUP_USER_REMOVE, "bob"));
        // The TypeToken keeps the element type, so the CommMessage adapter handles each element
        // both ways.
        Type listType = new TypeToken<List<CommMessage>>() {}.getType();
        List<CommMessage> back = mGson.fromJson(mGson.toJson(messages, listType), listType);
        assertEquals("hi", ((TextMessage) back.get(0)).getText());
        assertEquals("bob", ((AdminCommMessage) back.get(1)).getReferenceId());
        // The admin message keeps its reference id and status after the round trip.
        assertEquals(MessageStatus.DELIVERED, back.get(1).getStatus());
    }
}

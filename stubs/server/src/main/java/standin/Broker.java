// Stand-in for the app's server (see README): the MQTT broker (Moquette) on TLS, its authenticator
// (user id and password or an issued token) and the interceptor that hands each request to its
// handler together with the user and client that published it.
package standin;

import static standin.State.obj;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

class Broker extends AbstractInterceptHandler implements IAuthenticator {

    /** Prefix of the topics that the app publishes its chat messages to, followed by the group topic. */
    static final String CHAT = "t/m/v1/message/";

    interface Handler {
        void handle(Request request);
    }

    /** A request as published: the payload, its JSON body if it is one, and its id "d" (-1 if none). */
    static class Request {
        final String mClientId;
        final State.User mUser;
        final String mTopic;
        final JsonObject mBody;
        final long mId;

        Request(String clientId, State.User user, String topic, String payload) {
            mClientId = clientId;
            mUser = user;
            mTopic = topic;
            JsonObject body = null;
            try {
                JsonElement json = JsonParser.parseString(payload);
                body = json.isJsonObject() ? json.getAsJsonObject() : null;
            } catch (RuntimeException notJson) {
                // the raw requests ("t_g", "g_g", ...)
            }
            mBody = body == null ? new JsonObject() : body;
            mId = num("d", -1);
        }

        boolean has(String key) {
            return mBody.has(key) && !mBody.get(key).isJsonNull();
        }

        String str(String key) {
            return has(key) ? mBody.get(key).getAsString() : null;
        }

        long num(String key, long fallback) {
            return has(key) ? mBody.get(key).getAsLong() : fallback;
        }

        boolean bool(String key) {
            return has(key) && mBody.get(key).getAsBoolean();
        }

        List<String> list(String key) {
            if (!has(key))
                return null;
            List<String> list = new ArrayList<>();
            for (JsonElement e : mBody.getAsJsonArray(key))
                list.add(e.getAsString());
            return list;
        }
    }

    private final State mState;
    private final Server mServer = new Server();
    private final Map<String, Handler> mHandlers = new HashMap<>();
    /** Clients that connected with the password (a login): they get a TOKEN when they subscribe. */
    private final Set<String> mLogins = new HashSet<>();
    /** The user of each client that connected. */
    private final Map<String, String> mClientUsers = new HashMap<>();

    Broker(State state) {
        mState = state;
    }

    void on(String topic, Handler handler) {
        mHandlers.put(topic, handler);
    }

    void start(File keyStore, String password, String address, int port) throws IOException {
        Properties p = new Properties();
        p.setProperty("host", address);
        p.setProperty("port", "disabled");
        p.setProperty("websocket_port", "disabled");
        p.setProperty("ssl_port", String.valueOf(port));
        p.setProperty("jks_path", keyStore.getAbsolutePath());
        p.setProperty("key_store_type", "pkcs12");
        p.setProperty("key_store_password", password);
        p.setProperty("key_manager_password", password);
        p.setProperty("allow_anonymous", "false");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        // an answer goes out at once, not with the next timed flush
        p.setProperty("immediate_buffer_flush", "true");
        p.setProperty("netty.mqtt.message_size", "1048576");
        // one thread: requests are handled in the order they arrive
        p.setProperty("intercept.thread_pool.size", "1");
        mServer.startServer(new MemoryConfig(p), List.of(this), null, this, null);
    }

    void stop() {
        mServer.stopServer();
    }

    @Override
    public String getID() {
        return "standin";
    }

    @Override
    public boolean checkValid(String clientId, String username, byte[] password) {
        synchronized (mState) {
            State.User user = mState.mUsers.get(username);
            String secret = password == null ? null : new String(password, StandardCharsets.UTF_8);
            if (!mState.accepts(user, secret))
                return false;
            if (secret.equals(user.password))
                mLogins.add(clientId);
            else
                mLogins.remove(clientId);
            user.lastActive = System.currentTimeMillis();
            mClientUsers.put(clientId, username);
            return true;
        }
    }

    @Override
    public void onSubscribe(InterceptSubscribeMessage message) {
        synchronized (mState) {
            String clientId = message.getClientID();
            State.User user = mState.mUsers.get(message.getUsername());
            if (user != null && message.getTopicFilter().equals("c/p/" + clientId) && mLogins.remove(clientId)) {
                String token = Base64.getUrlEncoder().withoutPadding().encodeToString(State.randomBytes(24));
                user.tokens.add(token);
                publish("c/p/" + clientId, minion(obj("ty", "l_t", "s", State.OK, "d", -1, "t", token)));
            }
        }
    }

    @Override
    public void onPublish(InterceptPublishMessage message) {
        String topic = message.getTopicName();
        Handler handler = mHandlers.get(topic.startsWith(CHAT) ? CHAT : topic);
        if (handler == null)
            return;
        String payload = message.getPayload().toString(StandardCharsets.UTF_8);
        synchronized (mState) {
            State.User user = mState.mUsers.get(message.getUsername());
            if (user == null)
                return;
            try {
                handler.handle(new Request(message.getClientID(), user, topic, payload));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    void publish(String topic, JsonObject payload) {
        mServer.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
                .qos(MqttQoS.AT_LEAST_ONCE)
                .payload(Unpooled.copiedBuffer(payload.toString(), StandardCharsets.UTF_8)).build(), "standin");
    }

    static JsonObject minion(JsonObject message) {
        return obj("u", "/server", "m", message);
    }

    /** The answer on the requesting client's receive topic, with d = the request's id. */
    void answer(Request request, String type, JsonObject body) {
        body.addProperty("ty", type);
        if (!body.has("s"))
            body.addProperty("s", State.OK);
        body.addProperty("d", request.mId);
        publish("c/p/" + request.mClientId, minion(body));
    }

    void fail(Request request, String type) {
        answer(request, type, obj("s", State.INVALID_PARAMS));
    }

    /** To the requesting user's other connected clients, with d = the request's id. */
    void toOtherClients(Request request, String type, JsonObject body) {
        body.addProperty("ty", type);
        body.addProperty("s", State.OK);
        body.addProperty("d", request.mId);
        for (ClientDescriptor client : mServer.listConnectedClients())
            if (request.mUser.id.equals(mClientUsers.get(client.getClientID())) && !client.getClientID().equals(request.mClientId))
                publish("c/p/" + client.getClientID(), minion(body));
    }

    /** A push to the users' receive topics, with d = -1. */
    void push(Collection<String> userIds, String type, JsonObject body) {
        body.addProperty("ty", type);
        if (!body.has("s"))
            body.addProperty("s", State.OK);
        body.addProperty("d", -1);
        JsonObject envelope = minion(body);
        for (String userId : userIds)
            publish("u/p/" + userId, envelope);
    }
}

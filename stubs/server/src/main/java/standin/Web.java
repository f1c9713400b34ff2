// Stand-in for the app's server (see README): the HTTPS media endpoint on port 8042 of the broker
// host (chat media, news and opinion media, pictures, data files) and the suggestions service on
// suggestions.example:8041, which keeps suggestions encrypted the way the app's CryptoHelper does.
package standin;

import static standin.State.obj;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

class Web {

    private interface Handler {
        void handle(HttpExchange exchange) throws IOException, GeneralSecurityException;
    }

    private static class Suggestion {
        String mId, mSubject, mText;
        long mTime;
        List<JsonObject> mMessages = new ArrayList<>();
    }

    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final State mState;
    private final Broker mBroker;
    private final List<HttpsServer> mServers = new ArrayList<>();
    /** Suggestions token: {hash of the anonymity pin, user id}. */
    private final Map<String, String[]> mSuggestionTokens = new HashMap<>();
    /** Suggestions by the hash of the anonymity pin. */
    private final Map<String, List<Suggestion>> mSuggestions = new HashMap<>();

    Web(State state, Broker broker) {
        mState = state;
        mBroker = broker;
    }

    void start(SSLContext ssl, InetAddress address, int mediaPort, int suggestionsPort) throws IOException {
        serve(ssl, address, mediaPort, this::media);
        serve(ssl, address, suggestionsPort, this::suggestions);
    }

    void stop() {
        for (HttpsServer server : mServers)
            server.stop(0);
    }

    private void serve(SSLContext ssl, InetAddress address, int port, Handler handler) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v1/", exchange -> {
            try {
                synchronized (mState) {
                    handler.handle(exchange);
                }
            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                e.printStackTrace();
                reply(exchange, 500, null);
            } finally {
                exchange.close();
            }
        });
        server.start();
        mServers.add(server);
    }

    // media: Basic auth base64(clientId + ":" + token)

    private void media(HttpExchange x) throws IOException {
        String[] clientId = new String[1];
        State.User user = user(x, clientId);
        if (user == null) {
            reply(x, 401, null);
            return;
        }
        String method = x.getRequestMethod();
        String rawQuery = x.getRequestURI().getRawQuery();
        Map<String, String> query = query(rawQuery);
        switch (x.getRequestURI().getPath()) {
            case "/v1/m":
                if (method.equals("POST")) {
                    upload(x, user, clientId[0]);
                    return;
                }
                // a GET fetches chat media as news and opinion media are fetched
            case "/v1/n":
            case "/v1/o":
                String topic = query.get("x");
                send(x, topic != null && topic.equals(mState.mMediaTopics.get(query.get("i"))) && sees(user, topic)
                        ? mState.file(query.get("i")) : null);
                return;
            case "/v1/f":
                String mediaTopic = mState.mMediaTopics.get(query.get("x"));
                send(x, mediaTopic != null && sees(user, mediaTopic) ? mState.file(query.get("x")) : null);
                return;
            case "/v1/pp":
                send(x, rawQuery == null ? null : mState.file("pp-" + decode(rawQuery)));
                return;
            case "/v1/gp":
                send(x, rawQuery == null ? null : mState.file("gp-" + decode(rawQuery)));
                return;
            case "/v1/d":
                data(x, user, method, query);
                return;
            default:
                reply(x, 404, null);
        }
    }

    /** News and opinion media follow their item's tags; chat media the topic's members. */
    private boolean sees(State.User user, String topic) {
        State.News news = mState.mNews.get(topic);
        State.Opinion opinion = mState.mOpinions.get(topic);
        if (news != null || opinion != null)
            return State.sees(user, news != null ? news.tags : opinion.tags);
        return mState.canRead(user, topic);
    }

    /** A chat media message: parts "f" (the file), "x" (the group topic), "j" (the message JSON). */
    private void upload(HttpExchange x, State.User user, String clientId) throws IOException {
        Map<String, byte[]> parts = multipart(x);
        String topic = text(parts, "x");
        JsonObject message = parts.containsKey("j") ? JsonParser.parseString(text(parts, "j")).getAsJsonObject() : null;
        String type = message != null && message.has("ty") ? message.get("ty").getAsString() : "";
        if (topic == null || !parts.containsKey("f") || !List.of("i", "v", "f").contains(type) || !mState.canRead(user, topic)) {
            reply(x, 400, null);
            return;
        }
        String id = mState.nextId();
        Files.write(mState.file(id).toPath(), parts.get("f"));
        mState.mMediaTopics.put(id, topic);
        message.addProperty("m", id);
        GroupRequests.post(mBroker, mState, topic, clientId, user, message);
        reply(x, 200, obj("i", id).toString().getBytes(StandardCharsets.UTF_8));
    }

    private void data(HttpExchange x, State.User user, String method, Map<String, String> query) throws IOException {
        if (method.equals("GET")) {
            State.Data d = mState.mData.get(query.get("i"));
            send(x, d != null && mState.sees(user, d) ? mState.file(d.id) : null);
            return;
        }
        Map<String, byte[]> parts = multipart(x);
        if (method.equals("DELETE")) {
            State.Data d = mState.mData.get(text(parts, "i"));
            if (d == null || !mState.sees(user, d)) {
                reply(x, 404, null);
                return;
            }
            mState.mData.remove(d.id);
            mState.file(d.id).delete();
            mBroker.push(audience(d), "f_d", obj("i", d.id, "x", d.tag));
            reply(x, 200, null);
            return;
        }
        State.Data d = new State.Data();
        d.id = mState.nextId();
        d.tag = text(parts, "x");
        d.group = text(parts, "c");
        d.name = text(parts, "n");
        d.owner = user.id;
        if (!parts.containsKey("f") || !mState.sees(user, d) || d.group != null && mState.audience(d.group) == null) {
            reply(x, 400, null);
            return;
        }
        Files.write(mState.file(d.id).toPath(), parts.get("f"));
        mState.mData.put(d.id, d);
        mBroker.push(audience(d), "f_c", obj("i", d.id, "x", d.tag, "c", d.group == null ? "" : d.group));
        reply(x, 200, obj("i", d.id).toString().getBytes(StandardCharsets.UTF_8));
    }

    private List<String> audience(State.Data d) {
        return d.group != null ? mState.audience(d.group) : mState.usersSeeing(d.tag == null ? null : List.of(d.tag));
    }

    private State.User user(HttpExchange x, String[] clientId) {
        String header = x.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic "))
            return null;
        String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        if (colon < 0)
            return null;
        clientId[0] = credentials.substring(0, colon);
        // the client id is the user id followed by the device id
        for (State.User user : mState.mUsers.values())
            if (clientId[0].startsWith(user.id) && mState.accepts(user, credentials.substring(colon + 1)))
                return user;
        return null;
    }

    // suggestions: no auth header; the suggestions token stands for a user and an anonymity pin

    private void suggestions(HttpExchange x) throws IOException, GeneralSecurityException {
        boolean post = x.getRequestMethod().equals("POST");
        Map<String, String> p = new HashMap<>();
        if (post)
            for (Map.Entry<String, byte[]> part : multipart(x).entrySet())
                p.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
        else
            p = query(x.getRequestURI().getRawQuery());
        String path = x.getRequestURI().getPath();
        if (path.equals("/v1/tm") && post) {
            token(x, p);
            return;
        }
        String[] identity = mSuggestionTokens.get(p.get("t"));
        if (identity == null) {
            reply(x, 404, null);
            return;
        }
        List<Suggestion> suggestions = mSuggestions.computeIfAbsent(identity[0], k -> new ArrayList<>());
        String key = mState.mSecret;
        if (path.equals("/v1/sg") && post) {
            Suggestion suggestion = new Suggestion();
            suggestion.mId = mState.nextId();
            suggestion.mSubject = crypt(Cipher.DECRYPT_MODE, p.get("i"), key, p.get("z"));
            suggestion.mText = crypt(Cipher.DECRYPT_MODE, p.get("i"), key, p.get("x"));
            suggestion.mTime = mState.nextTime();
            suggestions.add(suggestion);
            reply(x, 200, obj("i", suggestion.mId).toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/v1/sg")) {
            List<JsonObject> list = new ArrayList<>();
            for (Suggestion suggestion : suggestions)
                list.add(obj("i", suggestion.mId, "z", suggestion.mSubject, "x", suggestion.mText, "t", suggestion.mTime));
            String iv = Base64.getEncoder().encodeToString(State.randomBytes(16));
            reply(x, 200, obj("i", iv, "s", crypt(Cipher.ENCRYPT_MODE, iv, key, State.json(list).toString()))
                    .toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/v1/sm")) {
            String id = crypt(Cipher.DECRYPT_MODE, p.get("i"), key, p.get("s"));
            Suggestion suggestion = null;
            for (Suggestion candidate : suggestions)
                if (candidate.mId.equals(id))
                    suggestion = candidate;
            if (suggestion == null) {
                reply(x, 404, null);
            } else if (post) {
                State.User user = mState.mUsers.get(identity[1]);
                suggestion.mMessages.add(obj("t", mState.nextTime(), "c", "", "u", user.id, "b", user.name,
                        "i", mState.nextId(), "p", id, "m", obj("ty", "t", "x", crypt(Cipher.DECRYPT_MODE, p.get("i"), key, p.get("x")))));
                reply(x, 200, null);
            } else {
                long before = Long.parseLong(crypt(Cipher.DECRYPT_MODE, p.get("i"), key, p.get("x")));
                List<JsonObject> page = new ArrayList<>();
                for (int i = suggestion.mMessages.size() - 1; i >= 0 && page.size() < State.PAGE; i--)
                    if (suggestion.mMessages.get(i).get("t").getAsLong() < before)
                        page.add(suggestion.mMessages.get(i));
                String iv = Base64.getEncoder().encodeToString(State.randomBytes(16));
                reply(x, 200, obj("i", iv, "m", crypt(Cipher.ENCRYPT_MODE, iv, key, State.json(page).toString()))
                        .toString().getBytes(StandardCharsets.UTF_8));
            }
        } else {
            reply(x, 404, null);
        }
    }

    /** "a" = SHA-512 of a valid token (or the password) with the salt "s"; "p" = the pin hash; "c" = company. */
    private void token(HttpExchange x, Map<String, String> p) throws IOException, GeneralSecurityException {
        State.User match = null;
        if (mState.mCompany.equals(p.get("c")) && p.get("a") != null && p.get("p") != null)
            for (State.User user : mState.mUsers.values()) {
                List<String> secrets = new ArrayList<>(user.tokens);
                secrets.add(user.password);
                for (String secret : secrets)
                    if (!user.deactivated && sha512(secret, p.get("s")).equals(p.get("a")))
                        match = user;
            }
        if (match == null) {
            reply(x, 404, null);
            return;
        }
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(State.randomBytes(24));
        mSuggestionTokens.put(token, new String[]{p.get("p"), match.id});
        reply(x, 200, token.getBytes(StandardCharsets.UTF_8));
    }

    /** AES/CFB/NoPadding with base64 key, iv and cipher text, as the app's CryptoHelper. */
    static String crypt(int mode, String iv, String key, String text) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
        cipher.init(mode, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"),
                new IvParameterSpec(Base64.getDecoder().decode(iv)));
        if (mode == Cipher.ENCRYPT_MODE)
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    static String sha512(String value, String salt) throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-512")
                .digest((value + salt).getBytes(StandardCharsets.UTF_8)));
    }

    // HTTP helpers

    private static void reply(HttpExchange x, int code, byte[] body) throws IOException {
        x.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null)
            x.getResponseBody().write(body);
    }

    private static void send(HttpExchange x, File file) throws IOException {
        if (file != null && file.isFile())
            reply(x, 200, Files.readAllBytes(file.toPath()));
        else
            reply(x, 404, null);
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                query.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
        }
        return query;
    }

    private static String text(Map<String, byte[]> parts, String name) {
        return parts.containsKey(name) ? new String(parts.get(name), StandardCharsets.UTF_8) : null;
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(HttpExchange x) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        String type = x.getRequestHeaders().getFirst("Content-Type");
        byte[] body = x.getRequestBody().readAllBytes();
        if (type == null || !type.contains("boundary="))
            return parts;
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headers = start + delimiter.length;
            int content = indexOf(body, headerEnd, headers);
            int next = content < 0 ? -1 : indexOf(body, delimiter, content);
            if (next < 0)
                break;
            Matcher name = PART_NAME.matcher(new String(body, headers, content - headers, StandardCharsets.UTF_8));
            if (name.find())
                parts.put(name.group(1), Arrays.copyOfRange(body, content + headerEnd.length, next - 2));
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}

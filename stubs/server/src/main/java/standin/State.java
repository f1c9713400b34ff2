// Stand-in for the app's server (see README): its state, seeded from a JSON file and kept in
// memory, and the wire forms of its objects with the keys of the app's data classes.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class State {

    // GroupType and StatusCode codes of the app
    static final int TAG = 0, USER = 1, ONE_ON_ONE = 5, PEER = 6;
    static final int OK = 0, INVALID_PARAMS = 2;
    static final int PAGE = 50;
    static final SecureRandom RANDOM = new SecureRandom();

    static class User {
        String id, name, password, position, department, site, phone, mail;
        int role, gender;
        long dob;
        boolean deactivated;
        List<String> tags = new ArrayList<>();
        transient Set<String> tokens = new HashSet<>();
        transient long lastActive;
        transient String fcmToken;
    }

    static class Tag {
        String id, name, parent;
        boolean scope;
    }

    static class Group {
        String id, title, tag, owner;
        int type;
        List<String> members = new ArrayList<>();
        List<String> fixed = new ArrayList<>();
        JsonObject custom = new JsonObject();
        transient String topic;
    }

    static class News {
        String id, title, text, creator, type = "d_n";
        List<String> tags = new ArrayList<>();
        JsonObject media;
        JsonArray attachments = new JsonArray();
        boolean confirm, push, sticky, board = true;
        long time;
        transient String topic;
        transient Set<String> likes = new HashSet<>(), reads = new HashSet<>(), confirmed = new HashSet<>();
    }

    static class Opinion {
        String id, title, text, creator, poll = "y";
        List<String> tags = new ArrayList<>();
        List<String> options = new ArrayList<>();
        JsonObject media;
        boolean push, board = true;
        long time;
        transient String topic;
        transient Map<String, Integer> votes = new HashMap<>();
    }

    static class Note {
        String id, user, text;
        long time, position;
        boolean mark;
    }

    static class Pinboard {
        String id, title;
        List<String> tags = new ArrayList<>();
        List<Note> notes = new ArrayList<>();
    }

    static class Application {
        String id, title, text, creator, state;
        List<String> tags = new ArrayList<>();
        long time;
        transient String topic;
    }

    static class Data {
        String id, tag, name, group, owner;
    }

    static class Seed {
        String company, secret;
        List<User> users = new ArrayList<>();
        List<Tag> tags = new ArrayList<>();
        List<Group> groups = new ArrayList<>();
        List<News> news = new ArrayList<>();
        List<Opinion> opinions = new ArrayList<>();
        List<Pinboard> pinboards = new ArrayList<>();
        List<Application> applications = new ArrayList<>();
        List<Data> data = new ArrayList<>();
        List<JsonObject> states = new ArrayList<>(), forms = new ArrayList<>(), sites = new ArrayList<>();
        JsonArray links = new JsonArray();
    }

    final String mCompany;
    final String mSecret;
    final File mMedia;
    final Seed mSeed;
    final Map<String, User> mUsers = new LinkedHashMap<>();
    final Map<String, Tag> mTags = new LinkedHashMap<>();
    final Map<String, Group> mGroups = new LinkedHashMap<>();
    final Map<String, News> mNews = new LinkedHashMap<>();
    final Map<String, Opinion> mOpinions = new LinkedHashMap<>();
    final Map<String, Pinboard> mPinboards = new LinkedHashMap<>();
    final Map<String, Application> mApplications = new LinkedHashMap<>();
    final Map<String, Data> mData = new LinkedHashMap<>();
    final Map<String, JsonObject> mFormRequests = new LinkedHashMap<>();
    final Map<String, String> mMediaTopics = new HashMap<>();
    final Map<String, List<JsonObject>> mMessages = new HashMap<>();
    final Map<String, JsonObject> mMessagesById = new HashMap<>();
    private long mLastId;
    private long mLastTime;

    State(File seedFile, File media) throws IOException {
        mSeed = new Gson().fromJson(Files.readString(seedFile.toPath(), StandardCharsets.UTF_8), Seed.class);
        mCompany = mSeed.company.toLowerCase();
        mSecret = mSeed.secret != null ? mSeed.secret : Base64.getEncoder().encodeToString(randomBytes(16));
        mMedia = media;
        media.mkdirs();
        long start = nextTime();
        for (User u : mSeed.users)
            mUsers.put(u.id, u);
        for (Tag t : mSeed.tags)
            mTags.put(t.id, t);
        for (Group g : mSeed.groups) {
            g.topic = "c/" + (g.type == TAG || g.type == PEER ? "g" : "h") + g.id;
            mGroups.put(g.topic, g);
        }
        for (int i = 0; i < mSeed.news.size(); i++) {
            News n = mSeed.news.get(i);
            n.topic = "c/n" + n.id;
            n.time = n.time > 0 ? n.time * 1000 : start - (i + 1) * 60_000_000L;
            mNews.put(n.topic, n);
            if (n.media != null)
                mMediaTopics.put(n.media.get("s").getAsString(), n.topic);
            for (JsonElement a : n.attachments)
                mMediaTopics.put(a.getAsJsonObject().get("s").getAsString(), n.topic);
            // a PDF item names its file in its text
            if (n.type.equals("d_np"))
                mMediaTopics.put(n.text, n.topic);
        }
        for (int i = 0; i < mSeed.opinions.size(); i++) {
            Opinion o = mSeed.opinions.get(i);
            o.topic = "c/o" + o.id;
            o.time = o.time > 0 ? o.time * 1000 : start - (i + 1) * 60_000_000L;
            mOpinions.put(o.topic, o);
            if (o.media != null)
                mMediaTopics.put(o.media.get("s").getAsString(), o.topic);
        }
        for (Pinboard p : mSeed.pinboards) {
            mPinboards.put(p.id, p);
            for (Note n : p.notes) {
                n.id = nextId();
                n.time = nextTime();
            }
        }
        for (int i = 0; i < mSeed.applications.size(); i++) {
            Application a = mSeed.applications.get(i);
            a.topic = "c/a" + a.id;
            a.time = a.time > 0 ? a.time * 1000 : start - (i + 1) * 60_000_000L;
            mApplications.put(a.topic, a);
        }
        for (Data d : mSeed.data)
            mData.put(d.id, d);
    }

    static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    String nextId() {
        return String.valueOf(++mLastId);
    }

    /** Microseconds since the epoch, increasing with every call. */
    long nextTime() {
        mLastTime = Math.max(mLastTime + 1, System.currentTimeMillis() * 1000);
        return mLastTime;
    }

    String newGroupTopic(String letter) {
        String topic;
        do {
            topic = "c/" + letter + nextId();
        } while (mGroups.containsKey(topic));
        return topic;
    }

    /** The file of a media, data or picture id; the id may not leave the media folder. */
    File file(String id) {
        return new File(mMedia, id.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    String name(String userId) {
        User u = mUsers.get(userId);
        return u == null ? userId : u.name;
    }

    boolean accepts(User u, String secret) {
        return u != null && !u.deactivated && secret != null && (secret.equals(u.password) || u.tokens.contains(secret));
    }

    static boolean sees(User u, List<String> tags) {
        if (tags == null || tags.isEmpty())
            return true;
        for (String tag : tags)
            if (u.tags.contains(tag))
                return true;
        return false;
    }

    List<String> usersSeeing(List<String> tags) {
        List<String> ids = new ArrayList<>();
        for (User u : mUsers.values())
            if (!u.deactivated && sees(u, tags))
                ids.add(u.id);
        return ids;
    }

    List<String> members(Group g) {
        if (g.type != TAG && g.type != PEER)
            return g.members;
        List<String> ids = usersSeeing(List.of(g.tag));
        if (g.type == PEER && g.owner != null && !ids.contains(g.owner))
            ids.add(g.owner);
        return ids;
    }

    /** The users who may read and write a chat topic, or null when it is none. */
    List<String> audience(String topic) {
        Group g = mGroups.get(topic);
        if (g != null)
            return g.type == PEER ? null : members(g);
        int slash = topic.lastIndexOf('/');
        Group peer = slash > 2 ? mGroups.get(topic.substring(0, slash)) : null;
        if (peer != null && peer.type == PEER) {
            String member = topic.substring(slash + 1);
            return !member.equals(peer.owner) && members(peer).contains(member) ? List.of(peer.owner, member) : null;
        }
        News n = mNews.get(topic);
        if (n != null)
            return n.board ? usersSeeing(n.tags) : null;
        Opinion o = mOpinions.get(topic);
        if (o != null)
            return o.board ? usersSeeing(o.tags) : null;
        Application a = mApplications.get(topic);
        return a == null ? null : usersSeeing(a.tags);
    }

    boolean sees(User u, Data d) {
        return (d.tag == null || u.tags.contains(d.tag)) && (d.group == null || canRead(u, d.group));
    }

    boolean canRead(User u, String topic) {
        List<String> audience = audience(topic);
        return audience != null && audience.contains(u.id);
    }

    // chat messages: the envelopes {t, c, u, b, i, p, m} of each topic, oldest first

    JsonObject addMessage(String topic, String clientId, User u, JsonObject m) {
        JsonObject envelope = obj("t", nextTime(), "c", clientId, "u", u.id, "b", u.name, "i", nextId(), "p", topic, "m", m);
        mMessages.computeIfAbsent(topic, t -> new ArrayList<>()).add(envelope);
        mMessagesById.put(envelope.get("i").getAsString(), envelope);
        return envelope;
    }

    void deleteMessage(JsonObject envelope) {
        mMessages.get(envelope.get("p").getAsString()).remove(envelope);
        mMessagesById.remove(envelope.get("i").getAsString());
    }

    List<JsonObject> messages(String topic) {
        return mMessages.getOrDefault(topic, List.of());
    }

    JsonObject latest(String topic) {
        List<JsonObject> list = messages(topic);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** Up to a page of envelopes at or before the timestamp (one below the app's oldest), newest first. */
    List<JsonObject> page(String topic, long until) {
        List<JsonObject> page = new ArrayList<>();
        List<JsonObject> list = messages(topic);
        for (int i = list.size() - 1; i >= 0 && page.size() < PAGE; i--)
            if (list.get(i).get("t").getAsLong() <= until)
                page.add(list.get(i));
        return page;
    }

    // wire forms

    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            o.add((String) keysAndValues[i], json(keysAndValues[i + 1]));
        return o;
    }

    static JsonElement json(Object value) {
        if (value == null)
            return JsonNull.INSTANCE;
        if (value instanceof JsonElement)
            return (JsonElement) value;
        if (value instanceof Number)
            return new JsonPrimitive((Number) value);
        if (value instanceof Boolean)
            return new JsonPrimitive((Boolean) value);
        if (value instanceof Collection) {
            JsonArray array = new JsonArray();
            for (Object element : (Collection<?>) value)
                array.add(json(element));
            return array;
        }
        return new JsonPrimitive(value.toString());
    }

    JsonObject tag(Tag t) {
        return obj("i", t.id, "n", t.name, "p", t.parent, "s", t.scope);
    }

    JsonObject userIf(User u) {
        return obj("i", u.id, "n", u.name, "y", file("pp-" + u.id).lastModified());
    }

    JsonObject profile(User u) {
        return obj("u", u.id, "n", u.name, "o", u.position, "e", u.department, "l", u.site, "g", u.tags, "r", u.role,
                "x", u.gender, "b", u.dob, "a", u.deactivated ? -1 : u.lastActive, "h", u.phone, "m", u.mail,
                "c", new JsonObject());
    }

    JsonObject groupIf(Group g, String topic, String owner, List<String> members) {
        return obj("p", topic, "t", g.title, "o", owner, "k", g.type, "g", g.tag, "u", members, "f", g.fixed,
                "c", g.custom, "l", latest(topic));
    }

    JsonObject groupIf(Group g) {
        return groupIf(g, g.topic, g.owner, members(g));
    }

    List<JsonObject> groupsOf(User u) {
        List<JsonObject> groups = new ArrayList<>();
        for (Group g : mGroups.values()) {
            List<String> members = members(g);
            if (g.type == PEER && u.id.equals(g.owner)) {
                for (String member : members)
                    if (!member.equals(g.owner))
                        groups.add(groupIf(g, g.topic + "/" + member, member, List.of(g.owner, member)));
            } else if (g.type == PEER) {
                if (members.contains(u.id))
                    groups.add(groupIf(g, g.topic + "/" + u.id, u.id, List.of(g.owner, u.id)));
            } else if (members.contains(u.id))
                groups.add(groupIf(g));
        }
        return groups;
    }

    JsonObject newsIf(News n) {
        return obj("p", n.topic, "t", n.title, "x", n.text, "m", n.media, "y", n.time, "s", n.creator,
                "d", name(n.creator), "g", n.tags, "ty", n.type, "r", n.reads.size(), "l", n.likes.size(),
                "c", messages(n.topic).size(), "u", n.push, "b", n.board, "o", n.confirm ? "c" : "n", "k", n.sticky,
                "f", n.attachments);
    }

    List<JsonObject> pollOptions(Opinion o) {
        List<JsonObject> options = new ArrayList<>();
        for (int i = 0; i < o.options.size(); i++) {
            int votes = 0;
            for (int vote : o.votes.values())
                votes += vote == i ? 1 : 0;
            options.add(obj("i", i, "x", o.options.get(i), "v", votes));
        }
        return options;
    }

    JsonObject opinionIf(Opinion o, User viewer) {
        return obj("p", o.topic, "t", o.title, "x", o.text, "q", o.poll, "g", o.tags, "o", pollOptions(o),
                "n", o.creator, "d", name(o.creator), "y", o.time, "c", messages(o.topic).size(), "m", o.media,
                "u", o.push, "b", o.board, "v", o.votes.getOrDefault(viewer.id, -1));
    }

    JsonObject note(Note n) {
        return obj("i", n.id, "u", n.user, "b", name(n.user), "x", n.text, "t", n.time, "o", n.position, "k", n.mark);
    }

    JsonObject applicationIf(Application a) {
        return obj("p", a.topic, "t", a.title, "x", a.text, "y", a.time, "n", a.creator, "d", name(a.creator),
                "g", a.tags, "a", a.state);
    }
}

// Stand-in for the app's server (see README): the requests on groups and chat messages, and the
// chat messages themselves, which it stamps and publishes on their group topic.
package standin;

import static standin.State.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class GroupRequests {

    private GroupRequests() {
    }

    static void register(Broker b, State s) {
        b.on("b/m/v1/group_get", r -> b.answer(r, "g_g", obj("g", s.groupsOf(r.mUser))));
        b.on("b/m/v1/group_get_peer", r -> {
            List<JsonObject> groups = new ArrayList<>();
            for (State.Group g : s.mGroups.values()) {
                if (g.type != State.PEER || !r.mUser.id.equals(g.owner))
                    continue;
                List<JsonObject> details = new ArrayList<>();
                for (String member : s.members(g))
                    if (!member.equals(g.owner))
                        details.add(obj("p", g.topic + "/" + member, "o", member, "l", s.latest(g.topic + "/" + member)));
                groups.add(obj("i", g.topic, "t", g.title, "k", g.type, "g", g.tag, "e", details, "c", g.custom));
            }
            b.answer(r, "g_h", obj("g", groups));
        });
        b.on("b/m/v1/group_create", r -> create(b, s, r));
        b.on("b/m/v1/group_update", r -> update(b, s, r));
        b.on("b/m/v1/group_delete", r -> {
            State.Group g = s.mGroups.get(r.str("p"));
            if (g == null || !(g.type == State.USER && r.mUser.id.equals(g.owner)
                    || g.type == State.ONE_ON_ONE && g.fixed.contains(r.mUser.id))) {
                b.fail(r, "g_e");
                return;
            }
            Set<String> members = new LinkedHashSet<>(g.members);
            members.addAll(g.fixed);
            drop(s, g);
            b.push(members, "g_e", obj("p", g.topic));
        });
        b.on("b/m/v1/group_remove_me", r -> {
            State.Group g = s.mGroups.get(r.str("p"));
            if (g == null || g.type != State.USER && g.type != State.ONE_ON_ONE || !g.members.contains(r.mUser.id)) {
                b.fail(r, "g_s");
                return;
            }
            List<String> before = new ArrayList<>(g.members);
            g.members.remove(r.mUser.id);
            if (g.members.isEmpty())
                drop(s, g);
            b.push(before, "g_s", obj("u", r.mUser.id, "p", g.topic));
        });

        b.on(Broker.CHAT, r -> {
            String topic = r.mTopic.substring(Broker.CHAT.length());
            if ("t".equals(r.str("ty")) && s.canRead(r.mUser, topic))
                post(b, s, topic, r.mClientId, r.mUser, r.mBody);
        });
        b.on("b/m/v1/messages_allocator", r -> {
            String topic = r.str("p");
            if (topic == null || !s.canRead(r.mUser, topic))
                b.fail(r, "m_a");
            else
                b.answer(r, "m_a", obj("m", s.page(topic, r.num("t", Long.MAX_VALUE)), "p", topic));
        });
        b.on("b/m/v1/messages_across_peer", r -> {
            State.Group g = s.mGroups.get(r.str("p"));
            if (g == null || g.type != State.PEER || !r.mUser.id.equals(g.owner)) {
                b.fail(r, "m_c");
                return;
            }
            List<JsonObject> messages = new ArrayList<>();
            for (String member : s.members(g))
                messages.addAll(s.page(g.topic + "/" + member, r.num("t", Long.MAX_VALUE)));
            messages.sort(Comparator.comparingLong((JsonObject m) -> m.get("t").getAsLong()).reversed());
            b.answer(r, "m_c", obj("m", messages.subList(0, Math.min(State.PAGE, messages.size()))));
        });
        b.on("t/m/v1/messages_update", r -> updateMessage(b, s, r));
        b.on("b/m/v1/messages_delete", r -> {
            JsonObject envelope = s.mMessagesById.get(r.str("i"));
            String topic = envelope == null ? null : envelope.get("p").getAsString();
            State.Group g = topic == null ? null : s.mGroups.get(topic);
            if (envelope == null || !s.canRead(r.mUser, topic) || !r.mUser.id.equals(envelope.get("u").getAsString())
                    && (g == null || !r.mUser.id.equals(g.owner))) {
                b.fail(r, "m_d");
                return;
            }
            s.deleteMessage(envelope);
            b.push(s.audience(topic), "m_d", obj("i", envelope.get("i")));
        });
        b.on("b/m/v1/messages_forward", r -> {
            JsonObject envelope = s.mMessagesById.get(r.str("i"));
            String target = r.str("p");
            if (envelope == null || !envelope.get("p").getAsString().equals(r.str("o"))
                    || !s.canRead(r.mUser, r.str("o")) || target == null || !s.canRead(r.mUser, target)) {
                b.fail(r, "m_f");
                return;
            }
            JsonObject copy = envelope.getAsJsonObject("m").deepCopy();
            copy.remove("e");
            copy.remove("q");
            copy.remove("a");
            if (!copy.has("f") || copy.get("f").isJsonNull())
                copy.add("f", envelope.get("u"));
            if (copy.has("m") && !"t".equals(copy.get("ty").getAsString())) {
                // the media travels as a copy that the target topic's members may fetch
                String media = s.nextId();
                try {
                    Files.copy(s.file(copy.get("m").getAsString()).toPath(), s.file(media).toPath());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                s.mMediaTopics.put(media, target);
                copy.addProperty("m", media);
            }
            post(b, s, target, r.mClientId, r.mUser, copy);
            b.answer(r, "m_f", obj());
        });
        b.on("b/m/v1/messages_burp", r -> {
            // the peer-to-peer history protocol that the app no longer uses: nothing to answer
        });
    }

    /** Stamps a chat message, publishes its envelope on the topic and pushes the new comment count. */
    static void post(Broker b, State s, String topic, String clientId, State.User user, JsonObject message) {
        b.publish(topic, s.addMessage(topic, clientId, user, message));
        int count = s.messages(topic).size();
        if (s.mNews.containsKey(topic))
            b.push(s.audience(topic), "n_e", obj("p", topic, "c", count));
        if (s.mOpinions.containsKey(topic))
            b.push(s.audience(topic), "o_e", obj("p", topic, "c", count));
    }

    private static void drop(State s, State.Group g) {
        s.mGroups.remove(g.topic);
        for (JsonObject envelope : new ArrayList<>(s.messages(g.topic)))
            s.deleteMessage(envelope);
    }

    /** The ids of known, active users, the requester included; null if one is unknown. */
    private static List<String> users(State s, Broker.Request r) {
        Set<String> ids = new LinkedHashSet<>();
        ids.add(r.mUser.id);
        List<String> requested = r.list("u");
        for (String id : requested == null ? List.<String>of() : requested) {
            State.User user = s.mUsers.get(id);
            if (user == null || user.deactivated)
                return null;
            ids.add(id);
        }
        return new ArrayList<>(ids);
    }

    private static void create(Broker b, State s, Broker.Request r) {
        int type = (int) r.num("k", -1);
        List<String> members = users(s, r);
        State.Group g = null;
        if (members != null && type == State.ONE_ON_ONE && members.size() == 2) {
            for (State.Group existing : s.mGroups.values())
                if (existing.type == State.ONE_ON_ONE && existing.fixed.containsAll(members))
                    g = existing;
            if (g == null)
                g = newGroup(s, type, r);
            g.fixed = new ArrayList<>(members);
        } else if (members != null && type == State.USER && r.str("t") != null)
            g = newGroup(s, type, r);
        if (g == null) {
            b.fail(r, "g_b");
            return;
        }
        g.members = members;
        b.push(members, "g_b", s.groupIf(g));
    }

    private static State.Group newGroup(State s, int type, Broker.Request r) {
        State.Group g = new State.Group();
        g.topic = s.newGroupTopic("h");
        g.id = g.topic.substring(3);
        g.type = type;
        g.title = r.str("t");
        g.owner = r.mUser.id;
        s.mGroups.put(g.topic, g);
        return g;
    }

    private static void update(Broker b, State s, Broker.Request r) {
        State.Group g = s.mGroups.get(r.str("p"));
        List<String> members = users(s, r);
        if (g == null || members == null || !(g.type == State.USER && r.mUser.id.equals(g.owner)
                || g.type == State.ONE_ON_ONE && g.fixed.contains(r.mUser.id))) {
            b.fail(r, "g_v");
            return;
        }
        List<String> before = new ArrayList<>(g.members);
        if (r.str("t") != null)
            g.title = r.str("t");
        if (r.has("u")) {
            if (g.type == State.ONE_ON_ONE)
                members.retainAll(g.fixed);
            g.members = members;
        }
        if (r.str("o") != null && g.type == State.USER && g.members.contains(r.str("o")))
            g.owner = r.str("o");
        if (!before.equals(g.members)) {
            // the members rebuild the group from the create push of its topic, before the update
            // push: the app rebuilds a stored group by deleting and inserting it, and its update
            // broadcast looks the group up on the main thread meanwhile
            b.push(g.members, "g_b", s.groupIf(g));
            before.removeAll(g.members);
            for (String removed : before)
                b.push(List.of(removed), "g_s", obj("u", removed, "p", g.topic));
        }
        b.push(g.members, "g_v", obj("p", g.topic, "t", g.title, "c", g.custom));
    }

    private static void updateMessage(Broker b, State s, Broker.Request r) {
        JsonObject envelope = s.mMessagesById.get(r.str("i"));
        String text = r.str("x");
        if (envelope == null || !s.canRead(r.mUser, envelope.get("p").getAsString())
                || text != null && !r.mUser.id.equals(envelope.get("u").getAsString())) {
            b.fail(r, "m_u");
            return;
        }
        JsonObject message = envelope.getAsJsonObject("m");
        if (text != null) {
            message.addProperty("x", text);
            message.addProperty("a", s.nextTime());
        } else {
            JsonArray marks = new JsonArray();
            if (message.has("q"))
                for (JsonElement mark : message.getAsJsonArray("q"))
                    if (!r.mUser.id.equals(mark.getAsJsonObject().get("u").getAsString()))
                        marks.add(mark);
            if (r.bool("k"))
                marks.add(obj("u", r.mUser.id, "t", s.nextTime()));
            message.add("q", marks);
        }
        // the members apply it from the group topic; its sender must be a minion id
        b.publish(envelope.get("p").getAsString(), Broker.minion(obj("ty", "m_u", "s", State.OK, "d", -1,
                "i", envelope.get("i"), "q", message.get("q"), "a", message.has("a") ? message.get("a") : 0, "t", text)));
    }
}

// Stand-in for the app's server (see README): the requests on news, opinions, pinboards and notes,
// applications, forms, sites and data files.
package standin;

import static standin.State.obj;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

final class ContentRequests {

    private ContentRequests() {
    }

    static void register(Broker b, State s) {
        // news
        b.on("b/m/v1/news_request", r -> {
            List<String> tags = r.list("g");
            b.answer(r, "n_r", obj("n", page(s.mNews.values(), n -> State.sees(r.mUser, n.tags)
                            && (tags == null || tags.isEmpty() || !Collections.disjoint(tags, n.tags)),
                    n -> n.time, r.num("t", Long.MAX_VALUE), State.PAGE, s::newsIf)));
        });
        b.on("b/m/v1/news_query", r -> b.answer(r, "n_q", obj("n", page(s.mNews.values(),
                n -> State.sees(r.mUser, n.tags) && matches(r.str("q"), n.title, n.text),
                n -> n.time, r.num("t", Long.MAX_VALUE), State.PAGE, s::newsIf))));
        b.on("b/m/v1/news_specific", r -> {
            List<String> topics = r.list("p");
            b.answer(r, "n_s", obj("n", page(s.mNews.values(), n -> State.sees(r.mUser, n.tags)
                    && topics != null && topics.contains(n.topic), n -> n.time, Long.MAX_VALUE, Long.MAX_VALUE, s::newsIf)));
        });
        b.on("b/m/v1/news_likes", r -> b.answer(r, "n_k", obj("p", newsTopics(s, n -> n.likes.contains(r.mUser.id)))));
        b.on("b/m/v1/news_confirmed", r -> b.answer(r, "n_o", obj("p", newsTopics(s, n -> n.confirmed.contains(r.mUser.id)))));
        b.on("t/m/v1/news_read", r -> {
            State.News n = news(s, r);
            if (n == null)
                b.fail(r, "n_x");
            else if (n.reads.add(r.mUser.id))
                b.push(s.usersSeeing(n.tags), "n_x", obj("p", n.topic, "c", n.reads.size()));
        });
        b.on("t/m/v1/news_like", r -> {
            State.News n = news(s, r);
            if (n == null) {
                b.fail(r, "n_l");
                return;
            }
            if (r.bool("l"))
                n.likes.add(r.mUser.id);
            else
                n.likes.remove(r.mUser.id);
            // the liking client has flipped its own flag and gets the count (d < 0) like everyone;
            // the user's other clients toggle theirs (d >= 0), as the app's handler reads them
            b.push(s.usersSeeing(n.tags), "n_l", obj("p", n.topic, "c", n.likes.size()));
            b.toOtherClients(r, "n_l", obj("p", n.topic, "c", n.likes.size()));
        });
        b.on("b/m/v1/news_confirm", r -> {
            State.News n = news(s, r);
            if (n == null) {
                b.fail(r, "n_b");
                return;
            }
            if (r.bool("c"))
                n.confirmed.add(r.mUser.id);
            else
                n.confirmed.remove(r.mUser.id);
            b.answer(r, "n_b", obj("p", n.topic, "c", r.bool("c")));
        });

        // opinions
        b.on("b/m/v1/opinion_get", r -> {
            List<String> tags = r.list("g");
            b.answer(r, "o_r", obj("o", opinions(s, r, o -> tags == null || tags.isEmpty() || !Collections.disjoint(tags, o.tags),
                    r.num("t", Long.MAX_VALUE), State.PAGE)));
        });
        b.on("b/m/v1/opinion_mine", r -> b.answer(r, "o_x", obj("o", opinions(s, r,
                o -> o.votes.containsKey(r.mUser.id), r.num("t", Long.MAX_VALUE), State.PAGE))));
        b.on("b/m/v1/opinion_specific", r -> {
            List<String> topics = r.list("p");
            b.answer(r, "o_t", obj("o", opinions(s, r, o -> topics != null && topics.contains(o.topic), Long.MAX_VALUE, Long.MAX_VALUE)));
        });
        b.on("b/m/v1/opinion_query", r -> {
            long limit = r.num("o", 0);
            b.answer(r, "o_q", obj("o", opinions(s, r, o -> matches(r.str("q"), o.title, o.text),
                    r.num("t", Long.MAX_VALUE), limit > 0 ? limit : State.PAGE)));
        });
        b.on("b/m/v1/opinion_results", r -> {
            List<JsonObject> results = new ArrayList<>();
            List<String> topics = r.list("p");
            for (String topic : topics == null ? List.<String>of() : topics) {
                State.Opinion o = s.mOpinions.get(topic);
                if (o != null && State.sees(r.mUser, o.tags))
                    results.add(obj("p", topic, "o", s.pollOptions(o)));
            }
            b.answer(r, "o_s", obj("r", results));
        });
        b.on("b/m/v1/opinion_vote", r -> {
            State.Opinion o = s.mOpinions.get(r.str("p"));
            int option = (int) r.num("o", -1);
            if (o == null || !State.sees(r.mUser, o.tags) || option < 0 || option >= o.options.size()) {
                b.fail(r, "o_v");
            } else if (o.votes.containsKey(r.mUser.id)) {
                b.answer(r, "o_m", obj("p", o.topic, "o", o.votes.get(r.mUser.id)));
            } else {
                o.votes.put(r.mUser.id, option);
                b.push(s.usersSeeing(o.tags), "o_v", obj("p", o.topic, "o", s.pollOptions(o)));
            }
        });

        // pinboards and notes
        b.on("b/m/v1/pinboard_get", r -> {
            List<JsonObject> pinboards = new ArrayList<>();
            for (State.Pinboard p : s.mPinboards.values())
                if (State.sees(r.mUser, p.tags))
                    pinboards.add(obj("p", p.id, "t", p.title, "g", p.tags));
            b.answer(r, "p_g", obj("b", pinboards));
        });
        b.on("b/m/v1/pinboard_allocate", r -> {
            State.Pinboard p = s.mPinboards.get(r.str("p"));
            if (p == null || !State.sees(r.mUser, p.tags))
                b.fail(r, "p_a");
            else
                b.answer(r, "p_a", obj("n", page(p.notes, n -> true, n -> n.time, r.num("t", Long.MAX_VALUE), State.PAGE, s::note), "p", p.id));
        });
        b.on("t/m/v1/pinboard_note", r -> {
            State.Pinboard p = s.mPinboards.get(r.str("p"));
            String text = noteText(r);
            if (p == null || !State.sees(r.mUser, p.tags) || text == null) {
                b.fail(r, "p_n");
                return;
            }
            State.Note n = new State.Note();
            n.id = s.nextId();
            n.user = r.mUser.id;
            n.text = text;
            n.time = s.nextTime();
            n.position = r.num("o", 0);
            p.notes.add(n);
            b.push(s.usersSeeing(p.tags), "p_n", obj("u", n.user, "n", s.note(n), "p", p.id));
        });
        b.on("b/m/v1/pinboard_update", r -> {
            // UpdateNoteMark names the note by "i", UpdateNote by "p" and carries the new text
            String id = r.has("i") ? r.str("i") : r.str("p");
            State.Pinboard p = pinboardOf(s, r, id);
            State.Note n = p == null ? null : note(p, id);
            String text = noteText(r);
            if (n == null || text != null && !n.user.equals(r.mUser.id)) {
                b.fail(r, "p_v");
                return;
            }
            if (text != null)
                n.text = text;
            n.mark = r.bool("k");
            b.push(s.usersSeeing(p.tags), "p_v", obj("i", n.id, "x", n.text, "k", n.mark));
        });
        b.on("b/m/v1/pinboard_delete", r -> {
            State.Pinboard p = pinboardOf(s, r, r.str("i"));
            State.Note n = p == null ? null : note(p, r.str("i"));
            if (n == null || !n.user.equals(r.mUser.id)) {
                b.fail(r, "p_e");
                return;
            }
            p.notes.remove(n);
            b.push(s.usersSeeing(p.tags), "p_e", obj("i", n.id));
        });

        // applications
        b.on("b/m/v1/application_get", r -> {
            String query = r.str("q");
            List<String> excluded = r.list("e");
            b.answer(r, "a_r", obj("f", query != null && !query.isEmpty(), "a", page(s.mApplications.values(),
                    a -> State.sees(r.mUser, a.tags) && (excluded == null || !excluded.contains(a.topic)) && matches(query, a.title, a.text),
                    a -> a.time, r.num("t", Long.MAX_VALUE), State.PAGE, s::applicationIf)));
        });
        b.on("b/m/v1/application_states", r -> b.answer(r, "a_s", obj("a", s.mSeed.states)));
        b.on("b/m/v1/application_update", r -> {
            State.Application a = s.mApplications.get(r.str("p"));
            String state = r.str("i");
            boolean known = false;
            for (JsonObject st : s.mSeed.states)
                known |= st.get("i").getAsString().equals(state);
            if (a == null || !State.sees(r.mUser, a.tags) || !known) {
                b.fail(r, "a_v");
                return;
            }
            a.state = state;
            b.push(s.usersSeeing(a.tags), "a_v", obj("p", a.topic, "i", state));
        });

        // forms and their requests
        b.on("b/m/v1/form_get", r -> b.answer(r, "ft_g", obj("f", visible(s.mSeed.forms, r.mUser))));
        b.on("b/m/v1/form_get_all", r -> b.answer(r, "ft_a", obj("f", s.mSeed.forms)));
        b.on("b/m/v1/form_request_get", r -> {
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject request : s.mFormRequests.values())
                if (request.get("u").getAsString().equals(r.mUser.id))
                    mine.add(request);
            b.answer(r, "fr_m", obj("r", mine));
        });
        b.on("b/m/v1/form_request_get_all", r -> b.answer(r, "fr_a", obj("r", page(s.mFormRequests.values(),
                q -> q.get("e").getAsLong() == r.num("e", 0) && matches(r.str("q"), q.toString()),
                q -> q.get("t").getAsLong(), r.num("t", Long.MAX_VALUE), State.PAGE, q -> q))));
        b.on("b/m/v1/form_request_create", r -> {
            String formId = r.str("i");
            boolean known = false;
            for (JsonObject form : visible(s.mSeed.forms, r.mUser))
                known |= form.get("i").getAsString().equals(formId);
            if (!known) {
                b.fail(r, "fr_c");
                return;
            }
            String id = s.nextId();
            s.mFormRequests.put(id, obj("i", id, "f", formId, "u", r.mUser.id, "b", r.mUser.name, "e", 0,
                    "v", r.mBody.get("f"), "t", s.nextTime()));
            b.answer(r, "fr_c", obj("i", id));
        });
        b.on("b/m/v1/form_request_update", r -> {
            JsonObject request = s.mFormRequests.get(r.str("i"));
            long state = r.num("e", -1);
            if (request == null || state < 0 || state > 2) {
                b.fail(r, "fr_u");
                return;
            }
            request.addProperty("e", state);
            b.answer(r, "fr_u", obj("i", request.get("i"), "e", state));
        });
        b.on("b/m/v1/form_request_delete", r -> {
            JsonObject request = s.mFormRequests.get(r.str("i"));
            if (request == null || !request.get("u").getAsString().equals(r.mUser.id)) {
                b.fail(r, "fr_d");
                return;
            }
            s.mFormRequests.remove(r.str("i"));
            b.answer(r, "fr_d", obj("i", request.get("i")));
        });

        // sites and data files
        b.on("b/m/v1/sites_get_all", r -> b.answer(r, "rlb_s_a", obj("l", visible(s.mSeed.sites, r.mUser))));
        b.on("b/m/v1/data_get", r -> {
            String id = r.str("i");
            List<JsonObject> data = new ArrayList<>();
            for (State.Data d : s.mData.values())
                if ((id == null || id.equals(d.id)) && s.sees(r.mUser, d))
                    data.add(obj("i", d.id, "g", d.tag, "n", d.name));
            b.answer(r, "f_g", obj("f", data));
        });
    }

    /** The items older than the timestamp that are kept, newest first, up to the limit. */
    private static <T> List<JsonObject> page(Collection<T> items, Predicate<T> keep, ToLongFunction<T> time,
                                             long before, long limit, Function<T, JsonObject> wire) {
        List<T> kept = new ArrayList<>();
        for (T item : items)
            if (time.applyAsLong(item) < before && keep.test(item))
                kept.add(item);
        kept.sort(Comparator.comparingLong(time).reversed());
        List<JsonObject> page = new ArrayList<>();
        for (int i = 0; i < kept.size() && i < limit; i++)
            page.add(wire.apply(kept.get(i)));
        return page;
    }

    private static boolean matches(String query, String... texts) {
        if (query == null || query.isEmpty())
            return true;
        for (String text : texts)
            if (text != null && text.toLowerCase().contains(query.toLowerCase()))
                return true;
        return false;
    }

    private static State.News news(State s, Broker.Request r) {
        State.News n = s.mNews.get(r.str("p"));
        return n != null && State.sees(r.mUser, n.tags) ? n : null;
    }

    private static List<String> newsTopics(State s, Predicate<State.News> keep) {
        List<String> topics = new ArrayList<>();
        for (State.News n : s.mNews.values())
            if (keep.test(n))
                topics.add(n.topic);
        return topics;
    }

    private static List<JsonObject> opinions(State s, Broker.Request r, Predicate<State.Opinion> keep, long before, long limit) {
        return page(s.mOpinions.values(), o -> State.sees(r.mUser, o.tags) && keep.test(o), o -> o.time, before, limit,
                o -> s.opinionIf(o, r.mUser));
    }

    private static String noteText(Broker.Request r) {
        JsonElement note = r.mBody.get("n");
        return note != null && note.isJsonObject() && note.getAsJsonObject().has("x")
                ? note.getAsJsonObject().get("x").getAsString() : null;
    }

    private static State.Pinboard pinboardOf(State s, Broker.Request r, String noteId) {
        for (State.Pinboard p : s.mPinboards.values())
            if (State.sees(r.mUser, p.tags) && note(p, noteId) != null)
                return p;
        return null;
    }

    private static State.Note note(State.Pinboard p, String id) {
        for (State.Note n : p.notes)
            if (n.id.equals(id))
                return n;
        return null;
    }

    /** The seeded forms and sites whose tags ("g": a tag id or a list of them) the user has. */
    private static List<JsonObject> visible(List<JsonObject> items, State.User user) {
        List<JsonObject> visible = new ArrayList<>();
        for (JsonObject item : items) {
            List<String> tags = new ArrayList<>();
            JsonElement g = item.get("g");
            if (g != null && g.isJsonArray())
                for (JsonElement tag : g.getAsJsonArray())
                    tags.add(tag.getAsString());
            else if (g != null && !g.isJsonNull())
                tags.add(g.getAsString());
            if (State.sees(user, tags))
                visible.add(item);
        }
        return visible;
    }
}

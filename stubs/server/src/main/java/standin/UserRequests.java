// Stand-in for the app's server (see README): the requests on tags, users, the broker secret and
// the device token.
package standin;

import static standin.State.obj;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

final class UserRequests {

    private UserRequests() {
    }

    static void register(Broker b, State s) {
        b.on("b/m/v1/tag_request_all", r -> {
            List<JsonObject> tags = new ArrayList<>();
            for (State.Tag tag : s.mTags.values())
                tags.add(s.tag(tag));
            b.answer(r, "t_g", obj("g", tags));
        });
        b.on("b/m/v1/tag_request_mine", r -> b.answer(r, "t_r", obj("g", r.mUser.tags)));
        b.on("b/m/v1/tag_add", r -> changeTags(b, s, r, true));
        b.on("b/m/v1/tag_remove", r -> changeTags(b, s, r, false));
        b.on("b/m/v1/user_get", r -> {
            String tag = r.str("g");
            List<JsonObject> users = new ArrayList<>();
            for (State.User user : s.mUsers.values())
                if (tag == null || user.tags.contains(tag))
                    users.add(s.userIf(user));
            b.answer(r, "u_g", obj("u", users, "g", tag));
        });
        b.on("b/m/v1/user_profile", r -> {
            State.User user = s.mUsers.get(r.str("u"));
            if (user == null)
                b.fail(r, "u_x");
            else
                b.answer(r, "u_x", s.profile(user));
        });
        b.on("b/m/v1/user_pw", r -> {
            String password = r.str("n");
            if (!Objects.equals(r.str("o"), r.mUser.password) || password == null || password.length() < 6) {
                b.fail(r, "u_p");
                return;
            }
            r.mUser.password = password;
            r.mUser.tokens.clear();
            b.answer(r, "u_p", obj());
        });
        b.on("t/m/v1/user_report", r -> {
            if (!s.mUsers.containsKey(r.str("u"))) {
                b.fail(r, "u_r");
                return;
            }
            System.out.println("stand-in: " + r.mUser.id + " reports " + r.str("u") + " (" + r.str("c") + ", " + r.str("r") + ")");
            b.answer(r, "u_r", obj());
        });
        b.on("b/m/v1/user_config", r -> b.answer(r, "u_o", obj("v", s.mSeed.links.toString())));
        b.on("t/m/v1/user_active", r -> r.mUser.lastActive = System.currentTimeMillis());
        b.on("c/m/v1/broker_secret", r -> b.answer(r, "b_s", obj("k", s.mSecret)));
        b.on("b/m/v1/messages_set_device_token", r -> {
            r.mUser.fcmToken = r.str("t");
            b.answer(r, "m_t", obj());
        });
    }

    private static void changeTags(Broker b, State s, Broker.Request r, boolean add) {
        List<String> tagIds = r.list("g");
        if (tagIds == null || !s.mTags.keySet().containsAll(tagIds)) {
            b.fail(r, add ? "t_b" : "t_t");
            return;
        }
        for (String tagId : tagIds) {
            r.mUser.tags.remove(tagId);
            if (add)
                r.mUser.tags.add(tagId);
        }
        b.answer(r, add ? "t_b" : "t_t", obj());
        // the app then fetches its tags, groups and pinboards again
        b.push(List.of(r.mUser.id), add ? "t_a" : "t_s", obj());
    }
}

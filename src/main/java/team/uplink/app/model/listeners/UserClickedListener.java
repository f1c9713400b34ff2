package team.uplink.app.model.listeners;

import team.uplink.app.model.objects.User;

/**
 * A user was picked, as from the list of @-mentions.
 */
public interface UserClickedListener {

    void onUserClicked(User user);
}

package team.uplink.app.ui.controller.adapters.user;

import java.util.List;

import team.uplink.app.model.listeners.UserClickedListener;
import team.uplink.app.model.objects.User;

/**
 * The users to @-mention above the input field; a tap hands the user to the listener.
 */
public class UserMentionsAdapter extends DrawerMembersAdapter {
    private final UserClickedListener mUserClickedListener;

    public UserMentionsAdapter(List<User> users, UserClickedListener userClickedListener) {
        super(users);
        mUserClickedListener = userClickedListener;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.itemView.setOnClickListener(v -> mUserClickedListener.onUserClicked(mMembers.get(holder.getAdapterPosition())));
    }
}

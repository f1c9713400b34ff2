/*
 * Shows users as checkable rows and reads each row's checked state from a map of user id to
 * Boolean. A tap only reports the user id to the listener. The row's check mark changes only when
 * the owner calls updateUser, updateStates or updateUsers.
 */
package team.uplink.app.ui.controller.adapters.user;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;

import team.uplink.app.model.objects.User;
import team.uplink.app.ui.controller.activities.misc.MultiSelectUsersActivty;

/**
 * A checkable row per user. The checked states are keyed by user id; a tap goes to the listener,
 * which changes the state.
 */
public class SelectUsersAdapter extends RecyclerView.Adapter<SelectUsersAdapter.UserViewHolder> {

    private List<User> mUsers;
    /**
     * Ids missing from the map, or mapped to null, read as unchecked because of
     * Boolean.TRUE.equals in onBindViewHolder.
     */
    private HashMap<String, Boolean> mCheckedStates;
    private final MultiSelectUsersActivty.OnCheckboxClickedListener mListener;

    public SelectUsersAdapter(List<User> users, HashMap<String, Boolean> checkedStates, MultiSelectUsersActivty.OnCheckboxClickedListener listener) {
        mUsers = users;
        mCheckedStates = checkedStates;
        mListener = listener;
    }

    /**
     * Swaps the user list and the state map together and then rebinds everything once, through
     * updateStates.
     */
    public void updateUsers(List<User> users, HashMap<String, Boolean> checkedStates) {
        mUsers = users;
        updateStates(checkedStates);
    }

    public void updateStates(HashMap<String, Boolean> checkedStates) {
        mCheckedStates = checkedStates;
        notifyDataSetChanged();
    }

    /**
     * Writes into the current map, which is the caller's own, then rebinds every position holding
     * that id. A user listed twice is therefore refreshed in both rows.
     */
    public void updateUser(String userId, Boolean checked) {
        mCheckedStates.put(userId, checked);
        for (int i = 0; i < mUsers.size(); i++) {
            if (mUsers.get(i).getId().equals(userId)) {
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        User user = mUsers.get(position);
        CheckedTextView row = (CheckedTextView) holder.itemView;
        row.setText(user.getName());
        row.setChecked(Boolean.TRUE.equals(mCheckedStates.get(user.getId())));
        // The row does not toggle itself, and the listener must be non-null.
        row.setOnClickListener(v -> mListener.onCheckboxClick(user.getId()));
    }

    @Override
    public int getItemCount() {
        return mUsers.size();
    }

    static class UserViewHolder extends RecyclerView.ViewHolder {
        UserViewHolder(View itemView) {
            super(itemView);
        }
    }
}

/*
 * Shows each member's name in a one-line platform row and keeps a set of user ids that are typing.
 * A member in that set is shown through the member_typing string. updateTyping rebinds the list
 * only when the set actually changes.
 */
package team.uplink.app.ui.controller.adapters.user;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.objects.User;

/**
 * The members of a chat by name, in its right drawer; those typing are marked.
 */
public class DrawerMembersAdapter extends RecyclerView.Adapter<DrawerMembersAdapter.ViewHolder> {
    /**
     * Package-visible, so that UserMentionsAdapter can read members by adapter position. The list
     * is the caller's, not a copy.
     */
    final List<User> mMembers;
    /**
     * Holds ids only. A typing id that belongs to no member changes no row's text but still
     * triggers a rebind.
     */
    private final Set<String> mTypingIds = new HashSet<>();

    public DrawerMembersAdapter(List<User> members) {
        mMembers = members;
    }

    public void updateTyping(String userId, boolean typing) {
        // Set.add and Set.remove return whether the set changed. A repeated typing=true for the
        // same id therefore causes no rebind.
        if (typing ? mTypingIds.add(userId) : mTypingIds.remove(userId)) {
            notifyDataSetChanged();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        User user = mMembers.get(position);
        holder.mNameTv.setText(mTypingIds.contains(user.getId())
                ? MyApplication.getContext().getString(R.string.member_typing, user.getName()) : user.getName());
    }

    @Override
    public int getItemCount() {
        return mMembers.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mNameTv;

        ViewHolder(View itemView) {
            super(itemView);
            mNameTv = itemView.findViewById(android.R.id.text1);
        }
    }
}

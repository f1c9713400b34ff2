/*
 * Lets the user pick members of an admin peer group and hands the chosen ids to
 * MulticastMessagingActivity. onCreate loads the group's detail records, fills mCheckedStates with
 * each owner id set to false, and loads the matching users. Two SelectUsersAdapter instances share
 * that map. One lists every user; the other lists name matches and is visible only while the query
 * is non-empty. Single checkbox clicks go through OnCheckboxClickedListener, while the select-all
 * row and the done row go through onClick, told apart by view tags. The done row is shown only
 * while at least one user is checked, and Back returns to PeerGroupsActivity with the same topic.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SearchView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.objects.PeerGroup;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.objects.AdminPeerGroupDetail;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.chat.MulticastMessagingActivity;
import team.uplink.app.ui.controller.activities.group.PeerGroupsActivity;
import team.uplink.app.ui.controller.adapters.user.SelectUsersAdapter;
import team.uplink.app.ui.controller.helper.Toaster;

public class MultiSelectUsersActivty extends BaseActivity implements SearchView.OnQueryTextListener, View.OnClickListener {
    /**
     * Stored as view tags in onCreate and read back in onClick to tell the two clickable rows
     * apart.
     */
    private static final int DONE_TAG = 1;
    private static final int SELECT_ALL_TAG = 0;

    private RecyclerView mMembersRv;
    private SelectUsersAdapter mMembersAdapter;
    private RecyclerView mSearchMembersRv;
    private SelectUsersAdapter mSearchMembersAdapter;
    private String mSearchQueryString;
    private SearchView mSearchView;
    private View mDoneLayout;
    private View mAllView;

    /**
     * Maps user id to checked state and is shared by both adapters. onClick and the listener unbox
     * get(user.getId()), so every id in mUsers must be a key here.
     */
    HashMap<String, Boolean> mCheckedStates;

    List<User> mUsers;
    private String mPeerGroupId;
    private PeerGroup mPeerGroup;
    private CheckBox mAllCheckbox;
    /**
     * Select-all checkbox state; tapping its row toggles it, and any single checkbox click clears
     * it.
     */
    private boolean mAllState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multicast_select_users);
        mPeerGroupId = null;
        if(savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // The group id travels under the extra key "topic", the same key used for saved
                // state and for the intents this activity starts.
                mPeerGroupId = extras.getString("topic", null);
            }
        }
        else {
            // onSaveInstanceState keeps the topic; without it the activity finishes below.
            mPeerGroupId = savedInstanceState.getString("topic");
        }
        if (mPeerGroupId != null) {
            mPeerGroup = DbManager.getInstance().getAdminPeerGroup(mPeerGroupId);
            List<String> ids = new ArrayList<>();
            mCheckedStates = new HashMap<>();
            // Each detail record contributes its owner id both to the user query and to the state
            // map, starting unchecked.
            for (AdminPeerGroupDetail details : DbManager.getInstance().getAdminPeerGroupDetails(mPeerGroupId)) {
                ids.add(details.getOwnerId());
                mCheckedStates.put(details.getOwnerId(), false);
            }
            // A group with no detail records has nobody to select, so the activity closes.
            if(ids.size() > 0) {
                mUsers = DbManager.getInstance().getUsers(ids);
                mSearchView = findViewById(R.id.add_member_sv);
                mSearchQueryString = "";
                mSearchView.setIconifiedByDefault(false);
                mSearchView.setFocusable(true);
                mSearchView.clearFocus();
                // Focus is cleared and the keyboard kept hidden so the screen opens on the list
                // instead of typing.
                this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                mSearchView.setOnQueryTextListener(this);
                // Refocusing the search field with text still in it shows the earlier results
                // again.
                mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus && mSearchQueryString != null && mSearchQueryString.length() > 0) {
                            mSearchMembersRv.setVisibility(View.VISIBLE);
                        }
                    }
                });

                mMembersAdapter = new SelectUsersAdapter(mUsers, mCheckedStates, new OnCheckboxClickedListener());
                mMembersRv = findViewById(R.id.members_rv);
                mMembersRv.setLayoutManager(new LinearLayoutManager(MyApplication.getContext()));
                mMembersRv.setItemAnimator(null);
                mMembersRv.setAdapter(mMembersAdapter);

                // Starts empty and is refilled by doSearch. It receives the same state map so
                // checks agree across both lists.
                mSearchMembersAdapter = new SelectUsersAdapter(new ArrayList<>(), mCheckedStates, new OnCheckboxClickedListener());
                mSearchMembersRv = findViewById(R.id.search_members_rv);
                mSearchMembersRv.setLayoutManager(new LinearLayoutManager(MyApplication.getContext()));
                mSearchMembersRv.setItemAnimator(null);
                mSearchMembersRv.setAdapter(mSearchMembersAdapter);
                // Hidden until a non-empty query is typed or submitted.
                mSearchMembersRv.setVisibility(View.GONE);

                mDoneLayout = findViewById(R.id.done_layout);
                mDoneLayout.setTag(DONE_TAG);
                mDoneLayout.setOnClickListener(this);

                mAllCheckbox = findViewById(R.id.all_users_checkbox);
                mAllView = findViewById(R.id.all_users_item);
                mAllView.setTag(SELECT_ALL_TAG);
                mAllView.setOnClickListener(this);
            }
            else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("topic", mPeerGroupId);
    }

    @Override
    public void onBackPressed() {
        // Back does not pop the stack: it closes this screen and opens PeerGroupsActivity for the
        // same group.
        Intent intent = new Intent(this, PeerGroupsActivity.class);
        intent.putExtra("topic", mPeerGroupId);
        finish();
        startActivity(intent);
    }

    private void doSearch() {
        // Filters mUsers, refreshes the result list with the current check states, and makes it
        // visible.
        if (mSearchQueryString != null) {
            List<User> users = queryUsers(mSearchQueryString);
            mSearchMembersAdapter.updateUsers(users, mCheckedStates);
            mSearchMembersRv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        mSearchQueryString = query;
        if (query.length() > 0) {
            // Clearing the field calls onQueryTextChange with "", which hides the results, so the
            // query is searched after it.
            mSearchView.setQuery("", false);
            // Restored because the setQuery("") call above runs onQueryTextChange, which has just
            // set mSearchQueryString to "".
            mSearchQueryString = query;
            doSearch();
        }
        else {
            // An empty submit resets the hint, hides the results and empties them.
            mSearchView.setQueryHint(MyApplication.getContext().getString(R.string.add_members));
            mSearchMembersRv.setVisibility(View.GONE);
            mSearchMembersAdapter.updateUsers(new ArrayList<>(), mCheckedStates);
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        mSearchQueryString = newText;
        // Each keystroke refilters; clearing the text hides and empties the result list.
        if (newText.length() > 0) {
            doSearch();
        }
        else {
            mSearchMembersRv.setVisibility(View.GONE);
            mSearchMembersAdapter.updateUsers(new ArrayList<>(), mCheckedStates);
        }
        return true;
    }

    /**
     * Repeats the check made by the focus listener registered in onCreate.
     */
    public void onQueryFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            if (mSearchQueryString != null && mSearchQueryString.length() > 0) {
                mSearchMembersRv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Case-insensitive substring match on the name, using the default locale. For example, "an"
     * matches both "Anna" and "Dan", and an empty string would match everyone.
     */
    private List<User> queryUsers(String queryString) {
        List<User> users = new ArrayList<>();
        for (User user : mUsers) {
            if (user.getName().toLowerCase().contains(queryString.toLowerCase())) {
                users.add(user);
            }
        }
        return users;
    }

    @Override
    public void onClick(View v) {
        // Only the two rows registered in onCreate carry tags; other tags fall through the switch.
        int tag = (int) v.getTag();
        switch (tag) {
            case SELECT_ALL_TAG:
                // Sets every user to the same new state. For example, with 2 of 5 checked, the
                // first tap checks all 5 and shows Done, and a second tap unchecks all 5 and hides
                // it.
                mAllState = !mAllState;
                mAllCheckbox.setChecked(mAllState);
                for (User user : mUsers) {
                    mCheckedStates.put(user.getId(), mAllState);
                }
                // Both adapters are refreshed because search results may show the same users.
                mMembersAdapter.updateStates(mCheckedStates);
                mSearchMembersAdapter.updateStates(mCheckedStates);
                if(mAllState) {
                    mDoneLayout.setVisibility(View.VISIBLE);
                }
                else {
                    mDoneLayout.setVisibility(View.GONE);
                }
                break;
            case DONE_TAG:
                // Chosen ids are collected in the order of mUsers, not in click order.
                ArrayList<String> users = new ArrayList<>();
                for (User user : mUsers) {
                    if (mCheckedStates.get(user.getId())) {
                        users.add(user.getId());
                    }
                }
                if(users.size() > 0) {
                    Intent intent = new Intent(MultiSelectUsersActivty.this, MulticastMessagingActivity.class);
                    intent.putExtra("topic", mPeerGroupId);
                    intent.putStringArrayListExtra("users", users);
                    // As with Back, this screen is closed before the next one starts.
                    finish();
                    startActivity(intent);
                }
                else {
                    // Reached when the done row is tapped with nothing checked.
                    Toaster.showToastShort(findViewById(android.R.id.content), MyApplication.getContext().getString(R.string.error_no_users_selected));
                }
                break;
        }
    }

    public class OnCheckboxClickedListener {

        public void onCheckboxClick(String id) {
            // Any single change unchecks select-all, even if every user ends up checked again.
            if(mAllState) {
                mAllState = false;
                mAllCheckbox.setChecked(mAllState);
            }
            // Flips the stored state and pushes it to both adapters, because the user may appear
            // in both lists.
            mCheckedStates.put(id,!mCheckedStates.get(id));
            mMembersAdapter.updateUser(id, mCheckedStates.get(id));
            mSearchMembersAdapter.updateUser(id, mCheckedStates.get(id));
            boolean doneSelect = false;
            // Stops at the first checked user; the done row is hidden only when none are checked.
            for (User user: mUsers) {
                if(mCheckedStates.get(user.getId())) {
                    doneSelect = true;
                    break;
                }
            }
            if (doneSelect) {
                mDoneLayout.setVisibility(View.VISIBLE);
            }
            else {
                mDoneLayout.setVisibility(View.GONE);
            }
        }
    }

}

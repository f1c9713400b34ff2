/*
 * Lets the user search stored messages by text and act on the results. Each non-empty change or
 * submit of the query runs a database query through DbManager and gives the result list to
 * SearchMessagesAdapter, which backs a RecyclerView; an empty query clears the list. A long press
 * on a result either copies its text straight away or opens a dialog. The dialog's items depend on
 * whether the message is the user's own and whether done marks are enabled. While resumed, the
 * activity listens for message-updated broadcasts to refresh single rows and pauses image loading
 * during scrolls; onPause undoes both registrations that onResume makes.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.manager.ChatMessageManager;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyMessageManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.enums.UserCrime;
import team.uplink.app.mqtt.bcreceiver.chat.MessageUpdatedReceiver;
import team.uplink.app.mqtt.handler.chat.MessageUpdatedHandler;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.chat.MessagesAcrossActivtiy;
import team.uplink.app.ui.controller.activities.chat.OneOnOneMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.PeerGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.TagGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.UserGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.group.PeerGroupsActivity;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;
import team.uplink.app.ui.controller.adapters.chat.SearchMessagesAdapter;
import team.uplink.app.ui.controller.helper.ScrollingLinearLayoutManager;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * Acts as the search view's query listener, the adapter's long-press listener and the handler for
 * message-updated broadcasts, so all three callbacks land in this one activity.
 */
public class SearchMessagesActivity extends MessagesAcrossActivtiy implements MessageUpdatedHandler, LongClickedOnMessageListener, SearchView.OnQueryTextListener {

    /**
     * Holds the current result list; it is replaced on each search, cleared on an empty query and
     * patched one row at a time by handleMessageUpdated.
     */
    private SearchMessagesAdapter    mSearchMessagesAdapter;
    private RecyclerView             mRecyclerView;
    private SearchView               mSearchView;
    /**
     * Last query text seen by the search view; it starts as an empty string in onCreate and is
     * what doSearch sends to the database.
     */
    private String                   mSearchQueryString;
    /**
     * Non-null only between onResume and onPause, because unbindMessageUpdatedReceiver sets it
     * back to null so the next resume builds and registers a fresh receiver.
     */
    private MessageUpdatedReceiver   mMessageUpdatedReceiver;
    /**
     * Created once and reused, so the same instance that onResume adds is the one that onPause can
     * remove.
     */
    private MyScrollListener         mOnScrollListener;

    /**
     * True only from onCreate until the first onResume that follows it, which lets onResume tell
     * the first start apart from a return to an already created activity.
     */
    private boolean                  mOnCreateCalled;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_messages);

        // The adapter starts with an empty list, so nothing shows until the first non-empty query.
        mSearchMessagesAdapter = new SearchMessagesAdapter(new ArrayList<>(), this, new MediaClickListener(), new OnForwardClickListener());
        mRecyclerView = findViewById(R.id.search_messages_recycler_view);
        // The RecyclerView is told that adapter changes don't change its own size, which saves a
        // full relayout when a new search replaces the list.
        mRecyclerView.setHasFixedSize(true);
        ScrollingLinearLayoutManager layoutManager = new ScrollingLinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        mRecyclerView.setLayoutManager(layoutManager);
        // With no item animator, a single-row refresh from handleMessageUpdated rebinds in place
        // without a change animation.
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setAdapter(mSearchMessagesAdapter);

        mSearchView = findViewById(R.id.messages_search_sv);
        // Starting from an empty string rather than null means doSearch's null guard only matters
        // if the search view ever passes null.
        mSearchQueryString = "";
        // The search field is shown expanded, not collapsed to an icon, and takes focus so the
        // user can type at once on first launch.
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setFocusable(true);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setIconified(false);
        mSearchView.requestFocusFromTouch();

        initAppBar();

        // Set last, so the onResume that directly follows creation sees it and keeps the keyboard
        // and focus that were just requested.
        mOnCreateCalled = true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Registered here and not in onCreate, so row updates only arrive while the activity is in
        // the foreground; onPause removes it again.
        bindMessageUpdatedReceiver();

        if(mOnScrollListener == null) {
            mOnScrollListener = new MyScrollListener();
        }
        // Added on every resume and removed on every pause, so the listener is never attached
        // twice.
        mRecyclerView.addOnScrollListener(mOnScrollListener);

        // On any resume after the first, such as coming back from a forwarded message or a
        // profile, the focus is dropped and the soft keyboard kept hidden. The user then sees the
        // earlier results instead of an open keyboard.
        if(!mOnCreateCalled) {
            mSearchView.clearFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // Cleared so that only the first resume after creation is treated as the first start.
        mOnCreateCalled = false;
    }

    @Override
    protected void onPause()
    {
        // Both registrations made in onResume are undone before the superclass pause runs.
        unbindMessageUpdatedReceiver();
        mRecyclerView.removeOnScrollListener(mOnScrollListener);

        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        // This runs after onCreate has set up the toolbar, so this title replaces the one set in
        // initAppBar.
        getSupportActionBar().setTitle(R.string.search_messages);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId()) {
            // The toolbar's up arrow behaves the same as the back key.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Installs the toolbar as the action bar with an up arrow; the title set here is later
     * overwritten in onCreateOptionsMenu.
     */
    private void initAppBar()
    {
        Toolbar toolbar = findViewById(R.id.search_messages_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle( R.string.users );
    }

    @Override
    public void onBackPressed()
    {
        // Back always just closes this screen, with no other step first.
        finish();
    }

    /**
     * Hides the keyboard for the window that owns the given token; the search view's token is
     * passed after a submit.
     */
    private void hideSofKeyboard(IBinder token)
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(token, 0);
    }

    /**
     * Queries the database synchronously with the current text and swaps the adapter's list for
     * the result. Because it is called on every keystroke, each character typed runs a new query
     * on the UI thread.
     */
    private void doSearch()
    {
        if(mSearchQueryString != null) {
            mSearchMessagesAdapter.update(DbManager.getInstance().queryMessages(mSearchQueryString));
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // Submit and change share the same rule: store the text, search if it is non-empty,
        // otherwise reset the hint and clear the results. Submit also closes the keyboard
        // afterwards.
        mSearchQueryString = query;
        if(query.length() > 0) {
            doSearch();
        } else {
            mSearchView.setQueryHint(MyApplication.getContext().getString(R.string.search_messages));
            mSearchMessagesAdapter.clear();
        }

        hideSofKeyboard(mSearchView.getWindowToken());
        // Returning true tells the SearchView the submit has been handled here, so it takes no
        // default action of its own.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query)
    {
        // Called for each edit, including deleting the last character. In that case the length is
        // 0 and the list is emptied instead of queried.
        mSearchQueryString = query;
        if(query.length() > 0) {
            doSearch();
        } else {
            mSearchView.setQueryHint(MyApplication.getContext().getString(R.string.search_messages));

            mSearchMessagesAdapter.clear();
        }

        return true;
    }

    public void onQueryFocusChanged(View v, boolean hasFocus)
    {
    }

    /**
     * Looks the message up again by id, because a search result may refer to a message since
     * removed. It does nothing when the message is gone or has no text, and confirms with a toast
     * only when the clipboard service was found.
     */
    void copyToClipboard(String messageId) {
        CommMessage msg = DbManager.getInstance().getMessage(messageId);
        if(msg != null) {
            String messageString = msg.getText();
            if(messageString != null) {
                ClipboardManager clipboard = (ClipboardManager) MyApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("uplink message", messageString);
                if(clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.copied_to_clipboard) );
                }
            }
        }
    }

    /**
     * Unlike hideSofKeyboard, it finds the window token from whatever view has focus and does
     * nothing when no view has focus.
     */
    private void closeSoftKeyboard()
    {
        View view = this.getCurrentFocus();
        if(view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if(imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Opens the chat screen that fits the message's group type. A peer group owned by the user
     * opens its messaging screen, while one owned by someone else opens the peer-groups screen. A
     * group type not listed in the switch opens nothing.
     */
    private void goToGroupActivity(String topic)
    {
        Group group = DbManager.getInstance().getGroup(topic);
        if(group != null) {
            switch(group.getGroupType()) {
                case TAG: {
                    Intent intent = new Intent(MyApplication.getContext(), TagGroupMessagingActivity.class);
                    intent.putExtra("topic", group.getTopic());
                    startActivity(intent);
                }
                break;
                case USER: {
                    Intent intent = new Intent(MyApplication.getContext(), UserGroupMessagingActivity.class);
                    intent.putExtra("topic", group.getTopic());
                    startActivity(intent);
                }
                break;
                case PEER: {
                    if (MyUserManager.getInstance().isMyUserId(group.getOwnerId())) {
                        Intent intent = new Intent(MyApplication.getContext(), PeerGroupMessagingActivity.class);
                        intent.putExtra("topic", group.getTopic());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MyApplication.getContext(), PeerGroupsActivity.class);
                        intent.putExtra("topic", group.getTopic());
                        startActivity(intent);

                    }
                }
                break;
                case ONE_ON_ONE: {
                    Intent intent = new Intent(MyApplication.getContext(), OneOnOneMessagingActivity.class);
                    intent.putExtra("topic", group.getTopic());
                    startActivity(intent);
                }
                break;
                default:
            }
        } else {
            // A topic with no stored group can still belong to a known peer group owner. The chat
            // opens, marked as coming from search, only when that owner is known and is not the
            // user.
            String owner = DbManager.getInstance().getPeerGroupOwner(topic);
            if(owner != null && !MyUserManager.getInstance().isMyUserId(owner)) {
                Intent intent = new Intent(MyApplication.getContext(), PeerGroupMessagingActivity.class);
                intent.putExtra("topic", topic);
                intent.putExtra("from_search", true);
                startActivity(intent);
            }

        }
    }

    /**
     * Chooses what to offer from two facts: whether userId is the user's own id and whether done
     * marks are enabled. Four of the resulting cases use dialogs whose item indices must match the
     * order of the string arrays named in them. The fifth case, the user's own message with done
     * marks off, copies the text at once with no dialog.
     */
    @Override
    public void onLongClickedOnMessage(String messageId, String userId)
    {
        // The keyboard is closed first so it does not sit over the dialog or the list.
        closeSoftKeyboard();

        if (MyUserManager.getInstance().isMyUserId(userId)) {
            if(MyUserManager.getInstance().areDoneMarksEnabled()) {
                boolean iHaveDoneMarked = false;

                CommMessage msg = DbManager.getInstance().getMessage(messageId);
                // A result whose message was deleted since the search offers nothing, as
                // copyToClipboard does.
                if (msg == null) {
                    return;
                }
                List<DoneMark> doneMarkList = msg.getDoneMarks();
                // The first done mark carrying the user's id decides the menu; an empty list
                // leaves it unmarked, so the menu offers Mark As DONE.
                for(DoneMark doneMark: doneMarkList) {
                    if(MyUserManager.getInstance().isMyUserId(doneMark.getUserId())) {
                        iHaveDoneMarked = true;
                        break;
                    }
                }

                // The two dialogs differ only in item 2, which sends false to remove the user's
                // done mark or true to add it, through ChatMessageManager.updateCommMessage.
                if(iHaveDoneMarked) {
                    new MaterialDialog.Builder(this)
                            .title(R.string.clicked_on_message_title)
                            .items(R.array.clicked_on_peer_overview_message_items_self_marked)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text)
                                {
                                    // Index order for own messages: 0 forward, 1 copy, 2 toggle
                                    // done mark, 3 open the message's group, 4 sender profile.
                                    switch(which) {
                                        case 0:
                                            Intent intent = new Intent( SearchMessagesActivity.this, ForwardMessageActivity.class);
                                            intent.putExtra( "id", messageId );
                                            SearchMessagesActivity.this.startActivity(intent);
                                            break;

                                        case 1:
                                            // Copy To Clipboard
                                            copyToClipboard(messageId);
                                            break;

                                        case 2:
                                            // Unmark As DONE
                                            ChatMessageManager.updateCommMessage(null, msg.getTopic(), messageId, null, false);

                                            break;

                                        case 3:
                                            // Go to Group
                                            goToGroupActivity(msg.getTopic());
                                            break;

                                        case 4:
                                            // The profile opens only when the sender is a stored
                                            // user; otherwise a toast reports that the user was
                                            // not found.
                                            if(userId!=null && DbManager.getInstance().getUser(userId)!= null) {
                                                Intent intent1 = new Intent( SearchMessagesActivity.this, UserProfileActivity.class);
                                                intent1.putExtra( "userId", userId );
                                                SearchMessagesActivity.this.startActivity(intent1);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found) );
                                            }
                                            break;

                                        default:
                                    }
                                }
                            })
                            .show();
                } else {
                    new MaterialDialog.Builder(this)
                            .title(R.string.clicked_on_message_title)
                            .items(R.array.clicked_on_peer_overview_message_items_self_self_not_marked)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text)
                                {
                                    switch(which) {
                                        case 0:
                                            Intent intent = new Intent( SearchMessagesActivity.this, ForwardMessageActivity.class);
                                            intent.putExtra( "id", messageId );
                                            SearchMessagesActivity.this.startActivity(intent);
                                            break;

                                        case 1:
                                            // Copy To Clipboard
                                            copyToClipboard(messageId);
                                            break;

                                        case 2:
                                            // Mark As DONE
                                            ChatMessageManager.updateCommMessage(null, msg.getTopic(), messageId, null, true);

                                            break;

                                        case 3:
                                            // Go to Group
                                            goToGroupActivity(msg.getTopic());
                                            break;

                                        case 4:
                                            if(userId!=null && DbManager.getInstance().getUser(userId)!= null) {
                                                Intent intent1 = new Intent( SearchMessagesActivity.this, UserProfileActivity.class);
                                                intent1.putExtra( "userId", userId );
                                                SearchMessagesActivity.this.startActivity(intent1);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found) );
                                            }
                                            break;

                                        default:
                                    }
                                }
                            })
                            .show();
                }
            } else {
                copyToClipboard(messageId);
            }
        } else {
            // The lookup happens before the done-mark check because every dialog in this branch,
            // including the plain one, reads the message's topic.
            final CommMessage msg = DbManager.getInstance().getMessage(messageId);
            if (msg == null) {
                return;
            }

            if(MyUserManager.getInstance().areDoneMarksEnabled()) {

                boolean iHaveDoneMarked = false;
                List<DoneMark> doneMarkList = msg.getDoneMarks();
                for(DoneMark doneMark: doneMarkList) {
                    if(MyUserManager.getInstance().isMyUserId(doneMark.getUserId())) {
                        iHaveDoneMarked = true;
                        break;
                    }
                }

                // Menus for another user's message add two report items after the profile item, so
                // with done marks on the indices run 0 to 6.
                if(iHaveDoneMarked) {
                    new MaterialDialog.Builder(this)
                            .title(R.string.clicked_on_message_title)
                            .items(R.array.clicked_on_peer_overview_message_items_other_self_marked)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    switch (which) {

                                        case 0:
                                            Intent intent = new Intent(SearchMessagesActivity.this, ForwardMessageActivity.class);
                                            intent.putExtra("id", messageId);
                                            SearchMessagesActivity.this.startActivity(intent);
                                            break;

                                        case 1:
                                            // Copy To Clipboard
                                            copyToClipboard(messageId);
                                            break;

                                        case 2:
                                            // Unmark As DONE
                                            ChatMessageManager.updateCommMessage(null, msg.getTopic(), messageId, null, false);

                                            break;

                                        case 3:
                                            // Go to Group
                                            goToGroupActivity(msg.getTopic());
                                            break;

                                        case 4:
                                            if(userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                Intent intent1 = new Intent(SearchMessagesActivity.this, UserProfileActivity.class);
                                                intent1.putExtra("userId", userId);
                                                SearchMessagesActivity.this.startActivity(intent1);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            }
                                            break;

                                        // Reports need a stored sender, like the profile item; the
                                        // message's topic goes with the report, with INAPPROPRIATE
                                        // here and SPAM in the next case.
                                        case 5:
                                            if(userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                MyMessageManager.getInstance().reportUser(null, userId, msg.getTopic(), UserCrime.INAPPROPRIATE);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            }
                                            break;

                                        case 6:
                                            if(userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                MyMessageManager.getInstance().reportUser(null, userId, msg.getTopic(), UserCrime.SPAM);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            }
                                            break;

                                        default:
                                    }
                                }
                            })
                            .show();
                } else {
                    new MaterialDialog.Builder(this)
                            .title(R.string.clicked_on_message_title)
                            .items(R.array.clicked_on_peer_overview_message_items_other_self_not_marked)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text)
                                {
                                    switch(which) {
                                        case 0:
                                            Intent intent = new Intent( SearchMessagesActivity.this, ForwardMessageActivity.class);
                                            intent.putExtra( "id", messageId );
                                            SearchMessagesActivity.this.startActivity(intent);
                                            break;

                                        case 1:
                                            // Copy To Clipboard
                                            copyToClipboard(messageId);
                                            break;

                                        case 2:
                                            // Mark As DONE
                                            ChatMessageManager.updateCommMessage(null, msg.getTopic(), messageId, null, true);

                                            break;

                                        case 3:
                                            // Go to Group
                                            goToGroupActivity(msg.getTopic());
                                            break;

                                        case 4:
                                            if(userId!=null && DbManager.getInstance().getUser(userId)!= null) {
                                                Intent intent1 = new Intent( SearchMessagesActivity.this, UserProfileActivity.class);
                                                intent1.putExtra( "userId", userId );
                                                SearchMessagesActivity.this.startActivity(intent1);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found) );
                                            }
                                            break;

                                        case 5:
                                            if(userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                MyMessageManager.getInstance().reportUser(null, userId, msg.getTopic(), UserCrime.INAPPROPRIATE);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            }
                                            break;

                                        case 6:
                                            if(userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                MyMessageManager.getInstance().reportUser(null, userId, msg.getTopic(), UserCrime.SPAM);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            }
                                            break;

                                        default:
                                    }
                                }
                            })
                            .show();
                }
            } else {
                // Without done marks the toggle and group items are missing, so the indices shift:
                // 2 is the profile, 3 reports INAPPROPRIATE and 4 reports SPAM.
                new MaterialDialog.Builder(this)
                        .title(R.string.clicked_on_message_title)
                        .items(R.array.clicked_on_message_items)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text)
                            {
                                switch (which) {
                                    case 0:
                                        Intent intent = new Intent(SearchMessagesActivity.this, ForwardMessageActivity.class);
                                        intent.putExtra("id", messageId);
                                        SearchMessagesActivity.this.startActivity(intent);
                                        break;

                                    case 1:
                                        // Copy To Clipboard
                                        copyToClipboard(messageId);
                                        break;

                                    case 2:
                                        if(userId != null && DbManager.getInstance().getUser(userId) != null) {
                                            Intent intent1 = new Intent(SearchMessagesActivity.this, UserProfileActivity.class);
                                            intent1.putExtra("userId", userId);
                                            SearchMessagesActivity.this.startActivity(intent1);
                                        } else {
                                            Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                        }
                                        break;

                                    case 3:
                                        if(userId != null && DbManager.getInstance().getUser(userId) != null) {
                                            MyMessageManager.getInstance().reportUser(null, userId, msg.getTopic(), UserCrime.INAPPROPRIATE);
                                        } else {
                                            Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                        }
                                        break;

                                    case 4:
                                        if(userId != null && DbManager.getInstance().getUser(userId) != null) {
                                            MyMessageManager.getInstance().reportUser(null, userId, msg.getTopic(), UserCrime.SPAM);
                                        } else {
                                            Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                        }
                                        break;

                                    default:
                                }
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Pauses Glide image requests while the list moves and resumes them once it stops, so images
     * in rows that scroll past are not loaded mid-scroll.
     */
    public class MyScrollListener extends RecyclerView.OnScrollListener
    {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Any vertical movement, in either direction, pauses loading. A call with dy of 0,
            // such as after a layout pass, resumes it.
            if (Math.abs(dy) > 0) {
                GlideApp.with(MyApplication.getContext()).pauseRequests();
            } else {
                GlideApp.with(MyApplication.getContext()).resumeRequests();
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Reaching the idle state also resumes loading, because the last onScrolled of a fling
            // may still carry a non-zero dy.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                GlideApp.with(MyApplication.getContext()).resumeRequests();
            }
        }

    }

    /**
     * Forward button handler for result rows. The row's view carries the message id as a tag under
     * the key R.string.tag_msg_id.
     */
    protected class OnForwardClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View view)
        {
            String messageId = (String)view.getTag(R.string.tag_msg_id);
            CommMessage msg = DbManager.getInstance().getMessage(messageId);
            // Forwarding starts only if the message still exists in the database when tapped.
            if(msg != null) {
                Intent intent = new Intent(SearchMessagesActivity.this, ForwardMessageActivity.class);
                intent.putExtra("id", messageId);
                SearchMessagesActivity.this.startActivity(intent);
            }

        }
    }

    /**
     * Does nothing when a receiver is already registered, so repeated calls never register twice.
     */
    private void bindMessageUpdatedReceiver()
    {
        if(mMessageUpdatedReceiver == null) {
            mMessageUpdatedReceiver = new MessageUpdatedReceiver();

            // The handler is attached before the receiver is registered, so a broadcast arriving
            // straight after registration already has this activity to call.
            mMessageUpdatedReceiver.registerHandler(this);

            // Register Message Updated Broadcast receiver
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(
                    mMessageUpdatedReceiver,
                    new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MESSAGE_UPDATED_INTENT"));
        }
    }

    /**
     * Detaches the handler and unregisters in the reverse order of binding. The field is then set
     * to null so a later bind starts over.
     */
    private void unbindMessageUpdatedReceiver()
    {
        if (mMessageUpdatedReceiver != null) {
            mMessageUpdatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mMessageUpdatedReceiver);
            mMessageUpdatedReceiver = null;
        }
    }

    /**
     * Only the row for the given message id is refreshed; the result list is not queried again.
     */
    @Override
    public void handleMessageUpdated(final String messageId, String groupTopic)
    {
        // Adapter changes have to happen on the main thread. runOnUiThread runs the update at once
        // if already on it and posts it otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                mSearchMessagesAdapter.updateMessage(messageId);
            }
        });
    }
}

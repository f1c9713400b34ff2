package team.uplink.app.ui.controller.activities.chat;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.ChatMessageManager;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.bcreceiver.chat.ChatAllocatorReceiver;
import team.uplink.app.mqtt.handler.chat.ChatAllocatorHandler;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.misc.SearchMessagesActivity;
import team.uplink.app.ui.controller.adapters.chat.BaseMessengerAdapter;
import team.uplink.app.ui.controller.adapters.chat.MessengerGroupAdapter;
import team.uplink.app.ui.controller.adapters.chat.MessengerUserGroupAdapter;
import team.uplink.app.ui.controller.adapters.user.DrawerMembersAdapter;
import team.uplink.app.ui.controller.helper.ScrollingLinearLayoutManager;

/**
 * The chat of a tag group ("topic"), and the base of the other chats but one-on-one: the messages
 * of mTopic newest first, older pages from the database and then from the server while scrolling
 * up, the members in the right drawer. The subclasses change how the chat's group is found
 * (loadGroup), the adapter (createAdapter) and how a text is sent (sendMessage).
 */
public class TagGroupMessagingActivity extends BaseMessagingActivity implements ChatAllocatorHandler,
        View.OnClickListener, TextView.OnEditorActionListener {

    Group mGroup;
    private ChatAllocatorReceiver mChatAllocatorReceiver;
    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Within 10 rows of the oldest one shown, the next page comes from the database, or
            // from the server once the database has no more.
            if (!mLoadingMessages && !mEndReached
                    && mLayoutManager.findLastVisibleItemPosition() + 10 >= mAdapter.getItemCount()) {
                List<CommMessage> messages = DbManager.getInstance().getMessagesFromTopic(mTopic, mAdapter.getItemCount(), false);
                if (messages.size() > 0) {
                    mAdapter.addOlderMessages(messages);
                } else {
                    getOlderMessages();
                }
            }
            checkSection(mLayoutManager.findLastVisibleItemPosition());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messenger);

        mTopic = savedInstanceState == null ? getIntent().getStringExtra("topic") : savedInstanceState.getString("topic");
        mGroup = loadGroup();
        if (mGroup == null) {
            finish();
            return;
        }

        mRecyclerView = findViewById(R.id.messenger_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new ScrollingLinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The int tags of the clickable views, as in OneOnOneMessagingActivity: 10 enter,
        // 11 indicator, 12 attachment, 14 delete or leave, 18 search. The indicator waits off
        // screen to the right.
        mNewMessageIndicator = findViewById(R.id.messenger_new_message_indicator_rl);
        mNewMessageIndicator.setOnClickListener(this);
        mNewMessageIndicator.setTag(11);
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        mNewMessageIndicator.setX(size.x * 1.5f);

        initToolbar(mGroup.getTitle());

        mInputEt = findViewById(R.id.message_prompt_et);
        mInputEt.setOnEditorActionListener(this);
        mInputEnter = findViewById(R.id.message_prompt_enter);
        mInputEnter.setOnClickListener(this);
        mInputEnter.setTag(10);

        mEmojiBtn = findViewById(R.id.messenger_emoji_btn);
        mEmojiBtnCardView = findViewById(R.id.messenger_emoji_btn_cv);
        mEmojiBtnIv = mEmojiBtn.findViewById(R.id.messenger_emoji_btn_iv);
        mEmojiBtnIv.setIcon(new IconicsDrawable(MyApplication.getContext())
                .icon(CommunityMaterial.Icon.cmd_emoticon_happy_outline)
                .color(IconicsColor.colorRes(R.color.primary))
                .size(IconicsSize.dp(20)));
        mSectionTv = findViewById(R.id.section_tv);

        initEmojiView();
        initDrawers();
        initMenuFragment();
        initMessageBadge();
        mOnCreateCalled = true;
    }

    /**
     * The stored group of mTopic, null if there is none (the chat then closes).
     */
    Group loadGroup() {
        return mTopic == null ? null : DbManager.getInstance().getGroup(mTopic);
    }

    /**
     * A group that only gives a chat that is no stored group its title and members.
     */
    static Group chatGroup(String topic, String title, List<User> members) {
        return new Group(topic, title, members, null, null, null, null, null, -1, 0, -1, null, false, null);
    }

    BaseMessengerAdapter createAdapter(List<CommMessage> messages, int unreadCount) {
        return new MessengerUserGroupAdapter(messages, mGroup.getMembers(), this, mGroup.getTitle(), true,
                new MediaClickListener(), this, new OnForwardClickListener(), unreadCount);
    }

    void initDrawers() {
        mDrawerRv = findViewById(R.id.messenger_drawer_members_rv);
        mMembersLayoutManager = new LinearLayoutManager(this);
        mDrawerRv.setLayoutManager(mMembersLayoutManager);
        mDrawerMembersAdapter = new DrawerMembersAdapter(mGroup.getMembers());
        mDrawerRv.setAdapter(mDrawerMembersAdapter);
    }

    @Override
    protected void sendTyping() {
        ChatMessageManager.sendTyping(null, mTopic);
    }

    void sendMessage() {
        sendMqttTextMessage(mInputEt.getText().toString());
    }

    /**
     * The server's page of messages older than the oldest shown comes in handleChatAllocatorMessage.
     */
    void getOlderMessages() {
        mLoadingMessages = true;
        ChatMessageManager.allocateChatMessages(null, mTopic, mAdapter.getOldestTimestamp());
    }

    @Override
    protected void onResume() {
        bindBroadcastReceiver();
        mRecyclerView.addOnScrollListener(mOnScrollListener);
        if (mOnCreateCalled) {
            // The first time, the newest page with the unread marker; less than a page asks the
            // server for older messages.
            List<CommMessage> messages = DbManager.getInstance().getMessagesFromTopic(mTopic, 0, false);
            mAdapter = createAdapter(messages, NotificationsManager.getInstance().getGroupNotificationCount(mTopic) - 1);
            mRecyclerView.setAdapter(mAdapter);
            mLoadingMessages = false;
            if (messages.size() < 50) {
                getOlderMessages();
            }
            checkSection(mLastVisibleItem);
        } else {
            addNewerMessages();
        }
        mOnCreateCalled = false;

        if (mIsMediaIntentReceived && mMediaRequestData != null) {
            sendMediaFromIntent();
        }
        NotificationManagerCompat.from(MyApplication.getContext()).cancel(mTopic.hashCode());
        NotificationsManager.getInstance().setGroupNotification(mTopic, 0);
        super.onResume();
    }

    /**
     * Shows the stored messages newer than the newest one shown, which arrived while the chat was
     * paused or came with a page from the server.
     */
    private void addNewerMessages() {
        List<CommMessage> newer = new ArrayList<>();
        for (CommMessage message : DbManager.getInstance().getMessagesFromTopic(mTopic, 0, false)) {
            if (message.getTimestamp() <= mAdapter.getNewestTimestamp()) {
                break;
            }
            newer.add(message);
        }
        if (newer.size() > 0) {
            mAdapter.addNewerMessages(newer);
            scrollToFirstPosition();
        }
    }

    @Override
    protected void onPause() {
        unbindBroadcastReceiver();
        mRecyclerView.removeOnScrollListener(mOnScrollListener);
        NotificationsManager.getInstance().setGroupNotification(mTopic, 0);
        if (mAdapter instanceof MessengerGroupAdapter) {
            ((MessengerGroupAdapter) mAdapter).setUnreadCount(-1);
        }
        super.onPause();
    }

    @Override
    void bindBroadcastReceiver() {
        mChatAllocatorReceiver = new ChatAllocatorReceiver();
        mChatAllocatorReceiver.registerHandler(this);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mChatAllocatorReceiver,
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "CHAT_ALLOCATOR_INTENT"));
        super.bindBroadcastReceiver();
    }

    @Override
    void unbindBroadcastReceiver() {
        mChatAllocatorReceiver.unregisterHandler(this);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mChatAllocatorReceiver);
        super.unbindBroadcastReceiver();
    }

    @Override
    public void handleChatAllocatorMessage(String topic, int messageCount) {
        if (topic.equals(mTopic)) {
            runOnUiThread(() -> {
                addNewerMessages();
                List<CommMessage> messages = DbManager.getInstance().getMessagesFromTopic(mTopic, mAdapter.getItemCount(), false);
                // A server page under 50 marks the end; the first page was shown as newer ones.
                mEndReached = messageCount < 50;
                mLoadingMessages = false;
                mAdapter.addOlderMessages(messages);
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.messenger, menu);
        setActionView(menu, R.id.messenger_menu_item_search, 18);
        setActionView(menu, R.id.messenger_menu_item_attachment, 12);
        // The members item opens the drawer in the chats that list members there.
        menu.findItem(R.id.messenger_menu_item_members).setVisible(mDrawerMembersAdapter != null);
        menu.findItem(R.id.messenger_menu_item_edit_group).setVisible(false);
        menu.findItem(R.id.messenger_menu_item_delete_group).setVisible(false);
        menu.findItem(R.id.messenger_menu_item_close).setVisible(false);
        return true;
    }

    void setActionView(Menu menu, int itemId, int tag) {
        View actionView = menu.findItem(itemId).setVisible(true).getActionView();
        actionView.setTag(tag);
        actionView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch ((int) v.getTag()) {
            case 10:
                sendMessage();
                break;
            case 11:
                hideNewMessageIndicator();
                break;
            case 12:
                if (getSupportFragmentManager().findFragmentByTag(ContextMenuDialogFragment.TAG) == null) {
                    mMenuDialogFragment.show(getSupportFragmentManager(), ContextMenuDialogFragment.TAG);
                }
                break;
            case 18:
                startActivity(new Intent(this, SearchMessagesActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            sendMessage();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (mEmojiPopup != null && mEmojiPopup.isShowing()) {
            mEmojiPopup.dismiss();
        } else {
            // A chat opened from a notification is the task's root: back leads to the groups.
            if (isTaskRoot()) {
                startActivity(new Intent(this, MainActivity.class)
                        .putExtra("pager_position", MainActivity.MAIN_GROUPS_FRAGMENT_INDEX));
            }
            finish();
        }
    }
}

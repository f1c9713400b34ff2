/*
 * Shows a one-on-one chat for the topic passed in the launch intent or in the saved state, loading
 * the group from DbManager and finding the other participant among its fixed members. Messages
 * come from the local database first. When fewer than 50 are stored, or scrolling nears the oldest
 * loaded row, getOlderMessages asks the server, and handleChatAllocatorMessage then reads the rows
 * beyond those already shown. Broadcast receivers are bound in onResume and unbound in onPause,
 * and they route group, profile, removal and error events to the handle methods here. When the
 * other user has left the group, outgoing messages wait in mMessagesToSend while a group update
 * re-adds that user, and handleGroupUpdated or handleGroupCreated sends them once the group event
 * arrives.
 */
package team.uplink.app.ui.controller.activities.chat;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.SoftKeyboardStateHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.manager.ChatMessageManager;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyMessageManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.MediaRequestData;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.Gender;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.ChatAllocatorReceiver;
import team.uplink.app.mqtt.bcreceiver.group.GroupCreatedReceiver;
import team.uplink.app.mqtt.bcreceiver.group.GroupUpdatedReceiver;
import team.uplink.app.mqtt.bcreceiver.group.RemovedUsersFromGroupReceiver;
import team.uplink.app.mqtt.bcreceiver.user.UserProfileReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.chat.ChatAllocatorHandler;
import team.uplink.app.mqtt.handler.group.GroupCreatedHandler;
import team.uplink.app.mqtt.handler.group.GroupUpdatedHandler;
import team.uplink.app.mqtt.handler.group.RemovedUsersFromGroupHandler;
import team.uplink.app.mqtt.handler.user.UserProfileHandler;
import team.uplink.app.mqtt.objects.enums.AdminMessageType;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.AdminCommMessage;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.misc.SearchMessagesActivity;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;
import team.uplink.app.ui.controller.adapters.chat.MessengerGroupAdapter;
import team.uplink.app.ui.controller.adapters.chat.MessengerUserGroupAdapter;
import team.uplink.app.ui.controller.helper.ScrollingLinearLayoutManager;
import team.uplink.app.ui.controller.helper.Toaster;

public class OneOnOneMessagingActivity extends BaseMessagingActivity implements ChatAllocatorHandler, GroupCreatedHandler,
        GroupUpdatedHandler, UserProfileHandler, View.OnClickListener, SoftKeyboardStateHelper.SoftKeyboardStateListener,
        TextView.OnEditorActionListener, TextWatcher, RemovedUsersFromGroupHandler, LongClickedOnMessageListener,
        ErrorMessageHandler {

    /**
     * Created once in onResume and kept across pauses, so onPause can remove the same instance it
     * added.
     */
    private MyOnScrollListener mOnScrollListener;
    /**
     * The group for mTopic as loaded from DbManager, with the current user's own member entry
     * removed, so its member list holds only other users.
     */
    private Group mGroup;
    /**
     * Id of the first fixed member that is not the current user; it can be set even when no local
     * User record exists for it.
     */
    private String mOtherUserId;
    private User mOtherUser;
    private ChatAllocatorReceiver mChatAllocatorReceiver;
    private GroupCreatedReceiver mGroupCreatedRcv;
    private RemovedUsersFromGroupReceiver mRemoveUsersFromGroupRcv;
    private GroupUpdatedReceiver mGroupUpdatedReceiver;
    private UserProfileReceiver mUserProfileReceiver;
    /**
     * True only while mOtherUser exists and is in mGroup's member list. sendMessage and the media
     * path in onResume check it to choose between sending now and queuing while the user is
     * re-added.
     */
    private boolean mIsOtherUserActive;
    /**
     * Set when messages are queued behind a group update. The group handlers flush the queue only
     * when this flag is set and the list is non-empty, and then reset both.
     */
    private boolean mCurrentlySending;
    /**
     * Messages waiting until a group-created or group-updated event for this topic arrives. The
     * list is written on the UI thread and drained either on the UI thread or on a Timer thread.
     */
    final List<CommMessage> mMessagesToSend = new ArrayList<>();
    private ErrorMessageReceiver mErrorRcv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_messenger);

        // Without write access to external storage the activity is finished. Because there is no
        // return, the rest of onCreate still runs afterwards.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            finish();
        }

        mRecyclerView = findViewById(R.id.messenger_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        // The third argument makes the layout reversed, so adapter position 0 (the newest message)
        // sits at the bottom. The scroll checks below treat position 0 as "at the newest".
        mLayoutManager = new ScrollingLinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mTopic = null;

        // A fresh launch reads the topic from the intent extras, while a recreated activity reads
        // it from the saved state. Either way a missing topic ends in finish() further down.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mTopic = extras.getString("topic", null);
            }
        } else {
            mTopic = savedInstanceState.getString("topic");
        }

        if (mTopic != null) {
            mGroup = DbManager.getInstance().getGroup(mTopic);
            if (mGroup != null) {

                // The loop stops after the first match, so at most one entry is removed, and the
                // index shift that removal causes never affects a later check.
                for (int i = 0; i < mGroup.getMembers().size(); i++) {
                    if (MyUserManager.getInstance().isMyUserId(mGroup.getMembers().get(i).getId())) {
                        // delete me from group members
                        mGroup.getMembers().remove(i);
                        break;
                    }
                }

                mNewMessageIndicator = findViewById(R.id.messenger_new_message_indicator_rl);
                mNewMessageIndicator.setOnClickListener(this);
                mNewMessageIndicator.setTag(11);
                Point size = new Point();
                getWindowManager().getDefaultDisplay().getSize(size);
                // Starts the new-message indicator off screen to the right. For a display 1080 px
                // wide its x becomes 1620, which is past the right edge.
                mNewMessageIndicator.setX(size.x * 1.5f);
                mNewMessageIndicatorVisible = false;

                // get other user ID (stored in fixed members of group)
                if (mGroup.getFixedMembers() != null) {
                    // Fixed members are stored as a JSON array of user ids. The first id that is
                    // not the current user is taken as the other participant, and the user lookup
                    // may return null if that user is gone locally.
                    List<String> fixedMembers = new Gson().fromJson(mGroup.getFixedMembers(), new TypeToken<List<String>>() {
                    }.getType());
                    for (String fixedMemberId : fixedMembers) {
                        if (!MyUserManager.getInstance().isMyUserId(fixedMemberId)) {
                            mOtherUserId = fixedMemberId;
                            mOtherUser = DbManager.getInstance().getUser(mOtherUserId);
                            break;
                        }
                    }
                }

                // mOtherUser is only looked up after mOtherUserId is set, so this finishes the
                // activity exactly when no other fixed member id was found.
                if (mOtherUserId == null && mOtherUser == null) {
                    finish();
                    return;
                }

                if (mOtherUser == null) {
                    // user doesn't exist anymore -> can't be listed in members!!!
                    mIsOtherUserActive = false;
                } else {
                    // The membership test uses List.contains, so it depends on how User defines
                    // equals.
                    mIsOtherUserActive = mGroup.getMembers().contains(mOtherUser);
                }

                initToolbar("");

                mInputEt = findViewById(R.id.message_prompt_et);
                mInputEt.setOnEditorActionListener(this);
                mInputEt.addTextChangedListener(this);
                // Tapping the text field while the emoji popup is open closes the popup and resets
                // the emoji button colours through changeEmojiKeyboard.
                mInputEt.setOnClickListener(v -> {
                    if (mEmojiPopup.isShowing()) {
                        changeEmojiKeyboard(R.color.primary, R.color.grey_light);
                        mEmojiPopup.dismiss();
                    }
                });

                mInputEnter = findViewById(R.id.message_prompt_enter);
                mInputEnter.setOnClickListener(this);
                // The tag values set on views here and in onCreateOptionsMenu are what onClick
                // switches on.
                mInputEnter.setTag(10);

                mEmojiBtn = findViewById(R.id.messenger_emoji_btn);
                mEmojiBtnCardView = findViewById(R.id.messenger_emoji_btn_cv);
                mEmojiBtnIv = mEmojiBtn.findViewById(R.id.messenger_emoji_btn_iv);
                mEmojiBtnIv.setIcon(new IconicsDrawable(MyApplication.getContext())
                        .icon(CommunityMaterial.Icon.cmd_emoticon_happy_outline)
                        .color(IconicsColor.colorRes(R.color.primary))
                        .size(IconicsSize.dp(20)));

                mSectionTv = findViewById(R.id.section_tv);

                new SoftKeyboardStateHelper(findViewById(R.id.activity_messenger_root)).addSoftKeyboardStateListener(this);

                initEmojiView();
                initDrawers();
                initMenuFragment();
                initMessageBadge();
                initVoiceRecordView();

                // Tells the next onResume to take its first-time path, which builds the adapter,
                // instead of the path that refreshes an existing adapter.
                mOnCreateCalled = true;
            } else {
                finish();
                return;
            }
        } else {
            finish();
            return;
        }
    }


    @Override
    protected void initToolbar(String title) {
        // Used from onCreate and again from onResume after the group is reloaded. The title
        // argument is not read; the shown name comes from mOtherUser, or the raw id when no user
        // record exists.
        mDrawerLayout = findViewById(R.id.drawer_layout);
        final Toolbar toolbar = findViewById(R.id.messenger_toolbar);
        setSupportActionBar(toolbar);

        if (mOtherUser == null) {
            getSupportActionBar().setTitle(mOtherUserId);
        } else {
            getSupportActionBar().setTitle(mOtherUser.getName());
        }

        // load other user's image
        if (mGroup != null) {
            if (mOtherUser == null) {
                toolbar.findViewById(R.id.messenger_toolbar_image).setVisibility(View.GONE);
            } else {
                // The Glide signature joins the user id and image timestamp, so a changed
                // timestamp produces a new cache key and reloads the picture instead of reusing
                // the cached one.
                GlideApp.with(MyApplication.getContext())
                        .load(MediaUtils.getUserProfileGlideUrl(mOtherUser.getId()))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .dontAnimate()
                        .error(R.drawable.person_image_placeholder)
                        .placeholder(R.drawable.person_image_placeholder)
                        .signature(new ObjectKey(mOtherUser.getId() + mOtherUser.getImageTimestamp()))
                        .into((ImageView) toolbar.findViewById(R.id.messenger_toolbar_image));
            }
        }

        TextView titleTv = toolbar.findViewById(R.id.messenger_toolbar_title);
        if (mOtherUser == null) {
            titleTv.setText(mOtherUserId);
        } else {
            titleTv.setText(mOtherUser.getName());
        }

        View toolbarLayout = toolbar.findViewById(R.id.messenger_toolbar_layout);
        // The profile screen opens only when a User record exists, and it is given mOtherUserId
        // under the "userId" extra.
        if (mGroup != null && mOtherUser != null) {
            toolbarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(OneOnOneMessagingActivity.this, UserProfileActivity.class);
                    intent.putExtra("userId", mOtherUserId);
                    startActivity(intent);
                }
            });

            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mLinearInterpolator = new LinearInterpolator();
        mFadeInAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        mFadeInAnim.setInterpolator(mLinearInterpolator);
        mFadeOutAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        mFadeOutAnim.setInterpolator(mLinearInterpolator);

        toolbar.inflateMenu(R.menu.messenger);
    }

    @Override
    protected void sendTyping() {
        // Typing notifications are sent for the whole topic, not for a particular user.
        ChatMessageManager.sendTyping(null, mTopic);
    }


    @Override
    protected void onResume() {
        // Receivers are bound before any data is loaded, so group or profile events triggered by
        // requests made below are not missed. super.onResume runs last.
        bindBroadcastReceiver();

        if (mTopic != null) {
            if (mOnScrollListener == null) {
                mOnScrollListener = new MyOnScrollListener();
            }
            mRecyclerView.addOnScrollListener(mOnScrollListener);

            // The stored notification count for this topic. The first-time path passes it to the
            // adapter minus one, so a count of 0 becomes -1, which is the same value passed to
            // setUnreadCount elsewhere.
            int unreadCount = NotificationsManager.getInstance().getGroupNotificationCount(mTopic);

            if (mOnCreateCalled) {
                /* only first time */
                List<CommMessage> messages = DbManager.getInstance().getMessagesFromTopic(mTopic, 0, false);
                // For a user who no longer exists, a local "user deleted" admin message is put at
                // the top. With existing messages it takes the newest timestamp plus 1 and the
                // newest id plus "-1", for example timestamp 5000 and id "abc" give 5001 and
                // "abc-1". With no messages it uses the current time joined with the topic and
                // client id as its id.
                if (mOtherUser == null) {
                    if (messages.size() > 0) {
                        messages.add(0, AdminCommMessage.createNewMessage(mTopic, MyUserManager.getInstance().getClientId(),
                                MyUserManager.getInstance().getUserId(), MyUserManager.getInstance().getUsername(),
                                messages.get(0).getTimestamp() + 1,
                                MyApplication.getContext().getString(R.string.user_deleted), MessageStatus.DELIVERED,
                                -1L, AdminMessageType.USER_DELETED, messages.get(0).getId() + "-1"));
                    } else {
                        messages.add(0, AdminCommMessage.createNewMessage(mTopic, MyUserManager.getInstance().getClientId(),
                                MyUserManager.getInstance().getUserId(), MyUserManager.getInstance().getUsername(),
                                MyApplication.getContext().getString(R.string.user_deleted), MessageStatus.DELIVERED,
                                -1L, AdminMessageType.USER_DELETED, System.currentTimeMillis() + mTopic + MyUserManager.getInstance().getClientId()));
                    }
                } else {
                    // request the other user's profile
                    MyMessageManager.getInstance().getUserProfile(null, mOtherUserId);
                }
                mAdapter = new MessengerUserGroupAdapter(messages, mGroup.getMembers(), this, mGroup.getTitle(),
                        false, new MediaClickListener(), this, new OnForwardClickListener(), unreadCount - 1);
                mRecyclerView.setAdapter(mAdapter);
                // Fewer than 50 local messages triggers a server request for older ones, with the
                // adapter's oldest timestamp as the starting point.
                if (messages.size() < 50) {
                    getOlderMessages();
                }
                checkSection(mLastVisibleItem);
            } else {
                // On later resumes the group is reloaded, and the current user is stripped from
                // its members again because the fresh copy from the database includes them.
                mGroup = DbManager.getInstance().getGroup(mTopic);
                if (mGroup != null) {

                    for (int i = 0; i < mGroup.getMembers().size(); i++) {
                        if (MyUserManager.getInstance().isMyUserId(mGroup.getMembers().get(i).getId())) {
                            // delete me from group members
                            mGroup.getMembers().remove(i);
                            break;
                        }
                    }
                    List<CommMessage> allMessages = DbManager.getInstance().getMessagesFromTopic(mTopic, 0, false);

                    // Collects messages stored while the activity was paused. The walk stops at
                    // the first message that is not newer. Example: the adapter's newest timestamp
                    // is 1000 and the database returns 1300, 1200, 1000 and 900, so 1300 and 1200
                    // are added and the walk stops at 1000.
                    long timestamp = mAdapter.getNewestTimestamp();
                    final List<CommMessage> diffLst = new ArrayList<>();

                    if (allMessages.size() > 0 && allMessages.get(0).getTimestamp() != timestamp) {
                        for (CommMessage msg : allMessages) {
                            if (msg.getTimestamp() > timestamp) {
                                diffLst.add(msg);
                            } else {
                                break;
                            }
                        }
                    }

                    if (diffLst.size() > 0) {
                        mAdapter.addNewerMessages(diffLst);
                        // check if we need to jump to first
                        new Handler().post(() -> {
                            if (mLayoutManager.findFirstVisibleItemPosition() < 1) {
                                scrollToFirstPosition();
                            } else {
                                mScrollingToFirst = true;
                                mNewMsgCount += diffLst.size();
                                setMsgBadge();
                                showNewMessageIndicator();
                            }
                        });
                    } else {
                        ((MessengerGroupAdapter) mAdapter).setUnreadCount(-1);
                    }

                    initToolbar(mGroup.getTitle());
                    initDrawers();

                } else {
                    finish();
                }
            }

            mOnCreateCalled = false;

            // Files handed over through a media intent are each turned into a MediaMessage, stored
            // to get an id, shown through onMessageSent, and then either sent right away or queued
            // behind a group update, following the same three cases as sendMessage.
            if (mGroup != null && mIsMediaIntentReceived && mMediaRequestData != null) {
                mIsMediaIntentReceived = false;
                MediaMessage mediaMsg;
                for (MediaRequestData data : mMediaRequestData) {
                    mediaMsg = MediaUtils.getMediaMessage(data.getFilePath(), data.getType(),
                            mTopic, data.getFilename());
                    if (mediaMsg != null) {
                        mediaMsg.setId(DbManager.getInstance().insertMessage(mediaMsg));
                        onMessageSent(mediaMsg);

                        if (mIsOtherUserActive) {
                            // other user is active
                            mCurrentlySending = false;
                            // Media sent from here passes the file name along, while media flushed
                            // from the queue later is sent with null in its place.
                            MediaManager.getInstance().sendMediaMessage(mediaMsg, data.getFilename());
                        } else if (mOtherUser == null) {
                            // other user doesn't exist anymore -> nothing to send
                        } else {
                            // other user is not active but existing -> reactivate
                            Group group = new Group(mGroup);
                            group.addMember(mOtherUser);
                            mCurrentlySending = true;
                            mMessagesToSend.add(mediaMsg);
                            MyMessageManager.getInstance().updateGroup(null, group);
                        }
                    }
                }

                // Cleared so that a later resume does not resend the same files.
                mMediaRequestData = null;
            }

            // cancel notifications
            NotificationManagerCompat.from(MyApplication.getContext()).cancel(mTopic.hashCode());
            NotificationsManager.getInstance().setGroupNotification(mTopic, 0);
        }

        super.onResume();
    }

    @Override
    protected void bindBroadcastReceiver() {
        // Some bind methods skip the work when their receiver already exists, while the
        // group-updated, profile and error binds create and register a new receiver on every call.
        bindChatAllocatorReceiver();
        bindGroupCreatedReceiver();
        bindGroupUpdatedReceiver();
        bindRemoveUsersFromGroupReceiver();
        bindUserProfileReceiver();
        bindErrorMessageReceiver();

        super.bindBroadcastReceiver();
    }

    @Override
    protected void onPause() {
        unbindBroadcastReceiver();
        // Removing the scroll listener stops paging and badge updates while the activity is not
        // visible. onResume adds the same instance back.
        mRecyclerView.removeOnScrollListener(mOnScrollListener);
        NotificationsManager.getInstance().setGroupNotification(mTopic, 0);
        ((MessengerGroupAdapter) mAdapter).setUnreadCount(-1);

        super.onPause();
    }

    @Override
    protected void unbindBroadcastReceiver() {
        unbindChatAllocatorReceiver();
        unbindGroupCreatedReceiver();
        unbindGroupUpdatedReceiver();
        unbindRemoveUsersFromGroupReceiver();
        unbindUserProfileReceiver();
        unbindErrorMessageReceiver();

        super.unbindBroadcastReceiver();
    }

    @Override
    public void onBackPressed() {
        // Back closes the attachment menu first, then the emoji popup, and only leaves the chat
        // when neither is open.
        if (mMenuDialogFragment != null && mMenuDialogFragment.isAdded()) {
            mMenuDialogFragment.dismiss();
        } else if (mEmojiPopup != null && mEmojiPopup.isShowing()) {
            mEmojiPopup.dismiss();
        } else {
            // When this chat is the only activity in the task, the main screen is started on its
            // groups page so that leaving the chat does not close the app.
            if (isTaskRoot()) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("pager_position", MainActivity.MAIN_GROUPS_FRAGMENT_INDEX);
                startActivity(intent);
            }
            finish();
        }
    }

    private void initDrawers() {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        // Both drawers stay locked closed, so swiping cannot open them in a one-on-one chat.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.messenger, menu);

        // Each action view gets the tag that onClick switches on. Editing and the member list are
        // hidden here, while deleting and attachments stay visible.
        MenuItem searchItem = menu.findItem(R.id.messenger_menu_item_search);
        searchItem.getActionView().setTag(18);
        searchItem.getActionView().setOnClickListener(this);

        MenuItem deleteItem = menu.findItem(R.id.messenger_menu_item_delete_group);
        deleteItem.getActionView().setTag(14);
        deleteItem.getActionView().setOnClickListener(this);

        MenuItem editItem = menu.findItem(R.id.messenger_menu_item_edit_group);
        editItem.setVisible(false);

        MenuItem closeItem = menu.findItem(R.id.messenger_menu_item_close);
        closeItem.getActionView().setTag(16);
        closeItem.getActionView().setOnClickListener(this);

        MenuItem membersItem = menu.findItem(R.id.messenger_menu_item_members);

        MenuItem attachementItem = menu.findItem(R.id.messenger_menu_item_attachment);
        attachementItem.getActionView().setTag(12);
        attachementItem.getActionView().setOnClickListener(this);

        deleteItem.setVisible(true);
        attachementItem.setVisible(true);
        closeItem.setVisible(false);
        membersItem.setVisible(false);

        return true;
    }

    private void bindChatAllocatorReceiver() {
        if (mChatAllocatorReceiver == null) {
            mChatAllocatorReceiver = new ChatAllocatorReceiver();
            mChatAllocatorReceiver.registerHandler(this);

            // The action name is the company prefix followed by a fixed suffix, so only broadcasts
            // carrying this company's prefix reach the receiver.
            IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() +
                    "CHAT_ALLOCATOR_INTENT");
            // The high priority puts these receivers early in the order for ordered delivery.
            filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            // Registration goes through the order-aware local broadcast manager, so the priority
            // set above affects delivery order within the app.
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mChatAllocatorReceiver, filter);
        }
    }

    private void unbindChatAllocatorReceiver() {
        if (mChatAllocatorReceiver != null) {
            // The handler is detached before the receiver is unregistered, and the field is
            // cleared so that the next bind creates a fresh receiver.
            mChatAllocatorReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mChatAllocatorReceiver);
            mChatAllocatorReceiver = null;
        }
    }

    private void bindGroupCreatedReceiver() {
        if (mGroupCreatedRcv == null) {
            mGroupCreatedRcv = new GroupCreatedReceiver();
            mGroupCreatedRcv.registerHandler(this);

            IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() +
                    "GROUP_CREATE_INTENT");
            filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mGroupCreatedRcv, filter);
        }
    }

    private void unbindGroupCreatedReceiver() {
        if (mGroupCreatedRcv != null) {
            mGroupCreatedRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mGroupCreatedRcv);
            mGroupCreatedRcv = null;
        }
    }

    private void bindGroupUpdatedReceiver() {
        mGroupUpdatedReceiver = new GroupUpdatedReceiver();
        mGroupUpdatedReceiver.registerHandler(this);

        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() +
                "GROUP_UPDATE_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mGroupUpdatedReceiver, filter);
    }

    private void unbindGroupUpdatedReceiver() {
        if (mGroupUpdatedReceiver != null) {
            mGroupUpdatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mGroupUpdatedReceiver);
            mGroupUpdatedReceiver = null;
        }
    }

    private void bindRemoveUsersFromGroupReceiver() {
        if (mRemoveUsersFromGroupRcv == null) {
            mRemoveUsersFromGroupRcv = new RemovedUsersFromGroupReceiver();
            mRemoveUsersFromGroupRcv.registerHandler(this);
            IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() +
                    "GROUP_REMOVED_USER_INTENT");
            filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mRemoveUsersFromGroupRcv, filter);
        }
    }

    private void unbindRemoveUsersFromGroupReceiver() {
        if (mRemoveUsersFromGroupRcv != null) {
            mRemoveUsersFromGroupRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mRemoveUsersFromGroupRcv);
            mRemoveUsersFromGroupRcv = null;
        }
    }

    private void bindUserProfileReceiver() {
        mUserProfileReceiver = new UserProfileReceiver();
        mUserProfileReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() +
                "PROFILE_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mUserProfileReceiver, filter);
    }

    private void unbindUserProfileReceiver() {
        if (mUserProfileReceiver != null) {
            mUserProfileReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mUserProfileReceiver);
            mUserProfileReceiver = null;
        }
    }

    private void bindErrorMessageReceiver() {
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() +
                "ERROR_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mErrorRcv, filter);
    }

    private void unbindErrorMessageReceiver() {
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
    }


    // Receivers
    @Override
    public void handleChatAllocatorMessage(String topic, int messageCount) {

        // Reads the stored messages starting at the current item count as an offset, meaning only
        // rows older than those already shown. The database read runs on the calling thread, and
        // only the adapter update is moved to the UI thread.
        final List<CommMessage> messages = DbManager.getInstance().getMessagesFromTopic(topic, mAdapter.getItemCount(), false);

        // A batch of fewer than 50 rows sets mEndReached, which stops the scroll listener from
        // asking for more.
        if (messages.size() < 50) {
            mEndReached = true;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (messages.size() > 0) {
                    mAdapter.addOlderMessages(messages);
                }
            }
        });
    }

    @Override
    public void handleGroupCreated(Group group) {

        // Events for other topics are ignored. For this topic, membership is recalculated from the
        // group the event carries, so a re-added user counts as active again.
        if (group.getTopic().equals(mTopic)) {

            if (mOtherUser == null) {
                // user doesn't exist anymore -> can't be listed in members!!!
                mIsOtherUserActive = false;
            } else {
                mIsOtherUserActive = group.getMembers().contains(mOtherUser);
            }

            // The pending messages are sent only once the server confirms the group for this
            // topic. They are sent on a timer thread 500 ms after the callback, then the pending
            // state is cleared.
            if (mCurrentlySending && !mMessagesToSend.isEmpty()) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {

                        for (CommMessage messageToSend : mMessagesToSend) {
                            // Queued text is recognised here by its message type.
                            if (messageToSend.getType() == MessageType.TEXT) {
                                sendMqttTextMessage(messageToSend.getText());
                            } else {
                                MediaManager.getInstance().sendMediaMessage((MediaMessage) messageToSend, null);
                            }
                        }

                        mCurrentlySending = false;
                        mMessagesToSend.clear();
                    }
                }, 500);
            }
        }
    }

    @Override
    public void handleGroupUpdated(Group group) {

        // Whether the other user is active is taken from the member list in the update; a user
        // missing locally always counts as inactive.
        if (group.getTopic().equals(mTopic)) {

            if (mOtherUser == null) {
                // user doesn't exist anymore -> can't be listed in members!!!
                mIsOtherUserActive = false;
            } else {
                mIsOtherUserActive = group.getMembers().contains(mOtherUser);
            }

            // Same flow as handleGroupCreated, but the pending messages are sent right away on the
            // UI thread. Text is detected here with instanceof rather than by message type.
            if (mCurrentlySending && !mMessagesToSend.isEmpty()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        for (CommMessage messageToSend : mMessagesToSend) {
                            if (messageToSend instanceof TextMessage) {
                                sendMqttTextMessage(messageToSend.getText());
                            } else {
                                MediaManager.getInstance().sendMediaMessage((MediaMessage) messageToSend, null);
                            }
                        }

                        mCurrentlySending = false;
                        mMessagesToSend.clear();

                    }
                });
            }
        }
    }

    @Override
    public void handleRemovedUsersFromGroup(final String topic, final boolean self, final List<User> users,
                                            final CommMessage msg) {
        // Acts only on events for this topic that come with a message. The message is added to the
        // chat, and the group is reloaded so that both membership and the active flag match the
        // database.
        if (topic != null && topic.equals(mTopic) && msg != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateMessages(msg, false);

                    // update group info
                    mGroup = DbManager.getInstance().getGroup(topic);
                    if (mGroup != null) {

                        for (int i = 0; i < mGroup.getMembers().size(); i++) {
                            if (MyUserManager.getInstance().isMyUserId(mGroup.getMembers().get(i).getId())) {
                                // delete me from group members
                                mGroup.getMembers().remove(i);
                                break;
                            }
                        }
                        // The active flag turns false when the other user is gone locally or no
                        // longer among the reloaded members, which sends later messages down the
                        // re-add path in sendMessage.
                        mIsOtherUserActive = mOtherUser != null && mGroup.getMembers().contains(mOtherUser);
                    }
                }
            });
        }
    }

    @Override
    public void handleUserProfile(String userId, String username, Gender gender, long dob, String position,
                                  Tag department, Tag site, List<Tag> tags, long lastActive,
                                  String phone, String mail, JsonObject customFields) {
        // Only profiles of the other participant matter here. A negative lastActive adds a "not
        // active" admin message at the newest position, with the same timestamp and id scheme that
        // onResume uses for a deleted user.
        if (mOtherUser != null && userId.equals(mOtherUser.getId())) {
            runOnUiThread(() -> {
                // other user is not active anymore
                if (lastActive < 0) {
                    if (mAdapter.getItemCount() > 0) {
                        mAdapter.addNewerMessage(AdminCommMessage.createNewMessage(mTopic, MyUserManager.getInstance().getClientId(),
                                MyUserManager.getInstance().getUserId(), MyUserManager.getInstance().getUsername(),
                                mAdapter.getMessage(0).getTimestamp() + 1,
                                MyApplication.getContext().getString(R.string.user_not_active), MessageStatus.DELIVERED,
                                -1L, AdminMessageType.USER_DELETED, mAdapter.getMessage(0).getId() + "-1"));
                    } else {
                        mAdapter.addNewerMessage(AdminCommMessage.createNewMessage(mTopic, MyUserManager.getInstance().getClientId(),
                                MyUserManager.getInstance().getUserId(), MyUserManager.getInstance().getUsername(),
                                MyApplication.getContext().getString(R.string.user_not_active), MessageStatus.DELIVERED,
                                -1L, AdminMessageType.USER_DELETED, System.currentTimeMillis() + mTopic + MyUserManager.getInstance().getClientId()));
                    }
                }
            });
        }
    }

    @Override
    public void handleErrorMessage(StatusCode statusCode, MessageType messageType) {
        // Errors are shown only for message sending, media, leaving and deleting. Any other
        // message type is ignored here.
        switch (messageType) {
            case TEXT:
            case IMAGE:
            case VIDEO:
            case FILE:
            case REMOVE_ME_FROM_GROUP:
            case DELETE_GROUP:
                ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, messageType);
                break;
            default:
                break;
        }
    }

    // Listeners
    private class MyOnScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Set while onScrolled runs, so that a nested onScrolled call made during that time skips
         * the body instead of running it twice.
         */
        private boolean mMutex;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            super.onScrolled(recyclerView, dx, dy);

            // Image loading is paused while the list moves and resumed when a scroll event has no
            // vertical movement or the scroll state becomes idle.
            if (Math.abs(dy) > 0) {
                GlideApp.with(MyApplication.getContext()).pauseRequests();
            } else {
                GlideApp.with(MyApplication.getContext()).resumeRequests();
            }

            if (!mMutex) {
                mMutex = true;
                mVisibleItemCount = mRecyclerView.getChildCount();
                mTotalItemCount = mLayoutManager.getItemCount();
                mFirstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

                // Normally the indicator is shown once the newest row scrolls out of view and
                // hidden when it comes back. While a jump to the newest row is in progress,
                // reaching position 0 ends the jump and clears the badge count.
                if (!mScrollingToFirst) {
                    if (!mNewMessageIndicatorVisible && mFirstVisibleItem > 0) {
                        showNewMessageIndicator();
                    } else if (mNewMessageIndicatorVisible && mFirstVisibleItem == 0) {
                        hideNewMessageIndicator();
                    }
                } else {
                    if (mFirstVisibleItem == 0) {
                        mScrollingToFirst = false;
                        mNewMsgCount = 0;
                        setMsgBadge();
                    }
                }

                // A load counts as finished once the item total grows beyond the total recorded
                // before the load, and that new total becomes the reference for the next load.
                if (mLoadingMessages && mTotalItemCount > mMessagesPreviousTotal) {
                    mLoadingMessages = false;
                    mMessagesPreviousTotal = mTotalItemCount;
                }

                // Loads more when no more than ten rows remain past the visible window. Example:
                // with 60 items, 10 visible and the first visible at 45, 60 - 10 = 50 is at most
                // 55, so a load starts. Stored rows are used first, and the server is asked only
                // when none are stored.
                if (!mLoadingMessages && (mTotalItemCount - mVisibleItemCount) <= (mFirstVisibleItem + 10) && !mEndReached) {
                    List<CommMessage> messages = DbManager.getInstance().getMessagesFromTopic(mTopic, mAdapter.getItemCount(), false);
                    if (messages != null && messages.size() > 0) {
                        mLoadingMessages = true;
                        mAdapter.addOlderMessages(messages);
                    } else {
                        getOlderMessages();
                    }
                }
                // Checks the section for the last visible position, which in this reversed list is
                // the oldest message on screen.
                checkSection(mLayoutManager.findLastVisibleItemPosition());
                mMutex = false;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                GlideApp.with(MyApplication.getContext()).resumeRequests();
            }
        }
    }

    @Override
    public void onClick(View v) {
        final int tag = (int) v.getTag();
        switch (tag) {

            // new message indicator
            case 11:
                hideNewMessageIndicator();
                break;

            // input enter
            case 10:
                sendMessage();
                break;
            // leave or delete group
            case 14:
                // Since the current user was removed from mGroup's members, an empty list means no
                // one else is left. The owner then gets the delete dialog and everyone else gets
                // the leave dialog.
                if (MyUserManager.getInstance().isMyUserId(mGroup.getOwnerId()) && mGroup.getMembers().size() == 0) {
                    showDeleteDialog();
                } else {
                    showLeaveGroupDialog();
                }
                break;

            // attachment
            case 12:
                // The attachment menu is shown only when no fragment with that tag is attached, so
                // repeated taps do not stack several copies.
                if (getSupportFragmentManager().findFragmentByTag(ContextMenuDialogFragment.TAG) == null) {
                    mMenuDialogFragment.show(getSupportFragmentManager(), ContextMenuDialogFragment.TAG);
                }
                break;
            // search messages
            case 18:
                startActivity(new Intent(this, SearchMessagesActivity.class));
                break;

            default:
                break;
        }
    }


    @Override
    public void onSoftKeyboardOpened(int keyboardHeightInPx) {
        // do nothing
    }

    @Override
    public void onSoftKeyboardClosed() {
        // do nothing
    }

    /**
     * Three cases: if the other user is a member, the text is sent now; if they no longer exist
     * locally, only a toast is shown; otherwise they are re-added through a group update and the
     * text waits in mMessagesToSend until handleGroupUpdated or handleGroupCreated sends it.
     */
    private void sendMessage() {
        // The text is read from the input field at the moment of the call. For the queued case a
        // TextMessage is built with mostly null fields, since only its text is used when the queue
        // is sent.
        if (mIsOtherUserActive) {
            // other user is active
            mCurrentlySending = false;
            sendMqttTextMessage(mInputEt.getText().toString());
        } else if (mOtherUser == null) {
            Toaster.showToastShort(findViewById(android.R.id.content),
                    MyApplication.getContext().getString(R.string.user_not_existing_anymore));
        } else {
            // other user is not active but existing -> reactivate
            Group group = new Group(mGroup);
            group.addMember(mOtherUser);
            mCurrentlySending = true;
            mMessagesToSend.add(new TextMessage(null, null, null, null, null, -1L,
                    mInputEt.getText().toString(), null, -1L, null));
            MyMessageManager.getInstance().updateGroup(null, group);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the IME "done" action sends; other editor actions return false and are left to the
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            sendMessage();
            return true;
        }

        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Nothing to do here
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Nothing to do here
    }

    @Override
    public void afterTextChanged(Editable s) {

        // onTypingChanged is called only when the typing state changes, not on every keystroke.
        // The voice-record control is hidden while there is text and shown again when the field is
        // empty.
        if (s.length() > 0) {
            if (!mTyping) {
                this.onTypingChanged(true);
            }
            mCurrentTextExisting = true;
            if (mRecordLayout != null) {
                mRecordLayout.setVisibility(View.GONE);
            }
        } else {
            if (mTyping) {
                this.onTypingChanged(false);
            }
            mCurrentTextExisting = false;
            if (mRecordLayout != null) {
                mRecordLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showDeleteDialog() {
        new MaterialDialog.Builder(this)
                .content(R.string.leave_and_delete_group)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .cancelable(true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The delete request is sent and the activity finishes right away, without
                        // waiting for any reply.
                        MyMessageManager.getInstance().deleteGroup(null, mGroup.getTopic());
                        finish();
                    }
                })
                .show();
    }

    private void showLeaveGroupDialog() {
        new MaterialDialog.Builder(this)
                .content(R.string.leave_group)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .cancelable(true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The leave request is sent and the activity finishes right away, without
                        // waiting for any reply.
                        MyMessageManager.getInstance().removeMeFromGroup(null, mGroup.getTopic());
                        finish();
                    }
                })
                .show();
    }

    private void getOlderMessages() {

        // Setting the loading flag first keeps the scroll listener from starting a second load.
        // The rows arrive later through handleChatAllocatorMessage, starting from the adapter's
        // oldest timestamp.
        mLoadingMessages = true;

        ChatMessageManager.allocateChatMessages(null, mTopic, mAdapter.getOldestTimestamp());
    }

}

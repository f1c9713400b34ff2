/*
 * Provides the shared behaviour of a chat screen: twelve broadcast receivers feed events into the
 * handler methods, which ignore other topics than mTopic and update the message list adapter on
 * the UI thread. Outgoing text is shown at once through onMessageSent and updateMessages, then
 * sent, or stored as a token with an error shown when there is no connection. Media picked or
 * captured in other activities comes back through onActivityResult into mMediaRequestData, and
 * sendMediaFromIntent sends it. A long press builds an options dialog whose item positions are
 * handed on to handleLongClickedOnMessageSelection. Typing notices come from a repeating task on a
 * Timer that onResume creates and onPause cancels; subclasses supply sendTyping and decide when
 * bindBroadcastReceiver and unbindBroadcastReceiver run.
 */
package team.uplink.app.ui.controller.activities.chat;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.devlomi.record_view.OnBasketAnimationEnd;
import com.devlomi.record_view.OnRecordListener;
import com.devlomi.record_view.RecordButton;
import com.devlomi.record_view.RecordView;
import com.github.piasy.rxandroidaudio.AudioRecorder;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.view.IconicsImageView;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiImageView;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.listeners.OnEmojiBackspaceClickListener;
import com.vanniktech.emoji.listeners.OnEmojiClickListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener;
import com.vanniktech.emoji.listeners.OnSoftKeyboardCloseListener;
import com.vanniktech.emoji.listeners.OnSoftKeyboardOpenListener;
import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;
import com.yalantis.contextmenu.lib.MenuObject;
import com.yalantis.contextmenu.lib.MenuParams;
import com.yalantis.contextmenu.lib.interfaces.OnMenuItemClickListener;
import com.yalantis.contextmenu.lib.interfaces.OnMenuItemLongClickListener;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.FileUploadErrorReceiver;
import team.uplink.app.model.bcreceiver.FileUploadProgressReceiver;
import team.uplink.app.model.bcreceiver.FileUploadedReceiver;
import team.uplink.app.model.bcreceiver.ShareDataReceiver;
import team.uplink.app.model.bcreceiver.SnackBarMessageReceiver;
import team.uplink.app.model.handler.FileUploadErrorHandler;
import team.uplink.app.model.handler.FileUploadProgressHandler;
import team.uplink.app.model.handler.FileUploadedHandler;
import team.uplink.app.model.handler.ShareDataHandler;
import team.uplink.app.model.handler.SnackBarMessageHandler;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.helper.DpToPxConverter;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.helper.RealPathUtil;
import team.uplink.app.model.helper.ShareHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.listeners.UserClickedListener;
import team.uplink.app.model.manager.ChatMessageManager;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyMessageManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.model.objects.MediaRequestData;
import team.uplink.app.model.objects.MessageToken;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.enums.UserCrime;
import team.uplink.app.model.util.DataUtils;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.MinionResponseReceiver;
import team.uplink.app.mqtt.bcreceiver.StatusReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.ChatTypingReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.MessageDeletedReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.MessageReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.MessageStatusReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.MessageUpdatedReceiver;
import team.uplink.app.mqtt.bcreceiver.misc.DownloadProgressReceiver;
import team.uplink.app.mqtt.handler.MinionResponseHandler;
import team.uplink.app.mqtt.handler.StatusHandler;
import team.uplink.app.mqtt.handler.chat.ChatTypingHandler;
import team.uplink.app.mqtt.handler.chat.MessageDeletedHandler;
import team.uplink.app.mqtt.handler.chat.MessageHandler;
import team.uplink.app.mqtt.handler.chat.MessageStatusHandler;
import team.uplink.app.mqtt.handler.chat.MessageUpdatedHandler;
import team.uplink.app.mqtt.handler.misc.DownloadProgressHandler;
import team.uplink.app.mqtt.helper.CommMessageHelper;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.util.MqttUtils;
import team.uplink.app.ui.UiSettings;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.misc.ChatPdfActivity;
import team.uplink.app.ui.controller.activities.misc.ForwardMessageActivity;
import team.uplink.app.ui.controller.activities.misc.MediaPagerActivity;
import team.uplink.app.ui.controller.activities.misc.PhotoActivity;
import team.uplink.app.ui.controller.activities.misc.SearchMessagesActivity;
import team.uplink.app.ui.controller.activities.misc.VideoActivity;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;
import team.uplink.app.ui.controller.adapters.chat.BaseMessengerAdapter;
import team.uplink.app.ui.controller.adapters.user.DrawerMembersAdapter;
import team.uplink.app.ui.controller.adapters.user.UserMentionsAdapter;
import team.uplink.app.ui.controller.helper.AnimationHelper;
import team.uplink.app.ui.controller.helper.ScrollingLinearLayoutManager;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.listener.LatestMessageVisibleListener;
import team.uplink.app.ui.objects.views.WrapContentLinearLayoutManager;

/**
 * The receivers created in the bind methods call back into this activity through
 * registerHandler(this), so the handler methods below can run off the UI thread; most of them wrap
 * their view work in runOnUiThread before touching the adapter or the RecyclerView.
 */
public abstract class BaseMessagingActivity extends BaseActivity implements MessageHandler,
		StatusHandler, MessageStatusHandler, ChatTypingHandler,
		MessageDeletedHandler, MessageUpdatedHandler,
		FileUploadProgressHandler, FileUploadedHandler,
		FileUploadErrorHandler, DownloadProgressHandler,
		LatestMessageVisibleListener, OnMenuItemClickListener,
		OnMenuItemLongClickListener, LongClickedOnMessageListener, SnackBarMessageHandler,
		ShareDataHandler, MinionResponseHandler {

	DrawerLayout mDrawerLayout;
	/**
	 * Topic of the open chat. Every incoming event is compared with it, it is saved under the key
	 * "topic" across recreation, and onPause uses it to record the last visit.
	 */
	String mTopic;
	/**
	 * -1 stands for no selected event.
	 */
	protected long mSelectedEventId = -1;

	RecyclerView mRecyclerView;
	BaseMessengerAdapter mAdapter;
	RecyclerView mDrawerRv;
	DrawerMembersAdapter mDrawerMembersAdapter;
	private RecyclerView mUserMentionsRv;
	private UserMentionsAdapter mUserMentionsAdapter;
	View mNewMessageIndicator;
	/**
	 * Tracks whether the indicator is on screen, so showNewMessageIndicator and
	 * hideNewMessageIndicator animate only on a real change of state and never twice in a row.
	 */
	boolean mNewMessageIndicatorVisible;
	DialogFragment mMenuDialogFragment;
	protected View mRecordLayout;

	LinearLayoutManager mMembersLayoutManager;
	/**
	 * Used for every visible-position query in this class; position 0 is the end that
	 * updateMessages and scrollToFirstPosition treat as the newest message.
	 */
	ScrollingLinearLayoutManager mLayoutManager;
	Animation mFadeInAnim;
	Animation mFadeOutAnim;
	LinearInterpolator mLinearInterpolator;
	/**
	 * onActivityResult clears this when request 17 reports an edited group profile.
	 */
	boolean mOnCreateCalled = false;

	CardView mEmojiBtnCardView;
	IconicsImageView mEmojiBtnIv;
	EmojiPopup mEmojiPopup;
	EmojiEditText mInputEt;
	View mEmojiBtn;
	private AudioRecorder mAudioRecorder;

	View mInputEnter;
	/**
	 * Set by scrollToFirstPosition before it posts the smooth scroll; nothing in this class clears
	 * it.
	 */
	boolean mScrollingToFirst;
	boolean mEndReached;
	TextView mSectionTv;
	View mRightDrawer;
	int mFirstVisibleItem;
	/**
	 * Last index handled by checkSection, so a repeated call with the same index skips the date
	 * lookup and the adapter notification.
	 */
	int mLastVisibleItem;
	int mVisibleItemCount;
	int mTotalItemCount;
	int mMessagesPreviousTotal = 0;
	boolean mLoadingMessages = true;
	/**
	 * Messages that arrived while position 0 was out of view. updateMessages raises it,
	 * scrollToFirstPosition resets it to 0, and setMsgBadge shows it.
	 */
	int mNewMsgCount = 0;
	private ImageView mBadgeIv;
	private TextView mBadgeTv;

	private SnackBarMessageReceiver mSnackbarMessageRcv;
	private MinionResponseReceiver mMinionResponseRcv;
	/**
	 * Time of the latest text change in milliseconds. It is volatile because check and
	 * onTypingChanged write it while the Timer thread reads it in the repeating task.
	 */
	private volatile long mTypingTimestamp;
	/**
	 * -1 until checkSection stores the timestamp of the first message whose section date it shows.
	 */
	private long mLastSectionTimestamp = -1;
	/**
	 * Serves both as the period of the typing task and as the window in which the last text change
	 * still counts as typing.
	 */
	private static final long TYPING_CHECKER_TIMER_INTERVAL = 2500;
	/**
	 * Runs the typing task on its own thread. onPause cancels it and a cancelled Timer cannot
	 * schedule again, so onResume creates a fresh one.
	 */
	private Timer mTypingTimer;
	/**
	 * Set to null after each cancel, because a cancelled TimerTask cannot be scheduled again and
	 * check or onTypingChanged must build a new one.
	 */
	private TimerTask mTypingTimerTask;
	/**
	 * Filled by onActivityResult from the picker or camera result and consumed, then set to null,
	 * by sendMediaFromIntent.
	 */
	List<MediaRequestData> mMediaRequestData;
	private MediaType mMediaRequestType;
	/**
	 * True only when onActivityResult collected at least one entry; sendMediaFromIntent clears it
	 * before sending, and it is the signal that a send is pending.
	 */
	boolean mIsMediaIntentReceived;
	private MessageReceiver mMsgReceiver;
	private StatusReceiver mStatusReceiver;
	private MessageStatusReceiver mMessageStatusRcv;
	private ChatTypingReceiver mTypingReceiver;
	private MessageDeletedReceiver mMessageDeletedReceiver;
	private MessageUpdatedReceiver mMessageUpdatedReceiver;
	private FileUploadProgressReceiver mFileUploadProgressRcv;
	private FileUploadedReceiver mFileUploadedRcv;
	private FileUploadErrorReceiver mFileUploadErrorRcv;
	private DownloadProgressReceiver mDownloadProgressRcv;
	private ShareDataReceiver mShareDataReceiver;
	boolean mServiceBound;
	DrawerState mRightDrawerState;

	/**
	 * Cache file name of the recording in progress; onCancel and onLessThanSecond delete that file
	 * and set this to null, while onFinish moves it to media storage.
	 */
	private String mLastAudioFilename;

	/**
	 * Read by the Timer thread, hence volatile. onPause clears it together with the task so that a
	 * resumed screen starts without a typing state.
	 */
	protected volatile boolean mTyping;
	protected boolean mCurrentTextExisting;

	/**
	 * Looks up the badge views; until this runs, setMsgBadge finds them null and does nothing.
	 */
	void initMessageBadge() {
		mBadgeTv = findViewById(R.id.msg_badge_tv);
		mBadgeIv = findViewById(R.id.msg_badge_bg);
	}

	/**
	 * Every branch acts only on RESULT_OK, so a cancelled picker or camera leaves the previous
	 * mMediaRequestData and flag untouched. Results that are collected replace any earlier unsent
	 * selection.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes match the launchers below: 1 image picker, 2 camera photo, 3 video picker,
		// 4 camera video, 6 any file. Picked media is
		// only collected here; sendMediaFromIntent sends it, guarded by mIsMediaIntentReceived.
		switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK) {
					if (data != null) {
						// A new list per result, so entries from an earlier pick that was never
						// sent are dropped.
						mMediaRequestData = new ArrayList<>();
						ClipData clipData = data.getClipData();
						// A single pick arrives through getData with no ClipData; a multiple pick
						// arrives as ClipData, one URI per item.
						if (clipData == null) {
							mMediaRequestData.add(new MediaRequestData(RealPathUtil.getFilePathFromURI(data.getData()), MessageType.IMAGE, RealPathUtil.getFilename(getContentResolver(), data.getData())));
						} else {
							for (int i = 0; i < clipData.getItemCount(); i++) {
								mMediaRequestData.add(new MediaRequestData(RealPathUtil.getFilePathFromURI(clipData.getItemAt(i).getUri()), MessageType.IMAGE, RealPathUtil.getFilename(getContentResolver(), clipData.getItemAt(i).getUri())));
							}
						}
						// A ClipData with zero items leaves the list empty and the flag false, so
						// nothing is sent.
						if (mMediaRequestData.size() > 0) {
							mIsMediaIntentReceived = true;
						}
					}
				}
				break;
			case 2:
				if (resultCode == RESULT_OK) {
					// The camera writes to the file prepared by takeImageWithCamera, whose path
					// MediaManager kept; that path also serves as the display name.
					mIsMediaIntentReceived = true;
					mMediaRequestData = new ArrayList<>();
					mMediaRequestData.add(new MediaRequestData(MediaManager.getInstance().getLastPictureTakenPath(), MessageType.IMAGE, MediaManager.getInstance().getLastPictureTakenPath()));
				}
				break;
			case 3:
				if (resultCode == RESULT_OK) {
					if (data != null) {
						mMediaRequestData = new ArrayList<>();
						ClipData clipData = data.getClipData();
						if (clipData == null) {
							mMediaRequestData.add(new MediaRequestData(RealPathUtil.getFilePathFromURI(data.getData()), MessageType.VIDEO, RealPathUtil.getFilename(getContentResolver(), data.getData())));
						} else {
							for (int i = 0; i < clipData.getItemCount(); i++) {
								mMediaRequestData.add(new MediaRequestData(RealPathUtil.getFilePathFromURI(clipData.getItemAt(i).getUri()), MessageType.VIDEO, RealPathUtil.getFilename(getContentResolver(), clipData.getItemAt(i).getUri())));
							}
						}
						if (mMediaRequestData.size() > 0) {
							mIsMediaIntentReceived = true;
						}
					}
				}
				break;
			case 4:
				if (resultCode == RESULT_OK) {
					// Same as the photo case, using the path stored by makeVideoWithCamera.
					mIsMediaIntentReceived = true;
					mMediaRequestData = new ArrayList<>();
					mMediaRequestData.add(new MediaRequestData(MediaManager.getInstance().getLastVideoTakenPath(), MessageType.VIDEO, MediaManager.getInstance().getLastVideoTakenPath()));
				}
				break;
			case 6:
				if (resultCode == RESULT_OK) {
					if (data != null) {
						mMediaRequestData = new ArrayList<>();
						ClipData clipData = data.getClipData();
						if (clipData == null) {
							// The type is chosen from the MIME prefix: "image/png" gives IMAGE,
							// "video/mp4" gives VIDEO, and "application/pdf" or any other type
							// gives FILE.
							if (data.getData() != null) {
								String mimeType = getContentResolver().getType(data.getData());
								// A URI whose MIME type the resolver cannot report is skipped
								// without adding an entry.
								if (mimeType != null) {
									if (mimeType.startsWith("image")) {
										mMediaRequestData.add(new MediaRequestData(RealPathUtil.getFilePathFromURI(data.getData()), MessageType.IMAGE, RealPathUtil.getFilename(getContentResolver(), data.getData())));
									} else if (mimeType.startsWith("video")) {
										mMediaRequestData.add(new MediaRequestData(RealPathUtil.getFilePathFromURI(data.getData()), MessageType.VIDEO, RealPathUtil.getFilename(getContentResolver(), data.getData())));
									} else {
										mMediaRequestData.add(new MediaRequestData(RealPathUtil.getFilePathFromURI(data.getData()), MessageType.FILE, RealPathUtil.getFilename(getContentResolver(), data.getData())));
									}
								}
							}
						} else {
							for (int i = 0; i < clipData.getItemCount(); i++) {
								// Each item of a multiple pick is classified on its own, so one
								// result can mix images, videos and files.
								String mimeType = getContentResolver().getType(clipData.getItemAt(i).getUri());
								if (mimeType != null) {
									if (mimeType.startsWith("image")) {
										mMediaRequestData.add(new MediaRequestData(RealPathUtil.getFilePathFromURI(clipData.getItemAt(i).getUri()), MessageType.IMAGE, RealPathUtil.getFilename(getContentResolver(), clipData.getItemAt(i).getUri())));
									} else if (mimeType.startsWith("video")) {
										mMediaRequestData.add(new MediaRequestData(RealPathUtil.getFilePathFromURI(clipData.getItemAt(i).getUri()), MessageType.VIDEO, RealPathUtil.getFilename(getContentResolver(), clipData.getItemAt(i).getUri())));
									} else {
										mMediaRequestData.add(new MediaRequestData(RealPathUtil.getFilePathFromURI(clipData.getItemAt(i).getUri()), MessageType.FILE, RealPathUtil.getFilename(getContentResolver(), clipData.getItemAt(i).getUri())));
									}
								}
							}
						}
						if (mMediaRequestData.size() > 0) {
							mIsMediaIntentReceived = true;
						}
					}
				}
				break;
			case 17:
				if (resultCode == RESULT_OK) {
					if (data != null) {
						// The returned activity sets this extra; clearing mOnCreateCalled lets the
						// subclass redo its first-time setup.
						if (data.getBooleanExtra("group_profile_edited", false)) {
							mOnCreateCalled = false;
						}
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the cancel in onPause; check and onTypingChanged schedule only when this is
		// non-null.
		mTypingTimer = new Timer();
		// Marks that a messaging screen is in the foreground; onPause clears it first thing.
		ShareHelper.setInMessagingActivity(true);
	}

	@Override
	protected void onPause() {
		ShareHelper.setInMessagingActivity(false);
		if (mTopic != null) {
			// The visit time is stored in microseconds: milliseconds times 1000, so 1,500 ms
			// becomes 1,500,000.
			DbManager.getInstance().insertGroupLastVisited(mTopic, System.currentTimeMillis() * 1000L);
		}
		// Typing is stopped, and the task and the timer are cancelled and set to null, so no
		// sendTyping runs while the screen is paused.
		mTyping = false;
		if (mTypingTimerTask != null) {
			mTypingTimerTask.cancel();
			mTypingTimerTask = null;
		}
		if (mTypingTimer != null) {
			mTypingTimer.cancel();
			mTypingTimer = null;
		}
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Kept so that onRestoreInstanceState can set mTopic again after the activity is
		// recreated.
		savedInstanceState.putString("topic", mTopic);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		mTopic = savedInstanceState.getString("topic");
	}

	/**
	 * Binds all twelve receivers. The MSG_REC receiver is registered with the system; the rest go
	 * through the local ordered manager. Each unbind method checks for null, so
	 * unbindBroadcastReceiver can run even if some receivers were never bound.
	 */
	void bindBroadcastReceiver() {
		bindStatusReceiver();
		bindMessageReceiver();
		bindMessageStatusReceiver();
		bindTypingReceiver();
		bindMessageDeletedReceiver();
		bindMessageUpdatedReceiver();
		bindFileUploadProgressReceiver();
		bindFileUploadedReceiver();
		bindFileUploadErrorReceiver();
		bindDownloadProgressReceiver();
		bindSnackbarMessageReceiver();
		bindMinionResponseReceiver();
	}

	void unbindBroadcastReceiver() {
		unbindMessageReceiver();
		unbindStatusReceiver();
		unbindMessageStatusReceiver();
		unbindTypingReceiver();
		unbindMessageDeletedReceiver();
		unbindMessageUpdatedReceiver();
		unbindFileUploadProgressReceiver();
		unbindFileUploadedReceiver();
		unbindFileUploadErrorReceiver();
		unbindDownloadProgressReceiver();
		unbindSnackbarMessageReceiver();
		unbindMinionResponseReceiver();
	}

	/**
	 * Needs the content view with drawer_layout and messenger_toolbar to be set first. It also
	 * builds the fade animations with a linear interpolator for later use by subclasses.
	 */
	protected void initToolbar(String title) {
		mDrawerLayout = findViewById(R.id.drawer_layout);

		Toolbar toolbar = findViewById(R.id.messenger_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// animations
		mLinearInterpolator = new LinearInterpolator();
		mFadeInAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		mFadeInAnim.setInterpolator(mLinearInterpolator);
		mFadeOutAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		mFadeOutAnim.setInterpolator(mLinearInterpolator);

		toolbar.inflateMenu(R.menu.messenger);
	}

	/**
	 * The menu objects are built once here, so their order fixes the positions that
	 * onMenuItemClick later receives. A tap outside closes the menu; the right margin is 44 dp
	 * converted to pixels.
	 */
	void initMenuFragment() {
		MenuParams menuParams = new MenuParams();
		menuParams.setActionBarSize((int) getResources().getDimension(R.dimen.tool_bar_height));
		menuParams.setMenuObjects(getMenuObjects());
		menuParams.setClosableOutside(true);
		menuParams.setAnimationDuration(50);
		menuParams.setLayoutMarginRight(DpToPxConverter.dpToPx(44));

		mMenuDialogFragment = ContextMenuDialogFragment.newInstance(menuParams);
	}

	private void requestRecordAudioPermission(final RecordView recordView, final RecordButton recordButton, View inputEnter) {
		Dexter.withContext(MyApplication.getContext())
				.withPermission(
						Manifest.permission.RECORD_AUDIO)
				.withListener(new PermissionListener() {
					@Override
					public void onPermissionGranted(PermissionGrantedResponse response) {
						enableRecordView(recordView, recordButton);
					}

					@Override
					public void onPermissionDenied(PermissionDeniedResponse response) {
						Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
					}

					@Override
					public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
						token.continuePermissionRequest();
					}
				}).check();
	}

	private void showRecordLayouts() {
		findViewById(R.id.messenger_emoji_ll).setVisibility(View.VISIBLE);
		findViewById(R.id.message_prompt_et_rl).setVisibility(View.VISIBLE);

	}

	/**
	 * mEmojiBtn, mEmojiBtnIv, mEmojiBtnCardView and mInputEt must be set before this runs. While
	 * closed, the icon is primary on a grey_light card; while open, the two colours swap.
	 */
	void initEmojiView() {
		mEmojiPopup = EmojiPopup.Builder.fromRootView(findViewById(R.id.activity_messenger_root))
				.setOnEmojiClickListener(new OnEmojiClickListener() {
					@Override
					public void onEmojiClick(EmojiImageView imageView, Emoji emoji) {
						// do nothing
					}
				})
				.setOnEmojiBackspaceClickListener(new OnEmojiBackspaceClickListener() {
					@Override
					public void onEmojiBackspaceClick(View v) {
						// do nothing
					}
				})
				.setOnSoftKeyboardCloseListener(new OnSoftKeyboardCloseListener() {
					@Override
					public void onKeyboardClose() {
						// reset emoji icon
						if (mEmojiPopup.isShowing()) {
							changeEmojiKeyboard(R.color.primary, R.color.grey_light);
							mEmojiPopup.dismiss();
						}
					}
				})
				.setOnSoftKeyboardOpenListener(new OnSoftKeyboardOpenListener() {
					@Override
					public void onKeyboardOpen(int keyBoardHeight) {
						// do nothing
					}
				})
				.setIconColor(ContextCompat.getColor(MyApplication.getContext(), R.color.grey))
				.setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
					@Override
					public void onEmojiPopupDismiss() {
						changeEmojiKeyboard(R.color.primary, R.color.grey_light);
					}
				})
				.build(mInputEt);

		mEmojiBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The colours are set from the state before toggle, so an open popup switches to
				// the closed colours and a closed one to the open colours.
				if (mEmojiPopup.isShowing()) {
					changeEmojiKeyboard(R.color.primary, R.color.grey_light);
				} else {
					changeEmojiKeyboard(R.color.grey_light, R.color.primary);
				}
				mEmojiPopup.toggle();
			}
		});
		// Starts in the closed colours, since the popup is not showing yet.
		changeEmojiKeyboard(R.color.primary, R.color.grey_light);

	}

	/**
	 * Tints the emoji icon with the first colour and fills the card behind it with the second;
	 * both are colour resource ids.
	 */
	void changeEmojiKeyboard(int iconColorRes, int cardColorRes) {
		mEmojiBtnIv.getIcon().color(IconicsColor.colorRes(iconColorRes));
		mEmojiBtnCardView.setCardBackgroundColor(ContextCompat.getColor(MyApplication.getContext(), cardColorRes));
	}

	/**
	 * The order is the contract with startMenuAction: 0 image gallery, 1 camera photo, 2 video
	 * gallery, 3 camera video, 4 any file.
	 */
	List<MenuObject> getMenuObjects() {
		List<MenuObject> menuObjects = new ArrayList<>();

		MenuObject image = new MenuObject(getString(R.string.image_gallery));
		image.setResource(R.drawable.ic_image);
		image.setMenuTextAppearanceStyle(R.style.MenuAppearence);
		image.setBgColor(ContextCompat.getColor(MyApplication.getContext(), R.color.primary));
		image.setTextBgColor(ContextCompat.getColor(MyApplication.getContext(), R.color.primary));
		image.setDividerColor(ContextCompat.getColor(MyApplication.getContext(), R.color.white));
		menuObjects.add(image);

		MenuObject photo = new MenuObject(getString(R.string.take_picture));
		photo.setMenuTextAppearanceStyle(R.style.MenuAppearence);
		photo.setResource(R.drawable.ic_camera_alt);
		photo.setBgColor(ContextCompat.getColor(MyApplication.getContext(), R.color.primary));
		photo.setTextBgColor(ContextCompat.getColor(MyApplication.getContext(), R.color.primary));
		photo.setDividerColor(ContextCompat.getColor(MyApplication.getContext(), R.color.white));
		menuObjects.add(photo);

		MenuObject video = new MenuObject(getString(R.string.video_gallery));
		video.setMenuTextAppearanceStyle(R.style.MenuAppearence);
		video.setResource(R.drawable.ic_movie);
		video.setBgColor(ContextCompat.getColor(MyApplication.getContext(), R.color.primary));
		video.setTextBgColor(ContextCompat.getColor(MyApplication.getContext(), R.color.primary));
		video.setDividerColor(ContextCompat.getColor(MyApplication.getContext(), R.color.white));
		menuObjects.add(video);

		MenuObject makeVideo = new MenuObject(getString(R.string.make_video));
		makeVideo.setMenuTextAppearanceStyle(R.style.MenuAppearence);
		makeVideo.setResource(R.drawable.ic_videocam);
		makeVideo.setBgColor(ContextCompat.getColor(MyApplication.getContext(), R.color.primary));
		makeVideo.setTextBgColor(ContextCompat.getColor(MyApplication.getContext(), R.color.primary));
		makeVideo.setDividerColor(ContextCompat.getColor(MyApplication.getContext(), R.color.white));
		menuObjects.add(makeVideo);

		MenuObject file = new MenuObject(getString(R.string.choose_file));
		file.setMenuTextAppearanceStyle(R.style.MenuAppearence);
		file.setResource(R.drawable.ic_file);
		file.setBgColor(ContextCompat.getColor(MyApplication.getContext(), R.color.primary));
		file.setTextBgColor(ContextCompat.getColor(MyApplication.getContext(), R.color.primary));
		file.setDividerColor(ContextCompat.getColor(MyApplication.getContext(), R.color.white));
		menuObjects.add(file);

		return menuObjects;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.messenger_menu_item_attachment:
				// The fragment is shown only if none with the same tag is attached; otherwise the
				// click falls through to the superclass.
				if (getSupportFragmentManager().findFragmentByTag(ContextMenuDialogFragment.TAG) == null) {
					mMenuDialogFragment.show(getSupportFragmentManager(), ContextMenuDialogFragment.TAG);
					return true;
				}
				break;
			case R.id.messenger_menu_item_members:
				// Toggles the right-hand members drawer.
				if (!mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
					mDrawerLayout.openDrawer(Gravity.RIGHT);
				} else {
					mDrawerLayout.closeDrawer(Gravity.RIGHT);
				}
				return true;
			case R.id.messenger_menu_item_search:
				// After starting the search screen, the item also goes to the superclass, because
				// this case breaks instead of returning.
				startActivity(new Intent(this, SearchMessagesActivity.class));
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Always creates and registers a new receiver; unbindMessageReceiver undoes this with the
	 * activity's own unregisterReceiver, since this receiver is registered with the system rather
	 * than the local manager.
	 */
	private void bindMessageReceiver() {
		mMsgReceiver = new MessageReceiver();
		mMsgReceiver.registerHandler(this);
		IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MSG_REC");
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		// This receiver is registered with the system rather than the local manager. Only senders
		// holding this permission reach it, and the high priority places it early among
		// ordered-broadcast receivers.
		registerReceiver(mMsgReceiver, filter, "team.uplink.app.test.RECEIVE_BROADCAST", null);
	}

	private void unbindMessageReceiver() {
		if (mMsgReceiver != null) {
			mMsgReceiver.unregisterHandler(this);
			unregisterReceiver(mMsgReceiver);
			mMsgReceiver = null;
		}
	}

	/**
	 * Same shape as the other local binds: a null check makes a second bind a no-op, and the
	 * action is the app prefix from MyCompanyManager plus a fixed suffix.
	 */
	private void bindStatusReceiver() {
		if (mStatusReceiver == null) {
			mStatusReceiver = new StatusReceiver();
			mStatusReceiver.registerHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
					.registerReceiver(mStatusReceiver,
							new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "STATUS"));
		}
	}

	/**
	 * Detaches the handler before unregistering and then sets the field to null, so a later bind
	 * creates a fresh receiver.
	 */
	private void unbindStatusReceiver() {
		if (mStatusReceiver != null) {
			mStatusReceiver.unregisterHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
					.unregisterReceiver(mStatusReceiver);
			mStatusReceiver = null;
		}
	}

	private void bindMessageStatusReceiver() {
		if (mMessageStatusRcv == null) {
			mMessageStatusRcv = new MessageStatusReceiver();
			mMessageStatusRcv.registerHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
					.registerReceiver(mMessageStatusRcv,
							new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MSG_STATUS"));
		}
	}

	private void unbindMessageStatusReceiver() {
		if (mMessageStatusRcv != null) {
			mMessageStatusRcv.unregisterHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
					.unregisterReceiver(mMessageStatusRcv);
			mMessageStatusRcv = null;
		}
	}

	private void bindTypingReceiver() {
		if (mTypingReceiver == null) {
			mTypingReceiver = new ChatTypingReceiver();
			mTypingReceiver.registerHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
					.registerReceiver(mTypingReceiver, new IntentFilter(MyCompanyManager.getInstance().getPrefix() +
							"CHAT_TYPING"));
		}
	}

	private void unbindTypingReceiver() {
		if (mTypingReceiver != null) {
			mTypingReceiver.unregisterHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
					.unregisterReceiver(mTypingReceiver);
			mTypingReceiver = null;
		}
	}

	private void bindMessageDeletedReceiver() {
		if (mMessageDeletedReceiver == null) {
			mMessageDeletedReceiver = new MessageDeletedReceiver();
			mMessageDeletedReceiver.registerHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
					.registerReceiver(mMessageDeletedReceiver,
							new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MESSAGE_DELETED_INTENT"));
		}
	}

	private void unbindMessageDeletedReceiver() {
		if (mMessageDeletedReceiver != null) {
			mMessageDeletedReceiver.unregisterHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
					.unregisterReceiver(mMessageDeletedReceiver);
			mMessageDeletedReceiver = null;
		}
	}

	private void bindMessageUpdatedReceiver() {
		if (mMessageUpdatedReceiver == null) {
			mMessageUpdatedReceiver = new MessageUpdatedReceiver();
			mMessageUpdatedReceiver.registerHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
					.registerReceiver(mMessageUpdatedReceiver,
							new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MESSAGE_UPDATED_INTENT"));
		}
	}

	private void unbindMessageUpdatedReceiver() {
		if (mMessageUpdatedReceiver != null) {
			mMessageUpdatedReceiver.unregisterHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
					.unregisterReceiver(mMessageUpdatedReceiver);
			mMessageUpdatedReceiver = null;
		}
	}

	private void bindFileUploadProgressReceiver() {
		if (mFileUploadProgressRcv == null) {
			mFileUploadProgressRcv = new FileUploadProgressReceiver();
			mFileUploadProgressRcv.registerHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
					.registerReceiver(mFileUploadProgressRcv,
							new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_UPLOAD_PROGRESS_INTENT"));
		}
	}

	private void unbindFileUploadProgressReceiver() {
		if (mFileUploadProgressRcv != null) {
			mFileUploadProgressRcv.unregisterHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
					.unregisterReceiver(mFileUploadProgressRcv);
			mFileUploadProgressRcv = null;
		}
	}

	private void bindFileUploadedReceiver() {
		if (mFileUploadedRcv == null) {
			mFileUploadedRcv = new FileUploadedReceiver();
			mFileUploadedRcv.registerHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
					.registerReceiver(mFileUploadedRcv,
							new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_UPLOADED_INTENT"));
		}
	}

	private void unbindFileUploadedReceiver() {
		if (mFileUploadedRcv != null) {
			mFileUploadedRcv.unregisterHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
					.unregisterReceiver(mFileUploadedRcv);
			mFileUploadedRcv = null;
		}
	}

	private void bindFileUploadErrorReceiver() {
		if (mFileUploadErrorRcv == null) {
			mFileUploadErrorRcv = new FileUploadErrorReceiver();
			mFileUploadErrorRcv.registerHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
					.registerReceiver(mFileUploadErrorRcv,
							new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_UPLOAD_ERROR_INTENT"));
		}
	}

	private void unbindFileUploadErrorReceiver() {
		if (mFileUploadErrorRcv != null) {
			mFileUploadErrorRcv.unregisterHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
					.unregisterReceiver(mFileUploadErrorRcv);
			mFileUploadErrorRcv = null;
		}
	}

	private void bindDownloadProgressReceiver() {
		if (mDownloadProgressRcv == null) {
			mDownloadProgressRcv = new DownloadProgressReceiver();
			mDownloadProgressRcv.registerHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
					.registerReceiver(mDownloadProgressRcv,
							new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_DOWNLOAD_PROGRESS_INTENT"));
		}
	}

	private void unbindDownloadProgressReceiver() {
		if (mDownloadProgressRcv != null) {
			mDownloadProgressRcv.unregisterHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
					.unregisterReceiver(mDownloadProgressRcv);
			mDownloadProgressRcv = null;
		}
	}

	/**
	 * Registered with the local ordered manager; the high priority places this receiver early when
	 * that manager delivers an ordered broadcast.
	 */
	private void bindSnackbarMessageReceiver() {
		mSnackbarMessageRcv = new SnackBarMessageReceiver();
		mSnackbarMessageRcv.registerHandler(this);
		IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "fntn_snackbar_msg_intent");
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
				.registerReceiver(mSnackbarMessageRcv, filter);
	}

	private void unbindSnackbarMessageReceiver() {
		if (mSnackbarMessageRcv != null) {
			mSnackbarMessageRcv.unregisterHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
					.unregisterReceiver(mSnackbarMessageRcv);
			mSnackbarMessageRcv = null;
		}
	}

	private void bindDataSharedReceiver() {
		mShareDataReceiver = new ShareDataReceiver();
		mShareDataReceiver.registerHandler(this);
		IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "android.intent.action.SEND");
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		registerReceiver(mShareDataReceiver, filter);
	}

	private void unbindDataSharedReceiver() {
		if (mShareDataReceiver != null) {
			mShareDataReceiver.unregisterHandler(this);
			unregisterReceiver(mShareDataReceiver);
			mShareDataReceiver = null;
		}
	}

	/**
	 * Carries replies for user reports, which handleMinionResponse shows as a toast.
	 */
	private void bindMinionResponseReceiver() {
		mMinionResponseRcv = new MinionResponseReceiver();
		mMinionResponseRcv.registerHandler(this);
		IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MINION_INTENT");
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
				.registerReceiver(mMinionResponseRcv, filter);
	}

	private void unbindMinionResponseReceiver() {
		if (mMinionResponseRcv != null) {
			mMinionResponseRcv.unregisterHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
					.unregisterReceiver(mMinionResponseRcv);
			mMinionResponseRcv = null;
		}
	}

	/**
	 * Messages for other topics are ignored; matching ones are added through updateMessages with
	 * sent false, so they raise the new-message badge when the user is scrolled away.
	 */
	@Override
	public void handleMessage(CommMessage msg) {
		if (msg.getTopic().equals(mTopic)) {
			runOnUiThread(() -> updateMessages(msg, false));
		}
	}

	@Override
	public void handleMessageStatusChange(String topic, String oldId, String newId, boolean openMedia) {
		if (topic.equals(mTopic)) {
			runOnUiThread(() -> {
				// The row is updated before showMedia runs, so showMedia finds the current state
				// under newId.
				mAdapter.updateMessage(oldId, newId);
				if (openMedia) {
					showMedia(newId);
				}
			});
		}
	}

	@Override
	public void handleStatus(MqttUtils.ConnectionStatus status, String message) {
	}

	@Override
	public void handleTyping(String topic, String userId) {
	}

	private void updateTypingIndicator(String id) {
		mDrawerMembersAdapter.updateTyping(id, true);
		mAdapter.showTypingIndicator(true);
		int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();
		if (firstVisibleItemPosition < 1) {
			scrollToFirstPosition();
		}
	}

	/**
	 * Updates and deletions both only refresh the row by id; the adapter's updateMessage decides
	 * how a changed or deleted message is drawn.
	 */
	@Override
	public void handleMessageUpdated(String msgId, String topic) {
		if (topic.equals(mTopic)) {
			runOnUiThread(() -> mAdapter.updateMessage(msgId));
		}
	}

	@Override
	public void handleMessageDeleted(String msgId, String topic) {
		if (topic.equals(mTopic)) {
			runOnUiThread(() -> mAdapter.updateMessage(msgId));
		}
	}

	/**
	 * Progress is matched to a row by message id alone. The item animator is removed for the
	 * update and then replaced with a new default one.
	 */
	@Override
	public void handleFileUploadProgress(String msgId, int progress) {
		if (mRecyclerView != null && mAdapter != null) {
			runOnUiThread(() -> {
				mRecyclerView.setItemAnimator(null); // otherwise, change notifier makes flickering
				Log.i("download progress", "activity progress: " + progress);
				mAdapter.updateDownloadProgress(msgId, progress);
				mRecyclerView.setItemAnimator(new DefaultItemAnimator());
			});
		}
	}

	/**
	 * Swaps the row's id from oldId to newId once the upload reports completion.
	 */
	@Override
	public void handleFileUploaded(String topic, String oldId, String newId) {
		if (topic.equals(mTopic)) {
			runOnUiThread(() -> mAdapter.updateMessage(oldId, newId));
		}
	}

	@Override
	public void handleFileUploadError(String topic, String msgId) {
		if (topic.equals(mTopic)) {
			runOnUiThread(() -> mAdapter.updateMessage(msgId));
		}
	}

	/**
	 * Same flicker workaround as the upload progress, but only for the open topic and only once
	 * the list and adapter exist.
	 */
	@Override
	public void handleDownloadProgress(MessageType type, String topic, String id, int progress) {
		if (topic.equals(mTopic) && mRecyclerView != null && mAdapter != null) {
			runOnUiThread(() -> {
				mRecyclerView.setItemAnimator(null); // otherwise, change notifier makes flickering
				Log.i("download progress", "activity progress: " + progress);
				mAdapter.updateDownloadProgress(id, progress);
				mRecyclerView.setItemAnimator(new DefaultItemAnimator());

			});
		}
	}

	/**
	 * Shows the text as a short toast over the content view.
	 */
	@Override
	public void handleSnackbarMessage(String text) {
		Toaster.showToastShort(findViewById(android.R.id.content), text);
	}

	/**
	 * Stores the shared file as a message to get its id, then sends it. It is not added to the
	 * list here and no filename is passed to sendMediaMessage.
	 */
	@Override
	public void handleDataShared(String mediaPath, MessageType type) {
		MediaMessage mediaMessage = MediaUtils.getMediaMessage(mediaPath, type, mTopic, RealPathUtil.getFilenameFromPath(mediaPath));
		mediaMessage.setId(DbManager.getInstance().insertMessage(mediaMessage));
		MediaManager.getInstance().sendMediaMessage(mediaMessage, null);
	}

	/**
	 * Only a reply to a user report produces feedback; every other type is ignored.
	 */
	@Override
	public void handleMinionResponse(MessageType type) {
		switch (type) {
			case REPORT_USER:
				runOnUiThread(() -> Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_reported)));
				break;
			default:
				break;
		}
	}

	/**
	 * The input is cleared first, even when the text is empty; empty text sends nothing. The
	 * message is shown locally through onMessageSent before the connection check, so it appears in
	 * both the online and the offline case.
	 */
	void sendMqttTextMessage(String text) {
		mInputEt.setText("");
		if (text.length() > 0) {
			CommMessage message = CommMessageHelper.createNewTextMessage(text, mTopic);
			onMessageSent(message);

			// check connection
			if (ConnectionDetector.isConnected()) {
				ChatMessageManager.sendTextMessage(null, message);
			} else {
				// Offline, a token with status SIGNED and -1 is stored for the message, and the
				// user sees a no-connection error.
				DbManager.getInstance().insertMessageToken(new MessageToken(message.getId(), -1, MessageStatus.SIGNED));
				ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.NO_CONNECTION,
						MessageType.UNKNOWN);
				// After 5000 ms the adapter rechecks unsent messages; this runs on the new Timer's
				// thread, not the UI thread.
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						mAdapter.checkNotSentMessages();
					}
				}, 5000);
			}
		}
	}

	/**
	 * Online, the manager sends the pending message again; offline, only the error is shown and
	 * the message stays as it is.
	 */
	private void resendMessage(CommMessage message) {
		if (ConnectionDetector.isConnected()) {
			MyMessageManager.getInstance().sendPendingMessage(null, message);
		} else {
			ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.NO_CONNECTION,
					MessageType.UNKNOWN);
		}
	}

	/**
	 * Adds the message at the newer end. If position 0 is in view, or the user sent the message,
	 * the list scrolls there; otherwise the badge count goes up and the indicator slides in.
	 */
	void updateMessages(CommMessage message, boolean sent) {
		runOnUiThread(() -> {
			mAdapter.addNewerMessage(message);
			int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();
			// firstVisibleItemPosition is 0 when the newest row is in view and -1 when the list is
			// empty; both count as at the newest end.
			if ((firstVisibleItemPosition < 1) || sent) {
				scrollToFirstPosition();
			} else {
				mNewMsgCount++;
				setMsgBadge();
				showNewMessageIndicator();
			}
		});
	}

	/**
	 * 0 hides the badge, 1 to 99 shows the number, and from 100 upward shows the ninety_nine_plus
	 * string instead. For example, 37 shows "37" and 120 shows the capped text.
	 */
	void setMsgBadge() {
		if (mBadgeIv != null && mBadgeTv != null) {
			if (mNewMsgCount == 0) {
				mBadgeIv.setVisibility(View.GONE);
				mBadgeTv.setVisibility(View.GONE);
			} else {
				mBadgeIv.setVisibility(View.VISIBLE);
				mBadgeTv.setVisibility(View.VISIBLE);
				if (mNewMsgCount > 99) {
					mBadgeTv.setText(MyApplication.getContext().getString(R.string.ninety_nine_plus));
				} else {
					mBadgeTv.setText(String.valueOf(mNewMsgCount));
				}
			}
		}
	}

	private void updateAllMessages(String topic) {
		if (mTopic.equalsIgnoreCase(topic)) {
			mAdapter.updateMessages(DbManager.getInstance().getMessagesFromTopic(mTopic, 0));
			if (mLayoutManager.findFirstVisibleItemPosition() <= 1) {
				scrollToFirstPosition();
			}
		}
	}

	/**
	 * A null message is ignored; otherwise it is added with sent true, so the list always scrolls
	 * to the newest end.
	 */
	void onMessageSent(CommMessage message) {
		if (message != null) {
			updateMessages(message, true);
		}
	}

	/**
	 * Reaching the newest message hides the indicator; hideNewMessageIndicator does the rest.
	 */
	@Override
	public void onLatestMessageVisible() {
		hideNewMessageIndicator();
	}

	/**
	 * position comes from the attachment menu built by getMenuObjects. Without write-storage
	 * permission, Dexter asks for it and the action runs only if it is granted. With it, the
	 * action runs right away.
	 */
	@Override
	public void onMenuItemClick(View clickedView, int position) {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			Dexter.withContext(MyApplication.getContext())
					.withPermission(
							Manifest.permission.WRITE_EXTERNAL_STORAGE)
					.withListener(new PermissionListener() {
						@Override
						public void onPermissionGranted(PermissionGrantedResponse response) {
							// check other permission
							if (ContextCompat.checkSelfPermission(BaseMessagingActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
								// Read permission is requested with code 42, but startMenuAction
								// does not wait for the answer and runs immediately afterwards.
								ActivityCompat.requestPermissions(BaseMessagingActivity.this,
										new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
										42);
							}
							// open according picker view
							startMenuAction(position);
						}

						@Override
						public void onPermissionDenied(PermissionDeniedResponse response) {
							Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
						}

						@Override
						public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
							token.continuePermissionRequest();
						}
					}).check();
		} else {
			// check other permission
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
						42);
			}
			startMenuAction(position);
		}
	}

	/**
	 * Maps the menu position to its launcher; each launcher uses a request code that
	 * onActivityResult handles. Positions beyond 4 do nothing.
	 */
	private void startMenuAction(int position) {
		switch (position) {
			case 0:
				openImage();
				break;
			case 1:
				takeImageWithCamera();
				break;
			case 2:
				openVideo();
				break;
			case 3:
				makeVideoWithCamera();
				break;
			case 4:
				openFile();
				break;
			default:
				break;
		}
	}

	/**
	 * The file name is "uplink_" plus a two-digit year, month, day, hour, minute and second, with
	 * ".jpg" appended. The path is stored in MediaManager before the camera starts, because the
	 * result intent of request 2 does not carry it.
	 */
	private void takeImageWithCamera() {
		String timeStamp = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault()).format(new Date());
		String imageFileName = "uplink_" + timeStamp;
		String imagePath = MediaUtils.Storage.getStoragePath(MessageType.IMAGE, imageFileName + ".jpg");

		MediaManager.getInstance().setLastPictureTakenPath(imagePath);

		File photoFile = new File(imagePath);
		try {
			// An empty file and its folders are created so that FileProvider can hand out a URI
			// for it; an IOException is ignored and the launch goes ahead.
			if (!photoFile.exists()) {
				photoFile.getParentFile().mkdirs();
				photoFile.createNewFile();
			}
		} catch (IOException e) {
			// do nothing
		}

		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// If no app handles image capture, nothing is launched and the stored path stays unused.
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			// The authority is the package name plus ".provider". The camera app writes into this
			// URI, and the read grant flag lets it access the URI.
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
					MyApplication.getContext(), MyApplication.getContext().getApplicationContext().getPackageName() + ".provider", photoFile));
			startActivityForResult(takePictureIntent, 2);
		}
	}

	/**
	 * Same steps as takeImageWithCamera, with ".mp4", the video path setter and request code 4.
	 */
	private void makeVideoWithCamera() {
		String timeStamp = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault()).format(new Date());
		String videoFileName = "uplink_" + timeStamp;
		String videoPath = MediaUtils.Storage.getStoragePath(MessageType.VIDEO, (videoFileName + ".mp4"));

		MediaManager.getInstance().setLastVideoTakenPath(videoPath);

		File videoFile = new File(videoPath);
		try {
			if (!videoFile.exists()) {
				videoFile.getParentFile().mkdirs();
				videoFile.createNewFile();
			}
		} catch (IOException e) {
			// do nothing
		}

		Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		takeVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
			takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
					MyApplication.getContext(), MyApplication.getContext().getApplicationContext().getPackageName() + ".provider", videoFile));
			// A quality extra of 1 asks the capture app for high quality under the MediaStore
			// convention.
			takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			startActivityForResult(takeVideoIntent, 4);
		}
	}

	/**
	 * Opens the document picker for images with multiple selection allowed; the result comes back
	 * as request 1. openVideo and openFile do the same with their types and codes 3 and 6.
	 */
	private void openImage() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		startActivityForResult(intent, 1);
	}

	private void openVideo() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("video/*");
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		startActivityForResult(intent, 3);
	}

	private void openFile() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		startActivityForResult(intent, 6);
	}

	/**
	 * mMediaRequestData must be non-null; callers check mIsMediaIntentReceived first. The flag is
	 * cleared before sending and the list is set to null afterwards, so one selection is sent only
	 * once.
	 */
	protected void sendMediaFromIntent() {
		mIsMediaIntentReceived = false;
		for (MediaRequestData data : mMediaRequestData) {
			MediaMessage mediaMessage = MediaUtils.getMediaMessage(data.getFilePath(), data.getType(), mTopic, data.getFilename());
			// An entry for which MediaUtils builds no message, such as one whose file could not be
			// read, is skipped without an error.
			if (mediaMessage != null) {
				// The database assigns the id first, so the list row and the upload share that id,
				// and later progress and status events find the row.
				mediaMessage.setId(DbManager.getInstance().insertMessage(mediaMessage));
				onMessageSent(mediaMessage);
				MediaManager.getInstance().sendMediaMessage(mediaMessage, data.getFilename());
			}
		}
		mMediaRequestData = null;
	}

	/**
	 * Records from the microphone as AAC in an ADTS stream into the cache directory. The name has
	 * the same timestamp pattern as camera files with ".aac", and it is kept in mLastAudioFilename
	 * for the listener callbacks.
	 */
	private void startAudioRecording() {
		mAudioRecorder = AudioRecorder.getInstance();
		String timeStamp = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault()).format(new Date());
		mLastAudioFilename = "uplink_" + timeStamp + ".aac";
		File file = new File(getCacheDir(), mLastAudioFilename);
		mAudioRecorder.prepareRecord(MediaRecorder.AudioSource.MIC, MediaRecorder.OutputFormat.AAC_ADTS, MediaRecorder.AudioEncoder.AAC, file);
		mAudioRecorder.startRecord();
	}

	/**
	 * A no-op if recording never started.
	 */
	private void stopAudioRecording() {
		if (mAudioRecorder != null) {
			mAudioRecorder.stopRecord();
		}
	}

	/**
	 * Voice recordings are sent as FILE messages, going through the same insert, show and send
	 * order as picked media.
	 */
	private void sendAudioMessage(String path) {

		MediaMessage mediaMessage = MediaUtils.getMediaMessage(path, MessageType.FILE, mTopic, RealPathUtil.getFilenameFromPath(path));
		if (mediaMessage != null) {
			mediaMessage.setId(DbManager.getInstance().insertMessage(mediaMessage));
			onMessageSent(mediaMessage);
			MediaManager.getInstance().sendMediaMessage(mediaMessage, null);
		}
	}

	void initVoiceRecordView() {

	}

	/**
	 * The smooth scroll is posted so that it runs after the layout pass for any row just added.
	 * The counter and badge are reset right away, before the scroll finishes.
	 */
	void scrollToFirstPosition() {
		mScrollingToFirst = true;
		new Handler().post(() -> mLayoutManager.smoothScrollToPosition(mRecyclerView, null, 0));
		mNewMsgCount = 0;
		setMsgBadge();
	}

	/**
	 * The view must be laid out first; a width of 0 skips the animation. With a list 1080 px wide
	 * and an indicator 120 px wide, it slides from x 1210 (1080 + 120 + 10, off screen) to x 990
	 * (1080 − 90), leaving three quarters of the indicator visible.
	 */
	void showNewMessageIndicator() {
		if ((mRecyclerView.getWidth() > 0) && (mNewMessageIndicator.getWidth() > 0) && !mNewMessageIndicatorVisible) {
			mNewMessageIndicatorVisible = true;
			AnimationHelper.animateX(mNewMessageIndicator,
					mRecyclerView.getWidth() + mNewMessageIndicator.getWidth() + 10,
					mRecyclerView.getWidth() - (mNewMessageIndicator.getWidth() / 4.0f) * 3.0f, true);
		}
	}

	/**
	 * Runs the show animation in reverse, with the same width checks, and afterwards scrolls to
	 * the newest message if the list is not already there.
	 */
	void hideNewMessageIndicator() {
		if ((mRecyclerView.getWidth() > 0) && (mNewMessageIndicator.getWidth() > 0) && mNewMessageIndicatorVisible) {
			mNewMessageIndicatorVisible = false;
			AnimationHelper.animateX(mNewMessageIndicator,
					mRecyclerView.getWidth() - (mNewMessageIndicator.getWidth() / 4.0f) * 3.0f,
					mRecyclerView.getWidth() + mNewMessageIndicator.getWidth() + 10, false);
			if (mLayoutManager.findFirstVisibleItemPosition() > 0) {
				scrollToFirstPosition();
			}
		}
	}

	/**
	 * True when the framework's config_showNavigationBar resource exists and is true, and the
	 * device does not have both hardware back and home keys.
	 */
	boolean hasNavBar(Resources resources) {
		int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
		boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
		return (id > 0 && resources.getBoolean(id)) && !(hasBackKey && hasHomeKey);
	}

	/**
	 * Copies only messages with text; a missing message or one without text, such as a media
	 * message, leaves the clipboard unchanged.
	 */
	void copyToClipboard(String msgId) {
		CommMessage message = DbManager.getInstance().getMessage(msgId);
		if (message != null) {
			String content = message.getText();
			if (content != null) {
				ClipboardManager clipboard = (ClipboardManager) MyApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("uplink message", content);
				if (clipboard != null) {
					clipboard.setPrimaryClip(clip);
					Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.copied_to_clipboard));
				}
			}
		}
	}

	/**
	 * Looks the message up in the adapter, not in the database, so only loaded rows open. Each
	 * media type opens only if its local file exists and the download status allows it.
	 */
	private void showMedia(String msgId) {
		CommMessage message = mAdapter.getMessageWithId(msgId);

		if (message != null) {
			MediaMessage mediaMessage;
			switch (message.getType()) {
				case IMAGE:
					mediaMessage = (MediaMessage) message;
					if (MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(mediaMessage, false))) {
						// News, opinion and application groups show a single photo; every other
						// group type opens the swipeable media pager.
						switch (GroupsHelper.getGroupType(message.getTopic())) {
							case NEWS:
							case OPINION:
							case APPLICATION:
								Intent photoActivityIntent = new Intent(this, PhotoActivity.class);
								photoActivityIntent.putExtra("id", message.getId());
								photoActivityIntent.putExtra("media_src", mediaMessage.getMediaSrc());
								photoActivityIntent.putExtra("topic", message.getTopic());
								photoActivityIntent.putExtra("type", message.getType().getValue());
								startActivity(photoActivityIntent);
								break;
							default:
								// Any status other than the four listed, for example one still
								// downloading, shows the not-downloaded toast instead of opening.
								switch (mediaMessage.getDownloadStatus()) {
									case UPLOADING:
									case UPLOADED:
									case NOT_UPLOADED:
									case DOWNLOADED:
										Intent mediaPagerActivityIntent = new Intent(this, MediaPagerActivity.class);
										mediaPagerActivityIntent.putExtra("id", message.getId());
										mediaPagerActivityIntent.putExtra("media_src", mediaMessage.getMediaSrc());
										mediaPagerActivityIntent.putExtra("topic", message.getTopic());
										mediaPagerActivityIntent.putExtra("type", message.getType().getValue());
										startActivity(mediaPagerActivityIntent);
										break;
									default:
										Toaster.showToastShort(findViewById(android.R.id.content), MyApplication.getContext().getString(R.string.img_not_downloaded));
										break;
								}
								break;
						}
					} else {
						// The file is missing although the message says downloaded. The status
						// becomes TRANSMISSION_FAILED, it is saved, and a status change is
						// broadcast with the same old and new id and openMedia false, so the row
						// only refreshes.
						if (mediaMessage.getDownloadStatus() == MediaDownloadStatus.DOWNLOADED) {
							mediaMessage.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
							DbManager.getInstance().insertMessage(message);
							MessageBroadcaster.broadcastMessageStatusChanged(mTopic, msgId, msgId, false);
						}
					}
					break;
				case VIDEO:
					mediaMessage = (MediaMessage) message;
					if (MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(mediaMessage, false))) {
						switch (mediaMessage.getDownloadStatus()) {
							case DOWNLOADED:
							case UPLOADED:
							case NOT_UPLOADED:
							case UPLOADING:
								Intent videoActivityIntent = new Intent(this, VideoActivity.class);
								videoActivityIntent.putExtra("id", message.getId());
								videoActivityIntent.putExtra("media_src", mediaMessage.getMediaSrc());
								videoActivityIntent.putExtra("topic", message.getTopic());
								videoActivityIntent.putExtra("type", message.getType().getValue());
								startActivity(videoActivityIntent);
								break;
							default:
								Toaster.showToastShort(findViewById(android.R.id.content), MyApplication.getContext().getString(R.string.video_not_downloaded));
								break;
						}
					} else {
						if (mediaMessage.getDownloadStatus() == MediaDownloadStatus.DOWNLOADED) {
							mediaMessage.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
							DbManager.getInstance().insertMessage(message);
							MessageBroadcaster.broadcastMessageStatusChanged(mTopic, msgId, msgId, false);
						}

					}
					break;
				case FILE:
					mediaMessage = (MediaMessage) message;
					if (MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(mediaMessage, false))) {
						switch (mediaMessage.getDownloadStatus()) {
							case DOWNLOADED:
							case UPLOADED:
							case NOT_UPLOADED:
							case UPLOADING:
								// PDFs open in the app's own viewer when UiSettings allows it;
								// every other file goes to an external app through a FileProvider
								// URI with read access granted.
								String mimeType = DataUtils.getMimeType(mediaMessage.getMediaSrc());
								if (UiSettings.SHOW_PDF_IN_APP && mimeType.equalsIgnoreCase("application/pdf")) {
									// internal pdf viewer
									Intent pdfViewerActivityIntent = new Intent(this, ChatPdfActivity.class);
									pdfViewerActivityIntent.putExtra("id", message.getId());
									pdfViewerActivityIntent.putExtra("media_src", mediaMessage.getMediaSrc());
									pdfViewerActivityIntent.putExtra("topic", message.getTopic());
									startActivity(pdfViewerActivityIntent);
								} else {
									// open with according app
									Intent fileActivityIntent = new Intent(Intent.ACTION_VIEW);
									fileActivityIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

									Uri uri = FileProvider.getUriForFile(
											MyApplication.getContext(),
											MyApplication.getContext().getApplicationContext().getPackageName() + ".provider",
											new File(MediaUtils.Storage.getMediaMessageStoragePath(mediaMessage, false)));

									fileActivityIntent.setDataAndType(uri, "*/*");
									startActivity(fileActivityIntent);
								}
								break;
							default:
								Toaster.showToastShort(findViewById(android.R.id.content), MyApplication.getContext().getString(R.string.file_not_downloaded));
								break;
						}
					} else {
						if (mediaMessage.getDownloadStatus() == MediaDownloadStatus.DOWNLOADED) {
							mediaMessage.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
							DbManager.getInstance().insertMessage(message);
							MessageBroadcaster.broadcastMessageStatusChanged(mTopic, msgId, msgId, false);
						}
					}
					break;
				default:
					break;

			}
		}
	}

	/**
	 * A null id, or a user unknown to the local database, shows a toast instead of opening the
	 * profile.
	 */
	private void showUserProfile(String id) {
		if (id == null || DbManager.getInstance().getUser(id) == null) {
			Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
		} else {
			Intent intent = new Intent(this, UserProfileActivity.class);
			intent.putExtra("userId", id);
			startActivity(intent);
		}
	}

	/**
	 * The same local check as showUserProfile comes before sending the report for the open topic;
	 * the reply comes back through handleMinionResponse.
	 */
	private void reportUser(String id, UserCrime crime) {
		if (id == null || DbManager.getInstance().getUser(id) == null) {
			Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
		} else {
			MyMessageManager.getInstance().reportUser(null, id, mTopic, crime);
		}
	}

	/**
	 * Hands only the message id to the forward screen, which loads the message itself.
	 */
	private void forwardMessage(String id) {
		Intent forwardMessageActivityIntent = new Intent(this, ForwardMessageActivity.class);
		forwardMessageActivityIntent.putExtra("id", id);
		startActivity(forwardMessageActivityIntent);
	}

	private void saveMediaPublic(MediaMessage msg) {
		if (MediaUtils.fileExists(MediaUtils.getChatMessageGetUrl(msg.getMediaSrc(), msg.getTopic()))) {
			try {
				DataUtils.copyFile(MediaUtils.getChatMessageGetUrl(msg.getMediaSrc(), msg.getTopic()),
						MediaUtils.Storage.getMediaMessageStoragePath(msg, true));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Glide's disk cache is cleared on a background thread and its memory cache on the UI thread,
	 * as Glide requires. Then the message is marked DOWNLOADING, its local file is deleted, the
	 * message is saved and its row refreshed, and the download starts again. A null message does
	 * nothing.
	 */
	private void reloadMedia(final MediaMessage msg) {
		if (msg != null) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					Glide.get(MyApplication.getContext()).clearDiskCache(); // needs to be done on background thread

					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {
					super.onPostExecute(aVoid);
					Glide.get(MyApplication.getContext()).clearMemory(); // needs to be done on UI thread
					msg.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
					MediaUtils.Storage.deleteFileOrFolder(MediaUtils.Storage.getMediaMessageStoragePath(msg, false));
					DbManager.getInstance().insertMessage(msg);
					mAdapter.updateMessage(msg.getId());
					MediaManager.getInstance().downloadChatMedia(msg.getMediaSrc(), msg.getId(),
							msg.getTopic(), true);
				}
			}.execute();
		}
	}

	@Override
	public void onMenuItemLongClick(View clickedView, int position) {
		// do nothing
	}

	/**
	 * True when any done mark belongs to the current user; an empty list gives false.
	 */
	private boolean isSelfMarked(List<DoneMark> marks) {
		for (DoneMark mark : marks) {
			if (MyUserManager.getInstance().isMyUserId(mark.getUserId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The mentions list uses a wrap-content layout manager and calls handler when a user is
	 * chosen.
	 */
	public void initUserMentionsView(List<User> users, UserClickedListener handler) {
		mUserMentionsAdapter = new UserMentionsAdapter(users, handler);
		mUserMentionsRv = findViewById(R.id.messenger_mentions_members);
		mUserMentionsRv.setLayoutManager(new WrapContentLinearLayoutManager(MyApplication.getContext()));
		mUserMentionsRv.setAdapter(mUserMentionsAdapter);
	}

	/**
	 * Called from the Timer thread by the typing task, so implementations must not touch views
	 * directly.
	 */
	protected abstract void sendTyping();

	/**
	 * The same logic as onTypingChanged. Text present records the time and, on the first
	 * keystroke, schedules the task at once and then every 2500 ms; text gone stops typing and
	 * cancels the task.
	 */
	protected synchronized void check(boolean currentTextExisting) {
		if (currentTextExisting) {
			mTypingTimestamp = System.currentTimeMillis();
			if (!mTyping) {
				mTyping = true;
				if (mTypingTimerTask == null) {
					mTypingTimerTask = new TimerTask() {
						public void run() {
							if (mTyping) {
								// Example: text changes at 0 and 1000 ms. The task runs at 0 and
								// sends; at 2500 the gap is 1500, below 2500, so it sends; at 5000
								// the gap is 4000, so it calls onTypingChanged(false), which
								// cancels the task.
								if (System.currentTimeMillis() - mTypingTimestamp < TYPING_CHECKER_TIMER_INTERVAL) {
									sendTyping();
								} else {
									onTypingChanged(false);
								}
							} else {
								onTypingChanged(false);
							}
						}
					};
				}
				// Before onResume or after onPause the timer is null, so nothing is scheduled
				// although mTyping becomes true.
				if (mTypingTimer != null) {
					mTypingTimer.schedule(mTypingTimerTask, 0, TYPING_CHECKER_TIMER_INTERVAL);
				}
			}

		} else if (mTyping) {
			mTyping = false;
			if (mTypingTimerTask != null) {
				mTypingTimerTask.cancel();
				mTypingTimerTask = null;
			}
		}
	}

	/**
	 * Each clickable media view carries its message id as the tag R.string.tag_msg_id; the click
	 * opens it through showMedia.
	 */
	public class MediaClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			String id = (String) v.getTag(R.string.tag_msg_id);
			showMedia(id);
		}
	}

	protected class OnForwardClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			String msgId = (String) v.getTag(R.string.tag_msg_id);
			CommMessage message = DbManager.getInstance().getMessage(msgId);
			if (message != null) {
				// The stored timestamp is divided by 1000 to get milliseconds. A message still
				// PENDING more than 5000 ms after that time is resent instead of forwarded; at
				// 3000 ms it would be forwarded.
				if (message.getStatus() == MessageStatus.PENDING && ((message.getTimestamp() / 1000L) + 5000) < System.currentTimeMillis()) {
					// not received in > 5000ms
					resendMessage(message);
				} else {
					Intent forwardMessageActivityIntent = new Intent(BaseMessagingActivity.this, ForwardMessageActivity.class);
					forwardMessageActivityIntent.putExtra("id", msgId);
					startActivity(forwardMessageActivityIntent);
				}
			}
		}
	}

	/**
	 * Decides the offered options from the message status, its type, whether done marks are
	 * enabled and whether the sender is the current user; a message missing from the database gets
	 * no dialog.
	 */
	@Override
	public void onLongClickedOnMessage(final String msgId, final String senderId) {
		final CommMessage message = DbManager.getInstance().getMessage(msgId);
		if (message != null) {
			boolean doForward = false;
			boolean doCopy = false;
			boolean doReload = false;
			boolean doResend = false;
			boolean doMarkDone = false;
			boolean doUnmark = false;
			boolean doShowProfile = false;
			boolean doReportInappropriate = false;
			boolean doReportSpam = false;

			// A pending message gets only resend and copy; it cannot be forwarded, marked or
			// reported until sent.
			if (message.getStatus() == MessageStatus.PENDING) {
				doResend = true;
				doCopy = true;
			} else {
				// add options depending on type
				if (message.getType() == MessageType.TEXT) {
					doCopy = true;
				} else {
					doReload = true;
				}

				if (MyUserManager.getInstance().areDoneMarksEnabled()) {
					if (isSelfMarked(message.getDoneMarks())) {
						doUnmark = true;
					} else {
						doMarkDone = true;
					}
				}

				// Forwarding is offered for every sent message; the profile and both reports only
				// for messages from other users.
				doForward = true;
				if (!MyUserManager.getInstance().isMyUserId(senderId)) {
					doShowProfile = true;
					doReportInappropriate = true;
					doReportSpam = true;
				}
			}

			// The string array lists all eleven options in this fixed order: forward, save media,
			// delete, copy, resend, reload, mark done, unmark, profile, report inappropriate,
			// report spam. A mutable copy lets entries be removed.
			final List<String> list = new LinkedList<>(Arrays.asList(getResources().getStringArray(R.array.clicked_on_message_item)));

			int count = 0;
			final int forwardPos;
			final int saveMediaPos;
			final int deletePos;
			final int copyPos;
			final int resendPos;
			final int reloadPos;
			final int markDonePos;
			final int unmarkPos;
			final int profilePos;
			final int reportInappropriatePos;
			final int reportSpamPos;

			// Kept options sit at indexes 0 to count − 1, so removing at count always drops the
			// current option's entry. For a pending message the result is [copy, resend], with
			// copyPos 0 and resendPos 1.
			if (doForward) {
				forwardPos = count;
				count++;
			} else {
				forwardPos = -1;
				list.remove(0);
			}
			// saving media and deleting are never offered
			saveMediaPos = -1;
			// These two removals drop the save and delete entries without advancing count.
			list.remove(count);
			deletePos = -1;
			list.remove(count);
			if (doCopy) {
				copyPos = count;
				count++;
			} else {
				copyPos = -1;
				list.remove(count);
			}
			if (doResend) {
				resendPos = count;
				count++;
			} else {
				resendPos = -1;
				list.remove(count);
			}
			if (doReload) {
				reloadPos = count;
				count++;
			} else {
				reloadPos = -1;
				list.remove(count);
			}
			if (doMarkDone) {
				markDonePos = count;
				count++;
			} else {
				markDonePos = -1;
				list.remove(count);
			}
			if (doUnmark) {
				unmarkPos = count;
				count++;
			} else {
				unmarkPos = -1;
				list.remove(count);
			}
			if (doShowProfile) {
				profilePos = count;
				count++;
			} else {
				profilePos = -1;
				list.remove(count);
			}
			if (doReportInappropriate) {
				reportInappropriatePos = count;
				count++;
			} else {
				reportInappropriatePos = -1;
				list.remove(count);
			}
			// Spam is the last option, so count is not advanced; its entry sits at the index count
			// already has.
			if (doReportSpam) {
				reportSpamPos = count;
			} else {
				reportSpamPos = -1;
				list.remove(count);
			}

			// No dialog is shown when count is 0; MessageOptionsListener receives every position,
			// with -1 for options not offered.
			if (count > 0) {
				new MaterialDialog.Builder(this)
						.title(R.string.clicked_on_message_title)
						.items(list)
						.itemsCallback(new MessageOptionsListener(this, forwardPos, msgId, saveMediaPos, message, deletePos,
								copyPos, resendPos, reloadPos, markDonePos, unmarkPos, profilePos, senderId,
								reportInappropriatePos, reportSpamPos))
						.show();

			}
		}
	}

	/**
	 * The pick from the long-press options dialog, which MessageOptionsListener hands on with the
	 * dialog positions of the options that onLongClickedOnMessage offered.
	 */
	void handleLongClickedOnMessageSelection(int forwardPos, String msgId, int saveMediaPos, CommMessage message,
			int deletePos, int copyPos, int resendPos, int reloadPos, int markDonePos, int unmarkPos, int profilePos,
			String senderId, int reportInappropriatePos, int reportSpamPos, MaterialDialog dialog, View view,
			int which, CharSequence text) {
		// A dialog index is never negative, so a branch whose position is -1 never matches and
		// only the offered options can run.
		if (which == forwardPos) {
			forwardMessage(msgId);
		} else if (which == saveMediaPos) {
			saveMediaPublic((MediaMessage) message);
		} else if (which == deletePos) {
			ChatMessageManager.deleteMessage(msgId);
		} else if (which == copyPos) {
			copyToClipboard(msgId);
		} else if (which == resendPos) {
			resendMessage(message);
		} else if (which == reloadPos) {
			reloadMedia((MediaMessage) message);
		} else if (which == markDonePos) {
			ChatMessageManager.updateCommMessage(null, mTopic, msgId, null, true);
		} else if (which == unmarkPos) {
			ChatMessageManager.updateCommMessage(null, mTopic, msgId, null, false);
		} else if (which == profilePos) {
			showUserProfile(senderId);
		} else if (which == reportInappropriatePos) {
			reportUser(senderId, UserCrime.INAPPROPRIATE);
		} else if (which == reportSpamPos) {
			reportUser(senderId, UserCrime.SPAM);
		}
	}

	/**
	 * Links the button to the view, sets the cancel bounds and sounds, and routes the record
	 * events to the recording, cancelling and sending methods above.
	 */
	private void enableRecordView(final RecordView recordView, final RecordButton recordButton) {
		recordButton.setRecordView(recordView);
		// cancel bounds: distance between the slide to cancel text and the timer
		recordView.setCancelBounds(8);
		recordView.setSmallMicColor(Color.parseColor("#c2185b"));
		// prevent recording under one second
		recordView.setLessThanSecondAllowed(false);
		recordView.setSlideToCancelText("Slide To Cancel");
		recordView.setCustomSounds(R.raw.record_start, R.raw.record_finished, 0);

		recordView.setOnRecordListener(new OnRecordListener() {
			@Override
			public void onStart() {
				Log.d("RecordView", "onStart");

				startAudioRecording();
			}

			@Override
			public void onCancel() {
				Log.d("RecordView", "onCancel");
				stopAudioRecording();
				if (mLastAudioFilename != null) {
					new File(getCacheDir(), mLastAudioFilename).delete();
					mLastAudioFilename = null;
				}
			}

			@Override
			public void onFinish(long recordTime, boolean limitReached) {
				// Stops the recorder, then moves the cache file to media storage under a new
				// timestamped name and sends it. If the move fails, the error is shown and nothing
				// is sent.
				String time = getHumanTimeText(recordTime);
				Log.d("RecordView", "onFinish");

				Log.d("RecordView", "Time Spent Recording " + time);

				stopAudioRecording();
				String timeStamp = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault()).format(new Date());
				File fromFile = new File(getCacheDir(), mLastAudioFilename);
				File toFile = new File(MediaUtils.Storage.getStoragePath(MessageType.FILE, "uplink_" + timeStamp + ".aac"));
				try {
					FileUtils.moveFile(fromFile, toFile);
					sendAudioMessage(toFile.getAbsolutePath());
				} catch (IOException e) {
					e.printStackTrace();
					ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.UNKNOWN_ERROR, MessageType.FILE);
				}
			}

			@Override
			public void onLessThanSecond() {
				Log.d("RecordView", "onLessThanSecond");
				// With less-than-a-second recordings disallowed, short recordings end here instead
				// of in onFinish. The file is deleted, and the name is cleared.
				stopAudioRecording();
				if (mLastAudioFilename != null) {
					new File(getCacheDir(), mLastAudioFilename).delete();
					mLastAudioFilename = null;
				}
			}
		});

		recordView.setOnBasketAnimationEndListener(new OnBasketAnimationEnd() {
			@Override
			public void onAnimationEnd() {
				Log.d("RecordView", "Basket Animation Finished");
			}
		});
	}

	/**
	 * Formats a duration as minutes and seconds: 125000 ms gives 2 minutes and 125 − 120 = 5
	 * seconds, so "02:05". A duration of 60 minutes or more shows the total minutes, for example
	 * "75:00".
	 */
	private String getHumanTimeText(long milliseconds) {
		return String.format(Locale.ENGLISH, "%02d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(milliseconds),
				TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
	}

	/**
	 * index is the list position to label. The date label is shown for positions above 0 unless
	 * the index is the last item and the last item is fully visible. The label text changes only
	 * when the message falls on a different date than the one shown.
	 */
	protected void checkSection(int index) {
		if (index > 0 && (index != (mAdapter.getItemCount() - 1) || mLayoutManager.findLastVisibleItemPosition() != mLayoutManager.findLastCompletelyVisibleItemPosition())) {
			new Handler().post(() -> mSectionTv.setVisibility(View.VISIBLE));
		} else {
			new Handler().post(() -> mSectionTv.setVisibility(View.GONE));
		}
		if (index != mLastVisibleItem) {
			mLastVisibleItem = index;
			CommMessage message = mAdapter.getItemAt(mLastVisibleItem);
			if (message != null) {
				if (!DateHelper.isSameDate(message.getTimestamp(), mLastSectionTimestamp)) {
					mLastSectionTimestamp = message.getTimestamp();
					new Handler().post(() -> mSectionTv.setText(DateHelper.getRelativeDateString(mLastSectionTimestamp)));
				}
				// The adapter is told about every new index with a message, even when the date
				// text stays the same.
				mAdapter.onSectionHeaderChanged(mLastVisibleItem, mLayoutManager.findFirstVisibleItemPosition());
			}
		}
	}
	// region typing
	protected synchronized void onTypingChanged(boolean currentTextExisting) {
		// Text present refreshes the timestamp; only the change from not typing to typing
		// schedules the repeating task, so continued typing just moves the timestamp that the task
		// compares against.
		if (currentTextExisting) {
			mTypingTimestamp = System.currentTimeMillis();
			if (!mTyping) {
				mTyping = true;
				if (mTypingTimerTask == null) {
					mTypingTimerTask = new TimerTask() {
						public void run() {
							if (mTyping) {
								if (System.currentTimeMillis() - mTypingTimestamp < TYPING_CHECKER_TIMER_INTERVAL) {
									sendTyping();
								} else {
									onTypingChanged(false);
								}
							} else {
								onTypingChanged(false);
							}
						}
					};
				}
				if (mTypingTimer != null) {
					mTypingTimer.schedule(mTypingTimerTask, 0, TYPING_CHECKER_TIMER_INTERVAL);
				}
			}

		} else if (mTyping) {
			// Clearing mTyping and cancelling the task ends typing notices. When the task calls
			// this from its own run, it cancels itself.
			mTyping = false;
			if (mTypingTimerTask != null) {
				mTypingTimerTask.cancel();
				mTypingTimerTask = null;
			}
		}
	}
	// endregion

	enum DrawerState {
		/**
		 * Visibility states for the right drawer, kept in mRightDrawerState.
		 */
		INIT, INVISIBLE, VISIBLE
	}


}

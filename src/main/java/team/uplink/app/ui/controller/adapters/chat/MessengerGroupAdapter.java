package team.uplink.app.ui.controller.adapters.chat;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;
import team.uplink.app.mqtt.objects.messages.communication.TypingChatMessage;
import team.uplink.app.ui.objects.listener.LatestMessageVisibleListener;

public abstract class MessengerGroupAdapter extends BaseMessengerAdapter implements View.OnLongClickListener {
    private int mUnreadCount;
    private boolean mShowUserHeader;
    private Timer mTypingTimer;
    private long mLastTypingTimestamp;
    private TimerTask mTypingTimerTask;

    MessengerGroupAdapter(List<CommMessage> messages,
                          LatestMessageVisibleListener latestMessageVisibleListener,
                          View.OnClickListener onMediaClickListener,
                          LongClickedOnMessageListener longClickedOnMessageListener,
                          View.OnClickListener onForwardClickListener,
                          int unreadCount, boolean showUserHeader) {
        super(messages, latestMessageVisibleListener, onMediaClickListener, longClickedOnMessageListener,
                onForwardClickListener);
        this.mUnreadCount = unreadCount;
        this.mShowUserHeader = showUserHeader;
        this.mTypingTimer = new Timer();
    }

    @Override
    protected void setTextSelfView(TextSelfViewHolder holder, int position, TextMessage message) {
        setBaseSelfInfo(holder, position, message);
        setMessageTv(holder, message, TIME_SELF_SEPARATOR);
        setRichLinkPreview(position, mMessages.get(position).getText(), holder);
    }

    @Override
    protected void setTextOtherWithHeaderView(TextOtherWithHeaderViewHolder holder, int position,
                                              TextMessage message) {
        setBaseOtherInfo(holder, position, message);
        setMessageTv(holder, message, TIME_OTHER_SEPARATOR);
        setRichLinkPreview(position, mMessages.get(position).getText(), holder);
    }

    @Override
    protected void setImageSelfView(ImageSelfViewHolder holder, int position, MediaMessage message) {
        setBaseSelfInfo(holder, position, message);

        switch (message.getStatus()) {
            case PENDING:
            case SIGNED:
                GlideApp.with(MyApplication.getContext())
                        .load(message.getMediaSrc())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);

                switch (message.getDownloadStatus()) {
                    case NOT_UPLOADED:
                    case UPLOADING:
                    case UPLOADED:
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                        break;
                    case TRANSMISSION_FAILED:
                        // User can start upload by clicking on the arrow
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                        holder.mDownloadView.setTag(message.getId());
                        holder.mDownloadView.setClickable(true);
                        holder.mDownloadView.setOnClickListener(view -> setMediaUploading((String) view.getTag()));
                        break;
                }

                break;
            case SEALED:
                GlideApp.with(MyApplication.getContext())
                        .load(message.getMediaSrc())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);

                setDownloadVisibility(holder, View.GONE, View.GONE);
                break;
            case DELIVERED:
                switch (message.getDownloadStatus()) {
                    case NOT_DOWNLOADED:
                        // Only autodownload if permission is granted and download is set to automatic
                        if (PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                                .getBoolean(MyApplication.getContext().getString(R.string.prefs_image_download_automatically), true)
                                && ContextCompat.checkSelfPermission(MyApplication.getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                            message.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                            GlideApp.with(MyApplication.getContext())
                                    .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .into(holder.mImageView);
                            holder.mProgressBar.setIndeterminate(false);
                            setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                            MediaManager.getInstance().downloadChatMedia(message.getMediaSrc(), message.getId(),
                                    message.getTopic(), false);
                        }
                        // No permission granted or settings are set to keep downloads manual, show arrow to download
                        else {
                            // Show placeholder
                            message.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                            GlideApp.with(MyApplication.getContext())
                                    .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .into(holder.mImageView);

                            setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                            holder.mDownloadView.setTag(message.getId());
                            holder.mDownloadView.setClickable(true);
                            holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                        }
                        break;
                    case TRANSMISSION_FAILED:
                        // Show placeholder
                        GlideApp.with(MyApplication.getContext())
                                .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mImageView);

                        setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                        holder.mDownloadView.setTag(message.getId());
                        holder.mDownloadView.setClickable(true);
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                        holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                        break;
                    case DOWNLOADING:
                        // Show placeholder
                        GlideApp.with(MyApplication.getContext())
                                .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mImageView);

                        setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                        holder.mProgressBar.setIndeterminate(false);
                        holder.mProgressBar.setProgress(message.getDownloadProgress());
                        break;
                    case DOWNLOADED:
                        setDownloadVisibility(holder, View.GONE, View.GONE);
                        GlideApp.with(MyApplication.getContext())
                                .load(MediaUtils.Storage.getMediaMessageStoragePath(message, false))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(holder.mImageView);
                        break;
                }

                break;
        }

        setImageLayout(holder.mImageLayout, message);
        holder.mImageLayout.setOnLongClickListener(this);
    }

    @Override
    protected void setImageOtherView(ImageOtherViewHolder holder, int position, MediaMessage message) {
        setBaseOtherInfo(holder, position, message);
        setImageLayout(holder.mImageLayout, message);
        holder.mImageLayout.setOnLongClickListener(this);

        switch (message.getDownloadStatus()) {
            case NOT_DOWNLOADED:
                // Only autodownload if permission is granted and download is set to automatic
                if (PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                        .getBoolean(MyApplication.getContext().getString(R.string.prefs_image_download_automatically), true)
                        && ContextCompat.checkSelfPermission(MyApplication.getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                    message.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                    setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                    holder.mProgressBar.setProgress(message.getDownloadProgress());
                    GlideApp.with(MyApplication.getContext())
                            .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(holder.mImageView);
                    MediaManager.getInstance().downloadChatMedia(message.getMediaSrc(), message.getId(),
                            message.getTopic(), false);
                }
                // No permission granted or settings are set to keep downloads manual, show arrow to download
                else {
                    // Show placeholder
                    message.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                    GlideApp.with(MyApplication.getContext())
                            .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(holder.mImageView);

                    setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                    holder.mDownloadView.setTag(message.getId());
                    holder.mDownloadView.setClickable(true);
                    holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                }
                break;
            case TRANSMISSION_FAILED:
                // Show placeholder
                GlideApp.with(MyApplication.getContext())
                        .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);

                setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                holder.mDownloadView.setTag(message.getId());
                holder.mDownloadView.setClickable(true);
                holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                break;
            case DOWNLOADING:
                setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                holder.mProgressBar.setProgress(message.getDownloadProgress());
                GlideApp.with(MyApplication.getContext())
                        .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                break;
            case DOWNLOADED:
                setDownloadVisibility(holder, View.GONE, View.GONE);
                GlideApp.with(MyApplication.getContext())
                        .load(MediaUtils.Storage.getMediaMessageStoragePath(message, false))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(holder.mImageView);
                break;
        }
    }

    @Override
    protected void setVideoSelfView(VideoSelfViewHolder holder, int position, MediaMessage message) {
        setBaseSelfInfo(holder, position, message);

        switch (message.getStatus()) {
            case PENDING:
            case SIGNED:
                GlideApp.with(MyApplication.getContext())
                        .load(message.getMediaSrc())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);

                switch (message.getDownloadStatus()) {
                    case NOT_UPLOADED:
                    case UPLOADING:
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                        break;
                    case UPLOADED:
                        setDownloadVisibility(holder, View.VISIBLE, View.VISIBLE);
                        holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow);
                        holder.mDownloadView.setClickable(false);
                        break;
                    case TRANSMISSION_FAILED:
                        // User can start upload by clicking on the arrow
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                        holder.mDownloadView.setTag(message.getId());
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_upload);
                        holder.mDownloadView.setClickable(true);
                        holder.mDownloadView.setOnClickListener(view -> setMediaUploading((String) view.getTag()));
                        break;
                }

                break;
            case SEALED:
                GlideApp.with(MyApplication.getContext())
                        .load(message.getMediaSrc())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);

                setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow);
                holder.mDownloadView.setClickable(false);
                break;
            case DELIVERED:
                switch (message.getDownloadStatus()) {
                    case NOT_DOWNLOADED:
                    case TRANSMISSION_FAILED:
                        // Show placeholder
                        GlideApp.with(MyApplication.getContext())
                                .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mImageView);

                        setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                        holder.mDownloadView.setTag(message.getId());
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                        holder.mDownloadView.setClickable(true);
                        holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                        break;
                    case DOWNLOADING:
                        // Show placeholder
                        GlideApp.with(MyApplication.getContext())
                                .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mImageView);

                        setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                        holder.mProgressBar.setIndeterminate(false);
                        holder.mProgressBar.setProgress(message.getDownloadProgress());
                        holder.mDownloadView.setClickable(false);
                        break;
                    case DOWNLOADED:
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                        holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow);
                        holder.mDownloadView.setClickable(false);
                        GlideApp.with(MyApplication.getContext())
                                .load(MediaUtils.Storage.getMediaMessageStoragePath(message, false))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(holder.mImageView);
                        break;
                }

                break;
        }

        setImageLayout(holder.mImageLayout, message);
        holder.mImageLayout.setOnLongClickListener(this);
    }

    @Override
    protected void setVideoOtherView(VideoOtherViewHolder holder, int position, MediaMessage message) {
        setBaseOtherInfo(holder, position, message);
        setImageLayout(holder.mImageLayout, message);
        holder.mImageLayout.setOnLongClickListener(this);

        switch (message.getDownloadStatus()) {
            case NOT_DOWNLOADED:
            case TRANSMISSION_FAILED:
                // Show placeholder
                GlideApp.with(MyApplication.getContext())
                        .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);

                setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                holder.mDownloadView.setTag(message.getId());
                holder.mDownloadView.setClickable(true);
                holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                break;
            case DOWNLOADING:
                setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                holder.mProgressBar.setProgress(message.getDownloadProgress());
                GlideApp.with(MyApplication.getContext())
                        .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                break;
            case DOWNLOADED:
                setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow);
                holder.mDownloadView.setClickable(false);
                GlideApp.with(MyApplication.getContext())
                        .load(MediaUtils.Storage.getMediaMessageStoragePath(message, false))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(holder.mImageView);
                break;
        }
    }

    @Override
    protected void setFileSelfView(FileSelfViewHolder holder, int position, MediaMessage message) {
        setBaseSelfInfo(holder, position, message);
        holder.mTextTv.setText(message.getMediaSrc());

        switch (message.getStatus()) {
            case PENDING:
            case SIGNED:
                setFileImage(holder.mImageView, message.getMediaSrc());
                switch (message.getDownloadStatus()) {
                    case NOT_UPLOADED:
                    case UPLOADING:
                    case UPLOADED:
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                        break;
                    case TRANSMISSION_FAILED:
                        // User can start upload by clicking on the arrow
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_upload);
                        holder.mDownloadView.setTag(message.getId());
                        holder.mDownloadView.setClickable(true);
                        holder.mDownloadView.setOnClickListener(view -> setMediaUploading((String) view.getTag()));
                        break;
                }

                break;
            case SEALED:
                setFileImage(holder.mImageView, message.getMediaSrc());
                setDownloadVisibility(holder, View.GONE, View.GONE);
                break;
            case DELIVERED:
                switch (message.getDownloadStatus()) {
                    case TRANSMISSION_FAILED:
                    case NOT_DOWNLOADED:
                        // Show placeholder
                        setFileImage(holder.mImageView,
                                MediaUtils.getChatMessageGetUrl(message.getMediaSrc(), message.getTopic()));
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                        holder.mDownloadView.setTag(message.getId());
                        holder.mDownloadView.setClickable(true);
                        holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                        break;
                    case DOWNLOADING:
                        // Show placeholder
                        setFileImage(holder.mImageView,
                                MediaUtils.getChatMessageGetUrl(message.getMediaSrc(), message.getTopic()));
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                        holder.mProgressBar.setIndeterminate(false);
                        holder.mProgressBar.setProgress(message.getDownloadProgress());
                        break;
                    case DOWNLOADED:
                        setDownloadVisibility(holder, View.GONE, View.GONE);
                        setFileImage(holder.mImageView, MediaUtils.Storage.getMediaMessageStoragePath(message, false));
                        break;
                }

                break;
        }

        setImageLayout(holder.mImageLayout, message);
        holder.mImageLayout.setOnLongClickListener(this);
    }

    @Override
    protected void setFileOtherView(FileOtherViewHolder holder, int position, MediaMessage message) {
        setBaseOtherInfo(holder, position, message);
        setImageLayout(holder.mImageLayout, message);
        holder.mImageLayout.setOnLongClickListener(this);
        holder.mTextTv.setText(message.getMediaSrc());

        switch (message.getDownloadStatus()) {
            case TRANSMISSION_FAILED:
            case NOT_DOWNLOADED:
                // Show placeholder
                setFileImage(holder.mImageView,
                        MediaUtils.getChatMessageGetUrl(message.getMediaSrc(), message.getTopic()));
                setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                holder.mDownloadView.setTag(message.getId());
                holder.mDownloadView.setClickable(true);
                holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                break;
            case DOWNLOADING:
                // Show placeholder
                setFileImage(holder.mImageView,
                        MediaUtils.getChatMessageGetUrl(message.getMediaSrc(), message.getTopic()));
                setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                holder.mProgressBar.setProgress(message.getDownloadProgress());
                break;
            case DOWNLOADED:
                setDownloadVisibility(holder, View.GONE, View.GONE);
                setFileImage(holder.mImageView, MediaUtils.Storage.getMediaMessageStoragePath(message, false));
                break;
        }
    }

    @Override
    protected void setAudioSelfView(AudioSelfViewHolder holder, int position, MediaMessage message) {
        setBaseSelfInfo(holder, position, message);

        switch (message.getStatus()) {
            case PENDING:
            case SIGNED:
                holder.mAudioView.setVisibility(View.GONE);

                switch (message.getDownloadStatus()) {
                    case NOT_UPLOADED:
                    case UPLOADING:
                    case UPLOADED:
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                        break;
                    case TRANSMISSION_FAILED:
                        // User can start upload by clicking on the arrow
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_upload);
                        holder.mDownloadView.setTag(message.getId());
                        holder.mDownloadView.setClickable(true);
                        holder.mDownloadView.setOnClickListener(view -> setMediaUploading((String) view.getTag()));
                        break;
                }

                break;
            case SEALED:
                setDownloadVisibility(holder, View.GONE, View.GONE);
                holder.mAudioView.setVisibility(View.GONE);

                break;
            case DELIVERED:
                switch (message.getDownloadStatus()) {
                    case TRANSMISSION_FAILED:
                    case NOT_DOWNLOADED:
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                        holder.mDownloadView.setTag(message.getId());
                        holder.mDownloadView.setClickable(true);
                        holder.mAudioView.setVisibility(View.GONE);
                        holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                        break;
                    case DOWNLOADING:
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                        holder.mProgressBar.setIndeterminate(false);
                        holder.mProgressBar.setProgress(message.getDownloadProgress());
                        holder.mAudioView.setVisibility(View.GONE);
                        break;
                    case DOWNLOADED:
                        setDownloadVisibility(holder, View.GONE, View.GONE);
                        holder.mAudioView.setAudio(MediaUtils.Storage.getMediaMessageStoragePath(message, false));
                        holder.mAudioView.setVisibility(View.VISIBLE);
                        break;
                }

                break;
        }
    }

    @Override
    protected void setAudioOtherView(AudioOtherViewHolder holder, int position, MediaMessage message) {
        setBaseOtherInfo(holder, position, message);

        switch (message.getDownloadStatus()) {
            case TRANSMISSION_FAILED:
            case NOT_DOWNLOADED:
                setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                holder.mDownloadView.setTag(message.getId());
                holder.mDownloadView.setClickable(true);
                holder.mAudioView.setVisibility(View.GONE);
                holder.mDownloadView.setOnClickListener(view -> setMediaDownloading((String) view.getTag()));
                break;
            case DOWNLOADING:
                setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                holder.mProgressBar.setProgress(message.getDownloadProgress());
                holder.mAudioView.setVisibility(View.GONE);
                break;
            case DOWNLOADED:
                setDownloadVisibility(holder, View.GONE, View.GONE);
                holder.mAudioView.setAudio(MediaUtils.Storage.getMediaMessageStoragePath(message, false));
                holder.mAudioView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void setTextAdminView(TextAdminViewHolder holder, int position, String text) {
        if (position == (typingVisible() ? mUnreadCount + 1 : mUnreadCount)) {
            holder.mUnreadView.setVisibility(View.VISIBLE);
        } else {
            holder.mUnreadView.setVisibility(View.GONE);
        }

        holder.mMessageTv.setText(text);
    }

    private void setBaseSelfInfo(BaseViewHolder holder, int position, CommMessage message) {
        setBaseInfo(holder, position, message);
        setStatusIndicator(message, holder.mStatusIndicatorIv);
        setMessageHeaderView(false, setForwardedFrom(mMessages.get(position).getForwardedFrom(), holder), holder);
        setForwardView(mMessages.get(position), holder, true);
    }

    private void setBaseOtherInfo(BaseViewHolder holder, int position, CommMessage message) {
        setBaseInfo(holder, position, message);
        setMessageHeaderView(mShowUserHeader && setUserView(position, holder),
                setForwardedFrom(mMessages.get(position).getForwardedFrom(), holder), holder);
        setForwardView(mMessages.get(position), holder, false);
    }

    private void setBaseInfo(BaseViewHolder holder, int position, CommMessage message) {
        checkUnread(position, mUnreadCount, holder);
        setTime(holder.mTimeTv, message.getTimestamp());
        setCardView(holder.mCardView, message);
        holder.mCardView.setOnLongClickListener(this);
        setDoneMarks(mMessages.get(position), holder);
    }

    @Override
    public boolean onLongClick(View v) {
        // Pass the event to the listener
        String id = (String) v.getTag(R.string.tag_msg_id);
        String userId = (String) v.getTag(R.string.tag_msg_user_id);
        mLongClickedOnMessageListener.onLongClickedOnMessage(id, userId);
        return true;
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    @Override
    public int addNewerMessages(List<CommMessage> messages) {
        if (messages == null || messages.size() <= 0) {
            return 0;
        }

        // Find the unread position from the first message of my user that appears
        int unreadCount = -1;
        for (CommMessage message : messages) {
            if (MyUserManager.getInstance().isMyUserId(message.getUserId())) {
                break;
            }
            unreadCount++;
        }

        mUnreadCount = unreadCount;

        if (messages.size() > 0) {
            int position = typingVisible() ? 1 : 0;
            mMessages.addAll(position, messages);
            notifyItemRangeInserted(position, messages.size());
        }
        return messages.size();
    }

    public void setUnreadCount(int unreadMessages) {
        // Refresh the current unread position before setting the new one
        notifyItemChanged(typingVisible() ? this.mUnreadCount + 1 : this.mUnreadCount);
        this.mUnreadCount = unreadMessages;
    }

    /*
     Either resets the unread count or increases it by one.
     If there is no unread count (e.g. - a group without any new messages) ignore
     */
    void updateUnreadCount(boolean reset) {
        if (mUnreadCount != -1) {
            if (reset) {
                notifyItemChanged(mUnreadCount);
                mUnreadCount = -1;
            } else {
                mUnreadCount++;
                notifyItemChanged(mUnreadCount);
            }
        }
    }

    @Override
    public void showTypingIndicator(boolean show) {
        if (show) {
            mLastTypingTimestamp = System.currentTimeMillis();
            if (!typingVisible()) {
                mMessages.add(0, new TypingChatMessage());
                notifyItemInserted(0);

                // Start scheduler to remove
                mTypingTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Check if it's been 5 seconds, if yes disappear
                        if (!typingVisible() ||
                                (System.currentTimeMillis() - mLastTypingTimestamp)
                                        >= 5000L) {
                            // The list and its notifications belong to the main thread, not the timer's
                            new Handler(Looper.getMainLooper()).post(() -> showTypingIndicator(false));
                        }
                    }
                };

                if (mTypingTimer != null) {
                    mTypingTimer.schedule(mTypingTimerTask, 0,
                            5000L);
                }
            }
            // else only update last timestamp
        } else {
            if (typingVisible()) {
                mMessages.remove(0);
                notifyItemRemoved(0);

                if(mTypingTimerTask != null) {
                    mTypingTimerTask.cancel();
                    mTypingTimerTask = null;
                }
            }
        }
    }
}

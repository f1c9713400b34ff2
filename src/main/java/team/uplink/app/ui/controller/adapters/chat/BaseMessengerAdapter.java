/*
 * Drives a chat message list in a RecyclerView, mapping each message to a view type by its kind
 * and by whether the current user sent it, then inflating the matching layout and holder. Full
 * binds go through onBindViewHolder to the abstract set*View methods, which subclasses implement
 * using the shared helpers here for time, delivery status, sender header, forward button, link
 * previews, done marks and media transfer state. Every method works on the one list mMessages,
 * with index 0 the newest entry and higher indexes older. When a typing indicator is shown it
 * takes index 0 and real messages start at 1. Methods that change the list send the matching
 * notify calls, and partial binds with a payload only refresh download progress.
 */
package team.uplink.app.ui.controller.adapters.chat;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;
import com.mikepenz.iconics.view.IconicsImageView;
import com.vanniktech.emoji.EmojiInformation;
import com.vanniktech.emoji.EmojiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.jagar.chatvoiceplayerlibrary.VoicePlayerView;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.helper.UsersHelper;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.util.DataUtils;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.helper.CommMessageHelper;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;
import team.uplink.app.mqtt.objects.messages.communication.TypingChatMessage;
import team.uplink.app.ui.objects.PkMovementMethod;
import team.uplink.app.ui.objects.listener.LatestMessageVisibleListener;
import team.uplink.app.ui.objects.views.EmojiPaddingLastLineTextView;
import team.uplink.app.ui.objects.views.richLinkPreview.MetaData;
import team.uplink.app.ui.objects.views.richLinkPreview.ResponseListener;
import team.uplink.app.ui.objects.views.richLinkPreview.RichPreview;

/**
 * Subclasses supply the binding for each message kind and the paging methods (addOlderMessages,
 * addNewerMessages, the timestamp getters, showTypingIndicator). The list handling, view type
 * mapping and holder classes all live here.
 */
public abstract class BaseMessengerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * RecyclerView view type ids; they only need to be distinct from one another, so the gaps and
     * the values 42, 43 and 70 carry no meaning beyond that.
     */
    final static int TYPE_HEADER = 42;
    final static int TYPE_ADMIN = 43;
    final static int TYPE_TEXT_SELF = 0;
    final static int TYPE_IMAGE_SELF = 2;
    final static int TYPE_IMAGE_OTHER = 3;
    final static int TYPE_VIDEO_SELF = 4;
    final static int TYPE_VIDEO_OTHER = 5;
    final static int TYPE_FILE_SELF = 6;
    final static int TYPE_FILE_OTHER = 7;
    final static int TYPE_AUDIO_SELF = 8;
    final static int TYPE_AUDIO_OTHER = 9;
    final static int TYPE_TEXT_OTHER_WITH_HEADER = 10;
    private final static int TYPE_TYPING = 70;

    /**
     * Prefixes put in front of the hidden time text that setMessageTv appends, chosen per side by
     * the subclass that calls it.
     */
    final static String TIME_SELF_SEPARATOR = " up";
    final static String TIME_OTHER_SEPARATOR = " i";

    /**
     * Newest-first list of rows; it may start with one TYPING entry, and getItemViewType treats
     * null entries as admin rows.
     */
    protected List<CommMessage> mMessages;

    private final LatestMessageVisibleListener mLatestMessageVisibleListener;
    final View.OnClickListener mOnMediaClickListener;
    final LongClickedOnMessageListener mLongClickedOnMessageListener;
    private final View.OnClickListener mOnForwardClickListener;
    /**
     * Link preview metadata keyed by URL, filled by RichPreview callbacks and kept for the
     * adapter's lifetime, so each URL is fetched at most once after a successful fetch.
     */
    private final HashMap<String, MetaData> mRichLinkMeta;
    static final int MARGIN_START = 140;
    static final int MARGIN_NORMAL = 5;
    /**
     * Index of the top-most visible row last reported to onSectionHeaderChanged; it starts at 0,
     * so a first report of index 0 does not update mSectionTimestamp.
     */
    private int mLastVisibleItem;
    private long mSectionTimestamp;


    /**
     * Stores the given list itself rather than a copy, so adds and removes here also change the
     * caller's list until removeMessagesFromUser swaps in a new one.
     */
    protected BaseMessengerAdapter(final List<CommMessage> messages,
                                   final LatestMessageVisibleListener latestMessageVisibleListener,
                                   final View.OnClickListener onMediaClickListener,
                                   final LongClickedOnMessageListener longClickedOnMessageListener,
                                   final View.OnClickListener onForwardClickListener) {
        mMessages = messages;
        mLatestMessageVisibleListener = latestMessageVisibleListener;
        mOnMediaClickListener = onMediaClickListener;
        mOnForwardClickListener = onForwardClickListener;
        mLongClickedOnMessageListener = longClickedOnMessageListener;
        mRichLinkMeta = new HashMap<>();
    }

    public List<CommMessage> getMessages() {
        return mMessages;
    }

    /**
     * Per-type binding hooks called from onBindViewHolder with the holder already cast to the
     * matching class; the message argument is already cast to TextMessage or MediaMessage to match
     * the view type.
     */
    abstract protected void setTextAdminView(final TextAdminViewHolder holder, final int position, final String text);

    abstract protected void setHeaderView(final HeaderViewHolder holder);

    abstract protected void setTextSelfView(final TextSelfViewHolder holder, final int position, final TextMessage message);

    abstract protected void setTextOtherWithHeaderView(final TextOtherWithHeaderViewHolder holder, final int position, final TextMessage message);

    abstract protected void setImageSelfView(final ImageSelfViewHolder holder, final int position, final MediaMessage message);

    abstract protected void setImageOtherView(final ImageOtherViewHolder holder, final int position, final MediaMessage message);

    abstract protected void setVideoSelfView(final VideoSelfViewHolder holder, final int position, final MediaMessage message);

    abstract protected void setVideoOtherView(final VideoOtherViewHolder holder, final int position, final MediaMessage message);

    abstract protected void setFileSelfView(final FileSelfViewHolder holder, final int position, final MediaMessage message);

    abstract protected void setFileOtherView(final FileOtherViewHolder holder, final int position, final MediaMessage message);

    abstract protected void setAudioSelfView(final AudioSelfViewHolder holder, final int position, final MediaMessage message);

    abstract protected void setAudioOtherView(final AudioOtherViewHolder holder, final int position, final MediaMessage message);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type gets its own layout: "right" layouts for the current user's messages and
        // "left" layouts for other senders, plus header, admin and typing rows.
        switch (viewType) {
            case TYPE_HEADER:
                return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_header, parent, false));
            case TYPE_ADMIN:
                return new TextAdminViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_admin, parent, false));
            case TYPE_TEXT_SELF:
                return new TextSelfViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_message_right, parent, false));
            case TYPE_TEXT_OTHER_WITH_HEADER:
                return new TextOtherWithHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_message_left, parent, false));
            case TYPE_IMAGE_SELF:
                return new ImageSelfViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_image_right, parent, false));
            case TYPE_IMAGE_OTHER:
                return new ImageOtherViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_image_left, parent, false));
            case TYPE_VIDEO_SELF:
                return new VideoSelfViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_video_right, parent, false));
            case TYPE_VIDEO_OTHER:
                return new VideoOtherViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_video_left, parent, false));
            case TYPE_FILE_SELF:
                return new FileSelfViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_file_right, parent, false));
            case TYPE_FILE_OTHER:
                return new FileOtherViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_file_left, parent, false));
            case TYPE_AUDIO_SELF:
                return new AudioSelfViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_audio_right, parent, false));
            case TYPE_AUDIO_OTHER:
                return new AudioOtherViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_audio_left, parent, false));
            case TYPE_TYPING:
                return new TypingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_typing_indicator, parent, false));
            default:
                // Any type not listed falls back to the outgoing text layout, which matches the
                // TYPE_TEXT_SELF default in getItemViewType.
                return new TextSelfViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_message_right, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list means RecyclerView wants a full rebind. Otherwise only the first
        // payload is looked at, and only media rows react, refreshing their progress bar without
        // rebinding the rest of the row.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else if (mMessages.get(position) != null) {
            switch (getItemViewType(position)) {
                case TYPE_IMAGE_SELF:
                case TYPE_IMAGE_OTHER:
                case TYPE_VIDEO_SELF:
                case TYPE_VIDEO_OTHER:
                case TYPE_AUDIO_SELF:
                case TYPE_AUDIO_OTHER:
                case TYPE_FILE_SELF:
                case TYPE_FILE_OTHER:
                    if (mMessages.get(position) instanceof MediaMessage) {
                        MediaMessage message = (MediaMessage) mMessages.get(position);
                        // On "updateOnResume" the stored copy is read again from DbManager. If it
                        // now says DOWNLOADED while the copy in memory does not, the stored copy
                        // replaces the list entry, so a download that finished while the screen
                        // was away shows as done.
                        if (payloads.get(0) instanceof String && ((String) payloads.get(0)).equalsIgnoreCase("updateOnResume")) {
                            MediaMessage dbMessage = (MediaMessage) DbManager.getInstance().getMessage(mMessages.get(position).getId());
                            if (message.getDownloadStatus() != MediaDownloadStatus.DOWNLOADED && dbMessage.getDownloadStatus() == MediaDownloadStatus.DOWNLOADED) {
                                message = (MediaMessage) DbManager.getInstance().getMessage(mMessages.get(position).getId());
                                mMessages.set(position, dbMessage);
                            }
                        }
                        // Downloaded media hides the progress bar. Any other status shows the bar
                        // at the stored progress value and hides the download button, so both
                        // views are never shown together from this path.
                        if (message.getDownloadStatus() == MediaDownloadStatus.DOWNLOADED) {
                            ((MediaViewHolder) holder).mProgressBar.setVisibility(View.GONE);
                        } else {
                            ((MediaViewHolder) holder).mProgressBar.setProgress(message.getDownloadProgress());
                            ((MediaViewHolder) holder).mProgressBar.setVisibility(View.VISIBLE);
                            ((MediaViewHolder) holder).mDownloadView.setVisibility(View.GONE);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Rows whose list entry is null bind nothing here. getItemViewType reports them as admin
        // rows.
        if (mMessages.get(position) != null) {
            switch (getItemViewType(position)) {
                case TYPE_HEADER:
                    setHeaderView((HeaderViewHolder) holder);
                    break;
                case TYPE_ADMIN:
                    setTextAdminView((TextAdminViewHolder) holder, position, mMessages.get(position).getText());
                    break;
                case TYPE_TEXT_SELF:
                    setTextSelfView((TextSelfViewHolder) holder, position, (TextMessage) mMessages.get(position));
                    break;
                case TYPE_TEXT_OTHER_WITH_HEADER:
                    setTextOtherWithHeaderView((TextOtherWithHeaderViewHolder) holder, position, (TextMessage) mMessages.get(position));
                    break;
                case TYPE_IMAGE_SELF:
                    setImageSelfView((ImageSelfViewHolder) holder, position, (MediaMessage) mMessages.get(position));
                    break;
                case TYPE_IMAGE_OTHER:
                    setImageOtherView((ImageOtherViewHolder) holder, position, (MediaMessage) mMessages.get(position));
                    break;
                case TYPE_VIDEO_SELF:
                    setVideoSelfView((VideoSelfViewHolder) holder, position, (MediaMessage) mMessages.get(position));
                    break;
                case TYPE_VIDEO_OTHER:
                    setVideoOtherView((VideoOtherViewHolder) holder, position, (MediaMessage) mMessages.get(position));
                    break;
                case TYPE_FILE_SELF:
                    setFileSelfView((FileSelfViewHolder) holder, position, (MediaMessage) mMessages.get(position));
                    break;
                case TYPE_FILE_OTHER:
                    setFileOtherView((FileOtherViewHolder) holder, position, (MediaMessage) mMessages.get(position));
                    break;
                case TYPE_AUDIO_SELF:
                    setAudioSelfView((AudioSelfViewHolder) holder, position, (MediaMessage) mMessages.get(position));
                    break;
                case TYPE_AUDIO_OTHER:
                    setAudioOtherView((AudioOtherViewHolder) holder, position, (MediaMessage) mMessages.get(position));
                    break;
                default:
                    break;
            }
        }

        // TypingViewHolder does not extend BaseViewHolder, so row 0 is skipped while the typing
        // indicator occupies it; casting that holder would throw a ClassCastException.
        if (position > 0 || !typingVisible())
            setSectionView((BaseViewHolder) holder, position);

        // Binding row 0 means the newest entry is on screen, which is the moment the listener is
        // told.
        if (position == 0 && mLatestMessageVisibleListener != null) {
            mLatestMessageVisibleListener.onLatestMessageVisible();
        }
    }

    private void setSectionView(BaseViewHolder holder, int position) {
        // The date label shows on a row when it is the oldest entry or when the next, older entry
        // falls on a different date. For example, with rows 3 and 4 on the same day, row 3 hides
        // its label; if row 4 is from the day before, row 3 shows it. Rows with a timestamp of 0
        // or less never show one.
        if (mMessages.get(position).getTimestamp() > 0
                && (position >= mMessages.size() - 1
                || !DateHelper.isSameDate(mMessages.get(position).getTimestamp(), mMessages.get(position + 1).getTimestamp()))) {
            holder.mSectionTv.setVisibility(View.VISIBLE);
            holder.mSectionTv.setText(DateHelper.getRelativeDateString(mMessages.get(position).getTimestamp()));
        } else {
            holder.mSectionTv.setVisibility(View.GONE);
        }
    }

    /**
     * Timestamps are treated as microseconds throughout; DateHelper turns them into a time-of-day
     * string.
     */
    void setTime(TextView tv, final long timestamp) {
        tv.setText(DateHelper.getTimeOnlyFormattedFromMicros(timestamp));
    }

    @Override
    public int getItemViewType(int position) {
        // The header type is only returned for the index one past the last message; every index
        // inside the list is typed from its message.
        if (position == mMessages.size())
            return TYPE_HEADER;

        // Text, image, video and file messages split into self and other types by comparing the
        // sender id with the current user; admin and typing rows are the same for all senders.
        if (mMessages.get(position) != null) {
            switch (mMessages.get(position).getType()) {
                case TEXT:
                    if (MyUserManager.getInstance().isMyUserId(mMessages.get(position).getUserId()))
                        return TYPE_TEXT_SELF;
                    else
                        return TYPE_TEXT_OTHER_WITH_HEADER;
                case IMAGE:
                    if (MyUserManager.getInstance().isMyUserId(mMessages.get(position).getUserId()))
                        return TYPE_IMAGE_SELF;
                    else
                        return TYPE_IMAGE_OTHER;
                case VIDEO:
                    if (MyUserManager.getInstance().isMyUserId(mMessages.get(position).getUserId()))
                        return TYPE_VIDEO_SELF;
                    else
                        return TYPE_VIDEO_OTHER;
                case FILE:
                    if (MyUserManager.getInstance().isMyUserId(mMessages.get(position).getUserId()))
                        return TYPE_FILE_SELF;
                    else
                        return TYPE_FILE_OTHER;
                case ADMIN:
                    return TYPE_ADMIN;
                case TYPING:
                    return TYPE_TYPING;
                default:
                    return TYPE_TEXT_SELF;
            }
        }
        // A null list entry is typed as admin, and onBindViewHolder then binds nothing for it.
        return TYPE_ADMIN;
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    /**
     * Returns null instead of throwing when the index is at or past the end, including on an empty
     * list.
     */
    public CommMessage getItemAt(final int index) {
        if (mMessages.size() != 0 && mMessages.size() > index)
            return mMessages.get(index);
        else
            return null;
    }

    public boolean addNewerMessage(final CommMessage message) {
        if (message != null) {
            // A new message goes in at index 1 while the typing row is shown, so the indicator
            // stays on top; otherwise it becomes index 0. A null message is rejected with false
            // and nothing is notified.
            int position = typingVisible() ? 1 : 0;
            mMessages.add(position, message);
            notifyItemInserted(position);
            return true;
        } else return false;
    }

    private void removeMessage(String id) {
        // Linear search by id; only the first matching entry is removed and notified, and an
        // unknown id changes nothing.
        for (int i = 0; i < mMessages.size(); i++) {
            if (mMessages.get(i).getId().equals(id)) {
                mMessages.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    public void removeMessage(CommMessage message) {
        removeMessage(message.getId());
    }

    public abstract int addOlderMessages(final List<CommMessage> messages);

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean typingVisible() {
        // The typing indicator counts as visible only when index 0 holds a non-null entry of type
        // TYPING.
        return mMessages.size() > 0 && mMessages.get(0) != null && mMessages.get(0).getType() != null && mMessages.get(0).getType() == MessageType.TYPING;
    }

    public int updateMessages(final List<CommMessage> messages) {
        // The typing state is read before clear(), since afterwards the list is empty and
        // typingVisible() would report false.
        boolean typingVisible = typingVisible();
        if (messages != null) {
            final int oldSize = mMessages.size();
            mMessages.clear();
            if (typingVisible)
                mMessages.add(new TypingChatMessage());
            mMessages.addAll(messages);
            // Removing the old range and inserting the whole new one makes RecyclerView rebind
            // every row. The return value counts only the given messages: with the typing row
            // shown and 3 messages passed in, the list ends at 4 entries and 3 is returned. A null
            // argument leaves the list as is and returns 0.
            notifyItemRangeRemoved(0, oldSize);
            notifyItemRangeInserted(0, mMessages.size());
            return messages.size();
        } else
            return 0;
    }

    public void updateMessage(String id) {
        for (int i = 0, mMessagesSize = mMessages.size(); i < mMessagesSize; i++) {
            if (mMessages.get(i).getId().equals(id)) {
                // The entry is reloaded from DbManager. If the store has no message for the id,
                // the old entry stays in place and no change is notified.
                final CommMessage message = DbManager.getInstance().getMessage(id);
                if (message != null) {
                    mMessages.set(i, message);
                    notifyItemChanged(i);
                }
                break;
            }
        }
    }


    /**
     * Used when a message's id changes: the entry found under previousId is replaced by the stored
     * message read under newId, and null entries are skipped while searching.
     */
    public void updateMessage(String previousId, String newId) {
        for (int i = 0, mMessagesSize = mMessages.size(); i < mMessagesSize; i++) {
            if (mMessages.get(i) != null) {
                if (mMessages.get(i).getId().equals(previousId)) {
                    final CommMessage message = DbManager.getInstance().getMessage(newId);
                    if (message != null) {
                        mMessages.set(i, message);
                        notifyItemChanged(i);
                    }
                    break;
                }
            }
        }
    }


    public void checkNotSentMessages() {
        for (int i = 0, mMessagesSize = mMessages.size(); i < mMessagesSize; i++) {
            // With the timestamp in microseconds, dividing by 1000 gives milliseconds, and 5000 ms
            // more marks five seconds after sending. For example, a message at 20,000,000 µs
            // becomes 20,000 ms plus 5,000, so it qualifies once the clock is past 25,000 ms and
            // is still PENDING.
            if (mMessages.get(i).getStatus() == MessageStatus.PENDING
                    && mMessages.get(i).getTimestamp() / DateUtils.SECOND_IN_MILLIS + DateUtils.SECOND_IN_MILLIS * 5 < System.currentTimeMillis()) {
                notifyItemChanged(i);
                // The first overdue pending message triggers a rebind of every row, which
                // refreshes the forward and warning view on all rows at once, so the loop can stop
                // there.
                notifyItemRangeChanged(0, mMessages.size());
                break;
            }
        }
    }

    public CommMessage getMessage(final int pos) {
        return mMessages.get(pos);
    }

    /**
     * Returns the first entry with the given id, or null if there is none.
     */
    public CommMessage getMessageWithId(final String id) {
        for (int i = 0; i < mMessages.size(); i++) {
            if (mMessages.get(i).getId().equals(id))
                return mMessages.get(i);
        }
        return null;
    }

    public void removeMessagesFromUser(final String userId) {
        final int oldSize = mMessages.size();
        // Removal works on a copy, and the whole range is notified afterwards, so RecyclerView
        // never sees a partly edited list.
        List<CommMessage> newMessages = new ArrayList<>(mMessages);
        for (int i = 0; i < newMessages.size(); i++) {
            if (userId.equals(newMessages.get(i).getUserId())) {
                newMessages.remove(i);
                // Stepping back one index rechecks the entry that slid into the removed slot. For
                // [A, A, B] and user A: index 0 is removed, giving [A, B]; i goes back to 0, that
                // A is removed too, giving [B]; B is kept.
                i--;
            }
        }
        // The adapter now holds the new copy, so the list given to the constructor, or returned
        // earlier by getMessages, no longer follows adapter changes.
        mMessages = newMessages;
        notifyItemRangeRemoved(0, oldSize);
        notifyItemRangeInserted(0, mMessages.size());
    }

    void setFileImage(final IconicsImageView imageView, final String fileName) {
        FontAwesome.Icon icon;
        int color;
        // Word, PDF, PowerPoint and Excel files each get their own icon and colour resource; every
        // other file type gets the generic file icon in dark grey.
        switch (DataUtils.getFileType(fileName)) {
            case WORD:
                icon = FontAwesome.Icon.faw_file_word;
                color = R.color.doc_color;
                break;
            case PDF:
                icon = FontAwesome.Icon.faw_file_pdf;
                color = R.color.pdf_color;
                break;
            case PPT:
                icon = FontAwesome.Icon.faw_file_powerpoint;
                color = R.color.ppt_color;
                break;
            case EXCEL:
                icon = FontAwesome.Icon.faw_file_excel;
                color = R.color.xls_color;
                break;
            default:
                icon = FontAwesome.Icon.faw_file;
                color = R.color.grey_dark;
        }
        imageView.setIcon(
                new IconicsDrawable(MyApplication.getContext())
                        .icon(icon)
                        .color(IconicsColor.colorRes(color)));
    }

    void checkUnread(int position, int lastUnreadIndex, BaseViewHolder holder) {
        if (holder.mUnreadView != null) {
            if (lastUnreadIndex >= 0) {
                // lastUnreadIndex counts real messages, so it is shifted by one while the typing
                // row sits at index 0. For example, unread index 2 with typing shown puts the
                // marker on row 3. A negative index hides the marker everywhere, and holders whose
                // layout has no marker view are skipped.
                if (position == (typingVisible() ? lastUnreadIndex + 1 : lastUnreadIndex))
                    holder.mUnreadView.setVisibility(View.VISIBLE);
                else
                    holder.mUnreadView.setVisibility(View.GONE);
            } else
                holder.mUnreadView.setVisibility(View.GONE);
        }
    }

    private void checkEmojis(EmojiInformation emojiInformation, TextViewHolder holder) {
        // A text made of one emoji only gets the single-emoji size, a text of several emojis and
        // nothing else gets the only-emojis size, and any text with other characters gets the
        // default size.
        int emojiSize = emojiInformation.isOnlyEmojis && emojiInformation.emojis.size() == 1 ?
                R.dimen.emoji_size_single_emoji
                : emojiInformation.isOnlyEmojis && emojiInformation.emojis.size() > 1 ?
                R.dimen.emoji_size_only_emojis
                : R.dimen.emoji_size_default;
        holder.mMessageTv.setEmojiSizeRes(emojiSize, false);
    }

    boolean setUserView(final int position, final BaseViewHolder holder) {
        // The avatar and name show only on the oldest row or when the next, older row comes from
        // another sender, so a run of messages from one person shows them once. The returned flag
        // tells the caller whether this header is visible.
        if (position >= mMessages.size() - 1 || !mMessages.get(position).getUserId().equals(mMessages.get(position + 1).getUserId())) {
            holder.mUserIv.setVisibility(View.VISIBLE);
            holder.mUserNameTv.setVisibility(View.VISIBLE);
            // The Glide signature joins the user id with the profile image timestamp, so a newer
            // profile picture gets a new cache key instead of reusing the stored image.
            GlideApp
                    .with(MyApplication.getContext())
                    .load(MediaUtils.getUserProfileGlideUrl(mMessages.get(position).getUserId()))
                    .signature(new ObjectKey(mMessages.get(position).getUserId() + mMessages.get(position).getUserImgTimestamp()))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(false)
                    .dontAnimate()
                    .error(R.drawable.person_image_placeholder)
                    .placeholder(R.drawable.person_image_placeholder)
                    .into(holder.mUserIv);
            holder.mUserNameTv.setText(mMessages.get(position).getDisplayName());
            return true;
        } else {
            holder.mUserIv.setVisibility(View.GONE);
            holder.mUserNameTv.setVisibility(View.GONE);
            return false;
        }
    }

    /**
     * Message id and sender id are stored as view tags so listeners shared by all rows can tell
     * which message a view belongs to.
     */
    void setCardView(View cardView, CommMessage message) {
        cardView.setTag(R.string.tag_msg_id, message.getId());
        cardView.setTag(R.string.tag_msg_user_id, message.getUserId());
    }

    void setStatusIndicator(CommMessage message, ImageView indicatorImageView) {
        // Pending and signed messages show a transparent drawable instead of a tick. Sealed
        // messages get a single tick and delivered messages a double tick, white for image and
        // video and plain for file and text. Any other type keeps whatever image the view already
        // holds.
        switch (message.getStatus()) {
            case PENDING:
            case SIGNED:
                indicatorImageView.setImageDrawable(
                        new ColorDrawable(
                                ContextCompat.getColor(MyApplication.getContext(), android.R.color.transparent)));
                break;
            case SEALED:
                switch (message.getType()) {
                    case IMAGE:
                    case VIDEO:
                        indicatorImageView.setImageResource(R.drawable.ic_done_white);
                        break;
                    case FILE:
                    case TEXT:
                        indicatorImageView.setImageResource(R.drawable.ic_done);
                        break;
                    default:
                        break;
                }
                break;
            case DELIVERED:
                switch (message.getType()) {
                    case IMAGE:
                    case VIDEO:
                        indicatorImageView.setImageResource(R.drawable.ic_done_all_white);
                        break;
                    case FILE:
                    case TEXT:
                        indicatorImageView.setImageResource(R.drawable.ic_done_all);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    void setMessageTv(final TextViewHolder holder, TextMessage message, String timeSeparator) {
        EmojiInformation emojiInformation = EmojiUtils.emojiInformation(message.getText());
        checkEmojis(emojiInformation, holder);
        // Line breaks become <br> before HTML parsing, because Html.fromHtml collapses plain
        // newlines into spaces.
        holder.mMessageTv.setText(Html.fromHtml(message.getText().replace("\n", "<br>")));

        // Append the time as transparent text so the last line leaves room for the visible time view
        final SpannableString spannableString = new SpannableString(timeSeparator + DateHelper.getTimeOnlyFormattedFromMicros(message.getTimestamp()));
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MyApplication.getContext(), android.R.color.transparent)), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.mMessageTv.append(spannableString);

        // PkMovementMethod handles touches on the parsed text, while the text view itself is set
        // neither clickable nor long-clickable.
        holder.mMessageTv.setMovementMethod(new PkMovementMethod());
        holder.mMessageTv.setClickable(false);
        holder.mMessageTv.setLongClickable(false);
    }

    /**
     * Same tags as setCardView, and the tap is routed to the media click listener given to the
     * constructor.
     */
    void setImageLayout(View imageLayout, MediaMessage message) {
        imageLayout.setTag(R.string.tag_msg_id, message.getId());
        imageLayout.setTag(R.string.tag_msg_user_id, message.getUserId());
        imageLayout.setOnClickListener(mOnMediaClickListener);
    }

    void setRichLinkPreview(int position, final String text, TextViewHolder holder) {
        // The URL is taken from the message at this position; the preview starts hidden, so a
        // recycled holder never keeps the previous row's preview.
        String url = CommMessageHelper.extractFirstLink(mMessages.get(position).getText());
        holder.mRichLinkPreview.setVisibility(View.GONE);
        if (url != null) {
            MetaData metaData = mRichLinkMeta.get(url);
            // On a cache miss a fetch is started and the preview stays hidden. The callback stores
            // the result and rebinds the row at the position captured when the fetch began, and
            // that rebind then finds the cached metadata.
            if (metaData == null) {
                holder.mRichLinkPreview.setVisibility(View.GONE);
                ResponseListener listener = new ResponseListener() {
                    @Override
                    public void onData(MetaData metaData, String extractedUrl, int pos) {
                        mRichLinkMeta.put(extractedUrl, metaData);
                        notifyItemChanged(pos);
                    }

                    // Failed fetches store nothing, so the next bind of a row with the same URL
                    // starts another fetch.
                    @Override
                    public void onError(Exception e, int pos) {
                    }
                };

                new RichPreview().getPreview(listener, url, position);
            } else if (metaData.getUrl() != null && metaData.getUrl().length() != 0) {
                holder.mRichLinkPreview.setVisibility(View.VISIBLE);
                holder.mRichLinkTitle.setText(metaData.getTitle());
                holder.mRichLinkDescription.setText(metaData.getDescription());
                holder.mRichLinkUrl.setText(metaData.getUrl());
                GlideApp.with(MyApplication.getContext())
                        .load(metaData.getImageurl())
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .error(R.drawable.uplink_image_placeholder)
                        .placeholder(R.drawable.uplink_image_placeholder)
                        .into(holder.mRichLinkImage);
                holder.mRichLinkPreview.setTag(url);
                holder.mRichLinkPreview.setOnClickListener(view -> {
                    String extractedUrl = (String) view.getTag();
                    if (!extractedUrl.startsWith("http://") && !extractedUrl.startsWith("https://"))
                        extractedUrl = "http://" + extractedUrl;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(extractedUrl));
                    // The activity is started from the application context rather than an
                    // Activity, which Android only allows with FLAG_ACTIVITY_NEW_TASK.
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MyApplication.getContext().startActivity(browserIntent);
                });
            } else {
                holder.mRichLinkPreview.setVisibility(View.GONE);
            }
        } else
            holder.mRichLinkPreview.setVisibility(View.GONE);
    }

    protected void setDoneMarks(CommMessage message, BaseViewHolder holder) {
        // With no done marks, or when DbManager finds none of the marking users, the view is
        // hidden.
        if (message.getDoneMarks() == null || message.getDoneMarks().size() == 0) {
            holder.mDoneMarksView.setVisibility(View.GONE);
        } else {
            List<String> userIds = new ArrayList<>();
            for (DoneMark doneMark : message.getDoneMarks()) {
                userIds.add(doneMark.getUserId());
            }
            List<User> doneMarks = DbManager.getInstance().getUsers(userIds);
            if (doneMarks == null || doneMarks.size() == 0) {
                holder.mDoneMarksView.setVisibility(View.GONE);
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(MyApplication.getContext().getString(R.string.done_from));
            sb.append(" ");
            // Every name except the last is followed by ", " and the last is appended bare. For
            // users Ann, Bo and Cy the text becomes the done_from string, a space, then "Ann, Bo,
            // Cy".
            for (int i = 0; i < doneMarks.size() - 1; i++) {
                sb.append(doneMarks.get(i).getName());
                sb.append(", ");
            }
            sb.append(doneMarks.get(doneMarks.size() - 1).getName());

            holder.mDoneMarksTv.setText(sb.toString());
            holder.mDoneMarksView.setVisibility(View.VISIBLE);
        }
    }

    void setForwardView(CommMessage message, BaseViewHolder holder, boolean isSelf) {
        // Layouts without a forward view leave the holder field null and are skipped.
        if (holder.mForwardView != null) {
            // The same five-second pending rule as checkNotSentMessages: an overdue unsent message
            // gets a red background with an exclamation icon, and its tap goes to the forward
            // listener tagged with the message id.
            if (message.getStatus() == MessageStatus.PENDING
                    && message.getTimestamp() / DateUtils.SECOND_IN_MILLIS + DateUtils.SECOND_IN_MILLIS * 5 < System.currentTimeMillis()) {
                holder.mForwardView.setVisibility(View.VISIBLE);
                holder.mForwardView.setTag(R.string.tag_msg_id, message.getId());
                holder.mForwardView.setOnClickListener(mOnForwardClickListener);
                holder.mForwardIv.setIcon(
                        new IconicsDrawable(MyApplication.getContext())
                                .icon(FontAwesome.Icon.faw_exclamation)
                                .color(IconicsColor.colorRes(R.color.white))
                                .size(IconicsSize.dp(17)));
                holder.mForwardBg.setImageDrawable(
                        new ColorDrawable(
                                ContextCompat.getColor(MyApplication.getContext(), R.color.red)));
            } else if (message.getType() != MessageType.TEXT) {
                // Non-text messages that are not overdue get a share icon on a dark overlay; text
                // messages hide the forward view.
                holder.mForwardView.setVisibility(View.VISIBLE);
                holder.mForwardView.setTag(R.string.tag_msg_id, message.getId());
                holder.mForwardView.setOnClickListener(mOnForwardClickListener);
                holder.mForwardIv.setIcon(new IconicsDrawable(MyApplication.getContext())
                        .icon(FontAwesome.Icon.faw_share)
                        .color(IconicsColor.colorRes(R.color.white))
                        .size(IconicsSize.dp(17)));
                holder.mForwardBg.setImageDrawable(new ColorDrawable(ContextCompat.getColor(MyApplication.getContext(),
                        R.color.black_image_overlay)));
            } else
                holder.mForwardView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the "forwarded from" label and the original sender's name only when an id is given. It
     * returns true in that case so the caller can pass it to setMessageHeaderView.
     */
    boolean setForwardedFrom(String forwardedFromUserId, BaseViewHolder holder) {
        if (forwardedFromUserId == null) {
            holder.mForwardedNameTv.setVisibility(View.GONE);
            holder.mForwardedFromTv.setVisibility(View.GONE);
        } else {
            holder.mForwardedNameTv.setVisibility(View.VISIBLE);
            holder.mForwardedFromTv.setVisibility(View.VISIBLE);
            holder.mForwardedNameTv.setText(UsersHelper.getUsername(forwardedFromUserId));
        }
        return forwardedFromUserId != null;
    }


    /**
     * The header block shows when either the sender header from setUserView or the forwarded label
     * is visible, and hides only when both are off.
     */
    void setMessageHeaderView(boolean isUserHeader, boolean isForwarded, BaseViewHolder holder) {
        if (holder != null) {
            if (isUserHeader || isForwarded)
                holder.mUserHeaderView.setVisibility(View.VISIBLE);
            else
                holder.mUserHeaderView.setVisibility(View.GONE);
        }
    }

    /**
     * Views that every message layout may contain. findViewById returns null for ids a layout
     * lacks, which is why helpers check fields such as mUnreadView and mForwardView before using
     * them.
     */
    static class BaseViewHolder extends RecyclerView.ViewHolder {
        final TextView mUserNameTv;
        final ImageView mUserIv;
        final View mMessageHeader;
        final TextView mForwardedNameTv;
        final View mForwardView;
        /**
         * Left non-final because each subclass looks these up under its own layout ids; holders
         * for other senders' messages never set mStatusIndicatorIv, so it stays null there.
         */
        ImageView mStatusIndicatorIv;
        final ImageView mForwardBg;
        TextView mTimeTv;
        final TextView mSectionTv;
        View mCardView;
        final View mForwardedFromTv;
        final View mUnreadView;
        final View mUserHeaderView;
        final IconicsImageView mForwardIv;
        final View mDoneMarksView;
        final TextView mDoneMarksTv;

        BaseViewHolder(View view) {
            super(view);
            mDoneMarksView = view.findViewById(R.id.message_done_mark);
            mDoneMarksTv = view.findViewById(R.id.message_done_mark_tv);
            mUserNameTv = view.findViewById(R.id.username_tv);
            mUserIv = view.findViewById(R.id.user_iv);
            mForwardedFromTv = view.findViewById(R.id.forwarded_from_tv);
            mForwardedNameTv = view.findViewById(R.id.forwarded_from_user_tv);
            mForwardView = view.findViewById(R.id.forward_rl);
            mUserHeaderView = view.findViewById(R.id.header_rl);
            mUnreadView = view.findViewById(R.id.message_unread_mark);
            mSectionTv = view.findViewById(R.id.section_tv);
            mMessageHeader = view.findViewById(R.id.message_header);
            mForwardIv = view.findViewById(R.id.forward_iv);
            mForwardBg = view.findViewById(R.id.forward_bg);
        }
    }

    /**
     * Holder for text layouts, which must contain the messenger_rich_link_preview view, since its
     * child views are looked up inside it and a missing preview would make the constructor throw a
     * NullPointerException.
     */
    static class TextViewHolder extends BaseViewHolder {
        final View mRichLinkPreview;
        final TextView mRichLinkTitle;
        final TextView mRichLinkDescription;
        final TextView mRichLinkUrl;
        final ImageView mRichLinkImage;
        final EmojiPaddingLastLineTextView mMessageTv;

        TextViewHolder(View view) {
            super(view);
            mRichLinkPreview = view.findViewById(R.id.messenger_rich_link_preview);
            mRichLinkTitle = mRichLinkPreview.findViewById(R.id.rich_link_title);
            mRichLinkDescription = mRichLinkPreview.findViewById(R.id.rich_link_desp);
            mRichLinkUrl = mRichLinkPreview.findViewById(R.id.rich_link_url);
            mRichLinkImage = mRichLinkPreview.findViewById(R.id.rich_link_image);
            mMessageTv = view.findViewById(R.id.message_text_tv);
        }
    }

    /**
     * Outgoing text row; it is the only text holder that sets a status indicator.
     */
    public static class TextSelfViewHolder extends TextViewHolder {
        TextSelfViewHolder(View view) {
            super(view);
            mCardView = view.findViewById(R.id.message_right_card);
            mTimeTv = view.findViewById(R.id.message_right_time_tv);
            mStatusIndicatorIv = view.findViewById(R.id.message_right_indicator_iv);
        }
    }

    /**
     * Incoming text row; it sets time and card but no status indicator, so mStatusIndicatorIv
     * stays null.
     */
    public static class TextOtherWithHeaderViewHolder extends TextViewHolder {
        TextOtherWithHeaderViewHolder(View view) {
            super(view);
            mTimeTv = view.findViewById(R.id.message_left_time_tv);
            mCardView = view.findViewById(R.id.message_left_card);
        }
    }

    /**
     * Admin rows reuse BaseViewHolder, so onBindViewHolder can pass them to setSectionView like
     * any message row.
     */
    public static class TextAdminViewHolder extends BaseViewHolder {
        public final TextView mMessageTv;
        final View mView;

        TextAdminViewHolder(View view) {
            super(view);
            mView = view;
            mCardView = mView.findViewById(R.id.card_view);
            mMessageTv = mView.findViewById(R.id.messenger_tv);
        }
    }

    /**
     * Extends RecyclerView.ViewHolder directly, so it has none of the BaseViewHolder fields.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        public final TextView mMessageTv;

        HeaderViewHolder(View view) {
            super(view);
            mView = view;
            mMessageTv = mView.findViewById(R.id.messenger_header_tv);
        }
    }

    /**
     * Image and video holders share this shape: a progress bar and download view from
     * MediaViewHolder, an image view, and a tagged layout that takes media clicks through
     * setImageLayout.
     */
    public static class ImageSelfViewHolder extends MediaViewHolder {
        public final ImageView mImageView;
        final View mImageLayout;

        ImageSelfViewHolder(View view) {
            super(view);
            mImageView = view.findViewById(R.id.image_right_iv);
            mCardView = view.findViewById(R.id.image_right_card);
            mTimeTv = view.findViewById(R.id.image_right_time_tv);
            mStatusIndicatorIv = view.findViewById(R.id.image_right_indicator_iv);
            mImageLayout = view.findViewById(R.id.image_right_iv_layout);
        }
    }

    public static class ImageOtherViewHolder extends MediaViewHolder {
        public final ImageView mImageView;
        final View mImageLayout;

        ImageOtherViewHolder(View view) {
            super(view);
            mTimeTv = view.findViewById(R.id.image_left_time_tv);
            mImageView = view.findViewById(R.id.image_left_iv);
            mCardView = view.findViewById(R.id.image_left_card);
            mImageLayout = view.findViewById(R.id.image_left_iv_layout);
        }
    }

    public static class VideoSelfViewHolder extends MediaViewHolder {
        public final ImageView mImageView;
        final View mImageLayout;

        VideoSelfViewHolder(View view) {
            super(view);
            mImageView = view.findViewById(R.id.video_right_iv);
            mCardView = view.findViewById(R.id.video_right_card);
            mTimeTv = view.findViewById(R.id.video_right_time_tv);
            mStatusIndicatorIv = view.findViewById(R.id.video_right_indicator_iv);
            mImageLayout = view.findViewById(R.id.video_right_iv_layout);
        }
    }

    public static class VideoOtherViewHolder extends MediaViewHolder {
        public final ImageView mImageView;
        final View mImageLayout;

        VideoOtherViewHolder(View view) {
            super(view);
            mTimeTv = view.findViewById(R.id.video_left_time_tv);
            mImageView = view.findViewById(R.id.video_left_iv);
            mCardView = view.findViewById(R.id.video_left_card);
            mImageLayout = view.findViewById(R.id.video_left_iv_layout);
        }
    }

    public static class FileSelfViewHolder extends MediaViewHolder {
        public final IconicsImageView mImageView;
        public final TextView mTextTv;
        final View mImageLayout;

        FileSelfViewHolder(View view) {
            super(view);
            mImageView = view.findViewById(R.id.file_right_iv);
            mTextTv = view.findViewById(R.id.file_right_tv);
            mCardView = view.findViewById(R.id.file_right_card);
            mTimeTv = view.findViewById(R.id.file_right_time_tv);
            mStatusIndicatorIv = view.findViewById(R.id.file_right_indicator_iv);
            mImageLayout = view.findViewById(R.id.file_right_iv_layout);
        }
    }

    public static class FileOtherViewHolder extends MediaViewHolder {
        public final IconicsImageView mImageView;
        public final TextView mTextTv;
        final View mImageLayout;

        FileOtherViewHolder(View view) {
            super(view);
            mTimeTv = view.findViewById(R.id.file_left_time_tv);
            mImageView = view.findViewById(R.id.file_left_iv);
            mTextTv = view.findViewById(R.id.file_left_tv);
            mCardView = view.findViewById(R.id.file_left_card);
            mImageLayout = view.findViewById(R.id.file_left_iv_layout);
        }
    }

    /**
     * Audio layouts use the same ids on both sides (card, time_tv, audio_view); only the outgoing
     * holder adds the status indicator.
     */
    public static class AudioSelfViewHolder extends MediaViewHolder {
        final VoicePlayerView mAudioView;

        AudioSelfViewHolder(View view) {
            super(view);
            mCardView = view.findViewById(R.id.card);
            mTimeTv = view.findViewById(R.id.time_tv);
            mStatusIndicatorIv = view.findViewById(R.id.indicator_iv);
            mAudioView = view.findViewById(R.id.audio_view);
        }
    }

    public static class AudioOtherViewHolder extends MediaViewHolder {
        public final VoicePlayerView mAudioView;

        AudioOtherViewHolder(View view) {
            super(view);
            mCardView = view.findViewById(R.id.card);
            mTimeTv = view.findViewById(R.id.time_tv);
            mAudioView = view.findViewById(R.id.audio_view);
        }
    }

    /**
     * Holder for the typing row; it does not extend BaseViewHolder, which is why onBindViewHolder
     * skips setSectionView for it.
     */
    static class TypingViewHolder extends RecyclerView.ViewHolder {
        final View mView;

        TypingViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
        }
    }

    /**
     * Paging bounds supplied by subclasses for loading older and newer messages.
     */
    public abstract long getOldestTimestamp();

    public abstract long getNewestTimestamp();

    /**
     * Subclasses add or remove the TYPING entry at index 0, which typingVisible, addNewerMessage,
     * updateMessages and checkUnread all rely on.
     */
    public abstract void showTypingIndicator(boolean show);

    abstract public int addNewerMessages(List<CommMessage> messages);

    /**
     * Text and admin entries are skipped. The first media entry with the id gets the new progress,
     * and the non-empty payload sends RecyclerView to the partial bind, which only redraws the
     * progress bar.
     */
    public void updateDownloadProgress(final String messageId, int progress) {
        for (int i = 0; i < mMessages.size(); i++) {
            if (mMessages.get(i).getId().equals(messageId)
                    && mMessages.get(i).getType() != MessageType.TEXT
                    && mMessages.get(i).getType() != MessageType.ADMIN) {
                mMessages.get(i).setDownloadProgress(progress);
                // Any payload other than "updateOnResume" skips the database reload in the partial
                // bind, so only the in-memory progress is shown.
                notifyItemChanged(i, "download progress");
                break;
            }
        }
    }

    /**
     * Sends the "updateOnResume" payload to every row; non-media rows ignore it in the partial
     * bind, and media rows recheck their stored download status.
     */
    public void updateAllDownloadProgresses() {
        notifyItemRangeChanged(0, mMessages.size(), "updateOnResume");
    }

    /**
     * Records the timestamp of the top-most visible row only when that row index differs from the
     * last one reported.
     */
    public void onSectionHeaderChanged(int topMostVisibleItem, int dy) {
        if (mLastVisibleItem != topMostVisibleItem) {
            mLastVisibleItem = topMostVisibleItem;
            mSectionTimestamp = mMessages.get(topMostVisibleItem).getTimestamp();
        }
    }

    /**
     * Acts only on messages whose stored status is TRANSMISSION_FAILED or NOT_DOWNLOADED, and the
     * id must belong to a media message because the stored copy is cast to MediaMessage.
     */
    protected void setMediaDownloading(String messageId) {
        MediaMessage message = (MediaMessage) DbManager.getInstance().getMessage(messageId);
        if (message.getDownloadStatus() == MediaDownloadStatus.TRANSMISSION_FAILED || message.getDownloadStatus() == MediaDownloadStatus.NOT_DOWNLOADED) {
            int hasWritePermission = ContextCompat.checkSelfPermission(MyApplication.getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Without write-storage permission nothing is downloaded and a snackbar message is
            // broadcast instead.
            if (hasWritePermission == PackageManager.PERMISSION_GRANTED) {
                // The list copy is marked DOWNLOADING and rebound before the download starts, so
                // the row shows the transfer state right away.
                for (int i = 0; i < mMessages.size(); i++) {
                    if (mMessages.get(i).getId().equals(message.getId())) {
                        ((MediaMessage) mMessages.get(i)).setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                        notifyItemChanged(i);
                        break;
                    }
                }

                // The download is handed to MediaManager with the message's source, id and topic;
                // its progress comes back through updateDownloadProgress.
                MediaManager.getInstance().downloadChatMedia(message.getMediaSrc(), message.getId(), message.getTopic(), true);
            } else
                MessageBroadcaster.broadcastSnackbarMessage(R.string.storage_permission_denied);
        }
    }

    /**
     * Retries an upload only when the stored status is TRANSMISSION_FAILED, marking the list copy
     * UPLOADING first so the row updates before sending begins.
     */
    protected void setMediaUploading(String messageId) {
        MediaMessage message = (MediaMessage) DbManager.getInstance().getMessage(messageId);
        if (message.getDownloadStatus() == MediaDownloadStatus.TRANSMISSION_FAILED) {
            for (int i = 0; i < mMessages.size(); i++) {
                if (mMessages.get(i).getId().equals(message.getId())) {
                    ((MediaMessage) mMessages.get(i)).setDownloadStatus(MediaDownloadStatus.UPLOADING);
                    notifyItemChanged(i);
                    break;
                }
            }
            MediaManager.getInstance().sendMediaMessage(message, null);
        }
    }

    /**
     * Callers pass View visibility constants for the progress bar and the download view
     * separately, so any combination can be set.
     */
    void setDownloadVisibility(MediaViewHolder holder, int progressVisibility, int downloadVisibility) {
        holder.mProgressBar.setVisibility(progressVisibility);
        holder.mDownloadView.setVisibility(downloadVisibility);
    }

    /**
     * Adds the transfer views used by the payload bind and the download helpers; every media
     * layout must provide them, since the payload bind uses them without null checks.
     */
    public static class MediaViewHolder extends BaseViewHolder {
        public final ProgressBar mProgressBar;
        final View mDownloadView;
        final ImageView mDownloadIv;

        MediaViewHolder(View view) {
            super(view);
            mProgressBar = view.findViewById(R.id.progressbar);
            mDownloadView = view.findViewById(R.id.download_layout);
            mDownloadIv = view.findViewById(R.id.download_iv);
        }
    }
}

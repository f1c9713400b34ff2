/*
 * Binds a chat board's messages to RecyclerView rows, keeping the newest message at index 0 and
 * the oldest at the end of mMessages. Newer messages are inserted at the front and older pages are
 * appended, and both paths change mMessages before the adapter is notified. The single-item and
 * append paths post that notification through a Handler, so it runs after the current looper task,
 * while updateMessages notifies at once. Each set...View override chooses visibility, images and
 * click actions for one row, using the send status on own rows and the MediaDownloadStatus on all
 * media rows. Retry taps go to setMediaUploading or setMediaDownloading by message id, and long
 * presses on cards and media layouts all reach onLongClick.
 */
package team.uplink.app.ui.controller.adapters.chat;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DpToPxConverter;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;
import team.uplink.app.ui.objects.listener.LatestMessageVisibleListener;

/**
 * Acts as its own View.OnLongClickListener: every card and media layout bound here registers this
 * instance, so one onLongClick serves all rows.
 */
public class MessengerBoardAdapter extends BaseMessengerAdapter implements View.OnLongClickListener {

    public MessengerBoardAdapter(List<CommMessage> messages,
                                 LatestMessageVisibleListener latestMessageVisibleListener,
                                 View.OnClickListener onMediaClickListener,
                                 LongClickedOnMessageListener longClickedOnMessageListener,
                                 View.OnClickListener onForwardClickListener) {
        super(messages, latestMessageVisibleListener, onMediaClickListener,
                longClickedOnMessageListener, onForwardClickListener);
    }

    /**
     * The oldest message sits at the last index, and the result is its timestamp minus one, so the
     * bound lies strictly below it. For example, a last timestamp of 1000 gives 999.
     */
    @Override
    public long getOldestTimestamp() {
        if (mMessages.size() > 0) {
            return mMessages.get(mMessages.size() - 1).getTimestamp() - 1;
        } else {
            return 4102358400000000L; // far-future timestamp when there are no messages yet
        }
    }

    @Override
    public int addNewerMessages(List<CommMessage> messages) {
        // Null and empty input both return 0 and change nothing. Inserting at index 0 keeps the
        // newest-first order: adding [c, d] to [b, a] gives [c, d, b, a], so the batch must itself
        // be newest first.
        if (messages != null && messages.size() > 0) {
            mMessages.addAll(0, messages);

            // new Handler() binds to the calling thread's Looper, so this must run on a looper
            // thread. The list already holds the new rows, but the RecyclerView learns of them
            // only when the posted task runs. messages.size() is read at that point, so the
            // caller's list should not change in the meantime.
            new Handler().post(() -> notifyItemRangeInserted(0, messages.size()));

            return messages.size();
        }
        return 0;
    }

    @Override
    public int updateMessages(List<CommMessage> messages) {
        // A null list returns 0 and keeps the current rows, while an empty list clears every row
        // and returns 0.
        if (messages != null) {
            int oldSize = mMessages.size();
            mMessages.clear();
            mMessages.addAll(messages);

            // Unlike the add paths, notification here is immediate: all old rows are reported
            // removed, then every new row is reported inserted. For example, 3 old rows and 5 new
            // ones give remove(0, 3) and then insert(0, 5).
            notifyItemRangeRemoved(0, oldSize);
            notifyItemRangeInserted(0, messages.size());

            return messages.size();
        }
        return 0;
    }

    @Override
    public long getNewestTimestamp() {
        // The newest message is at index 0, and an empty list gives -1.
        if (mMessages.size() > 0) {
            return mMessages.get(0).getTimestamp();
        }
        return -1;
    }

    @Override
    public boolean addNewerMessage(CommMessage message) {
        // Null returns false and changes nothing. Any other message goes to index 0 as the newest,
        // with no check for duplicates.
        if (message != null) {
            mMessages.add(0, message);

            // Same deferred notification as addNewerMessages: the row at 0 is reported only when
            // the posted task runs.
            new Handler().post(() -> notifyItemInserted(0));

            return true;
        }
        return false;
    }

    @Override
    public int addOlderMessages(List<CommMessage> messages) {
        // Null and empty input return 0. oldSize is taken before the append and captured by the
        // posted task, so it still names the first new index when that task runs. For example, 4
        // rows plus 3 older ones give a change at 3 and an insert of 3 rows starting at 4.
        if (messages != null && messages.size() > 0) {
            int oldSize = mMessages.size();
            // Adding at mMessages.size() appends the batch after the current oldest row, so the
            // batch must be ordered newest first to keep the list in order.
            mMessages.addAll(mMessages.size(), messages);

            new Handler().post(() -> {
                // The row that used to be last carried the MARGIN_START top margin from setMarginTop, so
                // it is rebound to reset that margin to 0 now that older rows follow it. When the
                // list was empty there is no such row.
                if (oldSize > 0)
                    notifyItemChanged(oldSize - 1);
                notifyItemRangeInserted(oldSize, messages.size());
            });

            return messages.size();
        }
        return 0;
    }

    /**
     * Does nothing on this adapter: rows from the given user stay in mMessages.
     */
    @Override
    public void removeMessagesFromUser(String userId) {
    }

    /**
     * Does nothing on this adapter; no typing row is ever added, which keeps getItemCount equal to
     * the message count.
     */
    @Override
    public void showTypingIndicator(boolean show) {
    }

    /**
     * The header holder receives no binding here.
     */
    @Override
    protected void setHeaderView(HeaderViewHolder holder) {
    }

    @Override
    protected void setTextSelfView(TextSelfViewHolder holder, int position, TextMessage message) {
        // The link preview reads its text from mMessages.get(position), so position must still be
        // valid in mMessages when the row binds.
        setBaseSelfInfo(holder, position, message);
        setMessageTv(holder, message, TIME_SELF_SEPARATOR);

        setRichLinkPreview(position, mMessages.get(position).getText(), holder);
    }

    @Override
    protected void setTextOtherWithHeaderView(TextOtherWithHeaderViewHolder holder, int position, TextMessage message) {
        setBaseOtherInfo(holder, position, message);
        setMessageTv(holder, message, TIME_OTHER_SEPARATOR);

        setRichLinkPreview(position, mMessages.get(position).getText(), holder);
    }

    /**
     * Own image rows branch first on send status. Before delivery (PENDING, SIGNED, SEALED), the
     * image loads straight from getMediaSrc. Once DELIVERED, it loads through
     * MediaUtils.getChatMessageGlideUrl, or from the local storage path after the download
     * finishes.
     */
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
                // While the upload has not finished, the first visibility flag is VISIBLE. A
                // failed upload instead shows mDownloadView, whose click retries the upload.
                switch (message.getDownloadStatus()) {
                    case NOT_UPLOADED:
                    case UPLOADED:
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                        break;
                    case UPLOADING:
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                        break;
                    case TRANSMISSION_FAILED:
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                        holder.mDownloadView.setTag(message.getId());
                        holder.mDownloadView.setClickable(true);
                        // The id is read back from the view's tag at click time, so after the
                        // holder is recycled and rebound, the tag set just above names the current
                        // message.
                        holder.mDownloadView.setOnClickListener(v -> setMediaUploading((String) v.getTag()));
                        break;
                    case DOWNLOADING:
                    case DOWNLOADED:
                    case NOT_DOWNLOADED:
                    default:
                        break;
                }
                break;
            case SEALED:
                GlideApp.with(MyApplication.getContext())
                        .load(message.getMediaSrc())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                // A sealed image shows neither indicator and gives mDownloadView no new click
                // action.
                setDownloadVisibility(holder, View.GONE, View.GONE);
                break;
            case DELIVERED:
                switch (message.getDownloadStatus()) {
                    // A failed download keeps the remote preview and offers a retry through
                    // setMediaDownloading.
                    case TRANSMISSION_FAILED:
                        GlideApp.with(MyApplication.getContext())
                                .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mImageView);
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                        holder.mDownloadView.setTag(message.getId());
                        holder.mDownloadView.setClickable(true);
                        holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                        break;
                    case NOT_DOWNLOADED:
                        // The auto-download preference counts as true when it was never set.
                        boolean prefsDownloadImagesAutomatically = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                                .getBoolean(MyApplication.getContext().getString(R.string.prefs_image_download_automatically), true);
                        // An automatic download needs both the preference and the
                        // WRITE_EXTERNAL_STORAGE permission; if either is missing, the row takes
                        // the else branch.
                        if (prefsDownloadImagesAutomatically
                                && ContextCompat.checkSelfPermission(MyApplication.getContext(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED) {
                            // Marking DOWNLOADING before the request means a rebind of this row
                            // takes the DOWNLOADING case and does not start a second download.
                            message.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                            GlideApp.with(MyApplication.getContext())
                                    .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .into(holder.mImageView);
                            setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                            MediaManager.getInstance().downloadChatMedia(message.getMediaSrc(), message.getId(),
                                    message.getTopic(), false);
                        } else {
                            // Marking TRANSMISSION_FAILED sends later binds straight to the failed
                            // case, so the preference and permission are checked only on the first
                            // bind. After that, the user starts the download by tapping
                            // mDownloadView.
                            message.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                            GlideApp.with(MyApplication.getContext())
                                    .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .into(holder.mImageView);
                            setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                            holder.mDownloadView.setTag(message.getId());
                            holder.mDownloadView.setClickable(true);
                            holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                            holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                        }
                        break;
                    case DOWNLOADING:
                        GlideApp.with(MyApplication.getContext())
                                .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mImageView);
                        setDownloadVisibility(holder, View.GONE, View.GONE);
                        break;
                    case DOWNLOADED:
                        setDownloadVisibility(holder, View.GONE, View.GONE);
                        // A finished download loads from the local storage path instead of the
                        // network URL.
                        GlideApp.with(MyApplication.getContext())
                                .load(MediaUtils.Storage.getMediaMessageStoragePath(message, false))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mImageView);
                        break;
                    case UPLOADING:
                    case UPLOADED:
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // The layout and long-press listener are applied after the switch, so every status,
        // including the default branches, gets them.
        setImageLayout(holder.mImageLayout, message);
        holder.mImageLayout.setOnLongClickListener(this);
    }

    /**
     * Images from others have no send status, so only the download status decides the row.
     * NOT_DOWNLOADED downloads automatically under the same preference and permission rule as an
     * own delivered image, and otherwise becomes TRANSMISSION_FAILED and waits for a tap.
     */
    @Override
    protected void setImageOtherView(ImageOtherViewHolder holder, int position, MediaMessage message) {
        setBaseOtherInfo(holder, position, message);
        setImageLayout(holder.mImageLayout, message);
        holder.mImageLayout.setOnLongClickListener(this);

        switch (message.getDownloadStatus()) {
            case TRANSMISSION_FAILED:
                GlideApp.with(MyApplication.getContext())
                        .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                holder.mDownloadView.setTag(message.getId());
                holder.mDownloadView.setClickable(true);
                holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                break;
            case NOT_DOWNLOADED:
                boolean prefsDownloadImagesAutomatically = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                        .getBoolean(MyApplication.getContext().getString(R.string.prefs_image_download_automatically), true);
                if (prefsDownloadImagesAutomatically
                        && ContextCompat.checkSelfPermission(MyApplication.getContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    message.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                    setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                    GlideApp.with(MyApplication.getContext())
                            .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(holder.mImageView);
                    MediaManager.getInstance().downloadChatMedia(message.getMediaSrc(), message.getId(),
                            message.getTopic(), false);
                } else {
                    message.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                    GlideApp.with(MyApplication.getContext())
                            .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(holder.mImageView);
                    setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                    holder.mDownloadView.setTag(message.getId());
                    holder.mDownloadView.setClickable(true);
                    holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                }
                break;
            case DOWNLOADING:
                setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                GlideApp.with(MyApplication.getContext())
                        .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                break;
            case DOWNLOADED:
                setDownloadVisibility(holder, View.GONE, View.GONE);
                GlideApp.with(MyApplication.getContext())
                        .load(MediaUtils.Storage.getMediaMessageStoragePath(message, false))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
            case UPLOADING:
            case UPLOADED:
            default:
                break;
        }
    }

    /**
     * Own video rows follow the image path but never start a download on their own: NOT_DOWNLOADED
     * shares the tap-to-download branch with TRANSMISSION_FAILED. Where the video is at hand
     * (UPLOADED, SEALED, DOWNLOADED), mDownloadView shows a play arrow and is set not clickable.
     */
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
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                        break;
                    case UPLOADED:
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                        holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow);
                        holder.mDownloadView.setClickable(false);
                        break;
                    case UPLOADING:
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                        break;
                    case TRANSMISSION_FAILED:
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                        holder.mDownloadView.setTag(message.getId());
                        // A failed upload switches the icon to the upload arrow and retries
                        // through setMediaUploading when tapped.
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_upload);
                        holder.mDownloadView.setClickable(true);
                        holder.mDownloadView.setOnClickListener(v -> setMediaUploading((String) v.getTag()));
                        break;
                    case DOWNLOADING:
                    case NOT_DOWNLOADED:
                    case DOWNLOADED:
                    default:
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
                    case TRANSMISSION_FAILED:
                    case NOT_DOWNLOADED:
                        GlideApp.with(MyApplication.getContext())
                                .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mImageView);
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                        holder.mDownloadView.setTag(message.getId());
                        // The download icon is set explicitly because the same view shows a play
                        // or upload arrow in other states.
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                        holder.mDownloadView.setClickable(true);
                        holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                        break;
                    case DOWNLOADING:
                        GlideApp.with(MyApplication.getContext())
                                .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mImageView);
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                        holder.mDownloadView.setClickable(false);
                        break;
                    case DOWNLOADED:
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                        holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow);
                        holder.mDownloadView.setClickable(false);
                        GlideApp.with(MyApplication.getContext())
                                .load(MediaUtils.Storage.getMediaMessageStoragePath(message, false))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mImageView);
                        break;
                    case UPLOADING:
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        setImageLayout(holder.mImageLayout, message);
        holder.mImageLayout.setOnLongClickListener(this);
    }

    /**
     * Received videos use the same states as an own delivered video. TRANSMISSION_FAILED and
     * NOT_DOWNLOADED wait for a tap, and DOWNLOADED shows the play arrow with a preview from local
     * storage.
     */
    @Override
    protected void setVideoOtherView(VideoOtherViewHolder holder, int position, MediaMessage message) {
        setBaseOtherInfo(holder, position, message);
        setImageLayout(holder.mImageLayout, message);
        holder.mImageLayout.setOnLongClickListener(this);

        switch (message.getDownloadStatus()) {
            case TRANSMISSION_FAILED:
            case NOT_DOWNLOADED:
                GlideApp.with(MyApplication.getContext())
                        .load(MediaUtils.getChatMessageGlideUrl(message.getMediaSrc(), message.getTopic()))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
                setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                holder.mDownloadView.setTag(message.getId());
                holder.mDownloadView.setClickable(true);
                holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                break;
            case DOWNLOADING:
                setDownloadVisibility(holder, View.VISIBLE, View.GONE);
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
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView);
            case UPLOADING:
            case UPLOADED:
            default:
                break;
        }
    }

    /**
     * Own file rows show the media source as their label. setFileImage sets the preview for that
     * source, and in the pending states Glide then tries the same source as an image.
     */
    @Override
    protected void setFileSelfView(FileSelfViewHolder holder, int position, MediaMessage message) {
        setBaseSelfInfo(holder, position, message);
        holder.mTextTv.setText(message.getMediaSrc());

        switch (message.getStatus()) {
            case PENDING:
            case SIGNED:
                setFileImage(holder.mImageView, message.getMediaSrc());
                // A file that is no image keeps its file-type icon
                GlideApp.with(MyApplication.getContext())
                        .load(message.getMediaSrc())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .error(holder.mImageView.getDrawable())
                        .into(holder.mImageView);
                switch (message.getDownloadStatus()) {
                    case NOT_UPLOADED:
                    case UPLOADED:
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                        break;
                    case UPLOADING:
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                        break;
                    case TRANSMISSION_FAILED:
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                        holder.mDownloadView.setTag(message.getId());
                        holder.mDownloadView.setClickable(true);
                        holder.mDownloadView.setOnClickListener(v -> setMediaUploading((String) v.getTag()));
                        break;
                    case DOWNLOADING:
                    case NOT_DOWNLOADED:
                    case DOWNLOADED:
                    default:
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
                        // Delivered files use MediaUtils.getChatMessageGetUrl, not the Glide URL
                        // used for images and videos. Like videos, they download only after a tap.
                        setFileImage(holder.mImageView,
                                MediaUtils.getChatMessageGetUrl(message.getMediaSrc(), message.getTopic()));
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_download);
                        holder.mDownloadView.setTag(message.getId());
                        holder.mDownloadView.setClickable(true);
                        holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                        break;
                    case DOWNLOADING:
                        setFileImage(holder.mImageView,
                                MediaUtils.getChatMessageGetUrl(message.getMediaSrc(), message.getTopic()));
                        setDownloadVisibility(holder, View.GONE, View.GONE);
                        break;
                    case DOWNLOADED:
                        setDownloadVisibility(holder, View.GONE, View.GONE);
                        setFileImage(holder.mImageView,
                                MediaUtils.Storage.getMediaMessageStoragePath(message, false));
                        break;
                    case UPLOADING:
                    case UPLOADED:
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        setImageLayout(holder.mImageLayout, message);
        holder.mImageLayout.setOnLongClickListener(this);
    }

    /**
     * Only the download status decides received file rows, and nothing here starts a download
     * without a tap.
     */
    @Override
    protected void setFileOtherView(FileOtherViewHolder holder, int position, MediaMessage message) {
        setBaseOtherInfo(holder, position, message);
        holder.mTextTv.setText(message.getMediaSrc());

        switch (message.getDownloadStatus()) {
            case TRANSMISSION_FAILED:
            case NOT_DOWNLOADED:
                setFileImage(holder.mImageView,
                        MediaUtils.getChatMessageGetUrl(message.getMediaSrc(), message.getTopic()));
                setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                holder.mDownloadView.setTag(message.getId());
                holder.mDownloadView.setClickable(true);
                holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                break;
            case DOWNLOADING:
                setFileImage(holder.mImageView,
                        MediaUtils.getChatMessageGetUrl(message.getMediaSrc(), message.getTopic()));
                setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                break;
            case DOWNLOADED:
                setDownloadVisibility(holder, View.GONE, View.GONE);
                setFileImage(holder.mImageView,
                        MediaUtils.Storage.getMediaMessageStoragePath(message, false));
                break;
            case UPLOADING:
            case UPLOADED:
            default:
                break;
        }

        setImageLayout(holder.mImageLayout, message);
        holder.mImageLayout.setOnLongClickListener(this);
    }

    /**
     * mAudioView stays hidden in every state except a delivered DOWNLOADED one, where it receives
     * the local storage path. Before delivery, only the upload indicators change.
     */
    @Override
    protected void setAudioSelfView(AudioSelfViewHolder holder, int position, MediaMessage message) {
        setBaseSelfInfo(holder, position, message);
        switch (message.getStatus()) {
            case PENDING:
            case SIGNED:
                holder.mAudioView.setVisibility(View.GONE);
                switch (message.getDownloadStatus()) {
                    case NOT_UPLOADED:
                    case UPLOADED:
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                        break;
                    case UPLOADING:
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                        break;
                    case TRANSMISSION_FAILED:
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE);
                        holder.mDownloadView.setTag(message.getId());
                        holder.mDownloadView.setClickable(true);
                        holder.mDownloadView.setOnClickListener(v -> setMediaUploading((String) v.getTag()));
                        break;
                    case DOWNLOADING:
                    case NOT_DOWNLOADED:
                    case DOWNLOADED:
                    default:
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
                        holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                        break;
                    case DOWNLOADING:
                        setDownloadVisibility(holder, View.GONE, View.GONE);
                        holder.mAudioView.setVisibility(View.GONE);
                        break;
                    case DOWNLOADED:
                        setDownloadVisibility(holder, View.GONE, View.GONE);
                        // The player gets the local file path first and is made visible only
                        // afterwards.
                        holder.mAudioView.setAudio(MediaUtils.Storage.getMediaMessageStoragePath(message, false));
                        holder.mAudioView.setVisibility(View.VISIBLE);
                        break;
                    case UPLOADING:
                    case UPLOADED:
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The same rule holds for received audio: the player appears only once the file is downloaded,
     * and a failed or not-started download waits for a tap.
     */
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
                holder.mDownloadView.setOnClickListener(v -> setMediaDownloading((String) v.getTag()));
                break;
            case DOWNLOADING:
                setDownloadVisibility(holder, View.VISIBLE, View.GONE);
                holder.mAudioView.setVisibility(View.GONE);
                break;
            case DOWNLOADED:
                setDownloadVisibility(holder, View.GONE, View.GONE);
                holder.mAudioView.setAudio(MediaUtils.Storage.getMediaMessageStoragePath(message, false));
                holder.mAudioView.setVisibility(View.VISIBLE);
                break;
            case UPLOADING:
            case UPLOADED:
            default:
                break;
        }
    }

    /**
     * Helper methods
     */

    private void setBaseSelfInfo(BaseViewHolder holder, int position, CommMessage message) {
        // Own rows add a status indicator and pass false as the first header argument, where rows
        // from others pass setUserView's result. The true flag passed to setForwardView is what
        // separates own rows from received ones.
        setBaseInfo(holder, position, message);
        setStatusIndicator(message, holder.mStatusIndicatorIv);
        boolean isForwarded = setForwardedFrom(
                mMessages.get(position).getForwardedFrom(), holder);
        setMessageHeaderView(false, isForwarded, holder);
        setForwardView(mMessages.get(position), holder, true);
    }

    /**
     * Rows from others get a sender view from setUserView, whose boolean result decides the header
     * together with the forwarded flag. No status indicator is set.
     */
    private void setBaseOtherInfo(BaseViewHolder holder, int position, CommMessage message) {
        setBaseInfo(holder, position, message);
        boolean isForwarded = setForwardedFrom(
                mMessages.get(position).getForwardedFrom(), holder);
        boolean isUserData = setUserView(position, holder);
        setMessageHeaderView(isUserData, isForwarded, holder);

        setForwardView(mMessages.get(position), holder, false);
    }

    /**
     * This is the common part of every non-admin row. It registers this adapter as the card's
     * long-press listener, so onLongClick expects the card to carry the message id and sender id
     * tags.
     */
    private void setBaseInfo(BaseViewHolder holder, int position, CommMessage message) {
        setMarginTop(position, holder.mMessageHeader);
        setTime(holder.mTimeTv, message.getTimestamp());
        setCardView(holder.mCardView, message);
        holder.mCardView.setOnLongClickListener(this);
        setDoneMarks(mMessages.get(position), holder);
    }

    /**
     * Only the last row, the oldest message, gets MARGIN_START dp converted to pixels; every other
     * row is reset to 0 because a recycled header may still hold the margin. With 5 messages,
     * position 4 gets the margin and positions 0 to 3 get none. The cast requires the header's
     * layout params to be MarginLayoutParams.
     */
    private void setMarginTop(int position, View header) {
        // if last message
        if (position == mMessages.size() - 1) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) header.getLayoutParams();
            params.topMargin = DpToPxConverter.dpToPx(MARGIN_START);
            header.setLayoutParams(params);
        } else {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) header.getLayoutParams();
            params.topMargin = DpToPxConverter.dpToPx(0);
            header.setLayoutParams(params);
        }
    }

    /**
     * Counts messages only; no header or typing row is added to the total.
     */
    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    @Override
    protected void setTextAdminView(TextAdminViewHolder holder, int position, String text) {
        // An admin row gets the MARGIN_START margin only when it is the last, oldest row.
        if (position == mMessages.size() - 1) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.mCardView.getLayoutParams();
            params.topMargin = DpToPxConverter.dpToPx(MARGIN_START);
            holder.mCardView.setLayoutParams(params);
        } else {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.mCardView.getLayoutParams();
            params.topMargin = DpToPxConverter.dpToPx(0);
            holder.mCardView.setLayoutParams(params);
        }

        // Admin rows get only their text and margin; no time, status or long-press binding is done
        // for them.
        holder.mMessageTv.setText(text);
    }

    @Override
    public boolean onLongClick(View longClickedView) {
        // Reads the message id and sender id stored as tags under the R.string keys and passes
        // both to the listener. The casts require String tags, and a view without these tags
        // passes null.
        String msgId = (String) longClickedView.getTag(R.string.tag_msg_id);
        String msgSenderId = (String) longClickedView.getTag(R.string.tag_msg_user_id);
        mLongClickedOnMessageListener.onLongClickedOnMessage(msgId, msgSenderId);
        // Returning true consumes the long press, so the view does not also perform its click when
        // the touch ends.
        return true;
    }
}

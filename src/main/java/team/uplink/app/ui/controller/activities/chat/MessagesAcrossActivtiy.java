/*
 * Gives screens that list messages from several chats a click handler that opens a message's
 * stored media. The handler finds the message through the id in the tapped view's tag and gets its
 * local file path from MediaUtils. It then builds an intent chosen by message type, carrying the
 * id, media source, topic and type as extras.
 */
package team.uplink.app.ui.controller.activities.chat;

import android.content.Intent;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.misc.MediaPagerActivity;
import team.uplink.app.ui.controller.activities.misc.VideoActivity;

/**
 * Base of the screens that list messages of many chats. Their media opens as in a chat.
 */
public abstract class MessagesAcrossActivtiy extends BaseActivity {

    /**
     * An inner class, so it can start activities from the enclosing screen.
     */
    public class MediaClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The message id is read from the view tag R.string.tag_msg_id. Only media stored on
            // the device opens: images in the pager, videos in the player, files in another app.
            CommMessage message = DbManager.getInstance().getMessage((String) v.getTag(R.string.tag_msg_id));
            // Covers both a null lookup result and a stored message that carries no media.
            if (!(message instanceof MediaMessage)) {
                return;
            }
            MediaMessage mediaMessage = (MediaMessage) message;
            String path = MediaUtils.Storage.getMediaMessageStoragePath(mediaMessage, false);
            if (!MediaUtils.fileExists(path)) {
                return;
            }
            Intent intent;
            switch (message.getType()) {
                case IMAGE:
                    intent = new Intent(MessagesAcrossActivtiy.this, MediaPagerActivity.class);
                    break;
                case VIDEO:
                    intent = new Intent(MessagesAcrossActivtiy.this, VideoActivity.class);
                    break;
                default:
                    intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .setDataAndType(FileProvider.getUriForFile(MyApplication.getContext(),
                                    MyApplication.getContext().getPackageName() + ".provider", new File(path)), "*/*");
                    break;
            }
            // The same extras go on each of the three kinds of intent.
            intent.putExtra("id", message.getId());
            intent.putExtra("media_src", mediaMessage.getMediaSrc());
            intent.putExtra("topic", message.getTopic());
            intent.putExtra("type", message.getType().getValue());
            startActivity(intent);
        }
    }
}

/*
 * Plays a video in one of two ways, chosen by the intent extras. An "id" hands playback of a chat
 * message to VideoFragment, while "media_src" with "topic" plays a news video in this screen's own
 * VideoView. Without an id, or without both of the other two, the screen finishes.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.Collections;

import team.uplink.app.R;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.fragments.misc.VideoFragment;

/**
 * Plays a video: a chat message's ("id") through VideoFragment, or a news item's ("media_src" of
 * "topic") from its stored file, else streamed with the auth header.
 */
public class VideoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = getIntent().getStringExtra("id");
        String mediaSrc = getIntent().getStringExtra("media_src");
        String topic = getIntent().getStringExtra("topic");
        if (id != null) {
            // This happens only on first creation, because a recreated activity gets its fragment
            // back.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, VideoFragment.newInstance(id)).commit();
            }
        } else if (mediaSrc == null || topic == null) {
            finish();
        } else {
            setContentView(R.layout.activity_video);
            VideoView videoView = findViewById(R.id.video_view);
            videoView.setMediaController(new MediaController(this));
            // The stored file for this media source is preferred, and the news media URL is
            // streamed only when that file is missing.
            String path = MediaUtils.Storage.getStoragePath(MessageType.VIDEO, mediaSrc);
            if (MediaUtils.fileExists(path)) {
                videoView.setVideoURI(Uri.parse(path));
            } else {
                // The headers map sends Basic authentication with the request for the remote
                // stream.
                videoView.setVideoURI(Uri.parse(MediaUtils.getNewsMediaGetUrl(mediaSrc, topic)),
                        Collections.singletonMap("Authorization", "Basic " + MediaUtils.getBase64AuthString()));
            }
            videoView.start();
        }
    }
}

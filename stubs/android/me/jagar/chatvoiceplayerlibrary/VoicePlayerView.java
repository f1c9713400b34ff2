// Stand-in for a library no registry serves (see README): written from the app's calls.
// A play/pause button that plays the given audio file with MediaPlayer.
package me.jagar.chatvoiceplayerlibrary;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.IOException;

/**
 * This stub is only a play/pause button, while the library's view also has a seek bar and shows
 * the playing time.
 */
public class VoicePlayerView extends LinearLayout {

    private final ImageButton mPlayButton;
    private String mPath;
    private MediaPlayer mPlayer;

    public VoicePlayerView(Context context) {
        this(context, null);
    }

    public VoicePlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoicePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPlayButton = new ImageButton(context);
        mPlayButton.setImageResource(android.R.drawable.ic_media_play);
        mPlayButton.setOnClickListener(v -> toggle());
        addView(mPlayButton);
    }

    public void setAudio(String path) {
        if (!TextUtils.equals(path, mPath)) {
            release();
            mPath = path;
        }
    }

    private void toggle() {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(mPath);
                mPlayer.prepare();
            } catch (IOException | RuntimeException e) {
                Log.e("VoicePlayerView", "cannot play " + mPath, e);
                release();
                return;
            }
            mPlayer.setOnCompletionListener(mp -> mPlayButton.setImageResource(android.R.drawable.ic_media_play));
        }
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            mPlayButton.setImageResource(android.R.drawable.ic_media_play);
        } else {
            mPlayer.start();
            mPlayButton.setImageResource(android.R.drawable.ic_media_pause);
        }
    }

    private void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mPlayButton.setImageResource(android.R.drawable.ic_media_play);
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }
}

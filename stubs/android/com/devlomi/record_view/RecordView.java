// Stand-in for a library no registry serves (see README): written from the app's calls.
// Shows a mic, the running time and the slide-to-cancel text while its RecordButton is held,
// plays the given sounds and reports start, cancel and finish to the listener.
package com.devlomi.record_view;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RecordView extends LinearLayout {

    private final ImageView mMic;
    private final Chronometer mTimer;
    private final TextView mSlideText;
    private OnRecordListener mListener;
    private OnBasketAnimationEnd mBasketListener;
    private boolean mLessThanSecondAllowed = true;
    private float mCancelBounds;
    private int mStartSound;
    private int mFinishedSound;
    private int mErrorSound;
    private long mStartTime;
    private boolean mRecording;

    public RecordView(Context context) {
        this(context, null);
    }

    public RecordView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER_VERTICAL);
        mMic = new ImageView(context);
        mMic.setImageResource(android.R.drawable.ic_btn_speak_now);
        mTimer = new Chronometer(context);
        mSlideText = new TextView(context);
        mSlideText.setPadding(24, 0, 24, 0);
        addView(mMic);
        addView(mTimer);
        addView(mSlideText);
        setVisibility(GONE);
    }

    public void setCancelBounds(float cancelBounds) {
        mCancelBounds = cancelBounds;
    }

    public void setSmallMicColor(int color) {
        mMic.setColorFilter(color);
    }

    public void setLessThanSecondAllowed(boolean allowed) {
        mLessThanSecondAllowed = allowed;
    }

    public void setSlideToCancelText(String text) {
        mSlideText.setText(text);
    }

    /**
     * Raw resource ids; 0 plays nothing.
     */
    public void setCustomSounds(int startSound, int finishedSound, int errorSound) {
        mStartSound = startSound;
        mFinishedSound = finishedSound;
        mErrorSound = errorSound;
    }

    public void setOnRecordListener(OnRecordListener listener) {
        mListener = listener;
    }

    public void setOnBasketAnimationEndListener(OnBasketAnimationEnd listener) {
        mBasketListener = listener;
    }

    void start() {
        mRecording = true;
        mStartTime = SystemClock.elapsedRealtime();
        mTimer.setBase(mStartTime);
        mTimer.start();
        setVisibility(VISIBLE);
        play(mStartSound);
        if (mListener != null) {
            mListener.onStart();
        }
    }

    /**
     * The finger cancels once it reaches the cancel bounds (dp) past the right end of the slide text.
     */
    void move(float rawX) {
        int[] location = new int[2];
        mSlideText.getLocationOnScreen(location);
        float bound = location[0] + mSlideText.getWidth() + mCancelBounds * getResources().getDisplayMetrics().density;
        if (mRecording && mSlideText.getWidth() > 0 && rawX <= bound) {
            cancel();
        }
    }

    void cancel() {
        if (!stop()) {
            return;
        }
        play(mErrorSound);
        if (mListener != null) {
            mListener.onCancel();
        }
        // This stub calls the basket listener at once and plays no animation, while the library
        // calls it only after its basket animation ends.
        if (mBasketListener != null) {
            mBasketListener.onAnimationEnd();
        }
    }

    void finish() {
        if (!stop()) {
            return;
        }
        long time = SystemClock.elapsedRealtime() - mStartTime;
        if (time < 1000 && !mLessThanSecondAllowed) {
            play(mErrorSound);
            if (mListener != null) {
                mListener.onLessThanSecond();
            }
        } else {
            play(mFinishedSound);
            if (mListener != null) {
                // limitReached is always false in this stub, which has no time limit, while the
                // library passes true when a limit set with setTimeLimit runs out.
                mListener.onFinish(time, false);
            }
        }
    }

    private boolean stop() {
        boolean wasRecording = mRecording;
        mRecording = false;
        mTimer.stop();
        setVisibility(GONE);
        return wasRecording;
    }

    private void play(int sound) {
        MediaPlayer player = sound == 0 ? null : MediaPlayer.create(getContext(), sound);
        if (player != null) {
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }
}

// Stand-in for a library no registry serves (see README): written from the app's calls.
// Records with MediaRecorder into the given file.
package com.github.piasy.rxandroidaudio;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

public final class AudioRecorder {

    private static final AudioRecorder sInstance = new AudioRecorder();

    private MediaRecorder mRecorder;
    private long mStartTime;

    public static AudioRecorder getInstance() {
        return sInstance;
    }

    public synchronized boolean prepareRecord(int audioSource, int outputFormat, int audioEncoder, File outputFile) {
        release();
        mRecorder = new MediaRecorder();
        try {
            mRecorder.setAudioSource(audioSource);
            mRecorder.setOutputFormat(outputFormat);
            mRecorder.setAudioEncoder(audioEncoder);
            mRecorder.setOutputFile(outputFile.getAbsolutePath());
            mRecorder.prepare();
            return true;
        } catch (IOException | RuntimeException e) {
            release();
            return false;
        }
    }

    public synchronized boolean startRecord() {
        if (mRecorder == null) {
            return false;
        }
        try {
            mRecorder.start();
            mStartTime = SystemClock.elapsedRealtime();
            return true;
        } catch (RuntimeException e) {
            release();
            return false;
        }
    }

    /**
     * Returns the seconds recorded, or -1 when nothing was being recorded.
     */
    public synchronized int stopRecord() {
        if (mRecorder == null) {
            return -1;
        }
        try {
            mRecorder.stop();
            return (int) ((SystemClock.elapsedRealtime() - mStartTime) / 1000);
        } catch (RuntimeException e) {
            return -1;
        } finally {
            release();
        }
    }

    private void release() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }
}

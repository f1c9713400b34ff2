// Stand-in for a library no registry serves (see README): written from the app's calls.
package com.devlomi.record_view;

public interface OnRecordListener {

    void onStart();

    void onCancel();

    void onFinish(long recordTime, boolean limitReached);

    void onLessThanSecond();
}

// Stand-in for a library no registry serves (see README): written from the app's calls.
// Pressing it starts a recording in its RecordView, sliding left cancels it, lifting the finger ends it.
package com.devlomi.record_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class RecordButton extends ImageView {

    private RecordView mRecordView;

    public RecordButton(Context context) {
        super(context);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRecordView(RecordView recordView) {
        mRecordView = recordView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mRecordView == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mRecordView.start();
                break;
            case MotionEvent.ACTION_MOVE:
                mRecordView.move(event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
                mRecordView.finish();
                break;
            case MotionEvent.ACTION_CANCEL:
                mRecordView.cancel();
                break;
        }
        return true;
    }
}

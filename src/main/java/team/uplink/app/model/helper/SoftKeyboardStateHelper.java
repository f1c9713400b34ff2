/*
 * Registers itself with the root view as a global layout listener when constructed. On each layout
 * it compares the root height with the bottom of the visible frame, and listeners hear only
 * changes between open and closed.
 */
package team.uplink.app.model.helper;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells when the soft keyboard opens or closes, from how much of the root view the window still
 * shows.
 */
public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardClosed();
    }

    private final List<SoftKeyboardStateListener> mListeners = new ArrayList<>();
    private final View mActivityRootView;
    /**
     * Starts false, so a first layout with the keyboard closed notifies no one.
     */
    private boolean mIsSoftKeyboardOpened;

    public SoftKeyboardStateHelper(View activityRootView) {
        mActivityRootView = activityRootView;
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        mActivityRootView.getWindowVisibleDisplayFrame(visible);
        // For example, a 2000 px root whose visible frame ends at 1200 gives 800 px, which passes
        // 300 px at density 2 and is reported as the keyboard height.
        int heightDiff = mActivityRootView.getRootView().getHeight() - visible.bottom;
        // less than this is a navigation bar, not a keyboard
        boolean opened = heightDiff > DpToPxConverter.dpToPx(150);
        // Only a change of state notifies, so repeated layouts while the keyboard is open send no
        // second height.
        if (opened == mIsSoftKeyboardOpened) {
            return;
        }
        mIsSoftKeyboardOpened = opened;
        for (SoftKeyboardStateListener listener : mListeners) {
            if (opened) {
                listener.onSoftKeyboardOpened(heightDiff);
            } else {
                listener.onSoftKeyboardClosed();
            }
        }
    }
}

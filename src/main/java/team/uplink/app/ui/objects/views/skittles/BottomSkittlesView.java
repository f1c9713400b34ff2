/*
 * A centred row of round buttons that slides down out of sight and back. addSkittleView gives each
 * child a fixed square size and the stored click listener. addOnClickListener also sets that
 * listener on children already added, so either call may come first. mSkittlesVisible records the
 * requested state and changes as soon as show or hide is called, not when the animation ends.
 */
package team.uplink.app.ui.objects.views.skittles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.ColorRes;

/**
 * A row of round floating buttons (skittles) that slides out of sight and back, for example when
 * the content above it scrolls.
 */
public class BottomSkittlesView extends LinearLayout {

    /**
     * Held so skittles added later get it too; null until addOnClickListener is called.
     */
    private View.OnClickListener mOnClickListener;
    /**
     * The requested state, which can differ from what is on screen while an animation runs.
     */
    private boolean mSkittlesVisible = true;

    public BottomSkittlesView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public BottomSkittlesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setSkittlesOnStartVisible(boolean visible) {
        mSkittlesVisible = visible;
        // Applies the state at once, without animation, and leaves translationY untouched.
        setAlpha(visible ? 1f : 0f);
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * The listener gets every click on a skittle, added before or after; the clicked view's tag is
     * the skittle's index.
     */
    public void addOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(listener);
        }
    }

    public void addSkittleView(BottomSkittlesItem item) {
        // 56dp in pixels, e.g. 112 at density 2.
        int size = (int) (BottomSkittlesItem.SIZE_DP * getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(size, size);
        // A quarter-size margin on every side, 28 px at density 2, so neighbouring skittles end up
        // half a size apart.
        params.setMargins(size / 4, size / 4, size / 4, size / 4);
        item.setOnClickListener(mOnClickListener);
        addView(item, params);
    }

    /**
     * The index is matched against the Integer tag that BottomSkittlesItem set; findViewWithTag
     * compares with equals, so the boxed index matches.
     */
    public void setCustomColors(@ColorRes int iconColor, @ColorRes int backgroundColor, int index) {
        ((BottomSkittlesItem) findViewWithTag(index)).setColors(iconColor, backgroundColor);
    }

    public boolean areSkittlesVisible() {
        return mSkittlesVisible;
    }

    public void showSkittles() {
        mSkittlesVisible = true;
        setVisibility(VISIBLE);
        // The view is made visible before the animation starts, so the slide back to 0 and the
        // fade-in can be seen.
        animate().translationY(0f).alpha(1f);
    }

    public void hideSkittles() {
        mSkittlesVisible = false;
        // Slides down by its own height and fades out; it turns INVISIBLE only when the animation
        // ends, so it keeps its place in the layout.
        animate().translationY(getHeight()).alpha(0f).withEndAction(() -> setVisibility(INVISIBLE));
    }
}

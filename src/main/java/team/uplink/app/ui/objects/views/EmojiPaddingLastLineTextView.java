package team.uplink.app.ui.objects.views;

import android.content.Context;
import android.util.AttributeSet;

import com.vanniktech.emoji.EmojiTextView;

/**
 * Message text with emojis. The adapter appends the time as transparent text, which keeps the
 * last line clear of the time label that lies over it.
 */
public class EmojiPaddingLastLineTextView extends EmojiTextView {

    public EmojiPaddingLastLineTextView(Context context) {
        super(context);
    }

    public EmojiPaddingLastLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiPaddingLastLineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

package team.uplink.app.ui.controller.helper;

import android.view.View;
import android.widget.Toast;

import androidx.annotation.StringRes;

/**
 * Shows short messages in the window of the given view.
 */
public class Toaster {

    public static void showToastShort(View view, String text) {
        Toast.makeText(view.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    public static void showToastShort(View view, @StringRes int resId) {
        showToastShort(view, view.getContext().getString(resId));
    }
}

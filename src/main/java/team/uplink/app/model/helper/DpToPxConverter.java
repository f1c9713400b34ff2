/*
 * Rounds dp times the system density: 150 dp at density 2 gives 300 px.
 */
package team.uplink.app.model.helper;

import android.content.res.Resources;

public class DpToPxConverter {

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}

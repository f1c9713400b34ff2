/*
 * Counts a device as a tablet when its smallest screen width is 600 dp or more.
 */
package team.uplink.app.model.util;

import team.uplink.app.MyApplication;

public class ViewUtils {

    public static boolean isTablet() {
        return MyApplication.getContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}

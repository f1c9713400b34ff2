/*
 * Holds app-wide UI settings: a runtime switch for showing PDFs inside the app, and Android color
 * resource IDs grouped by screen area in nested classes that other code reads directly.
 */
package team.uplink.app.ui;

import team.uplink.app.R;

public class UiSettings {

    /**
     * Not final, unlike the colors, so its value can be changed while the app runs.
     */
    public static boolean SHOW_PDF_IN_APP = false;

    public class BottomNavigation {
        public static final boolean setInactiveColor = false;
        public static final int INACTIVE_COLOR = R.color.grey;
        public static final int ACCENT_COLOR = R.color.white;
        public static final int NOTIFICATION_BACKGROUND_COLOR = R.color.white;
    }

    public class BottomSkittles {
        public static final int COLOR = R.color.accent;
    }

    public class ContextMenu {
        public static final int DIVIDER_COLOR = R.color.white;
    }

    public class Messenger {
        public class Emoji {
            public static final int POPUP_NOT_SHOWING_IMG_COLOR = R.color.primary;
            public static final int POPUP_SHOWING_IMG_COLOR = R.color.primary;
            public static final int ICON_COLOR = R.color.grey;
        }
    }

}

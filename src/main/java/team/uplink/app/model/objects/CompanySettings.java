/*
 * Apart from the two String arrays, every value is a public static final primitive or String set
 * from a literal. That makes it a compile-time constant that the compiler copies into each class
 * reading it, so after changing one, every class that uses it must be recompiled or it keeps the
 * old value. The top-level flags describe the full app. The nested Lite class repeats many of the
 * same names with its own values, so callers pick a set by qualifying the name, as in
 * CompanySettings.NEWS_ENABLED against CompanySettings.Lite.NEWS_ENABLED.
 */
package team.uplink.app.model.objects;

/**
 * Class holding all references to server, company markings and setup.
 */
public final class CompanySettings {

    // --- ADMIN REGION ---
    public static final String PREFIX = "team.uplink.app.test.";
    /**
     * Holds the same text as Storage.COMPANY_DIRECTORY but is a separate constant, so changing one
     * leaves the other as it was.
     */
    public static final String COMPANY_NAME = "acme";

    public static final String BROKER_HOST_NAME = ".acme.example";
    /**
     * 8883 is the port registered for MQTT over TLS.
     */
    public static final int BROKER_PORT_NUMBER = 8883;

    public static final String ADMIN_TOOL_URL = "https://test.acme.example/admin";

    /**
     * This is an array, so final fixes only the reference; an element assigned at run time changes
     * the value for every reader in the process.
     */
    public static final String[] USER_SEARCH_FIELDS = {"n"};
    public static final int MIN_PASSWORD_LENGTH = 6;
    public static final String[] EXCLUDED_PROFILE_FIELDS = {"deleteTime"};

    public static final boolean IS_TEST_VERSION = true;
    // --- END OF ADMIN REGION ---

    // --- TAGS REGION ---
    public static final boolean APPLICATIONS_ENABLED = false;
    public static final boolean CUSTOM_LINKS_ENABLED = true;
    public static final boolean ONE_ONE_ONE_GROUPS_ENABLED = true;
    public static final boolean PRIVATE_GROUPS_ENABLED = true;
    public static final boolean PEER_GROUPS_ENABLED = true;
    public static final boolean PINBOARD_ENABLED = true;
    public static final boolean FORMS_ENABLED = false;
    public static final boolean DOCUMENTS_ENABLED = true;
    public static final boolean NEWS_ENABLED = true;
    public static final boolean OPINIONS_ENABLED = true;
    public static final boolean TYPING_ENABLED = false;
    public static final boolean DONE_MARKS_ENABLED = true;
    public static final boolean CHATS_ENABLED = true;
    public static final boolean SITES_ENABLED = false;
    public static final boolean SELECTABLE_TAGS_ENABLED = true;
    public static final boolean MESSAGE_FORWARDING_ENABLED = true;

    public static final boolean BADGE_COUNT_MUTABLE = false;
    public static final int MAX_VIDEO_SIZE_MB = 150;
    // --- END OF TAGS REGION ---

    // --- LITE REGION ---
    public static final class Lite {
        /**
         * Only SHOW_AS_EMPLOYEES and SHOW_STAFF_DIRECTORY exist solely in Lite. TYPING_ENABLED,
         * DONE_MARKS_ENABLED, MESSAGE_FORWARDING_ENABLED and BADGE_COUNT_MUTABLE have no Lite
         * copy, and code reading an unqualified top-level name always gets the full-app value.
         */
        public static final boolean APPLICATIONS_ENABLED = false;
        public static final boolean DOCUMENTS_ENABLED = false;
        public static final boolean FORMS_ENABLED = false;
        public static final boolean NEWS_ENABLED = true;
        public static final boolean OPINIONS_ENABLED = false;
        public static final boolean CHATS_ENABLED = true;
        public static final boolean SUGGESTIONS_ENABLED = false;
        public static final boolean PINBOARD_ENABLED = false;
        public static final boolean CUSTOM_LINKS_ENABLED = true;
        public static final boolean ONE_ONE_ONE_GROUPS_ENABLED = true;
        public static final boolean PRIVATE_GROUPS_ENABLED = false;
        public static final boolean PEER_GROUPS_ENABLED = false;
        public static final boolean SITES_ENABLED = false;
        public static final boolean SHOW_AS_EMPLOYEES = false;
        public static final boolean SHOW_STAFF_DIRECTORY = false;
        public static final boolean SELECTABLE_TAGS_ENABLED = false;
    }
    // --- END OF LITE REGION ---

    // --- SUGGESTIONS REGION ---
    public static final boolean SUGGESTIONS_ENABLED = true;

    public static final class Suggestions {
        /**
         * Read independently of the top-level SUGGESTIONS_ENABLED; nothing here ties the two flags
         * together.
         */
        public static final boolean PIN_ENABLED = false;
    }
    // --- END OF SUGGESTIONS REGION ---

    // --- MEDIA REGION ---
    public static final class Media {
        public static final boolean ONLY_FROM_APP = false;

        /**
         * Image is an inner rather than a static nested class, yet it may declare these static
         * fields because they are constants with literal initialisers. They are read as
         * CompanySettings.Media.Image.MAX_BITMAP_SIZE without any instance, and the same holds for
         * Groups.CustomFields and User.Lite.
         */
        public final class Image {
            public static final int IMAGE_QUALITY = 100;
            // Stated in pixels for any edge
            public static final int MAX_BITMAP_SIZE = 1920;
        }
    }
    // --- END OF MEDIA REGION ---

    // --- STORAGE STUFF ---
    public static final class Storage {
        public static final boolean ONLY_INTERNAL = false;
        public static final String COMPANY_DIRECTORY = "acme";
    }
    // --- END OF STORAGE REGION ---

    // --- GROUPS SETTINGS ---
    public static final class Groups {
        public static final boolean SECTIONING = false;
        public static final boolean SHOW_CUSTOM_LABELS = false;

        public final class CustomFields {
            public static final String DOWNLOADABLE_DATA_KEY = "";
        }
    }
    // --- END OF GROUPS SETTINGS ---

    // --- MESSAGES SETTINGS ---
    public static final class Messages {
        public static final boolean SHARE_TO_ENABLED = true;
        public static final boolean AUDIO_MESSAGE_ENABLED = false;
        public static final boolean SEND_FILES_ENABLED = true;

        // -1 stands for groups unlimited saving of messages
        public static final long MAX_STORING_TIME_MILLIS = -1;

        public static final boolean PRIVATE_MESSAGES_DELETABLE = false;
    }
    // --- END OF MESSAGES SETTINGS ---

    // --- PINBOARD ---
    public static final class Pinboard {
        public static final boolean ONLY_READABLE = false;
    }
    // --- END OF PINBOARD REGION ---

    // --- USER SETTINGS ---
    public static final class User {
        public static final boolean PROFILE_EDITABLE = true;
        public static final boolean PASSWORD_EDITABLE = true;

        /**
         * Inside User, the simple name Lite resolves to this class rather than the top-level
         * CompanySettings.Lite, so code there must qualify the outer one to reach it.
         */
        public final class Lite {
            public static final boolean PROFILE_EDITABLE = true;
            public static final boolean PASSWORD_EDITABLE = false;
        }
    }
    // --- END OF USER SETTINGS ---
}

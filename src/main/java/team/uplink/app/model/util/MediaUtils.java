/*
 * Builds and stores media for the app. It decodes images and video frames into downscaled bitmaps,
 * small JPEG thumbnails and previews. It forms HTTPS URLs on port 8042 of the broker host, which
 * Glide loads with a Basic Authorization header, and it configures the upload notification with a
 * cancel broadcast. It also creates outgoing media messages in an uploading, pending state, and
 * its nested Storage class maps message and media types to local folders: public external
 * directories when storage is mounted, the app's internal files directory otherwise. The URLs and
 * the auth header read host, client id and token from the company and user manager singletons at
 * call time, so they reflect whatever those hold when called.
 */
package team.uplink.app.model.util;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.gotev.uploadservice.UploadNotificationAction;
import net.gotev.uploadservice.UploadNotificationConfig;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.objects.CompanySettings;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.enums.UploadType;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.ui.controller.activities.MainActivity;

/**
 * Holds only static members; the URL and storage helpers cache nothing, so each call reads the
 * current settings and storage state.
 */
public final class MediaUtils {

    public static final int MAX_VIDEO_LENGTH = 120;

    /**
     * 1024 * 1024 bytes.
     */
    public static final int BYTES_IN_MB = 1048576;

    /**
     * Edge in pixels of the square thumbnails; image thumbnails are center-cropped to it, video
     * thumbnails are stretched to it.
     */
    private static final int THUMBNAIL_SIZE = 50;

    // Longest edge in pixels for scaled images and video previews
    private static final int MAX_IMAGE_SIZE = 1920;

    /**
     * Suffixes that isAudioFile matches case-insensitively, so 'clip.WAV' counts as audio.
     */
    public static final String MP3_EXTENSION = ".mp3";
    public static final String AAC_EXTENSION = ".aac";
    public static final String WAV_EXTENSION = ".wav";


    private static final String MEDIA_URL = ":8042/v1/f?";
    private static final String USER_PROFILE_URL = ":8042/v1/pp?";
    private static final String GROUP_PROFILE_URL = ":8042/v1/gp?";
    private static final String CHAT_MESSAGE_URL = ":8042/v1/m?";
    private static final String NEWS_MEDIA_URL = ":8042/v1/n?";
    private static final String OPINION_MEDIA_URL = ":8042/v1/o?";
    private static final String DATA_URL = ":8042/v1/d?";
    private static final String DATA_DELETE_URL = ":8042/v1/d";

    public static final String PUBLIC_MEDIA_REQUEST_HANDLED_INTENT = "opinion_media_stored_intent";


    public static final String MEDIA_REQUEST_HANDLED_INTENT = "media_request_handled_intent";
    public static final String MEDIA_REQUEST_METHOD = "media_request_method";
    public static final String MEDIA_STORED_INTENT = "media_stored_intent";

    public static final String MEDIA_DOWNLOAD_PROGRESS_INTENT = "media_download_progress_intent";
    public static final String MEDIA_DOWNLOAD_PROGRESS_VALUE = "media_download_progress_value";

    public static final String MEDIA_TOPIC = "media_topic";
    public static final String MEDIA_ID = "media_id";
    public static final String MEDIA_NAME = "media_name";
    public static final String MEDIA_TYPE = "media_type";


    /**
     * Action value and extra keys that getCancelUploadAction writes into the cancel broadcast.
     */
    public static final String ACTION_CANCEL_UPLOAD = "cancelUpload";
    public static final String PARAM_ACTION = "upload_action";
    public static final String PARAM_UPLOAD_TYPE = "upload_type";
    public static final String PARAM_UPLOAD_ID = "upload_id";

    /**
     * Broadcast action of the cancel intent built by getCancelUploadAction.
     */
    public static String INTENT_ACTION = "team.uplink.app.test.upload.notification.action";

    public static final int MAX_UPLOAD_RETRIES = 3;


    /**
     * Decodes twice. The first pass, with inJustDecodeBounds, only fills options.outWidth and
     * outHeight without allocating pixels, so calculateInSampleSize can pick a power-of-two
     * subsampling before the real decode. The result then goes through ExifUtil.rotateBitmap with
     * the same path. A 4000x3000 photo decodes at sample 4 to 1000x750.
     */
    public static Bitmap getScaledBitmap(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        options.inSampleSize = calculateInSampleSize(options);
        options.inJustDecodeBounds = false;
        Bitmap image = BitmapFactory.decodeFile(imagePath, options);
        return ExifUtil.rotateBitmap(imagePath, image);
    }

    /**
     * Halves both edges until neither exceeds MAX_IMAGE_SIZE, doubling the sample each time, so
     * the result is always a power of two. For 4000x3000, 2000x1500 gives 2, which is still over
     * 1920, then 1000x750 gives 4. An image of 1920x1080 or smaller keeps 1, as does a file
     * BitmapFactory could not read, whose out dimensions are -1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        while (width > MAX_IMAGE_SIZE || height > MAX_IMAGE_SIZE) {
            width /= 2;
            height /= 2;
            inSampleSize *= 2;
        }

        return inSampleSize;
    }

    /**
     * Decodes the full file, then extractThumbnail scales and center-crops it to a 50x50 square.
     * getMediaByteArray passes the result through ExifUtil.rotateBitmap and returns it as JPEG
     * bytes.
     */
    public static byte[] getImageThumbnail(String mediaFilePath) {
        Bitmap image = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(mediaFilePath), THUMBNAIL_SIZE, THUMBNAIL_SIZE);
        byte[] imageBytes = getMediaByteArray(mediaFilePath, image);
        image.recycle();

        return imageBytes;
    }

    /**
     * kind is a MediaStore thumbnail kind passed straight to createVideoThumbnail. The frame is
     * then scaled to 50x50 without filtering and without keeping its aspect ratio, so a 16:9 frame
     * is squeezed rather than cropped. The JPEG bytes come from getMediaByteArray.
     */
    public static byte[] getVideoThumbnail(String mediaFilePath, int kind) {
        Bitmap image = ThumbnailUtils.createVideoThumbnail(mediaFilePath, kind);
        Bitmap scaledImage = Bitmap.createScaledBitmap(image, THUMBNAIL_SIZE, THUMBNAIL_SIZE, false);
        image.recycle();
        byte[] imageBytes = getMediaByteArray(mediaFilePath, scaledImage);
        scaledImage.recycle();

        return imageBytes;
    }

    /**
     * Takes a full-screen frame, scales it to MAX_IMAGE_SIZE wide with the height kept in
     * proportion, and compresses it as JPEG at CompanySettings.Media.Image.IMAGE_QUALITY. Unlike
     * the thumbnails, it does not pass through ExifUtil.
     */
    public static byte[] getVideoPreview(String mediaFilePath) {
        Bitmap image = ThumbnailUtils.createVideoThumbnail(mediaFilePath, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
        int height = image.getHeight();
        int width = image.getWidth();
        // Multiplying before dividing keeps integer precision: for a 1280x720 frame, 720*1920/1280
        // = 1080, so the result is 1920x1080. Frames narrower than 1920 are enlarged, because the
        // width is always set to MAX_IMAGE_SIZE.
        Bitmap scaledImage = Bitmap.createScaledBitmap(image, MAX_IMAGE_SIZE, (height * MAX_IMAGE_SIZE / width), false);
        image.recycle();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        scaledImage.compress(Bitmap.CompressFormat.JPEG, CompanySettings.Media.Image.IMAGE_QUALITY, stream);
        byte[] imageBytes = stream.toByteArray();
        scaledImage.recycle();
        return imageBytes;
    }

    /**
     * Recycles the bitmap passed in as well as the rotated copy, so the caller must not draw with
     * it afterwards. Full JPEG quality (IMAGE_QUALITY) keeps the least compression loss.
     */
    private static byte[] getMediaByteArray(String mediaFilePath, Bitmap image) {
        byte[] imageBytes;
        Bitmap rotatedImage = ExifUtil.rotateBitmap(mediaFilePath, image);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG has no alpha channel, so any transparency in the bitmap is lost here.
        rotatedImage.compress(Bitmap.CompressFormat.JPEG, CompanySettings.Media.Image.IMAGE_QUALITY, stream);
        imageBytes = stream.toByteArray();
        image.recycle();
        rotatedImage.recycle();
        return imageBytes;
    }

    public static Bitmap getBlurredPreviewBitmap(byte[] previewImageBytes) {
        Bitmap previewBmp = BitmapFactory.decodeByteArray(previewImageBytes, 0, previewImageBytes.length);
        return getBlurredBitmap(previewBmp);
    }

    private static Bitmap getBlurredBitmap(Bitmap bmp) {
        return bmp;
    }


    /**
     * Builds the Authorization header from the current client id and token at call time.
     * GlideUrl's cache key is the URL string alone, so the header has no effect on which cached
     * image is reused.
     */
    public static GlideUrl getUserProfileGlideUrl(String id) {
        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        builder.addHeader("Authorization", "Basic " + getBase64AuthString());

        return new GlideUrl(MediaUtils.getUserProfileUrl(id), builder.build());
    }

    /**
     * Same header as the user profile variant, aimed at the group profile path with the id as the
     * whole query string.
     */
    public static GlideUrl getGroupProfileGlideUrl(String id) {
        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        builder.addHeader("Authorization", "Basic " + getBase64AuthString());

        return new GlideUrl(MediaUtils.getGroupProfileUrl(id), builder.build());
    }


    /**
     * Chat media are requested with the access pin as x and the media id as i; see
     * getChatMessageGetUrl.
     */
    public static GlideUrl getChatMessageGlideUrl(String mediaId, String accessPin) {
        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        builder.addHeader("Authorization", "Basic " + getBase64AuthString());

        return new GlideUrl(MediaUtils.getChatMessageGetUrl(mediaId, accessPin), builder.build());
    }

    /**
     * A null accessPin leaves the x parameter out of the URL; see getDataGetUrl.
     */
    public static GlideUrl getDataGlideUrl(String id, String accessPin) {
        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        builder.addHeader("Authorization", "Basic " + getBase64AuthString());

        return new GlideUrl(MediaUtils.getDataGetUrl(id, accessPin), builder.build());
    }

    /**
     * Unlike the other getters, sends mediaSrc as the x parameter, has no i parameter, and has no
     * Glide header wrapper.
     */
    public static String getMediaGetUrl(String mediaSrc) {
        return "https://" + MyCompanyManager.getInstance().getBrokerHostName() + MEDIA_URL + "x=" + mediaSrc;
    }

    /**
     * News media use the same x/i query layout as chat media, with the path as i.
     */
    public static GlideUrl getNewsMediaGlideUrl(String mediaSrc, String accessPin) {
        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        builder.addHeader("Authorization", "Basic " + getBase64AuthString());

        return new GlideUrl(MediaUtils.getNewsMediaGetUrl(mediaSrc, accessPin), builder.build());
    }

    public static GlideUrl getOpinionMediaGlideUrl(String mediaSrc, String accessPin) {
        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        builder.addHeader("Authorization", "Basic " + getBase64AuthString());

        return new GlideUrl(MediaUtils.getOpinionMediaGetUrl(mediaSrc, accessPin), builder.build());
    }

    /**
     * Joins client id and token with ':' as HTTP Basic credentials, encodes them as UTF-8, then
     * Base64. NO_WRAP keeps the output on one line; the default flags end the output with a
     * newline, which is not valid inside a header value. A null client id or token becomes the
     * text 'null' through the concatenation.
     */
    public static String getBase64AuthString() {
        String authString = MyUserManager.getInstance().getClientId() + ":" + MyUserManager.getInstance().getToken();
        return Base64.encodeToString(authString.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Profile URLs put the id right after '?' with no parameter name: id 42 gives
     * '...:8042/v1/pp?42'.
     */
    public static String getUserProfileUrl(String id) {
        return "https://" + MyCompanyManager.getInstance().getBrokerHostName() + USER_PROFILE_URL + id;
    }

    public static String getGroupProfileUrl(String id) {
        return "https://" + MyCompanyManager.getInstance().getBrokerHostName() + GROUP_PROFILE_URL + id;
    }

    /**
     * Query order is x then i: pin 'p1' and id 'm7' give '?x=p1&i=m7'.
     */
    public static String getChatMessageGetUrl(String mediaId, String accessPin) {
        return "https://" + MyCompanyManager.getInstance().getBrokerHostName() + CHAT_MESSAGE_URL + "x=" + accessPin + "&i=" + mediaId;
    }

    public static String getNewsMediaGetUrl(String path, String accessPin) {
        return "https://" + MyCompanyManager.getInstance().getBrokerHostName() + NEWS_MEDIA_URL + "x=" + accessPin + "&i=" + path;
    }

    public static String getOpinionMediaGetUrl(String mediaId, String accessPin) {
        return "https://" + MyCompanyManager.getInstance().getBrokerHostName() + OPINION_MEDIA_URL + "x=" + accessPin + "&i=" + mediaId;
    }

    /**
     * Pin null with id 'd3' gives '?i=d3', and pin 'p1' gives '?x=p1&i=d3'. An empty pin is not
     * null, so it still yields '?x=&i=d3'.
     */
    public static String getDataGetUrl(String id, String accessPin) {
        if (accessPin == null)
            return "https://" + MyCompanyManager.getInstance().getBrokerHostName() + DATA_URL + "i=" + id;
        return "https://" + MyCompanyManager.getInstance().getBrokerHostName() + DATA_URL + "x=" + accessPin + "&i=" + id;
    }

    /**
     * Same base as the chat GET URL, with no query parameters after the '?'.
     */
    public static String getChatMessagePostUrl() {
        return "https://" + MyCompanyManager.getInstance().getBrokerHostName() + CHAT_MESSAGE_URL;
    }

    public static String getDataPostUrl() {
        return "https://" + MyCompanyManager.getInstance().getBrokerHostName() + DATA_URL;
    }

    /**
     * Has no trailing '?', unlike the data GET and POST URLs.
     */
    public static String getDataDeleteUrl() {
        return "https://" + MyCompanyManager.getInstance().getBrokerHostName() + DATA_DELETE_URL;
    }

    /**
     * Sets one title and one click intent (opening MainActivity) for every status, then sets
     * message and icon for the progress, completed, error and cancelled states. Only the progress
     * state gets an action, the cancel button carrying uploadId and uploadType.
     * setClearOnActionForAllStatuses makes tapping an action dismiss the notification.
     */
    public static UploadNotificationConfig getUploadNotificationConfig(final String uploadId, UploadType uploadType) {
        final UploadNotificationConfig config = new UploadNotificationConfig();
        // With fixed request code 1 and FLAG_UPDATE_CURRENT, every call resolves to the same
        // PendingIntent for MainActivity, updated rather than duplicated.
        final PendingIntent clickIntent = PendingIntent.getActivity(
                MyApplication.getContext(), 1, new Intent(MyApplication.getContext(), MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        config
                .setTitleForAllStatuses(MyApplication.getContext().getString(R.string.upload))
                .setRingToneEnabled(false)
                .setClickIntentForAllStatuses(clickIntent)
                .setClearOnActionForAllStatuses(true);

        config.getProgress().message = MyApplication.getContext().getString(R.string.uploading);
        config.getProgress().iconResourceID = R.drawable.ic_upload;
        config.getProgress().iconColorResourceID = R.color.grey_light;
        // The cancel button sends the broadcast built by getCancelUploadAction with this upload's
        // id and type.
        config.getProgress().actions.add(new UploadNotificationAction(
                R.drawable.ic_action_cancel,
                MyApplication.getContext().getString(R.string.cancel_upload),
                getCancelUploadAction(1, uploadId, uploadType)
        ));

        config.getCompleted().message = MyApplication.getContext().getString(R.string.upload_success);
        config.getCompleted().iconResourceID = R.drawable.ic_upload_success;
        config.getCompleted().iconColorResourceID = R.color.grey_light;

        config.getError().message = MyApplication.getContext().getString(R.string.upload_error);
        config.getError().iconResourceID = R.drawable.ic_upload_error;
        config.getError().iconColorResourceID = R.color.grey_light;

        config.getCancelled().message = MyApplication.getContext().getString(R.string.upload_cancelled);
        config.getCancelled().iconResourceID = R.drawable.ic_action_cancel;
        config.getCancelled().iconColorResourceID = R.color.grey_light;

        return config;
    }


    /**
     * Android matches PendingIntents by action and request code, not by extras, and
     * FLAG_UPDATE_CURRENT writes these extras into the matching one. The upload type travels as
     * uploadType.getValue(), not as the enum.
     */
    private static PendingIntent getCancelUploadAction(int notificationId, String uploadId, UploadType uploadType) {
        Intent intent = new Intent(INTENT_ACTION);
        intent.putExtra(PARAM_ACTION, ACTION_CANCEL_UPLOAD);
        intent.putExtra(PARAM_UPLOAD_ID, uploadId);
        intent.putExtra(PARAM_UPLOAD_TYPE, uploadType.getValue());
        return PendingIntent.getBroadcast(MyApplication.getContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    /**
     * Builds an outgoing message for IMAGE, VIDEO or FILE with id '-1', the current user's client
     * id, user id and username, an empty string, empty thumbnail bytes, download status UPLOADING
     * and message status PENDING. The three branches pass the same arguments. Any other type
     * returns null, so callers must check the result.
     */
    public static MediaMessage getMediaMessage(String srcPath, MessageType type, String chatId, String mediaName) {
        String id = Long.toString(-1L);
        long timestamp = System.currentTimeMillis();
        switch (type) {
            case IMAGE:
                // timestamp is in milliseconds, while the seventh argument is a separate read
                // multiplied by 1000, i.e. microseconds: 1500 ms becomes 1,500,000. Because the
                // two reads are separate, they can differ by a millisecond.
                return new MediaMessage(type, id, MyUserManager.getInstance().getClientId(),
                        MyUserManager.getInstance().getUserId(), MyUserManager.getInstance().getUsername(),
                        chatId, 1000 * System.currentTimeMillis(), "",
                        srcPath, new byte[0], MediaDownloadStatus.UPLOADING, mediaName, MessageStatus.PENDING,
                        timestamp, null);
            case VIDEO:
                return new MediaMessage(type, id, MyUserManager.getInstance().getClientId(),
                        MyUserManager.getInstance().getUserId(), MyUserManager.getInstance().getUsername(),
                        chatId, 1000 * System.currentTimeMillis(), "",
                        srcPath, new byte[0], MediaDownloadStatus.UPLOADING, mediaName, MessageStatus.PENDING, timestamp, null);
            case FILE:
                return new MediaMessage(type, id, MyUserManager.getInstance().getClientId(),
                        MyUserManager.getInstance().getUserId(), MyUserManager.getInstance().getUsername(),
                        chatId, 1000 * System.currentTimeMillis(), "", srcPath, new byte[0],
                        MediaDownloadStatus.UPLOADING, mediaName, MessageStatus.PENDING, timestamp, null);
            default:
                return null;
        }
    }


    /**
     * A file that exists but is empty also returns false.
     */
    public static boolean fileExists(String filePath) {
        File file = new File(filePath);
        return file.exists() && file.length() > 0;
    }

    /**
     * Null gives false. Both sides are lowercased, so 'Voice.AAC' matches '.aac'; only the three
     * listed suffixes count.
     */
    public static boolean isAudioFile(String path) {
        return path != null && (path.toLowerCase().endsWith(AAC_EXTENSION.toLowerCase()) || path.toLowerCase().endsWith(WAV_EXTENSION.toLowerCase()) || path.toLowerCase().endsWith(MP3_EXTENSION.toLowerCase()));
    }


    /**
     * Resolves local folders and paths for media. For the listed types the folders end in '/', so
     * callers append a bare file name. No method here creates the directories.
     */
    public static class Storage {

        /**
         * Subfolder names under the internal files directory, used when external storage is not
         * mounted.
         */
        public static final String IMAGES_DIR = "images";
        public static final String VIDEOS_DIR = "videos";
        public static final String FILES_DIR = "documents";

        /**
         * Returns three paths in the order pictures, movies, documents. With external storage
         * mounted, each is a public directory plus '/uplink/'; otherwise each is the images,
         * videos or documents folder under getFilesDir(). Environment.DIRECTORY_DOCUMENTS exists
         * only from API 19 (KitKat), so older versions build '/Documents/uplink/' under the
         * storage root by hand.
         */
        public static List<String> getStorageFolders() {
            List<String> folders = new ArrayList<>();
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                folders.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/uplink/");
                folders.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/uplink/");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    folders.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/uplink/");
                } else {
                    folders.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Documents/uplink/");
                }
            } else {
                folders.add(MyApplication.getContext().getFilesDir() + "/" + IMAGES_DIR + "/");
                folders.add(MyApplication.getContext().getFilesDir() + "/" + VIDEOS_DIR + "/");
                folders.add(MyApplication.getContext().getFilesDir() + "/" + FILES_DIR + "/");
            }
            return folders;
        }

        /**
         * Maps a message type to its folder: IMAGE to pictures; VIDEO, NEWS_TEXT, OPINION and
         * ATTACHMENT to movies; any other type, FILE included, to documents through the default
         * case. With storage mounted the folder is the public directory plus '/uplink/'; otherwise
         * it is '/images/', '/videos/' or '/documents/' under the files directory.
         */
        public static String getStorageFolder(MessageType type) {
            StringBuilder builder = new StringBuilder();
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                switch (type) {
                    case IMAGE:
                        builder.append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
                        break;
                    case NEWS_TEXT:
                    case OPINION:
                    case ATTACHMENT:
                    case VIDEO:
                        builder.append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath());
                        break;
                    default:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            builder.append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath());
                        } else {
                            builder.append(Environment.getExternalStorageDirectory().getAbsolutePath());
                            builder.append("/Documents");
                        }
                }
                // Appended after every branch of the switch, so each mounted folder ends in
                // '/uplink/'.
                builder.append("/uplink/");
            } else {
                builder.append(MyApplication.getContext().getFilesDir());
                switch (type) {
                    case IMAGE:
                        builder.append("/").append(IMAGES_DIR).append("/");
                        break;
                    case VIDEO:
                    case NEWS_TEXT:
                    case OPINION:
                    case ATTACHMENT:
                        builder.append("/").append(VIDEOS_DIR).append("/");
                        break;
                    default:
                        builder.append("/").append(FILES_DIR).append("/");
                        break;
                }
            }
            return builder.toString();
        }

        /**
         * Uses the message topic as the chat id and passes temp as false.
         */
        public static String getMediaMessageStorageFolder(MediaMessage mediaMessage) {
            return getMediaMessageStorageFolder(mediaMessage.getTopic(), mediaMessage.getType(), false);
        }

        /**
         * With storage mounted, IMAGE, VIDEO and FILE map to the pictures, movies and documents
         * public directories followed by '/uplink/'. Otherwise they map to the images, videos and
         * documents folders under getFilesDir().
         */
        static String getMediaMessageStorageFolder(String chatId, MessageType type, boolean temp) {
            StringBuilder builder = new StringBuilder();
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                switch (type) {
                    case IMAGE:
                        builder.append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
                        break;
                    case VIDEO:
                        builder.append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath());
                        break;
                    case FILE:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            builder.append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath());
                        } else {
                            builder.append(Environment.getExternalStorageDirectory().getAbsolutePath());
                            builder.append("/Documents");
                        }
                        break;
                    case NEWS_TEXT:
                    case OPINION:
                    case ATTACHMENT:
                        break;
                }
                builder.append("/uplink/");
            } else {
                builder.append(MyApplication.getContext().getFilesDir());
                switch (type) {
                    case IMAGE:
                        builder.append("/").append(IMAGES_DIR).append("/");
                        break;
                    case VIDEO:
                        builder.append("/").append(VIDEOS_DIR).append("/");
                        break;
                    case FILE:
                        builder.append("/").append(FILES_DIR).append("/");
                        break;
                    case NEWS_TEXT:
                    case OPINION:
                    case ATTACHMENT:
                        break;
                }
            }
            return builder.toString();
        }

        /**
         * Concatenates without a separator; getStorageFolder supplies the trailing '/'.
         */
        public static String getStoragePath(MessageType type, String fileName) {
            return getStorageFolder(type) + fileName;
        }

        /**
         * isThumb is passed as the temp argument of getStorageFolder(MediaType, boolean).
         */
        public static String getStoragePath(MediaType type, String fileName, boolean isThumb) {
            return getStorageFolder(type, isThumb) + fileName;
        }

        public static String getStoragePath(MediaType type, String fileName) {
            return getStoragePath(type, fileName, false);
        }

        /**
         * Puts the file in the documents folder, inside a subfolder named after the tag stored for
         * groupId, with spaces turned into underscores: tag 'Sales Team' and 'plan.pdf' give
         * '.../uplink/Sales_Team/plan.pdf'. A null groupId, or an id with no stored tag, places
         * the file directly in the documents folder.
         */
        public static String getStoragePath(String fileName, String groupId) {
            StringBuilder builder = new StringBuilder();
            builder.append(Storage.getStorageFolder(MessageType.FILE));
            if (groupId != null) {
                Tag tag = DbManager.getInstance().getTag(groupId);
                if (tag != null) {
                    builder.append(tag.getName().replace(" ", "_"));
                    builder.append("/");
                }
            }
            builder.append(fileName);
            return builder.toString();
        }

        public static String getMediaMessageStoragePath(MediaMessage mediaMessage, boolean temp) {
            return getMediaMessageStoragePath(mediaMessage.getMediaSrc(), mediaMessage.getTopic(), mediaMessage.getType(), temp);
        }

        public static String getMediaMessageStoragePath(String fileName, String chatId, MessageType type, boolean temp) {
            return getMediaMessageStorageFolder(chatId, type, temp) + fileName;
        }

        /**
         * Same mounted and internal split as getStorageFolder(MessageType): IMAGE goes to
         * pictures, VIDEO to movies, and every other media type to documents.
         */
        public static String getStorageFolder(MediaType type, boolean temp) {
            StringBuilder builder = new StringBuilder();
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                switch (type) {
                    case IMAGE:
                        builder.append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
                        break;
                    case VIDEO:
                        builder.append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath());
                        break;
                    default:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            builder.append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath());
                        } else {
                            builder.append(Environment.getExternalStorageDirectory().getAbsolutePath());
                            builder.append("/Documents");
                        }
                }
                builder.append("/uplink/");
            } else {
                builder.append(MyApplication.getContext().getFilesDir());
                switch (type) {
                    case IMAGE:
                        builder.append("/").append(IMAGES_DIR).append("/");
                        break;
                    case VIDEO:
                        builder.append("/").append(VIDEOS_DIR).append("/");
                        break;
                    default:
                        builder.append("/").append(FILES_DIR).append("/");
                        break;
                }
            }
            return builder.toString();
        }


        /**
         * Deletes each listed path with its contents, for example the list from getStorageFolders.
         */
        public static void deleteFolders(List<String> folders) {
            for (String folder : folders) {
                deleteFileOrFolder(folder);
            }
        }

        /**
         * Deletes depth-first. File.delete removes only empty directories, so recursion empties
         * each subdirectory before it is deleted, and the root goes last. For a plain file,
         * listFiles returns null, so only root.delete runs. A null argument does nothing.
         */
        public static void deleteFileOrFolder(String folder) {
            if (folder != null) {
                File root = new File(folder);
                File[] files = root.listFiles();
                if (files != null) {
                    for (File mediaFile : files) {
                        if (mediaFile.isDirectory()) {
                            deleteFileOrFolder(mediaFile.toString());
                        }
                        // Runs for plain files and for subdirectories the recursion has just
                        // emptied.
                        mediaFile.delete();
                    }
                }
                root.delete();
            }
        }

    }

}

/*
 * Builds and describes chat messages for display. createNewTextMessage stores a new pending text
 * message through DbManager. The getLastMessageText overloads and getTextRepresentation turn a
 * message into a one-line preview that depends on the sender, whether that sender is blocked, the
 * done marks and the message type. The two link helpers pull URLs out of free text, one returning
 * every match and one only the first. All methods are static and keep no state between calls.
 */
package team.uplink.app.mqtt.helper;

import android.net.Uri;
import android.util.Patterns;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import org.nibor.autolink.LinkExtractor;
import org.nibor.autolink.LinkSpan;
import org.nibor.autolink.LinkType;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.RealPathUtil;
import team.uplink.app.model.helper.UsersHelper;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;
import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;

public class CommMessageHelper {

    /**
     * Code points of the emoji used as preview prefixes; the values above 0xFFFF need two UTF-16
     * chars, which getEmojiByUnicode handles.
     */
    private static final int CHECK_MARK_EMOJI_UNICODE = 0x2714;
    private static final int IMAGE_EMOJI_UNICODE = 0x1F4F7;
    private static final int AUDIO_EMOJI_UNICODE = 0x1F399;
    private static final int VIDEO_EMOJI_UNICODE = 0x1F3AC;
    private static final int FILE_EMOJI_UNICODE = 0x1F4C4;

    /**
     * The message id starts as the string -1 and the status as PENDING. The first time value is
     * the millisecond clock times 1000, so 1500 ms becomes 1500000, while the last one is plain
     * milliseconds.
     */
    public static CommMessage createNewTextMessage(String text, String topic) {
        TextMessage textMessage = new TextMessage(String.valueOf(-1), MyUserManager.getInstance().getClientId(),
                MyUserManager.getInstance().getUserId(), MyUserManager.getInstance().getUsername(),
                topic, System.currentTimeMillis() * 1000, text, MessageStatus.PENDING,
                System.currentTimeMillis(), null);
        // The message is stored before it is returned, and the string DbManager hands back becomes
        // its sender id, so callers get the stored form.
        String senderId = DbManager.getInstance().insertMessage(textMessage);
        textMessage.setSenderId(senderId);
        return textMessage;
    }

    /**
     * Own messages get no name prefix, other unblocked senders get their display name plus a colon
     * and a space, and blocked senders get only the fixed blocked-user string.
     */
    public static String getLastMessageText(CommMessage message) {
        String displayLabel = "";
        if (MyUserManager.getInstance().isMyUserId(message.getUserId())) {
            displayLabel = getTextRepresentation(null, message);
        } else if (!UsersHelper.isUserBlocked(message.getUserId())) {
            String namePrefix = message.getDisplayName() + ": ";
            displayLabel = getTextRepresentation(namePrefix, message);
        } else {
            displayLabel = MyApplication.getContext().getResources().getString(R.string.msg_from_blocked_user);
        }
        return displayLabel;
    }

    /**
     * Same three cases as the CommMessage overload, but the user id and name come from the
     * wrapper, not from the wrapped message.
     */
    public static String getLastMessageText(CommMessageWrapper messageWrapper) {
        String displayLabel = "";
        if (MyUserManager.getInstance().isMyUserId(messageWrapper.getUserId())) {
            displayLabel = getTextRepresentation(null, messageWrapper.getMessage());
        } else if (!UsersHelper.isUserBlocked(messageWrapper.getUserId())) {
            String namePrefix = messageWrapper.getUsername() + ": ";
            displayLabel = getTextRepresentation(namePrefix, messageWrapper.getMessage());
        } else {
            displayLabel = MyApplication.getContext().getResources().getString(R.string.msg_from_blocked_user);
        }
        return displayLabel;
    }

    /**
     * Pieces are added in this order: a check-mark emoji and a space if the message has any done
     * marks, then the name prefix if non-empty, then the type text. For example, with one done
     * mark, prefix "X: " and a TEXT of "hi", the result is the check mark, a space and "X: hi".
     * Types with no case add nothing, leaving only the prefixes.
     */
    public static String getTextRepresentation(String namePrefix, CommMessage message) {
        StringBuilder commMessageTextRepresentationBuilder = new StringBuilder("");
        if (message.getDoneMarks() != null && message.getDoneMarks().size() > 0) {
            commMessageTextRepresentationBuilder.append(getEmojiByUnicode(CHECK_MARK_EMOJI_UNICODE));
            commMessageTextRepresentationBuilder.append(" ");
        }
        if (namePrefix != null && namePrefix.length() > 0) {
            commMessageTextRepresentationBuilder.append(namePrefix);
        }

        if (MyUserManager.getInstance().isMyUserId(message.getUserId())) {
            switch (message.getType()) {
                case TEXT:
                    commMessageTextRepresentationBuilder.append(message.getText());
                    break;
                case FILE:
                    // A FILE counts as audio only when it is a MediaMessage whose media source
                    // MediaUtils reports as audio; anything else, including a FILE that is not a
                    // MediaMessage, gets the file label.
                    if (message instanceof MediaMessage && MediaUtils.isAudioFile(((MediaMessage) message).getMediaSrc())) {
                        commMessageTextRepresentationBuilder.append(getEmojiByUnicode(AUDIO_EMOJI_UNICODE));
                        commMessageTextRepresentationBuilder.append(" ");
                        commMessageTextRepresentationBuilder.append(MyApplication.getContext().getResources().getString(R.string.audio));
                    } else {
                        commMessageTextRepresentationBuilder.append(getEmojiByUnicode(FILE_EMOJI_UNICODE));
                        commMessageTextRepresentationBuilder.append(" ");
                        commMessageTextRepresentationBuilder.append(MyApplication.getContext().getResources().getString(R.string.file));
                    }
                    break;
                case IMAGE:
                    // Any IMAGE message must be a MediaMessage here, since it is cast directly. A
                    // GIF mime type for the source path changes only the label, not the emoji.
                    if ("image/gif".equals(RealPathUtil.getMimeType(Uri.fromFile(new File(((MediaMessage) message).getMediaSrc()))))) {
                        commMessageTextRepresentationBuilder.append(getEmojiByUnicode(IMAGE_EMOJI_UNICODE));
                        commMessageTextRepresentationBuilder.append(" ");
                        commMessageTextRepresentationBuilder.append(MyApplication.getContext().getResources().getString(R.string.gif));
                    } else {
                        commMessageTextRepresentationBuilder.append(getEmojiByUnicode(IMAGE_EMOJI_UNICODE));
                        commMessageTextRepresentationBuilder.append(" ");
                        commMessageTextRepresentationBuilder.append(MyApplication.getContext().getResources().getString(R.string.image));
                    }
                    break;
                case ADMIN:
                    commMessageTextRepresentationBuilder.append(message.getText());
                    break;
                // VIDEO adds its emoji and label without looking at the media source.
                case VIDEO:
                    commMessageTextRepresentationBuilder.append(getEmojiByUnicode(VIDEO_EMOJI_UNICODE));
                    commMessageTextRepresentationBuilder.append(" ");
                    commMessageTextRepresentationBuilder.append(MyApplication.getContext().getResources().getString(R.string.video));
                    break;
            }
        } else if (!UsersHelper.isUserBlocked(message.getUserId())) {
            switch (message.getType()) {
                case TEXT:
                    commMessageTextRepresentationBuilder.append(message.getText());
                    break;
                case FILE:
                    if (message instanceof MediaMessage && MediaUtils.isAudioFile(((MediaMessage) message).getMediaSrc())) {
                        commMessageTextRepresentationBuilder.append(getEmojiByUnicode(AUDIO_EMOJI_UNICODE));
                        commMessageTextRepresentationBuilder.append(" ");
                        commMessageTextRepresentationBuilder.append(MyApplication.getContext().getResources().getString(R.string.audio));
                    } else {
                        commMessageTextRepresentationBuilder.append(getEmojiByUnicode(FILE_EMOJI_UNICODE));
                        commMessageTextRepresentationBuilder.append(" ");
                        commMessageTextRepresentationBuilder.append(MyApplication.getContext().getResources().getString(R.string.file));
                    }
                    break;
                case IMAGE:
                    if ("image/gif".equals(RealPathUtil.getMimeType(Uri.fromFile(new File(((MediaMessage) message).getMediaSrc()))))) {
                        commMessageTextRepresentationBuilder.append(getEmojiByUnicode(IMAGE_EMOJI_UNICODE));
                        commMessageTextRepresentationBuilder.append(" ");
                        commMessageTextRepresentationBuilder.append(MyApplication.getContext().getResources().getString(R.string.gif));
                    } else {
                        commMessageTextRepresentationBuilder.append(getEmojiByUnicode(IMAGE_EMOJI_UNICODE));
                        commMessageTextRepresentationBuilder.append(" ");
                        commMessageTextRepresentationBuilder.append(MyApplication.getContext().getResources().getString(R.string.image));
                    }
                    break;
                case ADMIN:
                    commMessageTextRepresentationBuilder.append(message.getText());
                    break;
                case VIDEO:
                    commMessageTextRepresentationBuilder.append(getEmojiByUnicode(VIDEO_EMOJI_UNICODE));
                    commMessageTextRepresentationBuilder.append(" ");
                    commMessageTextRepresentationBuilder.append(MyApplication.getContext().getResources().getString(R.string.video));
                    break;
            }
        } else {
            // A blocked sender's message returns only this string, dropping the check mark and the
            // prefix already built.
            return MyApplication.getContext().getResources().getString(R.string.msg_from_blocked_user);
        }

        return commMessageTextRepresentationBuilder.toString();
    }

    private static String getEmojiByUnicode(int unicode) {
        // Character.toChars gives one char for code points up to 0xFFFF and a surrogate pair above
        // that, so 0x1F4F7 becomes a two-char string.
        return new String(Character.toChars(unicode));
    }

    /**
     * Collects every match of Android's WEB_URL pattern in text order and returns an empty list
     * when nothing matches; the list is raw-typed but holds only strings.
     */
    public static List extractLinks(String text) {
        List links = new ArrayList<String>();
        Matcher m = Patterns.WEB_URL.matcher(text);
        while (m.find()) {
            String url = m.group();
            links.add(url);
        }
        return links;
    }

    /**
     * Returns null for null text or for text without a link. Only the URL and WWW link types are
     * searched, so other kinds the library knows are not matched.
     */
    public static String extractFirstLink(String text) {
        String link = null;
        if (text != null) {

            LinkExtractor linkExtractor = LinkExtractor.builder()
                    .linkTypes(EnumSet.of(LinkType.URL, LinkType.WWW))
                    .build();

            // links are detected on the lower-cased text, but cut out of the original one
            Iterable<LinkSpan> links = linkExtractor.extractLinks(text.toLowerCase());
            Iterator<LinkSpan> iterator = links.iterator();
            // Only the first span found is used; any later links are ignored.
            if (iterator.hasNext()) {
                LinkSpan linkSpan = iterator.next();
                link = text.substring(linkSpan.getBeginIndex(), linkSpan.getEndIndex());
            }
        }
        return link;
    }
}

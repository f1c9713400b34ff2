package team.uplink.app.model.bcreceiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import team.uplink.app.R;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.mqtt.helper.CommMessageHelper;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.service.NotificationReplyService;

/**
 * Hears the ordered MSG_REC broadcast below the chat screens, which stop it: a message no open chat
 * took becomes its group's notification (id topic.hashCode(), which the chats and an own echo
 * cancel). A tap or an inline reply goes to NotificationReplyService.
 */
public class ChatNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CommMessage message = DbManager.getInstance().getMessage(intent.getStringExtra("MSG_REC_ID"));
        Group group = message == null ? null : DbManager.getInstance().getGroup(message.getTopic());
        if (group == null || group.isMuted() || MyUserManager.getInstance().isMyUserId(message.getUserId())
                || !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_notifications_chat_messages), true)) {
            return;
        }
        String topic = message.getTopic();
        Intent reply = new Intent(context, NotificationReplyService.class)
                .putExtra("not_reply_topic", topic)
                .putExtra("not_reply_grouptype", group.getGroupType().getValue());
        PendingIntent tap = PendingIntent.getService(context, topic.hashCode(), reply,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent answer = PendingIntent.getService(context, topic.hashCode() + 1, new Intent(reply),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        RemoteInput input = new RemoteInput.Builder("not_reply_msg").setLabel(context.getString(R.string.reply)).build();

        NotificationCompat.Builder builder = builder(context, "uplink_chat_messages_id", GroupsHelper.setGroupTitle(group),
                CommMessageHelper.getLastMessageText(message), tap)
                .addAction(new NotificationCompat.Action.Builder(R.drawable.ic_status_bar, context.getString(R.string.reply), answer)
                        .addRemoteInput(input).build());
        NotificationManagerCompat.from(context).notify(topic.hashCode(), builder.build());
    }

    /**
     * A notification of what came in, on its kind's channel; a tap opens what it tells of and removes it.
     */
    public static NotificationCompat.Builder builder(Context context, String channel, String title, String text, PendingIntent tap) {
        return new NotificationCompat.Builder(context, channel).setSmallIcon(R.drawable.ic_status_bar)
                .setContentTitle(title).setContentText(text).setAutoCancel(true).setContentIntent(tap);
    }
}

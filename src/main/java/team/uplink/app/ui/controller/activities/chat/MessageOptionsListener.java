/*
 * Callback for a message's long-press options dialog that remembers the message, its id, its
 * sender and the list index of each option, then on selection hands all of them plus the clicked
 * index to the activity's handleLongClickedOnMessageSelection, which decides the action by
 * comparing that index with the stored positions.
 */
package team.uplink.app.ui.controller.activities.chat;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import team.uplink.app.mqtt.objects.messages.communication.CommMessage;

final class MessageOptionsListener implements MaterialDialog.ListCallback {
    final BaseMessagingActivity activity;
    /**
     * Each Pos field is an index into the dialog's item list, matched against the clicked which.
     */
    final int forwardPos;
    final String msgId;
    final int saveMediaPos;
    final CommMessage message;
    final int deletePos;
    final int copyPos;
    final int resendPos;
    final int reloadPos;
    final int markDonePos;
    final int unmarkPos;
    final int profilePos;
    final String senderId;
    final int reportInappropriatePos;
    final int reportSpamPos;

    MessageOptionsListener(BaseMessagingActivity activity, int forwardPos, String msgId, int saveMediaPos, CommMessage message, int deletePos, int copyPos, int resendPos, int reloadPos, int markDonePos, int unmarkPos, int profilePos, String senderId, int reportInappropriatePos, int reportSpamPos) {
        this.activity = activity;
        this.forwardPos = forwardPos;
        this.msgId = msgId;
        this.saveMediaPos = saveMediaPos;
        this.message = message;
        this.deletePos = deletePos;
        this.copyPos = copyPos;
        this.resendPos = resendPos;
        this.reloadPos = reloadPos;
        this.markDonePos = markDonePos;
        this.unmarkPos = unmarkPos;
        this.profilePos = profilePos;
        this.senderId = senderId;
        this.reportInappropriatePos = reportInappropriatePos;
        this.reportSpamPos = reportSpamPos;
    }

    @Override
    public final void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
        // Forwards everything unchanged, including dialog, view and text; no choice is made here.
        this.activity.handleLongClickedOnMessageSelection(this.forwardPos, this.msgId, this.saveMediaPos, this.message, this.deletePos, this.copyPos, this.resendPos, this.reloadPos, this.markDonePos, this.unmarkPos, this.profilePos, this.senderId, this.reportInappropriatePos, this.reportSpamPos, dialog, view, which, text);
    }
}

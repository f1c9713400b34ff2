package team.uplink.app.ui.controller.activities.chat;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import team.uplink.app.mqtt.objects.messages.communication.CommMessage;

/**
 * Holds the context of one long-clicked message so that a pick from the options dialog can be
 * passed back to the activity with it. The field order must match the parameter order of
 * handleLongClickedOnMessageSelection.
 */
final class MessageOptionsListener implements MaterialDialog.ListCallback {
    final BaseMessagingActivity activity;
    final int value1;
    final String text1;
    final int value2;
    final CommMessage message;
    final int value3;
    final int value4;
    final int value5;
    final int value6;
    final int value7;
    final int value8;
    final int value9;
    final String text2;
    final int value10;
    final int value11;

    MessageOptionsListener(BaseMessagingActivity activity, int value1, String text1, int value2, CommMessage message, int value3, int value4, int value5, int value6, int value7, int value8, int value9, String text2, int value10, int value11) {
        this.activity = activity;
        this.value1 = value1;
        this.text1 = text1;
        this.value2 = value2;
        this.message = message;
        this.value3 = value3;
        this.value4 = value4;
        this.value5 = value5;
        this.value6 = value6;
        this.value7 = value7;
        this.value8 = value8;
        this.value9 = value9;
        this.text2 = text2;
        this.value10 = value10;
        this.value11 = value11;
    }

    @Override
    public final void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
        // The stored values come first, followed by the dialog's own callback arguments.
        this.activity.handleLongClickedOnMessageSelection(this.value1, this.text1, this.value2, this.message, this.value3, this.value4, this.value5, this.value6, this.value7, this.value8, this.value9, this.text2, this.value10, this.value11, dialog, view, which, text);
    }
}

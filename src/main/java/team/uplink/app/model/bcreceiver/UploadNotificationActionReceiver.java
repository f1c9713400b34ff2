package team.uplink.app.model.bcreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.gotev.uploadservice.UploadService;

import team.uplink.app.model.util.MediaUtils;

/**
 * Hears the actions of the upload notification (MediaUtils.getUploadNotificationConfig): Cancel
 * stops that upload, whose end DataUploadedReceiver.onCancelled then handles.
 */
public class UploadNotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (MediaUtils.ACTION_CANCEL_UPLOAD.equals(intent.getStringExtra(MediaUtils.PARAM_ACTION))) {
            UploadService.stopUpload(intent.getStringExtra(MediaUtils.PARAM_UPLOAD_ID));
        }
    }
}

/*
 * Handles progress, error, completion and cancellation broadcasts from the upload service. Uploads
 * whose id passes NumbersHelper.isNegativeNumber are treated as chat media messages, and the
 * upload id is used directly as the database key. On a failure the message is loaded, images,
 * videos and files are marked TRANSMISSION_FAILED, the message is stored again and the failure is
 * broadcast. An HTTP 200 completion instead hands the id to
 * ChatMessageManager.mediaDeliveryComplete. Other uploads only get a generic success or
 * UNKNOWN_ERROR broadcast, and cancellation skips the id check entirely.
 */
package team.uplink.app.model.bcreceiver;

import android.content.Context;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

import java.net.HttpURLConnection;

import team.uplink.app.model.helper.NumbersHelper;
import team.uplink.app.model.manager.ChatMessageManager;
import team.uplink.app.model.manager.DbManager;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;

public class DataUploadedReceiver extends UploadServiceBroadcastReceiver
{
    @Override
    public void onProgress(Context context, UploadInfo uploadInfo)
    {
        // The base call keeps the library's own handling of the broadcast, and the app-specific
        // work runs after it.
        super.onProgress(context, uploadInfo);
        
        // Progress is forwarded only for chat media uploads, so other uploads report no progress
        // at all.
        if (NumbersHelper.isNegativeNumber(uploadInfo.getUploadId()))
        {
            MessageBroadcaster.broadcastFileUploadProgress(uploadInfo.getUploadId(), uploadInfo.getProgressPercent());
        }
    }	
    
    @Override
    public void onError(Context context, UploadInfo uploadInfo, ServerResponse response, Exception exception)
    {
        super.onError(context, uploadInfo, response, exception);
        
        if (NumbersHelper.isNegativeNumber(uploadInfo.getUploadId()))
        {
            // The message must already be stored under the same id as the upload. If none is
            // found, nothing is updated or broadcast.
            CommMessage message = DbManager.getInstance().getMessage(uploadInfo.getUploadId());
            
            if (message != null)
            {
                // Only image, video and file messages get the failed status, and the casts rely on
                // those types being stored as MediaMessage. A message of any other type is still
                // stored and reported, but its status is unchanged.
                switch (message.getType())
                {
                    case IMAGE:
                    {
                        ((MediaMessage)message).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                        break;
                    }
                    case VIDEO:
                    {
                        ((MediaMessage)message).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                        break;
                    }
                    case FILE:
                    {
                        ((MediaMessage)message).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                        break;
                    }
                }
                
                // Writes the message back so the changed status is persisted before listeners hear
                // of the failure.
                DbManager.getInstance().insertMessage(message);
                MessageBroadcaster.broadcastFileUploadError(message.getTopic(), message.getId());
            }
        }
        else
        {
            // Non-chat uploads get a generic error that is always tagged as an image, whatever was
            // uploaded.
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.IMAGE);
        }
    }
    
    @Override
    public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse response)
    {
        super.onCompleted(context, uploadInfo, response);
        
        if (NumbersHelper.isNegativeNumber(uploadInfo.getUploadId()))
        {
            // Only exactly 200 counts as delivered. For example, a 201 or 204 reply takes the
            // failure path below and marks the message as failed.
            if (response.getHttpCode() == HttpURLConnection.HTTP_OK)
            {
                ChatMessageManager.mediaDeliveryComplete(uploadInfo.getUploadId());
            }
            else
            {
                // This is the same failure handling as in onError: load by upload id, mark media
                // types failed, persist the message and broadcast the error.
                CommMessage message = DbManager.getInstance().getMessage(uploadInfo.getUploadId());
                
                if (message != null)
                {
                    switch (message.getType())
                    {
                        case IMAGE:
                        {
                            ((MediaMessage)message).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                            break;
                        }
                        case VIDEO:
                        {
                            ((MediaMessage)message).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                            break;
                        }
                        case FILE:
                        {
                            ((MediaMessage)message).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                            break;
                        }
                    }
                    
                    DbManager.getInstance().insertMessage(message);
                    MessageBroadcaster.broadcastFileUploadError(message.getTopic(), message.getId());
                }
            }
        }
        else
        {
            if (response.getHttpCode() == HttpURLConnection.HTTP_OK)
            {
                // Success for non-chat uploads carries only the upload id, and the two extra
                // arguments are left null.
                MessageBroadcaster.broadcastFileUploaded(uploadInfo.getUploadId(), null, null);
            }
            else
            {
                MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.IMAGE);
            }
        }
    }
    
    @Override
    public void onCancelled(Context context, UploadInfo uploadInfo)
    {
        super.onCancelled(context, uploadInfo);
        
        // Unlike the other callbacks, there is no id check here. Any cancelled upload whose id
        // matches a stored message is marked failed.
        CommMessage message = DbManager.getInstance().getMessage(uploadInfo.getUploadId());
        
        if (message != null)
        {
            switch (message.getType())
            {
                case IMAGE:
                {
                    ((MediaMessage)message).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                    break;
                }
                case VIDEO:
                {
                    ((MediaMessage)message).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                    break;
                }
                case FILE:
                {
                    ((MediaMessage)message).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                    break;
                }
            }
            
            DbManager.getInstance().insertMessage(message);
            
            // Listeners learn of the cancellation as a status change rather than as an upload
            // error. The message id is passed as both id arguments.
            MessageBroadcaster.broadcastMessageStatusChanged(message.getTopic(), message.getId(), message.getId(), false);
        }
    }
}

package team.uplink.app.mqtt.handler.misc;

import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * Callback with the progress of a media download, in percent.
 */
public interface DownloadProgressHandler {

    void handleDownloadProgress(MessageType type, String topic, String id, int progress);
}

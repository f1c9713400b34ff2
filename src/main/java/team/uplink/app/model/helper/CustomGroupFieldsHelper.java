/*
 * Looks up the custom fields for a topic, first as a group topic and, if no group matches, as a
 * peer group detail topic. The fields are then passed to isDataDownloadable, whose answer is
 * returned; when neither lookup matches, null is passed.
 */
package team.uplink.app.model.helper;

import com.google.gson.JsonObject;

import team.uplink.app.model.manager.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.PeerGroup;

public class CustomGroupFieldsHelper {

    public static boolean isDataDownloadableFromTopic(String topic) {
        Group group = DbManager.getInstance().getGroup(topic);

        JsonObject customFields = null;

        if (group == null) {
            PeerGroup peerGroup = DbManager.getInstance().getPeerGroupFromDetailTopic(topic);

            if (peerGroup != null) {
                customFields = peerGroup.getCustomFields();
            }
        } else {
            customFields = group.getCustomFields();
        }

        return isDataDownloadable(customFields);
    }

    private static boolean isDataDownloadable(JsonObject customFields) {
        return false;
    }

}

/*
 * Maps each scheduled tag to a new instance of the matching MQTT job; an unknown tag returns null,
 * meaning this creator provides no job for it.
 */
package team.uplink.app.mqtt;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class MqttJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {

        switch (tag) {
            case MqttSyncJob.TAG:
                return new MqttSyncJob();
            case MqttDailyJob.TAG:
                return new MqttDailyJob();
            case MqttPeriodicJob.TAG:
                return new MqttPeriodicJob();
            case MqttDefaultMessageJob.TAG:
                return new MqttDefaultMessageJob();
            default:
                return null;
        }
    }
}

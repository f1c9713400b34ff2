/*
 * Request body that carries one application under "a". It has the same JSON shape as
 * CreateApplication, so the two can't be told apart by their contents alone.
 */
package team.uplink.app.mqtt.objects.messages.application;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.ApplicationIf;

public class UpdateApplication {
    @SerializedName("a")
    private ApplicationIf mApplication;

    public UpdateApplication(ApplicationIf application) {
        mApplication = application;
    }

    public ApplicationIf getApplication() {
        return mApplication;
    }
}

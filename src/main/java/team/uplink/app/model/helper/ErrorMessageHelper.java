package team.uplink.app.model.helper;

import android.view.View;

import team.uplink.app.R;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.helper.Toaster;

public class ErrorMessageHelper {

    /**
     * A missing connection gets its own text; any other failure shows the request and the status,
     * for example "CONNECT: INVALID_PARAMS".
     */
    public static void showErrorMessage(View view, StatusCode statusCode, MessageType messageType) {
        if (statusCode == StatusCode.NO_CONNECTION) {
            Toaster.showToastShort(view, R.string.no_internet_connection);
        } else {
            Toaster.showToastShort(view, messageType + ": " + statusCode);
        }
    }
}

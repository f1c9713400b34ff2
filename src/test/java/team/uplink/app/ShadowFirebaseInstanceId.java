package team.uplink.app;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

import java.util.UUID;

/**
 * Test-side stand-in for the device's Play services instance-id service, which the Robolectric host
 * lacks (registered for all tests in robolectric.properties): getInstanceId() completes at once
 * with an id and a token made for this install; deleteInstanceId() drops them, so the next call
 * makes new ones.
 */
@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {

    private static InstanceIdResult sResult;

    @Implementation
    protected static FirebaseInstanceId getInstance() {
        return Shadow.newInstanceOf(FirebaseInstanceId.class);
    }

    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(result());
    }

    @Implementation
    protected void deleteInstanceId() {
        reset();
    }

    private static synchronized InstanceIdResult result() {
        if (sResult == null) {
            String id = UUID.randomUUID().toString();
            String token = UUID.randomUUID().toString();
            sResult = new InstanceIdResult() {
                @Override
                public String getId() {
                    return id;
                }

                @Override
                public String getToken() {
                    return token;
                }
            };
        }
        return sResult;
    }

    @Resetter
    public static synchronized void reset() {
        sResult = null;
    }
}

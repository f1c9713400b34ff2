package team.uplink.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.core.content.FileProvider;

import net.gotev.uploadservice.UploadService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.service.MqttService;
import team.uplink.app.mqtt.service.MqttServiceDelegate;

/**
 * The host that lets the app run whole under Robolectric, whose bindService hands a null binder and
 * whose startService only records the intent: the real MqttService answers the binds and gets the
 * start intents sent to it, and await runs what is posted to the main looper (the local broadcasts)
 * while the service's thread and Paho's threads talk to the stand-in server. Each test starts as a
 * fresh install.
 */
public class AppHost extends ExternalResource {

    private Application mApp;
    private ServiceController<MqttService> mService;
    private final List<BroadcastReceiver> mReceivers = new ArrayList<>();

    @Override
    protected void before() {
        mApp = RuntimeEnvironment.getApplication();
        // what the screens an earlier test left open still had to draw runs under its user
        shadowOf(Looper.getMainLooper()).idle();
        // the managers are singletons that outlive a test, and so are the receivers of the screens an
        // earlier test left open
        MyUserManager.getInstance().deleteMyUser();
        ReflectionHelpers.setStaticField(NotificationsManager.class, "sNotificationsManager", null);
        dropWhatEarlierTestsLeft();
        mService = Robolectric.buildService(MqttService.class).create();
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, MqttService.class),
                mService.get().onBind(null));
    }

    /**
     * Drops the receivers of the screens an earlier test left open, and FileProvider's folders,
     * which are those of the first test that asked it for a uri.
     */
    public static void dropWhatEarlierTestsLeft() {
        ReflectionHelpers.setStaticField(OrderEnabledLocalBroadcastManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    @Override
    protected void after() {
        mService.destroy();
        mService = null;
        await(() -> !MyUserManager.getInstance().isConnected());
        for (BroadcastReceiver receiver : mReceivers)
            OrderEnabledLocalBroadcastManager.getInstance(mApp).unregisterReceiver(receiver);
    }

    /**
     * Hands the start intents of MqttService to it, and those of gotev's UploadService to a new
     * one each, and runs the main looper until the condition holds; fails after about 20 seconds.
     */
    public void await(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 2000);
            for (Intent intent; mService != null && (intent = shadowOf(mApp).getNextStartedService()) != null; )
                if (intent.getComponent().getClassName().equals(MqttService.class.getName()))
                    mService.get().onStartCommand(intent, 0, i);
                else if (intent.getComponent().getClassName().equals(UploadService.class.getName()))
                    Robolectric.buildService(UploadService.class, intent).create().startCommand(0, i);
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000);
        }
    }

    /** The local broadcasts that MessageBroadcaster sends under this name from now on. */
    public List<Intent> record(String name) {
        List<Intent> intents = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        };
        mReceivers.add(receiver);
        OrderEnabledLocalBroadcastManager.getInstance(mApp).registerReceiver(receiver,
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + name));
        return intents;
    }

    /**
     * Logs a seeded user of company "demo" in through the managers, as the login screen does:
     * connects, waits for the TOKEN push, then loads the basic data and waits for its last answer.
     */
    public void login(String userId, String password) {
        MyUserManager.getInstance().setUserId(userId);
        MyCompanyManager.getInstance().setName("demo");
        MyUserManager.getInstance().setToken(password);
        MqttServiceDelegate.startService(mApp);
        await(() -> !password.equals(MyUserManager.getInstance().getToken()));
        List<Intent> answers = record("MINION_INTENT");
        MyUserManager.updateBasicInfo();
        // the news answer asks for the confirmations, whose answer comes last
        await(() -> answers.stream().anyMatch(answer -> answer.getSerializableExtra("MINION_MESSAGE_TYPE") == MessageType.NEWS_CONFIRMED));
    }
}

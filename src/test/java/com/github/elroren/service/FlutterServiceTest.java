/*
 * Tests the foreground service that runs a Dart isolate in the background. This covers storing its
 * configuration, switching the reboot receiver, starting and stopping with its notification,
 * channel and wake lock, and the handshake in which tasks wait until Dart reports
 * Service.initialized. setUp registers a callback as the dispatcher. When the service's background
 * engine runs it, the callback keeps the engine's messenger in dart and records each call the
 * platform sends on the background channel in toDart. The tests therefore read a non-null dart as
 * proof that the engine started, and toDart as what reached Dart.
 */
package com.github.elroren.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;

import com.github.elroren.testing.Reply;

import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.view.FlutterCallbackInformation;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Android runs the service (Robolectric); the test plays Dart on the background channel. */
@RunWith(RobolectricTestRunner.class)
public class FlutterServiceTest {
    /**
     * Used in both directions: Dart answers the platform's calls here, and the platform answers
     * Service.initialized here.
     */
    static final String CHANNEL = "elroren.github.com/service_background";

    Application context;
    DartMessenger dart;
    /**
     * Calls the platform sent to Dart, in arrival order.
     */
    List<MethodCall> toDart = new ArrayList<>();
    /**
     * The handle returned for the registered dispatcher. It goes first in the configuration and is
     * stored as callback_handle.
     */
    long dispatcher;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The host app's launch activity, which the notification opens.
        ComponentName launcher = new ComponentName(context, "com.github.elroren.MainActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        // Registered with a MAIN/LAUNCHER filter, so a launch-intent lookup on the package manager
        // finds it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // Dart's callback dispatcher: answers the platform's calls on the background channel.
        dispatcher = FlutterCallbackInformation.register("callbackDispatcher", isolate -> {
            dart = isolate;
            isolate.setMethodCallHandler(CHANNEL, (call, result) -> {
                toDart.add(call);
                // Each call gets a null success, so the platform side is never left waiting for
                // Dart.
                result.success(null);
            });
        });
    }

    JSONArray config(boolean rescheduleOnReboot) {
        // Twelve entries: the dispatcher handle and the reboot flag, then values the tests find
        // again. 42 and 7 come back as the callback's arguments, "Service" and "Runs Dart" as the
        // channel's name and description, "svc" as its id, the drawable as the small icon, and the
        // last two as title and text.
        return new JSONArray(List.of(dispatcher, rescheduleOnReboot, 7, 42L, true, "Service", "Runs Dart", true, "svc",
                "drawable/android:star_on", "Title", "Text"));
    }

    int receiverState() {
        // Whether the package manager has the reboot receiver switched on; setServiceConfig sets
        // it from the reboot flag.
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, RebootBroadcastReceiver.class));
    }

    @Test
    public void setServiceConfigStoresAndSwitchesTheReceiver() throws Exception {
        // With the reboot flag true, the receiver is enabled, the whole array is stored as its
        // JSON text and the dispatcher is stored as callback_handle; with the flag false, the
        // receiver is disabled again.
        FlutterService.setServiceConfig(context, config(true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());
        assertEquals(config(true).toString(), context.getSharedPreferences(FlutterService.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
                .getString("service_configuration", null));
        assertEquals(dispatcher, context.getSharedPreferences(FlutterService.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
                .getLong("callback_handle", 0));
        FlutterService.setServiceConfig(context, config(false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
    }

    ServiceController<FlutterService> started() {
        // Robolectric only records the start intent, so the test builds the service itself from
        // that intent and starts it with flags 0 and start id 1.
        Intent intent = shadowOf(context).getNextStartedService();
        assertEquals(FlutterService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(FlutterService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void startRunsInTheForegroundWithItsNotification() throws Exception {
        // With no stored configuration, start returns false and sends no intent.
        assertFalse(FlutterService.start(context));
        assertNull(shadowOf(context).getNextStartedService());
        FlutterService.setServiceConfig(context, config(false));
        assertTrue(FlutterService.start(context));

        FlutterService service = started().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(android.R.drawable.star_on, notification.getSmallIcon().getResId());
        assertEquals("svc", notification.getChannelId());
        assertNotNull(notification.contentIntent);
        NotificationChannel channel = context.getSystemService(NotificationManager.class).getNotificationChannel("svc");
        assertEquals("Service", channel.getName());
        assertEquals("Runs Dart", channel.getDescription());
        assertTrue(channel.canShowBadge());
        // The running service holds a wake lock; stopEndsItAndReleasesAll checks that it is
        // released.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNotNull("the background engine runs the stored dispatcher", dart);
    }

    @Test
    public void startNeedsAWholeConfiguration() throws Exception {
        JSONArray config = config(false);
        // Removing the last entry, the notification text, leaves eleven, and start refuses them.
        config.remove(11);
        FlutterService.setServiceConfig(context, config);
        assertFalse(FlutterService.start(context));
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void theTaskWaitsForTheIsolate() throws Exception {
        FlutterService.setServiceConfig(context, config(false));
        FlutterService.start(context);
        started();
        // Right after start nothing has reached Dart: the task waits until Dart answers
        // Service.initialized. That call replies true and sends the task as
        // invokeServiceManagerCallback with 42 then 7.
        assertEquals(List.of(), toDart);
        assertEquals(true, Reply.call(dart, CHANNEL, "Service.initialized", null).value());
        assertEquals("invokeServiceManagerCallback", toDart.get(0).method);
        assertEquals(List.of(42L, 7), toDart.get(0).arguments);
    }

    @Test
    public void laterTasksGoStraightThrough() throws Exception {
        // Uses the executor without the service; the dispatcher is stored first so
        // startBackgroundIsolate can find it.
        FlutterBackgroundExecutor.setCallbackDispatcher(context, dispatcher);
        FlutterBackgroundExecutor executor = new FlutterBackgroundExecutor();
        executor.startBackgroundIsolate(context);
        Reply.call(dart, CHANNEL, "Service.initialized", null).value();
        CountDownLatch answered = new CountDownLatch(1);
        // Once initialized, a task goes straight to Dart: DartTask(3, 99L) arrives as [99, 3] and
        // the latch reaches 0.
        executor.executeDartCallbackInBackgroundIsolate(new FlutterBackgroundExecutor.DartTask(3, 99L), answered);
        assertEquals(List.of(99L, 3), toDart.get(0).arguments);
        assertEquals(0, answered.getCount());
        // Methods other than Service.initialized are answered as not implemented.
        assertTrue(Reply.call(dart, CHANNEL, "other", null).notImplemented);
    }

    @Test
    public void anUnknownDispatcherLeavesTheTaskQueued() {
        // A handle the registry does not know: no engine starts, so dart stays null and the task
        // is never sent.
        FlutterBackgroundExecutor.setCallbackDispatcher(context, 123456789L);
        FlutterBackgroundExecutor executor = new FlutterBackgroundExecutor();
        executor.startBackgroundIsolate(context);
        executor.executeDartCallbackInBackgroundIsolate(new FlutterBackgroundExecutor.DartTask(3, 99L), null);
        assertNull(dart);
        assertEquals(List.of(), toDart);
    }

    @Test
    public void stopEndsItAndReleasesAll() throws Exception {
        FlutterService.setServiceConfig(context, config(false));
        FlutterService.start(context);
        ServiceController<FlutterService> controller = started();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // stop only asks Android to stop the service; the test then destroys it, as Android would,
        // before checking what was released.
        FlutterService.stop(context);
        assertEquals(FlutterService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertFalse(wakeLock.isHeld());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        // After destroy, the engine no longer handles the channel, so the call comes back not
        // implemented.
        assertTrue("the engine is gone", Reply.call(dart, CHANNEL, "Service.initialized", null).notImplemented);
    }

    @Test
    public void aStickyRestartWaitsForTheNextStart() throws Exception {
        ServiceController<FlutterService> restarted = Robolectric.buildService(FlutterService.class).create();
        // A sticky restart calls onStartCommand with a null intent. The service then stays out of
        // the foreground until a real start intent arrives.
        restarted.get().onStartCommand(null, 0, 1);
        assertNull(shadowOf(restarted.get()).getLastForegroundNotification());
        FlutterService.setServiceConfig(context, config(false));
        FlutterService.start(context);
        // The same instance receives the next start intent, with start id 2.
        restarted.withIntent(shadowOf(context).getNextStartedService()).startCommand(0, 2);
        assertNotNull(shadowOf(restarted.get()).getLastForegroundNotification());
    }

    @Test
    public void rebootStartsTheServiceAgain() throws Exception {
        FlutterService.setServiceConfig(context, config(true));
        // The boot broadcast reaches the receiver that the reboot flag enabled. Idling the main
        // looper delivers it, and the receiver starts the service.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FlutterService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
    }
}

/*
 * Runs a Dart callback from an Android foreground service. setServiceConfig saves the callback
 * dispatcher handle and the whole configuration array in shared preferences. start later reads
 * that array back, copies entries 2 to 11 into intent extras and launches the service. On its
 * first start command the service copies those extras into fields and creates a
 * FlutterBackgroundExecutor that boots the isolate. It may hold a wake lock, posts an ongoing
 * notification, then hands the executor a task that waits until the isolate reports it is ready.
 * onDestroy undoes the wake lock, the notification and the engine.
 */
package com.github.elroren.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Foreground service that runs a Dart callback in a background isolate.
 */
public class FlutterService extends Service {

    private static final String TAG = "FlutterService";
    private static final String SERVICE_CONFIGURATION_KEY = "service_configuration";
    /**
     * Protected so that FlutterBackgroundExecutor, in the same package, reads and writes the same
     * preferences file for the dispatcher handle.
     */
    protected static final String SHARED_PREFERENCES_KEY = "com.github.elroren.service";
    private static final int NOTIFICATION_ID = 20210401;

    private PowerManager.WakeLock wakeLock;
    /**
     * Set by the first start command that carries an intent, so one service instance is configured
     * once and starts only one isolate.
     */
    private boolean isStarted = false;
    private FlutterBackgroundExecutor flutterBackgroundExecutor;

    /**
     * These fields are filled from the intent extras in onStartCommand and read by
     * buildNotification and createChannel, so they must be set before startForeground runs.
     */
    private String androidNotificationChannelName;
    private String androidNotificationChannelDescription;
    private boolean androidShowNotificationBadge;
    private String notificationChannelId;
    private String androidNotificationIcon;
    private String androidNotificationContentTitle;
    private String androidNotificationContentText;

    /**
     * Index 0 is the callback dispatcher handle and index 1 is the reboot flag. The whole array is
     * also stored so that start can read indexes 2 to 11. Until this has run once, start finds no
     * configuration and returns false.
     */
    public static void setServiceConfig(@NonNull Context context,
                                        @NonNull JSONArray config) throws JSONException {
        long callbackHandle = config.getLong(0);
        FlutterBackgroundExecutor.setCallbackDispatcher(context, callbackHandle);

        boolean rescheduleOnReboot = config.getBoolean(1);
        if (rescheduleOnReboot) {
            RebootBroadcastReceiver.enableRescheduleOnReboot(context);
        } else {
            RebootBroadcastReceiver.disableRescheduleOnReboot(context);
        }
        context
                .getSharedPreferences(SHARED_PREFERENCES_KEY, MODE_PRIVATE)
                .edit()
                .putString(SERVICE_CONFIGURATION_KEY, config.toString())
                .apply();
    }

    public static void reschedulePersistent(Context context) {
        FlutterService.start(context);
    }

    /**
     * Returns false without starting anything when no configuration is stored, or when any index
     * from 2 to 11 is absent or has the wrong type.
     */
    public static boolean start(Context context) {
        String configuration = context
                .getSharedPreferences(SHARED_PREFERENCES_KEY, MODE_PRIVATE)
                .getString(SERVICE_CONFIGURATION_KEY, null);

        if (configuration == null) {
            Log.i(TAG, "FlutterService has not yet config.");
            return false;
        }

        Intent intent = new Intent(context, FlutterService.class);

        try {
            JSONArray config = new JSONArray(configuration);
            intent.putExtra("requestCode", config.getInt(2));
            intent.putExtra("callbackHandle", config.getLong(3));
            intent.putExtra("wakeup", config.getBoolean(4));
            intent.putExtra("androidNotificationChannelName", config.getString(5));
            intent.putExtra(
                    "androidNotificationChannelDescription",
                    config.getString(6));
            intent.putExtra("androidShowNotificationBadge", config.getBoolean(7));
            intent.putExtra("notificationChannelId", config.getString(8));
            intent.putExtra("androidNotificationIcon", config.getString(9));
            intent.putExtra("androidNotificationContentTitle", config.getString(10));
            intent.putExtra("androidNotificationContentText", config.getString(11));
        } catch (JSONException e) {
            Log.w(TAG, "Service configuration error.", e);
            return false;
        }
        // From API 26 a service started this way must promptly call startForeground, which
        // onStartCommand does on its first run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        return true;
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, FlutterService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start command reads its extras. Later start() calls reuse the service as
        // already configured. A sticky restart brings no intent, and waits for the next start().
        if (!isStarted && intent != null) {
            isStarted = true;
            Bundle extras = intent.getExtras();
            int requestCode = extras.getInt("requestCode");
            long callbackHandle = extras.getLong("callbackHandle");
            boolean wakeup = extras.getBoolean("wakeup");
            androidNotificationChannelName = extras.getString("androidNotificationChannelName");
            androidNotificationChannelDescription =
                    extras.getString("androidNotificationChannelDescription");
            androidShowNotificationBadge = extras.getBoolean("androidShowNotificationBadge");
            notificationChannelId = extras.getString("notificationChannelId");
            androidNotificationIcon = extras.getString("androidNotificationIcon");
            androidNotificationContentTitle = extras.getString("androidNotificationContentTitle");
            androidNotificationContentText = extras.getString("androidNotificationContentText");
            Context context = getApplicationContext();
            flutterBackgroundExecutor = new FlutterBackgroundExecutor();
            // Uses the dispatcher handle stored by setServiceConfig, not the callbackHandle extra.
            // That extra only travels inside the DartTask below.
            flutterBackgroundExecutor.startBackgroundIsolate(context);
            if (wakeup) {
                // A partial wake lock keeps the CPU running while the screen is off. It has no
                // timeout and is held until onDestroy releases it.
                wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, FlutterService.class.getName());
                acquireWakeLock();
            }
            // With no channel id in the extras, a package of "a.b" gives the channel
            // "a.b.channel".
            if (notificationChannelId == null) {
                notificationChannelId = getApplication().getPackageName() + ".channel";
            }
            // Runs after every notification field and the channel id are assigned, since building
            // the notification reads them.
            startForeground(NOTIFICATION_ID, buildNotification());
            FlutterBackgroundExecutor.DartTask task = new FlutterBackgroundExecutor.DartTask(requestCode,
                    callbackHandle);
            // Until the isolate sends "Service.initialized", the executor only queues this task.
            // onInitialized then sends the task with the handle and request code.
            flutterBackgroundExecutor.executeDartCallbackInBackgroundIsolate(task, null);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        // The engine is destroyed last, after the wake lock is released and the notification is
        // removed. The executor is null when no start command carrying an intent reached this
        // instance.
        releaseWakeLock();
        stopForeground(true);
        if (flutterBackgroundExecutor != null)
            flutterBackgroundExecutor.destroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void acquireWakeLock() {
        if (wakeLock != null) {
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = getNotificationBuilder();

        builder
                .setContentTitle(androidNotificationContentTitle)
                .setContentText(androidNotificationContentText)
                .setOngoing(true)
                .setOnlyAlertOnce(false);

        return builder.build();
    }

    @NonNull
    private NotificationCompat.Builder getNotificationBuilder() {
        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

        // The icon setting must be a "type/name" path, which getResourceId turns into a resource
        // id.
        int notificationIcon = getResourceId(androidNotificationIcon);

        builder =
                new NotificationCompat.Builder(this, notificationChannelId)
                        .setSmallIcon(notificationIcon)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setShowWhen(false)
                        .setContentIntent(buildContentPendingIntent());
        return builder;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannel() {
        final NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is left as it is, so a changed name, description or badge setting
        // does not apply to a channel id that was created before.
        if (manager.getNotificationChannel(notificationChannelId) == null) {
            NotificationChannel channel =
                    new NotificationChannel(
                            notificationChannelId,
                            androidNotificationChannelName,
                            NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(androidShowNotificationBadge);
            if (androidNotificationChannelDescription != null) {
                channel.setDescription(androidNotificationChannelDescription);
            }
            manager.createNotificationChannel(channel);
        }
    }

    PendingIntent buildContentPendingIntent() {
        // When the notification is tapped, open the app's launch activity.
        PackageManager pm = getPackageManager();
        Intent notificationIntent = pm.getLaunchIntentForPackage(getPackageName());
        return PendingIntent.getActivity(this, 0, notificationIntent, 0);
    }

    /**
     * For example, "mipmap/ic_launcher" is split into the type "mipmap" and the name
     * "ic_launcher", then looked up in the app's own package. The lookup returns 0 when no such
     * resource exists.
     */
    int getResourceId(String resourcePath) {
        String[] parts = resourcePath.split("/");
        String type = parts[0];
        String name = parts[1];
        Resources res = getResources();
        return res.getIdentifier(name, type, getApplicationContext().getPackageName());
    }
}

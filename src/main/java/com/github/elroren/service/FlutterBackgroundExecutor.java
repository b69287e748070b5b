package com.github.elroren.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterCallbackInformation;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A class that executes code in a background isolate.
 *
 * <p>This class both sets up and starts the background isolate to facilitate the execution of
 * Dart code when the application is not running.
 *
 * <p>{@link FlutterService} interacts with this class to get Dart code running.
 */
public class FlutterBackgroundExecutor implements MethodChannel.MethodCallHandler {
    private static final String TAG = "FlutterBackgroundExecutor";
    private static final String CALLBACK_HANDLE_KEY = "callback_handle";

    private FlutterEngine backgroundFlutterEngine;
    private MethodChannel backgroundChannel;
    /**
     * This is set only when Dart sends "Service.initialized", not when the engine is created.
     */
    private final AtomicBoolean isCallbackDispatcherReady = new AtomicBoolean(false);
    /**
     * Holds tasks that arrive before the isolate is ready. Both enqueueing and draining lock on
     * this list.
     */
    private final List<DartTask> taskQueue = Collections.synchronizedList(new LinkedList<>());

    /**
     * Stores the dispatcher handle in the shared preferences file so that a later
     * startBackgroundIsolate(Context) can find it.
     */
    public static void setCallbackDispatcher(Context context, long callbackHandle) {
        SharedPreferences prefs =
                context.getSharedPreferences(FlutterService.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        prefs.edit().putLong(CALLBACK_HANDLE_KEY, callbackHandle).apply();
    }

    /**
     * Returns true when the background isolate is running.
     */
    private boolean isRunning() {
        return isCallbackDispatcherReady.get();
    }

    /**
     * Called once the Dart isolate ({@code backgroundFlutterEngine}) has finished initializing.
     *
     * <p>Invoked by {@link FlutterBackgroundExecutor#onMethodCall(MethodCall,
     * MethodChannel.Result)} when it receives the "Service.initialized" message. Sends all
     * pending work items.
     */
    private void onInitialized() {
        // This is set before the lock is taken. Any caller that still reads false must already
        // hold the lock, so its task is queued before the drain runs.
        isCallbackDispatcherReady.set(true);
        synchronized (taskQueue) {
            // Handle all the work that came in while the isolate was starting.
            Iterator<DartTask> it = taskQueue.iterator();
            while (it.hasNext()) {
                // The flag is now true, so each task is sent directly. Locks are re-entrant, so
                // the nested lock on taskQueue does not block. Queued tasks are sent without a
                // latch.
                executeDartCallbackInBackgroundIsolate(it.next(), null);
            }
            taskQueue.clear();
        }
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String method = call.method;
        // Only "Service.initialized" is handled. Any other method is answered with notImplemented.
        switch (method) {
            case "Service.initialized":
                onInitialized();
                result.success(true);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Starts running the callback dispatcher in the background.
     *
     * <p>This method loads the callback handle stored under {@link #CALLBACK_HANDLE_KEY} and
     * starts the background isolate with it.
     */
    public void startBackgroundIsolate(@NonNull Context context) {
        if (!isRunning()) {
            // Grab the stored handle of the callback dispatcher and pass it to the
            // background isolate.
            SharedPreferences p =
                    context.getSharedPreferences(FlutterService.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
            // If setCallbackDispatcher never ran, 0 is passed on as the handle.
            long callbackHandle = p.getLong(CALLBACK_HANDLE_KEY, 0);
            startBackgroundIsolate(context, callbackHandle);
        }
    }

    /**
     * Starts running a background Dart isolate within a new {@link FlutterEngine}, using the
     * given callback handle as the entrypoint.
     */
    public void startBackgroundIsolate(@NonNull Context context, long callbackHandle) {
        // Returns early once an engine exists, even if the isolate never reported that it was
        // initialized.
        if (backgroundFlutterEngine != null) {
            Log.e(TAG, "Background isolate already started");
            return;
        }

        Log.i(TAG, "Starting FlutterService...");
        if (!isRunning()) {
            // Create a backgroundFlutterEngine instance that we'll use to run the background Dart
            // callback.
            backgroundFlutterEngine = new FlutterEngine(context, null, false, false);

            try {
                // Looked up by name, so this class has no compile-time dependency on the
                // registrant. If it is missing, the failure is only logged and the isolate starts
                // without plugins.
                Class registrantClass = Class.forName("io.flutter.plugins.ServicePluginRegistrant");
                Method method = registrantClass.getDeclaredMethod("registerWith", FlutterEngine.class);
                method.invoke(null, backgroundFlutterEngine);
            } catch (Exception ex) {
                io.flutter.Log.w(TAG, "Tried to register plugins with background FlutterEngine (" + backgroundFlutterEngine + ") but " + "could not find and invoke the ServicePluginRegistrant.");
            }

            FlutterCallbackInformation flutterCallback =
                    FlutterCallbackInformation.lookupCallbackInformation(callbackHandle);

            // The engine is destroyed and cleared here, so a later start call can retry.
            if (flutterCallback == null) {
                Log.e(TAG, "Fatal: failed to find callback");
                backgroundFlutterEngine.destroy();
                backgroundFlutterEngine = null;
                return;
            }

            DartExecutor executor = backgroundFlutterEngine.getDartExecutor();
            // The channel handler must exist before the callback runs, otherwise the
            // "Service.initialized" message would have no receiver.
            initializeMethodChannel(executor);

            FlutterLoader loader = FlutterInjector.instance().flutterLoader();
            String appBundlePath = loader.findAppBundlePath();
            AssetManager assets = context.getAssets();

            executor.executeDartCallback(new DartExecutor.DartCallback(assets, appBundlePath, flutterCallback));
        }
    }

    /**
     * Executes the desired Dart callback in a background Dart isolate.
     *
     * <p>If the isolate is not yet ready, the task is queued and sent once it has initialized.
     * The optional {@code latch} is counted down when the Dart side answers.
     */
    public void executeDartCallbackInBackgroundIsolate(@NonNull DartTask task, CountDownLatch latch) {
        // Before adding the task to the queue, check running in another thread.
        synchronized (taskQueue) {
            // If the background isolate is not yet ready, enqueue the request.
            if (!isRunning()) {
                Log.i(TAG, "Executor has not yet started.");
                taskQueue.add(task);
                return;
            }
        }

        // Every outcome counts the latch down, so a waiter is released on success, error or
        // notImplemented alike.
        MethodChannel.Result resultCallback = new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                if (latch != null) {
                    latch.countDown();
                }
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                if (latch != null) {
                    latch.countDown();
                }
            }

            @Override
            public void notImplemented() {
                if (latch != null) {
                    latch.countDown();
                }
            }
        };

        // The arguments travel as a JSON array in a fixed order: handle first, then requestCode.
        backgroundChannel.invokeMethod(
                "invokeServiceManagerCallback", new Object[]{task.handle, task.requestCode}, resultCallback);
    }

    /**
     * Sets up the method channel.
     */
    private void initializeMethodChannel(@NonNull BinaryMessenger isolate) {
        backgroundChannel =
                new MethodChannel(isolate, "elroren.github.com/service_background", JSONMethodCodec.INSTANCE);
        backgroundChannel.setMethodCallHandler(this);
    }

    public void destroy() {
        if (backgroundFlutterEngine != null)
            backgroundFlutterEngine.destroy();
    }

    static class DartTask {
        final int requestCode;
        final long handle;

        public DartTask(int requestCode, long handle) {
            this.requestCode = requestCode;
            this.handle = handle;
        }
    }
}

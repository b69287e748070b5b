/*
 * Reschedules FlutterService's persistent work when the device finishes booting, and switches its
 * own component on or off in the package manager.
 */
package com.github.elroren.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Starts FlutterService again after a reboot. The manifest declares it disabled, so it only
 * receives BOOT_COMPLETED once setServiceConfig has enabled it.
 */
public class RebootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            FlutterService.reschedulePersistent(context);
        }
    }

    public static void enableRescheduleOnReboot(Context context) {
        setEnabledState(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    public static void disableRescheduleOnReboot(Context context) {
        setEnabledState(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    /**
     * The enabled state is kept by the package manager and outlasts reboots and app restarts.
     */
    private static void setEnabledState(Context context, int state) {
        ComponentName receiver = new ComponentName(context, RebootBroadcastReceiver.class);
        // DONT_KILL_APP keeps the app's process running when the setting changes.
        context.getPackageManager().setComponentEnabledSetting(receiver, state, PackageManager.DONT_KILL_APP);
    }
}

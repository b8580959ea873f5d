/*
 * Small Android calls that the shrinker moved into this package (no ad code): FtpService's
 * notification channel, foreground service starts, and the receiver registration that Android 13
 * and later want flagged.
 */
package com.google.android.gms.internal.ads;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelrozo.wififtpflashserver.FtpService;

public final class x0 {
    private x0() {}

    public static NotificationChannel c() {
        return new NotificationChannel(FtpService.CHANNEL_ID, "FTP Server", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void s(NotificationChannel channel) {
        channel.setDescription("Shows while the FTP server runs");
    }

    public static void w(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static void y(Context context, Intent intent) {
        w(context, intent);
    }

    /** The status broadcasts are the app's own, so the receiver is not exported. */
    public static void x(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}

/*
 * A small Android call that the shrinker moved into this package (no ad code): FtpService's
 * startForeground with the foreground service type that the manifest declares.
 */
package com.applovin.impl;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

import com.pelrozo.wififtpflashserver.FtpService;

public final class sv {
    private sv() {}

    public static void t(Service service, Notification notification) {
        service.startForeground(FtpService.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}

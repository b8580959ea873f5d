/*
 * Relays FTP server broadcasts to Flutter. TELEMETRY_UPDATE and STATUS_UPDATE intents are unpacked
 * into strings with defaults, then posted to the activity's mainHandler so the channel call runs
 * on the main looper. Telemetry becomes an onTelemetryUpdate call with a three-key map, and status
 * becomes an onStatusChanged call with a single string. Nothing is sent while the activity's
 * channel is still null.
 */
package com.pelrozo.wififtpflashserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class StatusReceiver extends BroadcastReceiver {
    final MainActivity mainActivity;

    public StatusReceiver(MainActivity activity) {
        this.mainActivity = activity;
    }

    private static final void sendTelemetry(MainActivity activity, String client, String state, String details) {
        if (activity.channel != null) {
            MethodChannel methodChannel = activity.channel;
            if (methodChannel != null) {
                // A LinkedHashMap keeps the insertion order clientIp, state, details.
                Map<String, String> arguments = new LinkedHashMap<>(MapsKt.mapCapacity(3));
                arguments.put("clientIp", client);
                arguments.put("state", state);
                arguments.put("details", details);
                methodChannel.invokeMethod("onTelemetryUpdate", arguments);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("channel");
                throw null;
            }
        }
    }

    private static final void sendStatus(MainActivity activity, String error, String currentStatus) {
        if (activity.channel != null) {
            // A non-null error wins over the status. For example, error "port in use" is sent as
            // "error:port in use" and the status string is discarded.
            if (error != null) {
                MethodChannel methodChannel = activity.channel;
                if (methodChannel != null) {
                    methodChannel.invokeMethod("onStatusChanged", "error:" + error);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("channel");
                    throw null;
                }
            } else {
                MethodChannel methodChannel2 = activity.channel;
                if (methodChannel2 != null) {
                    methodChannel2.invokeMethod("onStatusChanged", currentStatus);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("channel");
                    throw null;
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "com.pelrozo.wififtpflashserver.TELEMETRY_UPDATE")) {
            String clientIpExtra = intent.getStringExtra("client_ip");
            // Missing extras fall back to "None", "Idle" and an empty string, so the telemetry map
            // never carries null values.
            String clientIp = clientIpExtra == null ? "None" : clientIpExtra;
            
            String stateExtra = intent.getStringExtra("transfer_state");
            String state = stateExtra == null ? "Idle" : stateExtra;
            
            String detailsExtra = intent.getStringExtra("details");
            String details = detailsExtra == null ? "" : detailsExtra;


            // The values are captured in effectively final locals, and the channel call is
            // deferred to the main looper through mainHandler.
            mainActivity.mainHandler.post(() -> sendTelemetry(mainActivity, clientIp, state, details));
        } 

        else if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "com.pelrozo.wififtpflashserver.STATUS_UPDATE")) {
            String statusExtra = intent.getStringExtra("status");
            // A status broadcast without a status extra reports "stopped". The error extra stays
            // null when absent, which selects the plain status path in sendStatus.
            String currentStatus = statusExtra == null ? "stopped" : statusExtra;
            String error = intent.getStringExtra("error");

            mainActivity.mainHandler.post(() -> sendStatus(mainActivity, error, currentStatus));
        }
    }
}

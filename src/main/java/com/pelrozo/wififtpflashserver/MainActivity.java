/*
 * Bridges a Flutter UI to an FTP background service. Dart calls arrive on a method channel and
 * either become start or stop intents for FtpService, or are answered directly with the running
 * state, a device IPv4 address or the state of all-files storage access. Status and telemetry
 * broadcasts flow the other way through StatusReceiver, which posts onto mainHandler and calls
 * back into Dart over the channel field. The channel is created in configureFlutterEngine, and the
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.pelrozo.wififtpflashserver;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.core.view.WindowCompat;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Locale;

import kotlin.text.StringsKt;

public final class MainActivity extends FlutterActivity {
    /**
     * Must match the channel name used on the Dart side, or no call reaches handleMethodCall.
     */
    private final String CHANNEL = "com.pelrozo.wififtpflashserver/ftp";
    /**
     * Assigned in configureFlutterEngine and read by StatusReceiver, which skips sending while it
     * is still null.
     */
    MethodChannel channel;
    /**
     * Bound to the main looper so StatusReceiver can move channel calls onto the thread where
     * Flutter method channels must be invoked.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    /**
     * A single instance for the activity's life, so onDestroy unregisters the same object that
     * onCreate registered.
     */
    private final StatusReceiver statusReceiver = new StatusReceiver(this);

    /**
     * Dispatches on the method name. Each handled case answers result exactly once and returns,
     * while any other name, or a null one, falls through to notImplemented.
     */
    private final void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "startServer":
                    Integer intPort = call.argument("port");
                    // Every missing argument gets a default: port 2121, user and password
                    // "android", SSL mode "explicit", anonymous access on and read-only off.
                    int port = intPort != null ? intPort : 2121;
                    String user = call.argument("username");
                    if (user == null) user = "android";
                    String pass = call.argument("password");
                    if (pass == null) pass = "android";
                    
                    String defaultRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
                    String root = call.argument("rootPath");
                    // A root that is null, blank or exactly "/" is replaced by the
                    // external storage root, so a bare "/" is never sent as the served directory.
                    if (root == null || StringsKt.isBlank(root) || root.equals("/")) {
                        root = defaultRoot;
                    }
                    
                    Boolean isFtps = call.argument("ftpsEnabled");
                    boolean ftpsEnabled = isFtps != null ? isFtps.booleanValue() : false;
                    String sslMode = call.argument("sslMode");
                    if (sslMode == null) sslMode = "explicit";
                    Boolean isAnon = call.argument("anonymousAccess");
                    boolean anon = isAnon != null ? isAnon.booleanValue() : true;
                    Boolean isReadOnly = call.argument("readOnly");
                    boolean readOnly = isReadOnly != null ? isReadOnly.booleanValue() : false;
                    
                    // All settings travel as extras on the start intent, keyed by the same names
                    // as the Dart arguments.
                    Intent startIntent = new Intent(this, FtpService.class);
                    startIntent.setAction("com.pelrozo.wififtpflashserver.ACTION_START");
                    startIntent.putExtra("port", port);
                    startIntent.putExtra("username", user);
                    startIntent.putExtra("password", pass);
                    startIntent.putExtra("rootPath", root);
                    startIntent.putExtra("ftpsEnabled", ftpsEnabled);
                    startIntent.putExtra("sslMode", sslMode);
                    startIntent.putExtra("anonymousAccess", anon);
                    startIntent.putExtra("readOnly", readOnly);
                    
                    // From API 26 the start goes through startForegroundService, else through plain
                    // startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(startIntent);
                    } else {
                        startService(startIntent);
                    }
                    // TRUE only means the intent was dispatched, not that the server is already
                    // listening.
                    result.success(Boolean.TRUE);
                    return;
                case "stopServer":
                    Intent stopIntent = new Intent(this, FtpService.class);
                    stopIntent.setAction("com.pelrozo.wififtpflashserver.ACTION_STOP");
                    // Stop uses plain startService on every API level.
                    startService(stopIntent);
                    result.success(Boolean.TRUE);
                    return;
                case "isServerRunning":
                    result.success(FtpService.Companion.isServiceRunning());
                    return;
                case "getIpAddress":
                    result.success(getWifiIpAddress());
                    return;
                case "hasManageStoragePermission":
                    result.success(Boolean.valueOf(hasManageStoragePermission()));
                    return;
                case "requestManageStoragePermission":
                    requestManageStoragePermission();
                    result.success(Boolean.TRUE);
                    return;
            }
        }
        result.notImplemented();
    }

    // Prefers an address on a Wi-Fi, Ethernet, hotspot or USB tethering interface,
    // otherwise returns the first non-loopback IPv4 address found.
    private final String getWifiIpAddress() {
        // Holds the first non-loopback IPv4 address seen on any interface. It is returned when no
        // interface name matches or enumeration throws, and it is null if no such address exists.
        String fallbackIp = null;
        try {
            java.util.Enumeration<java.net.NetworkInterface> networkInterfaces = java.net.NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                java.net.NetworkInterface networkInterface = networkInterfaces.nextElement();
                java.util.Enumeration<java.net.InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    java.net.InetAddress address = inetAddresses.nextElement();
                    
                    if (!address.isLoopbackAddress() && (address instanceof java.net.Inet4Address)) {
                        if (fallbackIp == null) {
                            fallbackIp = address.getHostAddress();
                        }
                        String name = networkInterface.getName();
                        
                        // Locale.ROOT keeps the lowercasing independent of the device language, so
                        // interface names compare the same on every locale.
                        String lowerName = name.toLowerCase(Locale.ROOT);
                        
                        // The first address whose interface name starts with any of these prefixes
                        // is returned at once, so enumeration order decides between several
                        // matching interfaces.
                        if (StringsKt.startsWith(lowerName, "wlan", false) || StringsKt.startsWith(lowerName, "eth", false) || StringsKt.startsWith(lowerName, "softap", false) || StringsKt.startsWith(lowerName, "ap", false) || StringsKt.startsWith(lowerName, "rndis", false)) {
                            return address.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, and the caller still gets whatever fallback was
            // found before the exception.
            e.printStackTrace();
        }
        return fallbackIp;
    }

    private final boolean hasManageStoragePermission() {
        // All-files access only exists from API 30, so earlier releases report true without any
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return true;
    }

    private final void requestManageStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Opens this app's own all-files access settings page, and if that fails, falls back
            // to the general settings screen. Below API 30 nothing happens, yet Dart is still
            // answered TRUE, so the grant has to be re-checked with hasManageStoragePermission.
            try {
                Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } catch (Exception e) {
                Intent intent2 = new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION");
                startActivity(intent2);
            }
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        this.channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.CHANNEL);
        // Each Dart call is forwarded to handleMethodCall with its result object.
        this.channel.setMethodCallHandler((call, result) -> handleMethodCall(call, result));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        
        // Listens for exactly the two actions that StatusReceiver distinguishes in onReceive.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelrozo.wififtpflashserver.STATUS_UPDATE");
        filter.addAction("com.pelrozo.wififtpflashserver.TELEMETRY_UPDATE");
        
        // From API 33 the receiver is registered as not exported, and older releases use plain
        // registerReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(statusReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, filter); 
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering throws if the receiver is not registered. The exception is ignored so that
        // super.onDestroy always runs.
        try {
            unregisterReceiver(statusReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }
}

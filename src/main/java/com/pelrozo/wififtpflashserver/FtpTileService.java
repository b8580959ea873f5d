/*
 * A quick settings tile that starts or stops FtpService and shows whether it is running. After the
 * device is unlocked, a click calls toggleServer, which checks the service's static running flag:
 * if it is set, the tile sends ACTION_STOP; otherwise it builds an ACTION_START intent from the
 * app's saved settings. The tile's look is refreshed in onStartListening, which FtpService
 * triggers on each start, failure and stop, and once more 150 ms after each toggle.
 */
package com.pelrozo.wififtpflashserver;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import kotlin.text.StringsKt;

public final class FtpTileService extends TileService {

    @Override
    public void onStartListening() {
        super.onStartListening();
        updateTileState();
    }

    @Override
    public void onClick() {
        super.onClick();
        // unlockAndRun runs the toggle at once on an unlocked device and otherwise only after the
        // user unlocks, so the server cannot be toggled from the lock screen.
        unlockAndRun(this::toggleServer);
    }

    private final void toggleServer() {
        try {
            if (FtpService.Companion.isServiceRunning()) {
                Intent stopIntent = new Intent(this, FtpService.class);
                stopIntent.setAction(FtpService.ACTION_STOP);
                startService(stopIntent);
            } else {
                // The settings come from the store the Flutter side writes, where each key carries
                // a "flutter." prefix. Every value is type-checked with instanceof, so a missing
                // key or a value of the wrong type keeps the default.
                SharedPreferences prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);

                int port = 2221;
                // Any Number is accepted and narrowed with intValue, so a stored Long 2121 becomes
                // port 2121; a value above the int range would wrap.
                Object portObj = prefs.getAll().get("flutter.port");
                Number portNum = portObj instanceof Number ? (Number) portObj : null;
                if (portNum != null) {
                    port = portNum.intValue();
                }

                String username = "android";
                Object usernameObj = prefs.getAll().get("flutter.username");
                String userString = usernameObj instanceof String ? (String) usernameObj : null;
                if (userString != null) {
                    username = userString;
                }

                String password = "android";
                Object passwordObj = prefs.getAll().get("flutter.password");
                String passString = passwordObj instanceof String ? (String) passwordObj : null;
                if (passString != null) {
                    password = passString;
                }

                String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                Object rootPathObj = prefs.getAll().get("flutter.rootPath");
                String pathStrRaw = rootPathObj instanceof String ? (String) rootPathObj : null;
                // Same rule as in the service: a missing, blank or "/" path keeps the external
                // storage directory.
                if (pathStrRaw == null) pathStrRaw = "";
                if (!StringsKt.isBlank(pathStrRaw) && !pathStrRaw.equals("/")) {
                    rootPath = pathStrRaw;
                }

                boolean ftpsEnabled = false;
                Object ftps = prefs.getAll().get("flutter.ftpsEnabled");
                Boolean ftpsBool = ftps instanceof Boolean ? (Boolean) ftps : null;
                if (ftpsBool != null) {
                    ftpsEnabled = ftpsBool.booleanValue();
                }

                String sslMode = "explicit";
                Object sslObj = prefs.getAll().get("flutter.sslMode");
                String sslString = sslObj instanceof String ? (String) sslObj : null;
                if (sslString != null) {
                    sslMode = sslString;
                }

                boolean anonymousAccess = true;
                Object anonObj = prefs.getAll().get("flutter.anonymousAccess");
                Boolean anonBool = anonObj instanceof Boolean ? (Boolean) anonObj : null;
                if (anonBool != null) {
                    anonymousAccess = anonBool.booleanValue();
                }

                boolean readOnly = false;
                Object readOnlyObj = prefs.getAll().get("flutter.readOnly");
                Boolean readOnlyBool = readOnlyObj instanceof Boolean ? (Boolean) readOnlyObj : null;
                if (readOnlyBool != null) {
                    readOnly = readOnlyBool.booleanValue();
                }

                // The extra keys are written as literals that must match FtpService's EXTRA_
                // constants.
                Intent startIntent = new Intent(this, FtpService.class);
                startIntent.setAction(FtpService.ACTION_START);
                startIntent.putExtra("port", port);
                startIntent.putExtra("username", username);
                startIntent.putExtra("password", password);
                startIntent.putExtra("rootPath", rootPath);
                startIntent.putExtra("ftpsEnabled", ftpsEnabled);
                startIntent.putExtra("sslMode", sslMode);
                startIntent.putExtra("anonymousAccess", anonymousAccess);
                startIntent.putExtra("readOnly", readOnly);

                try {
                    // From Android O the service is started with startForegroundService, and
                    // FtpService answers by calling startForeground in onStartCommand. If the
                    // system refuses the start, a plain startService is tried instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(startIntent);
                    } else {
                        startService(startIntent);
                    }
                } catch (Exception e) {
                    Log.e("FtpTileService", "Foreground service start denied by OS", e);
                    startService(startIntent);
                }
            }
        } catch (Exception e) {
            Log.e("FtpTileService", "Error toggling server from Tile", e);
        }

        // Reads the tile 150 ms later without blocking the main thread, where the service's start or stop runs
        new Handler(Looper.getMainLooper()).postDelayed(this::updateTileState, 150);
    }

    /**
     * getQsTile is null while the tile is not bound, and then nothing changes. Otherwise the state
     * and label follow the static flag, which changes only when the server has actually started or
     * stopped.
     */
    private final void updateTileState() {
        Tile tile = getQsTile();
        if (tile == null) return;

        if (FtpService.Companion.isServiceRunning()) {
            tile.setState(Tile.STATE_ACTIVE);
            tile.setLabel("FTP Running");
        } else {
            tile.setState(Tile.STATE_INACTIVE);
            tile.setLabel("WiFi FTP Flash Server");
        }
        tile.updateTile();
    }
}

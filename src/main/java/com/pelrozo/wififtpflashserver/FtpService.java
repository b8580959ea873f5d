/*
 * Runs an Apache FtpServer inside an Android foreground service that is driven by start and stop
 * intents. onStartCommand reads the settings from intent extras, posts the foreground notification
 * at once, and hands the slow setup to a background thread that calls startFtpServer.
 * stopFtpServer tears the server down on a stop intent or in onDestroy. Both methods are
 * synchronized on the service, so a stop waits for a running start to finish. Each outcome is
 * reported as a "running" or "stopped" STATUS_UPDATE broadcast and by asking the quick settings
 * tile to refresh; the tile reads the static running flag through Companion.
 */
package com.pelrozo.wififtpflashserver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.service.quicksettings.TileService;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;

public final class FtpService extends Service {

    public static final String ACTION_START = "com.pelrozo.wififtpflashserver.ACTION_START";
    public static final String ACTION_STOP = "com.pelrozo.wififtpflashserver.ACTION_STOP";
    public static final String CHANNEL_ID = "FtpServerChannel";
    /**
     * Both notification posts use this ID, so the second post in startFtpServer replaces the first
     * instead of adding another.
     */
    public static final int NOTIFICATION_ID = 1001;

    /**
     * These keys are read by onStartCommand, and FtpTileService writes the same strings as
     * literals, so changing one here breaks the tile's start intent unless both change.
     */
    public static final String EXTRA_PORT = "port";
    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_ROOT_PATH = "rootPath";
    public static final String EXTRA_FTPS_ENABLED = "ftpsEnabled";
    public static final String EXTRA_SSL_MODE = "sslMode";
    public static final String EXTRA_ANONYMOUS_ACCESS = "anonymousAccess";
    public static final String EXTRA_READ_ONLY = "readOnly";

    private FtpServer ftpServer;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;

    /**
     * Set only after ftpServer.start() returns, and cleared by every stop or failed start;
     * startFtpServer checks it to shut an earlier server down first.
     */
    private volatile boolean isRunning = false;
    private static final String TAG = "FtpService";

    public static final Companion Companion = new Companion(null);
    /**
     * A static copy of the running state that can be read without a service instance through
     * Companion; it lives per process, so only code in this process sees it.
     */
    private static boolean isServiceRunning = false;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system delivers a null intent when it recreates a sticky service it had killed; no
        // server is started then, and none runs until a new start intent arrives.
        if (intent == null) return START_STICKY;

        String action = intent.getAction();

        // The stop path returns START_NOT_STICKY so the system does not recreate the service after
        // stopSelf.
        if (ACTION_STOP.equals(action)) {
            stopFtpServer();
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }

        if (ACTION_START.equals(action)) {
            // When an extra is missing, the defaults are port 2221, user and password "android",
            // root "/storage/emulated/0", no TLS with explicit mode, anonymous login on and writes
            // allowed.
            int port = intent.getIntExtra(EXTRA_PORT, 2221);
            String username = intent.getStringExtra(EXTRA_USERNAME);
            if (username == null) username = "android";
            String password = intent.getStringExtra(EXTRA_PASSWORD);
            if (password == null) password = "android";
            String rootPath = intent.getStringExtra(EXTRA_ROOT_PATH);
            if (rootPath == null) rootPath = "/storage/emulated/0";
            boolean ftpsEnabled = intent.getBooleanExtra(EXTRA_FTPS_ENABLED, false);
            String sslMode = intent.getStringExtra(EXTRA_SSL_MODE);
            if (sslMode == null) sslMode = "explicit";
            boolean anonymousAccess = intent.getBooleanExtra(EXTRA_ANONYMOUS_ACCESS, true);
            boolean readOnly = intent.getBooleanExtra(EXTRA_READ_ONLY, false);

            String proto = ftpsEnabled ? "ftps" : "ftp";
            String ipAddress = getWifiIpAddress(this);
            showNotification(proto + "://" + (ipAddress != null ? ipAddress : "0.0.0.0") + ":" + port);

            // The lambda needs effectively final values, and username, password, rootPath and
            // sslMode were reassigned above, hence these copies.
            final String finalUser = username;
            final String finalPass = password;
            final String finalPath = rootPath;
            final int finalPort = port;
            final boolean finalFtps = ftpsEnabled;
            final String finalSslMode = sslMode;
            final boolean finalAnonymous = anonymousAccess;
            final boolean finalReadOnly = readOnly;

            // Each start intent gets its own thread. Two quick starts run one after the other
            // because startFtpServer is synchronized, and the second one stops the first server
            // before building its own.
            new Thread(() -> startFtpServer(finalPort, finalUser, finalPass, finalPath, finalFtps, finalSslMode, finalAnonymous, finalReadOnly)).start();
        }
        // Any other action also reaches this line and does nothing except keep the service sticky.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it is driven only through start intents.
        return null;
    }

    @Override
    public void onDestroy() {
        stopFtpServer();
        super.onDestroy();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android O; older versions rely on the priority set
        // on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            androidx.work.a_2.B();
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "FTP Server", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Shows while the FTP server runs");
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }

    private void showNotification(String ftpUrl) {
        Intent stopIntent = new Intent(this, FtpService.class);
        stopIntent.setAction(ACTION_STOP);
        // This action sends ACTION_STOP back to this service, where onStartCommand handles it.
        PendingIntent stopPendingIntent = PendingIntent.getService(
                this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent mainIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent mainPendingIntent = null;
        // A package without a launcher activity gets a null launch intent, and the notification
        // then has no tap action.
        if (mainIntent != null) {
            mainPendingIntent = PendingIntent.getActivity(
                    this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setContentTitle("WiFi FTP Flash Server Running");
        builder.setContentText("Access files at: " + ftpUrl);
        builder.setSmallIcon(R.drawable.ic_notification_bar);
        builder.setContentIntent(mainPendingIntent);
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop Server", stopPendingIntent);
        // Ongoing notification
        builder.setOngoing(true);
        // High priority
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        Notification notification = builder.build();

        // From Android Q the foreground service type is passed explicitly as data sync; older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void acquireLocks() {
        // Each lock is created and acquired only while its field is null, so repeated starts never
        // stack extra acquisitions on one lock.
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WiFiFtpServer::WakeLock");

            if (wakeLock != null) wakeLock.acquire();
        }

        if (wifiLock == null) {
            WifiManager wifiManager =
                    (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // High-performance mode keeps the Wi-Fi radio out of power saving while clients
            // transfer files.
            wifiLock = wifiManager.createWifiLock(
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "WiFiFtpServer::WifiLock"
            );

            if (wifiLock != null) wifiLock.acquire();
        }
    }

    private void releaseLocks() {
        // isHeld is checked first because releasing a lock that is not held throws. The fields are
        // then nulled so the next acquireLocks creates fresh locks.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        wifiLock = null;
    }

    /**
     * Builds and starts the server from scratch on each call. The listener, ftplets and user
     * manager must be configured before createServer. The running flags, locks, success broadcast
     * and final notification follow only after start() returns. Any exception along the way skips
     * all of that and runs the catch block instead.
     */
    private synchronized void startFtpServer(
            int port,
            String username,
            String password,
            String rootPath,
            boolean ftpsEnabled,
            String sslMode,
            boolean anonymousAccess,
            boolean readOnly
    ) {
        // The monitor is reentrant, so calling the synchronized stopFtpServer here works; it also
        // broadcasts "stopped" and refreshes the tile before the new server comes up.
        if (isRunning) {
            stopFtpServer();
        }

        try {
            FtpServerFactory serverFactory = new FtpServerFactory();
            ListenerFactory listenerFactory = new ListenerFactory();

            listenerFactory.setPort(port);


            String ipAddr = getWifiIpAddress(this);

            // Set passive address and external passive address
            DataConnectionConfigurationFactory dccf = new DataConnectionConfigurationFactory();
            // Without an address, the passive address is left to the library's default.
            if (ipAddr != null) {
                dccf.setPassiveAddress(ipAddr);
                dccf.setPassiveExternalAddress(ipAddr);
            }
            // The range 50000-50100 gives 101 ports for passive data connections, and clients must
            // be able to reach them in addition to the control port.
            dccf.setPassivePorts("50000-50100");
            listenerFactory.setDataConnectionConfiguration(dccf.createDataConnectionConfiguration());

            // Configure SSL if FTPS is enabled
            if (ftpsEnabled) {
                // FTPS needs the keystore file to exist already; without it the start fails
                File keystoreFile = new File(getCacheDir(), "keystore.p12");
                if (keystoreFile.exists()) {
                    org.apache.ftpserver.ssl.SslConfigurationFactory sslFactory = new org.apache.ftpserver.ssl.SslConfigurationFactory();
                    sslFactory.setKeystoreFile(keystoreFile);
                    sslFactory.setKeystorePassword("android");
                    sslFactory.setKeystoreType("PKCS12");
                    sslFactory.setKeyAlias("ftpserver");

                    listenerFactory.setSslConfiguration(sslFactory.createSslConfiguration());
                    // When implicitSsl is true, the server will open the control connection in TLS mode immediately.
                    // When false, it relies on explicit AUTH TLS command.
                    listenerFactory.setImplicitSsl(sslMode != null && sslMode.equalsIgnoreCase("implicit"));
                } else {
                    throw new java.io.FileNotFoundException("FTPS keystore not found: " + keystoreFile.getAbsolutePath());
                }
            }

            serverFactory.addListener("default", listenerFactory.createListener());

            // Register Telemetry Ftplet
            java.util.Map<String, org.apache.ftpserver.ftplet.Ftplet> ftplets =
                    java.util.Collections.singletonMap("telemetry", new ServerTelemetryFtplet(this));
            // ServerTelemetryFtplet receives this service as its context, and singletonMap makes
            // it the only registered ftplet.
            serverFactory.setFtplets(ftplets);

            PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
            File userFile = new File(getCacheDir(), "users.properties");
            // The users file is wiped and recreated empty on every start, so only the accounts
            // saved below exist; an account saved by an earlier run, such as an older username,
            // can no longer log in.
            if (userFile.exists()) {
                userFile.delete();
            }
            userFile.createNewFile();
            userManagerFactory.setFile(userFile);
            userManagerFactory.setPasswordEncryptor(new org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor());

            UserManager userManager = userManagerFactory.createUserManager();

            serverFactory.setUserManager(userManager);

            String rootDirName = Environment.getExternalStorageDirectory().getAbsolutePath();
            // A null, blank or "/" root falls back to the external storage directory. A missing
            // path is created, and if it still is not a directory (mkdirs failed, or the path
            // names a file) the external storage directory is used instead.
            String path = (rootPath == null || StringsKt.isBlank(rootPath) || rootPath.equals("/")) ? rootDirName : rootPath;
            File rootDir = new File(path);
            if (!rootDir.exists()) rootDir.mkdirs();
            String validRootPath = rootDir.exists() && rootDir.isDirectory() ? rootDir.getAbsolutePath() : rootDirName;

            // Both users share one list. With readOnly the list stays empty, so neither account
            // gets WritePermission and both can only read.
            java.util.List<org.apache.ftpserver.ftplet.Authority> authorities = new java.util.ArrayList<>();
            if (!readOnly) {
                authorities.add(new org.apache.ftpserver.usermanager.impl.WritePermission());
            }

            if (anonymousAccess) {
                // The anonymous account has no password set and gets the same home directory and
                // rights as the named user.
                org.apache.ftpserver.usermanager.impl.BaseUser anonUser = new org.apache.ftpserver.usermanager.impl.BaseUser();
                anonUser.setName("anonymous");
                anonUser.setHomeDirectory(validRootPath);
                anonUser.setAuthorities(authorities);
                userManager.save(anonUser);
            }

            org.apache.ftpserver.usermanager.impl.BaseUser user = new org.apache.ftpserver.usermanager.impl.BaseUser();
            user.setName(username);
            user.setPassword(password);
            user.setHomeDirectory(validRootPath);
            user.setAuthorities(authorities);
            userManager.save(user);

            // The flags are set only after start() returns, so a failed start never reports
            // running.
            ftpServer = serverFactory.createServer();
            ftpServer.start();

            isRunning = true;
            isServiceRunning = true;
            // The locks are taken only once the server is listening, and stopFtpServer releases
            // them.
            acquireLocks();

            Log.d(TAG, "FTP Server started successfully on port " + port + ", root: " + validRootPath);

            // Broadcast success
            Intent statusIntent = new Intent("com.pelrozo.wififtpflashserver.STATUS_UPDATE");
            // setPackage limits the broadcast to receivers inside this app.
            statusIntent.setPackage(getPackageName());
            statusIntent.putExtra("status", "running");
            sendBroadcast(statusIntent);

            String proto = ftpsEnabled ? "ftps" : "ftp";
            // Posted again under the same ID, so the text now shows the address used for the
            // passive configuration.
            showNotification(proto + "://" + (ipAddr != null ? ipAddr : "0.0.0.0") + ":" + port);

            updateQuickSettingsTile();

        } catch (Exception e) {
            Log.e(TAG, "Error starting FTP Server", e);
            e.printStackTrace();
            ftpServer = null;
            isRunning = false;
            isServiceRunning = false;

            Intent errorIntent = new Intent("com.pelrozo.wififtpflashserver.STATUS_UPDATE");
            errorIntent.setPackage(getPackageName());
            errorIntent.putExtra("status", "stopped");
            // The message falls back from the localized text to the plain message to a fixed
            // string, so the "error" extra is never null.
            String errorMsg = e.getLocalizedMessage();
            if (errorMsg == null) errorMsg = e.getMessage();
            if (errorMsg == null) errorMsg = "Failed to start FTP server";
            errorIntent.putExtra("error", errorMsg);
            sendBroadcast(errorIntent);

            updateQuickSettingsTile();
            // A failed start also removes the notification and ends the service, so nothing stays
            // in the foreground.
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
    }

    /**
     * All cleanup sits in finally, so the flags, locks, "stopped" broadcast and tile refresh run
     * even when ftpServer is null or stop() throws. A call with no server running therefore still
     * broadcasts "stopped".
     */
    private synchronized void stopFtpServer() {
        try {
            if (ftpServer != null) {
                ftpServer.stop();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error stopping FTP Server", e);
        } finally {
            ftpServer = null;
            isRunning = false;
            isServiceRunning = false;
            releaseLocks();

            // Broadcast stopped status
            Intent statusIntent = new Intent("com.pelrozo.wififtpflashserver.STATUS_UPDATE");
            statusIntent.setPackage(getPackageName());
            statusIntent.putExtra("status", "stopped");
            sendBroadcast(statusIntent);

            updateQuickSettingsTile();
        }
    }

    private void updateQuickSettingsTile() {
        try {
            // Asks the system to bind FtpTileService and call its onStartListening, which rereads
            // the static running flag; a failure is only logged.
            TileService.requestListeningState(this, new ComponentName(this, FtpTileService.class));
        } catch (Exception e) {
            Log.e(TAG, "Failed to update Quick Settings Tile", e);
        }
    }

    private String getWifiIpAddress(Context context) {
        String fallbackIp = null;
        try {
            java.util.Enumeration<java.net.NetworkInterface> interfaces = java.net.NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                java.net.NetworkInterface networkInterface = interfaces.nextElement();
                java.util.Enumeration<java.net.InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    java.net.InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress() && address instanceof java.net.Inet4Address) {
                        if (fallbackIp == null) {
                            fallbackIp = address.getHostAddress();
                        }
                        String name = networkInterface.getName().toLowerCase(java.util.Locale.ROOT);
                        if (name.startsWith("wlan") || name.startsWith("eth") || name.startsWith("softap") || name.startsWith("ap") || name.startsWith("rndis")) {
                            return address.getHostAddress();
                        }
                    }
                }
            }
            return fallbackIp;
        } catch (Exception e) {
            e.printStackTrace();
            return fallbackIp;
        }
    }

    /**
     * Exposes the static running flag to FtpTileService as Companion.isServiceRunning().
     */
    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final boolean isServiceRunning() {
            return FtpService.isServiceRunning;
        }
    }
}

/*
 * Runs the app end to end under Robolectric. Each test plays the Dart side through Host, calling
 * the method channel and running the services that get started, then checks the outcome with a
 * real FTP or FTPS client on localhost and with the calls the app made back into Dart. setUp
 * routes those calls into toDart, makes a share folder holding a.txt, and picks a port. The start
 * and status helpers tie each startServer call to the onStatusChanged report that follows it.
 * tearDown closes Host after every test so that services and the activity end.
 */
package com.pelrozo.wififtpflashserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.service.quicksettings.Tile;

import io.flutter.plugin.common.MethodCall;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * This is built with the test instance, before setUp runs, so MainActivity is already set up
     * and the all-files app-op starts at its default mode.
     */
    private final Host host = new Host();
    /**
     * A copy-on-write list lets a stream read it while a call is being added, without a
     * ConcurrentModificationException.
     */
    private final List<MethodCall> toDart = new CopyOnWriteArrayList<>();
    private File root;
    private int port;

    @Before
    public void setUp() throws IOException {
        // Records each call the app makes into Dart, in place of the messenger's default listener,
        // which drops them.
        host.messenger.dart = toDart::add;
        root = folder.newFolder("share");
        Files.writeString(new File(root, "a.txt").toPath(), "hello");
        // Binding port 0 makes the OS pick a free port; the socket is closed right away so the
        // server can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
    }

    @After
    public void tearDown() {
        // Destroys any services a test left running, then pauses, stops and destroys the activity.
        host.close();
    }

    /**
     * Pairs keys and values in order: ("a", 1, "b", 2) gives {a=1, b=2}. An odd count throws
     * ArrayIndexOutOfBoundsException at the last key.
     */
    private static Map<String, Object> arguments(Object... keyValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) arguments.put((String) keyValues[i], keyValues[i + 1]);
        return arguments;
    }

    private Object call(String method, Object... keyValues) {
        return host.call(method, arguments(keyValues));
    }

    /**
     * Returns the arguments of each call to method, in arrival order, as their toString text,
     * which the tests compare as strings.
     */
    private List<String> toDart(String method) {
        return toDart.stream().filter(c -> c.method.equals(method)).map(c -> String.valueOf(c.arguments))
                .collect(Collectors.toList());
    }

    /**
     * Returns the latest onStatusChanged argument, or null before the first one.
     */
    private String status() {
        List<String> statuses = toDart("onStatusChanged");
        return statuses.isEmpty() ? null : statuses.get(statuses.size() - 1);
    }

    /** Starts the server on port and root with these arguments, and waits until Dart hears how it went. */
    private void start(Object... keyValues) {
        // The caller's arguments go in first, so port and rootPath always override any the caller
        // passed.
        Map<String, Object> arguments = arguments(keyValues);
        arguments.put("port", port);
        arguments.put("rootPath", root.getPath());
        // startServer answers true even when starting then fails, as aTakenPortIsReportedAsAnError
        // shows; the outcome arrives later as onStatusChanged, and await runs the services until
        // it does.
        assertEquals(true, host.call("startServer", arguments));
        assertTrue(host.await(() -> status() != null));
    }

    private FTPClient login(FTPClient client, String user, String password) throws IOException {
        // Connects only when needed, so a client whose earlier login failed can retry on the same
        // connection.
        if (!client.isConnected()) client.connect("127.0.0.1", port);
        // In active mode the server opens each data connection back to the client.
        client.enterLocalActiveMode();
        assertTrue(client.login(user, password));
        return client;
    }

    private static String download(FTPClient client, String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(client.retrieveFile(name, out));
        return out.toString();
    }

    private static boolean upload(FTPClient client, String name) throws IOException {
        return client.storeFile(name, new ByteArrayInputStream("up".getBytes()));
    }

    /**
     * Returns true while anything accepts TCP connections on port; the tests use it to show that a
     * stopped server released the port.
     */
    private boolean answers() {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void startServerServesRootToTheGivenUser_andStopServerEndsIt() throws IOException {
        // Before the first startServer, nothing reports running.
        assertEquals(false, call("isServerRunning"));
        start("username", "bob", "password", "secret");
        assertEquals("running", status());
        assertEquals(true, call("isServerRunning"));
        FTPClient client = login(new FTPClient(), "bob", "secret");
        assertEquals(List.of("a.txt"), Arrays.asList(client.listNames()));
        assertTrue(upload(client, "b.txt"));
        assertEquals("up", Files.readString(new File(root, "b.txt").toPath()));
        assertEquals("hello", download(client, "a.txt"));
        client.disconnect();

        assertEquals(true, call("stopServer"));
        assertEquals("stopped", status());
        assertEquals(false, call("isServerRunning"));
        // The listening socket is closed, not just the running flag cleared.
        assertFalse(answers());
    }

    @Test
    public void aTakenPortIsReportedAsAnError() throws IOException {
        // Holding the port makes the server's bind fail, so the first status must start with
        // error: and the server must not count as running.
        try (ServerSocket taken = new ServerSocket(port)) {
            start();
            // The message argument prints every status that arrived if the check fails.
            assertTrue(toDart("onStatusChanged").toString(), toDart("onStatusChanged").get(0).startsWith("error:"));
            assertEquals(false, call("isServerRunning"));
        }
    }

    @Test
    public void getIpAddressPrefersAWirelessOrWiredInterface() throws IOException {
        // The address must be a non-loopback IPv4 one. It must come from a wlan, eth, softap, ap
        // or rndis interface exactly when the machine has such an interface with such an address,
        // so the test holds on hosts with or without one.
        String ip = (String) call("getIpAddress");
        InetAddress address = InetAddress.getByName(ip);
        assertTrue(address instanceof Inet4Address && !address.isLoopbackAddress());
        String preferred = "(wlan|eth|softap|ap|rndis).*";
        boolean anyPreferred = NetworkInterface.networkInterfaces().anyMatch(n -> n.getName().matches(preferred)
                && n.inetAddresses().anyMatch(a -> a instanceof Inet4Address && !a.isLoopbackAddress()));
        assertEquals(anyPreferred, NetworkInterface.getByInetAddress(address).getName().matches(preferred));
    }

    @Test
    public void storagePermissionIsReportedAndRequested() {
        // Host denied the permission and left the app-op at its default, so the check reports
        // false until the app-op is set to allowed.
        assertEquals(false, call("hasManageStoragePermission"));
        RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), "com.pelrozo.wififtpflashserver",
                AppOpsManager.MODE_ALLOWED);
        assertEquals(true, call("hasManageStoragePermission"));

        // The request answers true and opens the all-files access settings screen for this
        // package.
        assertEquals(true, call("requestManageStoragePermission"));
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", settings.getAction());
        assertEquals(Uri.parse("package:com.pelrozo.wififtpflashserver"), settings.getData());
    }

    @Test
    public void transfersAreReportedToDart() throws IOException {
        start("username", "bob", "password", "secret");
        // docs is made on disk rather than over FTP, so the append below targets a folder that
        // already exists.
        assertTrue(new File(root, "docs").mkdir());
        FTPClient client = new FTPClient();
        client.connect("127.0.0.1", port);
        // The failed login is retried below on the same connection, because login skips connect
        // when already connected.
        assertFalse(client.login("bob", "wrong"));
        login(client, "bob", "secret");
        assertTrue(upload(client, "c.txt"));
        download(client, "a.txt");
        // The expected telemetry shows only the file name for this backslash path, and no
        // Completed entry for the append.
        assertTrue(client.appendFile("docs\\a.txt", new ByteArrayInputStream("!".getBytes())));
        client.disconnect();
        // Seven updates are expected: one login, two each for the upload and the download, one for
        // the append and one for the disconnect. The wrong password adds none. The wait's result
        // is not asserted, because the comparison below shows what did arrive.
        host.await(() -> toDart("onTelemetryUpdate").size() == 7);
        assertEquals(List.of(
                "{clientIp=127.0.0.1, state=Connected, details=Logged in as: bob}",
                "{clientIp=127.0.0.1, state=Receiving..., details=Saving: c.txt}",
                "{clientIp=127.0.0.1, state=Completed, details=Saved: c.txt}",
                "{clientIp=127.0.0.1, state=Sending..., details=Sending: a.txt}",
                "{clientIp=127.0.0.1, state=Completed, details=Sent: a.txt}",
                "{clientIp=127.0.0.1, state=Receiving..., details=Appending: a.txt}",
                "{clientIp=None, state=Idle, details=PC disconnected}"), toDart("onTelemetryUpdate"));
    }

    @Test
    public void broadcastsWithoutExtrasReachDartWithDefaults() {
        // These broadcasts carry no extras. Once runServices delivers them, Dart hears the
        // defaults: clientIp None, state Idle, empty details, and status stopped.
        host.activity.get().sendBroadcast(new Intent("com.pelrozo.wififtpflashserver.TELEMETRY_UPDATE")
                .setPackage("com.pelrozo.wififtpflashserver"));
        host.activity.get().sendBroadcast(new Intent("com.pelrozo.wififtpflashserver.STATUS_UPDATE")
                .setPackage("com.pelrozo.wififtpflashserver"));
        host.runServices();
        assertEquals(List.of("{clientIp=None, state=Idle, details=}"), toDart("onTelemetryUpdate"));
        assertEquals("stopped", status());
    }

    @Test
    public void theNotificationShowsTheAddressOpensTheAppAndStopsTheServer() throws Exception {
        start();
        // The foreground notification shows the address from getIpAddress with this port, is
        // ongoing, and uses the app's bar icon.
        Notification notification = shadowOf(host.ftpService()).getLastForegroundNotification();
        assertEquals("Access files at: ftp://" + call("getIpAddress") + ":" + port,
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(R.drawable.ic_notification_bar, notification.getSmallIcon().getResId());

        // Tapping the notification opens MainActivity.
        notification.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());

        assertEquals("Stop Server", notification.actions[0].title);
        // runServices delivers whatever the Stop action sent; after that the server reports
        // stopped and the port is closed.
        notification.actions[0].actionIntent.send();
        host.runServices();
        assertEquals(false, call("isServerRunning"));
        assertFalse(answers());
    }

    @Test
    public void theTileStartsWithSavedSettingsAndStops() throws IOException {
        // Saved as the Dart prefs plugin stores values: under flutter.-prefixed keys, with the
        // port as a long.
        RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putLong("flutter.port", port).putString("flutter.username", "bob")
                .putString("flutter.password", "secret").putString("flutter.rootPath", root.getPath()).commit();
        FtpTileService tile = Robolectric.buildService(FtpTileService.class).create().get();
        // onStartListening is System UI asking the tile to refresh, so the state is read only
        // after it.
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        tile.onClick();
        assertTrue(host.await(() -> "running".equals(status())));
        assertEquals(List.of("a.txt"), Arrays.asList(login(new FTPClient(), "bob", "secret").listNames()));
        // The tile is refreshed again before its label and state are read, as System UI would do
        // when asked.
        tile.onStartListening();
        assertEquals("FTP Running", tile.getQsTile().getLabel());
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        // A second click stops the server, and after a refresh the label is the app name again.
        tile.onClick();
        host.runServices();
        assertFalse(answers());
        tile.onStartListening();
        assertEquals("WiFi FTP Flash Server", tile.getQsTile().getLabel());
    }

    @Test
    public void theTileStartsWithDefaultsWhenNothingIsSaved() {
        // With nothing saved, the click's start intent carries the defaults. The intent is only
        // read, never delivered, so no server starts.
        Robolectric.buildService(FtpTileService.class).create().get().onClick();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(2221, start.getIntExtra("port", 0));
        assertEquals("android", start.getStringExtra("username"));
        assertEquals("android", start.getStringExtra("password"));
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), start.getStringExtra("rootPath"));
    }

    @Test
    public void ftpsLogsInOverExplicitAndImplicitTls() throws Exception {
        // With no keystore.p12 in the cache dir, an FTPS start reports a keystore error and
        // nothing listens. The test waits for the later stopped status before clearing the calls.
        start("ftpsEnabled", true);
        assertTrue(toDart("onStatusChanged").get(0).startsWith("error:FTPS keystore not found"));
        assertFalse(answers());
        assertTrue(host.await(() -> "stopped".equals(status())));
        toDart.clear();

        // keytool from the running JDK writes a self-signed RSA key, alias ftpserver, into the
        // PKCS12 file in the cache dir, where the app looks for it.
        File keystore = new File(host.activity.get().getCacheDir(), "keystore.p12");
        java.lang.Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "android",
                "-alias", "ftpserver", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // Each mode starts the server, logs in and stops it. Clearing toDart makes the next start
        // wait for that run's status, not the previous run's.
        for (String mode : List.of("explicit", "implicit")) {
            start("ftpsEnabled", true, "sslMode", mode, "username", "bob", "password", "secret");
            // FTPSClient(true) uses implicit TLS, with the handshake on connect; false negotiates
            // TLS with AUTH after connecting.
            assertNotNull(login(new FTPSClient(mode.equals("implicit")), "bob", "secret").printWorkingDirectory());
            call("stopServer");
            toDart.clear();
        }
    }

    @Test
    public void accessRulesGateAnonymousLoginAndWrites() throws IOException {
        // Read-only with anonymous access: the anonymous login works, uploads and deletes fail,
        // and downloads still work.
        start("readOnly", true);
        FTPClient client = login(new FTPClient(), "anonymous", "guest@");
        assertFalse(upload(client, "b.txt"));
        assertFalse(client.deleteFile("a.txt"));
        assertEquals("hello", download(client, "a.txt"));
        call("stopServer");

        // Cleared so that start waits for this run's status.
        toDart.clear();
        start("anonymousAccess", false);
        FTPClient refused = new FTPClient();
        refused.connect("127.0.0.1", port);
        // With anonymousAccess false, the same anonymous login is refused.
        assertFalse(refused.login("anonymous", "guest@"));
    }

    @Test
    public void anUnknownMethodIsNotImplemented() {
        // formatDisk gets notImplemented, which Host records as NOT_IMPLEMENTED.
        assertEquals(Host.NOT_IMPLEMENTED, call("formatDisk"));
    }
}

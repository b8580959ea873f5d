/*
 * The app's start under Robolectric (no test; run as the README says). It launches MainActivity
 * and plays Android, System UI, the Dart side and its prefs plugin. Each line on standard input is
 * a channel call `METHOD key=value ...`, or `tile`, `notification [stop]` or `save key=value ...`.
 * Calls that the app makes into Dart are printed as they come. It ends at the end of input.
 */
package com.pelrozo.wififtpflashserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.SharedPreferences;
import android.service.quicksettings.Tile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String END = new String("end of input");

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    /** A value as the Dart side sends it: whole numbers as int, true and false as booleans. */
    private static Object typed(String value) {
        if (value.matches("-?\\d+")) return Integer.valueOf(value);
        if (value.equals("true") || value.equals("false")) return Boolean.valueOf(value);
        return value;
    }

    @Test
    public void run() throws Exception {
        Host host = new Host();
        host.messenger.dart = call -> System.out.println(call.method + " " + call.arguments);
        System.out.println("app cache dir (keystore.p12 for FTPS): " + host.activity.get().getCacheDir());
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        FtpTileService tile = null;
        for (String line; (line = lines.poll(50, TimeUnit.MILLISECONDS)) != END; ) {
            host.runServices();
            if (line == null || line.isBlank()) continue;
            String[] words = line.trim().split("\\s+");
            Map<String, Object> arguments = new HashMap<>();
            for (String word : Arrays.copyOfRange(words, 1, words.length)) {
                String[] keyValue = word.split("=", 2);
                arguments.put(keyValue[0], keyValue.length > 1 ? typed(keyValue[1]) : null);
            }
            switch (words[0]) {
                case "save":
                    // As the Dart prefs plugin stores them: ints as longs, under "flutter." keys.
                    SharedPreferences.Editor prefs = host.activity.get()
                            .getSharedPreferences("FlutterSharedPreferences", 0).edit();
                    arguments.forEach((key, value) -> {
                        if (value instanceof Integer) prefs.putLong("flutter." + key, (Integer) value);
                        else if (value instanceof Boolean) prefs.putBoolean("flutter." + key, (Boolean) value);
                        else prefs.putString("flutter." + key, String.valueOf(value));
                    });
                    System.out.println("saved " + prefs.commit());
                    break;
                case "tile":
                    if (tile == null) tile = Robolectric.buildService(FtpTileService.class).create().get();
                    boolean running = FtpService.Companion.isServiceRunning();
                    tile.onStartListening();
                    tile.onClick();
                    host.await(() -> FtpService.Companion.isServiceRunning() != running);
                    // System UI listens again when FtpService asks it to (requestListeningState).
                    tile.onStartListening();
                    System.out.println("tile: " + tile.getQsTile().getLabel() + ", "
                            + (tile.getQsTile().getState() == Tile.STATE_ACTIVE ? "active" : "inactive"));
                    break;
                case "notification":
                    FtpService service = host.ftpService();
                    Notification notification = service == null ? null : shadowOf(service).getLastForegroundNotification();
                    if (notification == null) {
                        System.out.println("no notification");
                    } else if (words.length > 1 && words[1].equals("stop")) {
                        notification.actions[0].actionIntent.send();
                        host.runServices();
                    } else {
                        System.out.println(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " | action: "
                                + notification.actions[0].title);
                    }
                    break;
                default:
                    System.out.println(host.call(words[0], arguments));
            }
        }
        host.close();
    }
}

/*
 * Plays the app's hosts under Robolectric, for the start and the tests: Android launches
 * MainActivity and runs the services that the app starts, and the Dart side calls the method
 * channel through the Flutter stand-in and hears what the app calls back.
 */
package com.pelrozo.wififtpflashserver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

final class Host {
    static final String CHANNEL = "com.pelrozo.wififtpflashserver/ftp";
    static final Object NOT_IMPLEMENTED = new Object() {
        @Override
        public String toString() {
            return "notImplemented";
        }
    };

    {
        // A device has a shared storage volume, and Android leaves all-files access to the user,
        // who grants it on the settings screen (the app-op), not at install.
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("emulated/0");
        shadowOf(app).denyPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
    }

    final ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
    final BinaryMessenger messenger = activity.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    /** The live instance of each service class that the app started. */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** The live FtpService, or null while none runs. */
    FtpService ftpService() {
        ServiceController<? extends Service> service = services.get(FtpService.class.getName());
        return service == null ? null : (FtpService) service.get();
    }

    /** The Dart side calls method with arguments; returns what the app answered. */
    Object call(String method, Map<String, Object> arguments) {
        Object[] answer = new Object[1];
        messenger.send(CHANNEL, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void notImplemented() {
                answer[0] = NOT_IMPLEMENTED;
            }
        });
        runServices();
        return answer[0];
    }

    /**
     * Android's part: each intent that the app started reaches its service's one instance, made
     * when none lives; a service that stopped itself is destroyed. Then posted work and broadcasts
     * are delivered.
     */
    void runServices() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        services.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the hosts until done holds, for ten seconds at most; returns whether it holds. */
    boolean await(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) return false;
            runServices();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }

    /** Stops what was started, as Android does when the app goes away. */
    void close() {
        services.values().forEach(ServiceController::destroy);
        services.clear();
        activity.pause().stop().destroy();
    }
}

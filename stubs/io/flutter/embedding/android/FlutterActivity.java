/*
 * Stand-in for the Flutter engine's host activity: Flutter is a host program that no registry here
 * serves. As under Flutter, onCreate makes the engine and hands it to configureFlutterEngine.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** Where the Dart side (the start or a test) reaches the engine. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}

// Stand-in for the Flutter engine's FlutterActivity (the engine is not served here): it only makes a
// FlutterEngine and hands it to configureFlutterEngine, as the engine does when the activity is created.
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

    /** The engine's side, for the Dart side (a test or the example) to reach the channels. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}

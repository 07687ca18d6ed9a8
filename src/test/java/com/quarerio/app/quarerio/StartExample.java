/*
 * Starts MainActivity under Robolectric, sends one channel call built from system properties,
 * prints the reply, then walks every activity the call started. Intents aimed at the app's own
 * package are launched from the same intent and reported either as closed during setup or with the
 * page's loaded URL and headers. All other intents are only printed.
 */
package com.quarerio.app.quarerio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The start: Android launches MainActivity, then this plays the Dart side for one method call, given as
 * -Dchannel=… -Dmethod=… -Dargs='{…}', and prints the reply and what the app started.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // args defaults to an empty object.
        JSONObject json = new JSONObject(System.getProperty("args", "{}"));
        Map<String, Object> arguments = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // JSON null is passed as Java null, not as JSONObject.NULL.
            arguments.put(key, json.isNull(key) ? null : json.get(key));
        }
        // With no properties set, this asks quarerio/channel for channel with no arguments.
        String channel = System.getProperty("channel", "quarerio/channel");
        String method = System.getProperty("method", "channel");
        System.out.println(channel + " " + method + " -> "
                + main.getFlutterEngine().getDartExecutor().invoke(channel, method, arguments));
        Intent intent;
        // Drains the started-activity queue in start order; an intent with no component, such as
        // ACTION_VIEW, prints its action instead.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("started " + (intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction())
                    + " data=" + intent.getData() + " extras=" + intent.getExtras());
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(main.getPackageName())) {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                Activity screen = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
                WebView webView = findWebView(screen.getWindow().getDecorView());
                // A screen that finished during setup is only reported as closed; its web view is
                // not read.
                if (screen.isFinishing()) {
                    System.out.println("  it closed itself");
                } else {
                    ShadowWebView page = shadowOf(webView);
                    System.out.println("  title " + screen.getTitle() + ", loaded " + page.getLastLoadedUrl()
                            + " headers=" + page.getLastAdditionalHttpHeaders());
                }
            }
        }
    }

    /**
     * Searches depth-first in child order and returns the first WebView found, or null when the
     * tree has none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

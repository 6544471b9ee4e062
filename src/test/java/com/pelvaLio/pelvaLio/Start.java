/*
 * The start. Runs the real MainActivity under Robolectric (create, start, resume, with the app's manifest, theme and
 * assets) and does the WebView's part: it makes the page's calls given in -Dcalls, separated by ';', on the
 * interfaces the activity registered, waits for replies and prints what comes back. Calls:
 *   Android.save KEY VALUE | Android.load KEY | Android.vibrate MS | GoodsNative.request ID ACTION JSON
 *   console TEXT | any URL | back [ANSWER OF App.back()] | pause | resume | destroy | wait MS
 * Surefire's default patterns leave it out of `mvn test`; the README gives its command. The tests reuse its helpers.
 */
package com.pelvaLio.pelvaLio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class Start {
    ActivityController<MainActivity> app;
    WebView view;
    /** Every script the activity evaluated in the WebView, in order. */
    final List<String> scripts = new ArrayList<>();
    private int printed = 0;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        System.out.println("> launch");
        launch();
        report();
        for (String call : System.getProperty("calls", "").split(";")) {
            if (call.isBlank()) continue;
            System.out.println("> " + call.trim());
            System.out.println("  returns: " + call(call.trim()));
            report();
        }
    }

    /** Starts the activity and lets the page finish loading, as the WebView would. */
    void launch() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        view = (WebView) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        drain();
    }

    Object call(String call) throws Exception {
        String[] word = call.split(" ", 2);
        String rest = word.length > 1 ? word[1] : "";
        switch (word[0]) {
            case "console":
                return shadowOf(view).getWebChromeClient().onConsoleMessage(
                    new ConsoleMessage(rest, "file:///android_asset/index.html", 1, ConsoleMessage.MessageLevel.LOG));
            case "back":
                app.get().getOnBackPressedDispatcher().onBackPressed();
                shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(rest.isEmpty() ? null : rest);
                return null;
            case "pause": app.pause(); return null;
            case "resume": app.resume(); return null;
            case "destroy": app.pause().stop().destroy(); return null;
            case "wait": Thread.sleep(Long.parseLong(rest)); return null;
        }
        if (call.contains("://")) return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link(call));
        String[] name = word[0].split("\\.");
        Object bridge = shadowOf(view).getJavascriptInterface(name[0]);
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(name[1]) || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
            String[] given = rest.split(" ", m.getParameterCount());
            Object[] args = new Object[given.length];
            for (int i = 0; i < args.length; i++) {
                args[i] = m.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(given[i]) : given[i];
            }
            Object result = m.invoke(bridge, args);
            if (bridge instanceof Goods) reply(given[0]);
            return result;
        }
        throw new IllegalArgumentException("no such call: " + call);
    }

    /** A request for the URL, as the WebView hands it to shouldOverrideUrlLoading. */
    static WebResourceRequest link(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    /** Runs the main thread's tasks, keeping each script evaluated since the last call. */
    void drain() {
        do {
            shadowOf(Looper.getMainLooper()).runOneTask();
            String js = shadowOf(view).getLastEvaluatedJavascript();
            if (js == null) continue;
            scripts.add(js);
            view.evaluateJavascript(null, null); // clears the shadow's last script, so a repeat of it counts again
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Waits for the GoodsUI.reply of the request with this id and gives its JSON. */
    JSONObject reply(String id) throws Exception {
        String mark = "window.GoodsUI && GoodsUI.reply(" + JSONObject.quote(id) + ",";
        for (int tries = 0; tries < 1500; tries++, Thread.sleep(20)) {
            drain();
            for (String js : scripts) {
                if (js.startsWith(mark)) return new JSONObject(js.substring(mark.length(), js.length() - 1));
            }
        }
        throw new AssertionError("no reply to " + id);
    }

    private void report() {
        drain();
        for (; printed < scripts.size(); printed++) System.out.println("  script: " + scripts.get(printed));
        Intent intent = shadowOf(app.get()).getNextStartedActivity();
        if (intent != null) System.out.println("  intent: " + intent.getAction() + " " + intent.getData());
        ShadowVibrator vibrator = shadowOf((Vibrator) app.get().getSystemService(Context.VIBRATOR_SERVICE));
        if (vibrator.getMilliseconds() > 0) System.out.println("  vibration: " + vibrator.getMilliseconds() + " ms");
        ShadowVibrator.reset();
        System.out.println("  finishing: " + app.get().isFinishing());
    }
}

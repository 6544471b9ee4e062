/*
 * Hosts the game page in a full-screen WebView and wires it to the native side through two
 * JavaScript bridges, one for storage and vibration and one for ads and licensing. System-bar and
 * cutout insets, pause, and the back key are forwarded to the page's App object, so the page must
 * define App for those to take effect. Links other than file URLs are handed to other apps. The
 * activity keeps a single WebView in a field that is nulled on destroy, and every later callback
 * checks it first.
 */
package com.pelvaLio.pelvaLio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Full-screen WebView host for pelvaLio: loads index.html from the APK assets
 * (file:///android_asset/index.html).
 *
 * Bridge `Android`:
 *   - Android.load(key) / Android.save(key, value): String, null if nothing is stored.
 *   - Android.vibrate(millis): one-shot vibration.
 * `GoodsNative` (class Goods): ads and license actions.
 */
public class MainActivity extends AppCompatActivity {
    private WebView view;
    /**
     * Insets in raw pixels, cached so they can be re-sent after the page finishes loading.
     */
    private int insetTop = 0, insetBottom = 0, insetLeft = 0, insetRight = 0;

    /** JS bridge: key/value storage in SharedPreferences and vibration. */
    public class Bridge {
        /**
         * Uses its own preferences file, separate from the license data that Goods keeps.
         */
        private final SharedPreferences prefs = getSharedPreferences("pelvalio", MODE_PRIVATE);

        @JavascriptInterface
        public String load(String key) {
            // A null default means a missing key reaches JavaScript as null.
            return prefs.getString(key, null);
        }

        @JavascriptInterface
        public void save(String key, String value) {
            prefs.edit().putString(key, value).apply();
        }

        /** Vibrates for the given milliseconds, clamped to 10..600. */
        @JavascriptInterface
        public void vibrate(int ms) {
            try {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vibrator == null || !vibrator.hasVibrator()) return;
                // Clamped so the page cannot ask for very long or near-zero pulses, e.g. 1000
                // becomes 600 and 0 becomes 10.
                ms = Math.max(10, Math.min(ms, 600));
                // VibrationEffect exists only from API 26; older devices use the deprecated
                // millisecond overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
                else vibrator.vibrate(ms);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Lets the page draw under the system bars and cutout; the insets listener below tells it
        // how much space they cover.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // WebView remote debugging only in debuggable builds
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        view = new WebView(this);
        view.setBackgroundColor(Color.BLACK);
        setContentView(view);
        goFullScreen();

        WebSettings s = view.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // Assets under android_asset still load with file access off, so only other file URLs are
        // blocked.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        view.setLongClickable(false);
        // Consuming long clicks suppresses the text-selection and context menu during play.
        view.setOnLongClickListener(v -> true);
        view.setHapticFeedbackEnabled(false);
        view.setVerticalScrollBarEnabled(false);
        view.setHorizontalScrollBarEnabled(false);
        view.addJavascriptInterface(new Bridge(), "Android");
        view.addJavascriptInterface(new Goods(this, view), "GoodsNative");

        // Page console output goes to logcat under the tag CanyonDashPinball.
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage m) {
                Log.i("CanyonDashPinball",
                    m.messageLevel() + " " + m.message() + " @" + m.sourceId() +
                    ":" + m.lineNumber());
                return true;
            }
        });
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView w, WebResourceRequest r) {
                Uri uri = r.getUrl();
                // Only file URLs stay inside the WebView; everything else goes to an external app,
                // and returning true even when no app handles it keeps the game page from
                // navigating away.
                if ("file".equals(uri.getScheme())) return false;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception ignored) {
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView w, String url) {
                // Insets may have arrived before the page defined App, so they are sent again once
                // it has loaded.
                sendInsets();
            }
        });

        // Pass system bar and cutout insets to the page through App.setInsets(top, bottom, left, right).
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            Insets in = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.systemBars());
            insetTop = in.top;
            insetBottom = in.bottom;
            insetLeft = in.left;
            insetRight = in.right;
            sendInsets();
            // Returning the insets unconsumed leaves them available to the rest of the view
            // hierarchy.
            return windowInsets;
        });

        // Back is handled by the game; the activity finishes when App.back() reports "exit" or gives no result.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                view.evaluateJavascript(
                    "App.back()",
                    r -> {
                        // The script result arrives JSON-encoded, e.g. a returned "exit" becomes
                        // the text "\"exit\"", hence the contains check; no result (undefined, or
                        // App missing) arrives as the text "null".
                        if (r == null || r.equals("null") || r.contains("exit")) MainActivity.this.finish();
                    });
            }
        });

        view.loadUrl("file:///android_asset/index.html");
    }

    /** Sends the current insets to the page in density-independent pixels. */
    private void sendInsets() {
        if (view == null) return;
        // Dividing by density converts to CSS pixels, e.g. a 96 px bar at density 3.0 is sent as
        // 32.0.
        float d = getResources().getDisplayMetrics().density;
        view.evaluateJavascript("window.App && App.setInsets(" +
                (insetTop / d) + "," + (insetBottom / d) + "," +
                (insetLeft / d) + "," + (insetRight / d) + ")", null);
    }

    private void goFullScreen() {
        WindowInsetsControllerCompat c =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        c.hide(WindowInsetsCompat.Type.systemBars());
        c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hidden bars can come back after dialogs or swipes, so they are hidden again whenever the
        // window regains focus.
        if (hasFocus) goFullScreen();
    }

    @Override
    protected void onPause() {
        if (view != null) {
            // The page is told to pause before the WebView itself is paused.
            view.evaluateJavascript("window.App && App.pause()", null);
            view.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (view != null) view.onResume();
    }

    @Override
    protected void onDestroy() {
        if (view != null) {
            view.destroy();
            // Nulling the field makes later inset, pause or resume calls skip the destroyed
            // WebView.
            view = null;
        }
        super.onDestroy();
    }
}

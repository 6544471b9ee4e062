/*
 * Answers JavaScript requests for ads, price and license state by running each one on a small
 * thread pool and posting the JSON reply back to the page on the main thread. Every server call
 * goes through one form-encoding HTTP helper that parses the response body as JSON. Prefetched
 * banner, full-screen ad and price are kept in volatile fields that background fills write and
 * request handling reads. The license token and e-mail live in private SharedPreferences, and a
 * stored non-empty token turns ads off. A per-key busy set keeps at most one fill of each kind in
 * flight.
 */
package com.pelvaLio.pelvaLio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * JavaScript bridge (registered as GoodsNative) for ads and licensing.
 *
 * request(callbackId, action, jsonArgs) runs the action on a background thread and
 * answers with "GoodsUI.reply(id, json)", posted to the main thread because
 * evaluateJavascript must run there.
 *
 * - "state": license state, e-mail, name, buy link and known price; starts a token
 *   recheck and, when unlicensed, background fetches of price, banner and full-screen ad.
 * - "ad": returns the prefetched banner (or null) and fetches the next one in the background.
 * - "full": returns the prefetched full-screen ad (or null) once and fetches the next one.
 * - "license": forwards request_code / verify and other license actions to the license
 *   server; a successful verify stores the token locally.
 * - "forget": removes the stored token and e-mail.
 */
final class Goods {
    static final String ADS_SERVER = System.getProperty("goods.ads", "https://ads.example");
    static final String LICENSE_SERVER = System.getProperty("goods.license", "https://store.example");
    static final String NAME = "pelvaLio";
    static final String SOURCE = "pelvalio_android";
    static final String PRODUCT = "pelvalio";

    private final WebView view;
    private final SharedPreferences prefs;
    /**
     * Shared by bridge requests, background fills and the daily recheck, so at most three of these
     * run at once and the rest queue.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Keys of fills currently running; every access is synchronized on the set itself.
     */
    private final Set<String> busy = new HashSet<>();
    /**
     * Written by pool threads and read by request threads, so volatile makes a newly stored ad
     * visible without locking; null means nothing is prefetched.
     */
    private volatile JSONObject banner, full;
    /**
     * Always replaced as a whole object and never changed afterwards, so a reader sees either the
     * old or the new price.
     */
    private volatile JSONObject price = new JSONObject();
    Goods(Context context, WebView webView) {
        prefs = context.getSharedPreferences("goods_license", Context.MODE_PRIVATE);
        view = webView;
    }

    @JavascriptInterface
    public void request(final String cbId, final String action, final String json) {
        pool.execute(() -> {
            String result;
            try {
                // A null argument string is treated as an empty object, so actions without
                // arguments still parse.
                JSONObject args = new JSONObject(json != null ? json : "{}");
                result = handle(action, args).toString();
            } catch (Throwable e) {
                // Any failure, including an unknown-action switch on null, becomes an error
                // object; double quotes in the message become single quotes, and the message is
                // JSON-quoted so newlines and backslashes keep the hand-built JSON parseable.
                result = "{\"ok\":false,\"error\":"
                    + JSONObject.quote(String.valueOf(e.getMessage()).replace("\"", "'")) + "}";
            }
            // The callback id is JSON-quoted so it arrives as a string literal, and the
            // window.GoodsUI check keeps the call harmless before the page has defined it.
            String script = "window.GoodsUI && GoodsUI.reply("
                + JSONObject.quote(cbId) + "," + result + ")";
            main.post(() -> view.evaluateJavascript(script, null));
        });
    }

    /**
     * An empty string is the default, so a missing token and an empty one both count as
     * unlicensed.
     */
    boolean licensed() { return !prefs.getString("token", "").isEmpty(); }

    private JSONObject remote(String base, String path, JSONObject a,
                              boolean post, int timeoutMs) throws Exception {
        StringBuilder form = new StringBuilder();
        StringBuilder query = new StringBuilder();
        Iterator<String> it = a.keys();
        while (it.hasNext()) {
            String k = it.next();
            // Every value is sent as text via optString; a POST puts the pairs in the body, and
            // other requests put them in the query string, e.g. {format:"x"} with post false gives
            // base+path+"?format=x".
            String part = URLEncoder.encode(k, "UTF-8") + "="
                + URLEncoder.encode(a.optString(k, ""), "UTF-8");
            StringBuilder sb = post ? form : query;
            if (sb.length() > 0) sb.append('&');
            sb.append(part);
        }
        String url = base + path + (!post && query.length() > 0 ? "?" + query : "");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        c.setRequestProperty("User-Agent", NAME + " (Android; MarketClient)");
        if (post) {
            byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = c.getOutputStream()) { os.write(body); }
        }
        // HttpURLConnection throws here for error statuses, so callers see a failed request as an
        // exception rather than as JSON.
        try (InputStream is = c.getInputStream()) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0;) bo.write(buf, 0, n);
            return new JSONObject(bo.toString("UTF-8"));
        } finally {
            c.disconnect();
        }
    }

    private JSONObject ad(String format, String exclude) {
        // Licensed users get no ads, and any network or parse failure also yields null, so callers
        // only test for null.
        if (licensed()) return null;
        try {
            JSONObject a = new JSONObject();
            a.put("format", format);
            a.put("source", SOURCE);
            a.put("platform", "android");
            a.put("exclude", exclude != null ? exclude : "");
            // Returns the "ad" member of the reply, or null when the reply has none.
            return remote(ADS_SERVER, "/api/ad.py", a, false, 10000).optJSONObject("ad");
        } catch (Exception e) { return null; }
    }

    /** Runs the task unless a task with the same key is still running. */
    private void background(String key, Runnable task) {
        // Checking and adding under one lock means two concurrent callers cannot both start the
        // same key.
        synchronized (busy) { if (busy.contains(key)) return; busy.add(key); }
        pool.execute(() -> {
            // The key is removed in finally, so a task that throws still lets the next request
            // start a new fill.
            try { task.run(); } finally { synchronized (busy) { busy.remove(key); } }
        });
    }

    private void fillBanner(String exclude) {
        JSONObject ad = ad("phone_banner", exclude);
        // A failed fetch keeps the previous banner rather than clearing it.
        if (ad != null) banner = ad;
    }

    private void fillFull() {
        JSONObject ad = ad("phone_video", "");
        // The video format is tried first; the plain full-screen format is only requested when
        // that returns nothing.
        if (ad == null) ad = ad("phone_full", "");
        if (ad != null) synchronized (this) { full = ad; }
    }

    private void fillPrice() {
        try {
            JSONObject a = new JSONObject();
            a.put("action", "price");
            a.put("product", PRODUCT);
            JSONObject res = remote(LICENSE_SERVER, "/api/license", a, true, 8000);
            // Only a reply with ok true replaces the price; on failure the last known price stays.
            if (res.optBoolean("ok")) {
                JSONObject p = new JSONObject();
                p.put("price_text", res.optString("price_text", ""));
                p.put("buy_url", res.optString("buy_url", ""));
                price = p;
            }
        } catch (Exception ignored) {}
    }

    /** Revalidates a stored token at most once a day; drops it when the server says it is not licensed. */
    private void recheck() {
        String token = prefs.getString("token", "");
        long last = prefs.getLong("checked", 0);
        // 86400000 ms is 24 hours, so with no token or a check within the last day nothing is
        // sent.
        if (token.isEmpty() || System.currentTimeMillis() - last < 86400000L) return;
        try {
            JSONObject a = new JSONObject();
            a.put("action", "check");
            a.put("token", token);
            a.put("product", PRODUCT);
            JSONObject res = remote(LICENSE_SERVER, "/api/license", a, true, 10000);
            SharedPreferences.Editor ed = prefs.edit();
            // The token is dropped only when the server answers ok with licensed false; a failed
            // request throws past this, leaving the token and the old check time, so the next
            // "state" tries again.
            if (res.optBoolean("ok") && !res.optBoolean("licensed")) {
                ed.remove("token").remove("email");
            }
            ed.putLong("checked", System.currentTimeMillis()).apply();
        } catch (Exception ignored) {}
    }

    private JSONObject handle(String action, JSONObject args) throws Exception {
        JSONObject result = new JSONObject();
        switch (action) {
            case "state":
                // The recheck runs asynchronously, so the licensed flag returned below reflects
                // the token before this recheck finishes.
                pool.execute(this::recheck);
                boolean licensed = licensed();
                result.put("ok", true);
                result.put("licensed", licensed);
                result.put("email", prefs.getString("email", ""));
                result.put("name", NAME);
                result.put("buy_url", LICENSE_SERVER + "/app/" + PRODUCT + "/license");
                // Empty defaults are overwritten by each non-empty field of the fetched price,
                // e.g. a price with empty price_text and a set buy_url replaces only buy_url.
                result.put("price_text", "");
                JSONObject knownPrice = price;
                for (Iterator<String> k = knownPrice.keys(); k.hasNext();) {
                    String key = k.next();
                    if (!knownPrice.optString(key).isEmpty()) result.put(key, knownPrice.optString(key));
                }
                if (!licensed) {
                    background("price", this::fillPrice);
                    background("banner", () -> fillBanner(""));
                    background("full", this::fillFull);
                }
                return result;
            case "ad": {
                result.put("ok", true);
                if (licensed()) { result.put("ad", JSONObject.NULL); result.put("licensed", true); return result; }
                // The banner is not cleared, so the same one is returned again until a refill
                // succeeds; its id is sent as exclude so the server can pick a different one next.
                JSONObject prepared = banner;
                background("banner", () -> fillBanner(prepared != null ? prepared.optString("id") : ""));
                result.put("ad", prepared != null ? prepared : JSONObject.NULL);
                result.put("licensed", false);
                return result;
            }
            case "full": {
                result.put("ok", true);
                if (licensed()) { result.put("ad", JSONObject.NULL); return result; }
                JSONObject prepared;
                // Taken and cleared under one lock before returning so each prefetched full-screen
                // ad is shown at most once, even to requests handled at the same time.
                synchronized (this) { prepared = full; full = null; }
                background("full", this::fillFull);
                result.put("ad", prepared != null ? prepared : JSONObject.NULL);
                return result;
            }
            case "license": {
                String licenseAction = args.optString("action", "");
                JSONObject a = new JSONObject();
                a.put("action", licenseAction);
                a.put("product", PRODUCT);
                if ("request_code".equals(licenseAction) || "verify".equals(licenseAction)) {
                    // E-mail is trimmed and lower-cased so differently typed addresses reach the
                    // server in the same form.
                    a.put("email", args.optString("email", "").trim().toLowerCase());
                }
                if ("verify".equals(licenseAction)) {
                    a.put("code", args.optString("code", ""));
                    a.put("label", "Android (" + NAME + ")");
                }
                JSONObject res;
                try {
                    res = remote(LICENSE_SERVER, "/api/license", a, true, 20000);
                } catch (Exception e) {
                    result.put("ok", false);
                    // A network or parse failure gets a fixed user-facing message instead of the
                    // exception text.
                    result.put("error", "No connection to store.example. Please check the internet.");
                    return result;
                }
                if ("verify".equals(licenseAction) && res.optBoolean("ok") && !res.optString("token").isEmpty()) {
                    // Storing the check time with the token makes the daily recheck wait a full
                    // day after a fresh verify.
                    prefs.edit()
                        .putString("token", res.optString("token"))
                        .putString("email", res.optString("email", ""))
                        .putLong("checked", System.currentTimeMillis()).apply();
                    // Cached ads are dropped at once, and from here ad fetches return null because
                    // the token is stored.
                    banner = null;
                    full = null;
                }
                // The token stays on the native side.
                res.remove("token");
                return res;
            }
            case "forget":
                // The last check time is left in place; only token and e-mail are removed, which
                // makes the app unlicensed again.
                prefs.edit().remove("token").remove("email").apply();
                result.put("ok", true);
                return result;
            default:
                result.put("ok", false);
                result.put("error", "unknown");
                return result;
        }
    }
}

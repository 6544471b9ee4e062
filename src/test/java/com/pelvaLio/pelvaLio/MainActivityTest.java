/*
 * Robolectric tests for MainActivity, driven through Start, which launches the activity and plays
 * the WebView's part. A local HTTP server serves as both the ad server and the licence store. Its
 * static ANSWERS map holds canned replies keyed by the format or action parameter, and ASKED
 * records each request it receives. Before each test both are cleared and the activity is launched
 * anew. The goods helper sends a numbered GoodsNative request and waits for the matching reply,
 * and until polls for background work.
 */
package com.pelvaLio.pelvaLio;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Vibrator;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class MainActivityTest {
    /** Replies of the ad server and licence store here, by format or action; one with none answers 500. */
    private static final Map<String, String> ANSWERS = new ConcurrentHashMap<>();
    /** Query or form of each request the server got. */
    private static final List<String> ASKED = new CopyOnWriteArrayList<>();

    static {
        try {
            // Port 0 lets the system choose a free port, so runs never clash over a fixed one.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String query = exchange.getRequestURI().getRawQuery();
                // A request without a query string is read as a form body, so ASKED holds the
                // parameters whichever way they were sent.
                String asked = query != null ? query : new String(exchange.getRequestBody().readAllBytes(), UTF_8);
                ASKED.add(asked);
                // The greedy leading .* picks the last format= or action= value, made of lowercase
                // letters and underscores. For example, "format=phone_banner&source=..." gives the
                // key phone_banner. If nothing matches, the whole text stays unchanged and is used
                // as the key.
                String answer = ANSWERS.get(asked.replaceAll(".*(format|action)=([a-z_]+).*", "$2"));
                byte[] body = answer != null ? answer.getBytes(UTF_8) : new byte[0];
                // A length of -1 tells HttpServer that no body follows; a missing answer gives a
                // bodiless 500, which the client code sees as a failure.
                exchange.sendResponseHeaders(answer != null ? 200 : 500, body.length > 0 ? body.length : -1);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            // Goods reads these once, when it is loaded by the first launch.
            System.setProperty("goods.ads", "http://127.0.0.1:" + server.getAddress().getPort());
            // Both properties point at the same server, because the path is ignored and only the
            // parameter picks the reply.
            System.setProperty("goods.license", "http://127.0.0.1:" + server.getAddress().getPort());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * JUnit builds a new test instance per test method, so each test gets its own Start and its
     * request ids count from 1.
     */
    private final Start app = new Start();
    private int requests = 0;

    @Before
    public void launch() {
        ANSWERS.clear();
        ASKED.clear();
        app.launch();
    }

    @Test
    public void launchLoadsThePageAndSendsInsetsInDp() {
        assertEquals(R.style.Theme_pelvaLio, app.app.get().getApplicationInfo().theme);
        assertEquals("file:///android_asset/index.html", shadowOf(app.view).getLastLoadedUrl());
        assertTrue(shadowOf(app.view).getJavascriptInterface("Android") instanceof MainActivity.Bridge);
        assertTrue(shadowOf(app.view).getJavascriptInterface("GoodsNative") instanceof Goods);
        ViewCompat.dispatchApplyWindowInsets(app.view, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(30, 96, 0, 48)).build());
        // The xxhdpi density is 3, so insets of 30, 96, 0 and 48 px become 10, 32, 0 and 16 dp.
        // The script passes them as top, bottom, left, right.
        assertEquals("window.App && App.setInsets(32.0,16.0,10.0,0.0)", lastScript());
    }

    @Test
    public void storageKeepsValuesInItsOwnPrefs() throws Exception {
        app.call("Android.save best 12");
        assertEquals("12", app.call("Android.load best"));
        assertNull(app.call("Android.load none"));
        // Reading the prefs file directly shows the value is kept under the file name pelvalio.
        assertEquals("12", prefs("pelvalio").getString("best", null));
    }

    @Test
    public void vibrationIsClampedTo10To600() throws Exception {
        Vibrator vibrator = (Vibrator) app.app.get().getSystemService(Context.VIBRATOR_SERVICE);
        // Each pair is the requested duration and the expected one: 1000 is cut to 600, 0 is
        // raised to 10, and 100 passes unchanged.
        for (int[] asked : new int[][] {{1000, 600}, {0, 10}, {100, 100}}) {
            app.call("Android.vibrate " + asked[0]);
            assertEquals(asked[1], shadowOf(vibrator).getMilliseconds());
        }
    }

    @Test
    public void consoleMessagesGoToLogcat() throws Exception {
        app.call("console hello");
        assertEquals("LOG hello @file:///android_asset/index.html:1",
            ShadowLog.getLogsForTag("CanyonDashPinball").get(0).msg);
    }

    @Test
    public void onlyFileUrlsStayInTheWebView() throws Exception {
        // false means the WebView loads the URL itself, so no activity is started; true means the
        // activity handled it with an ACTION_VIEW intent.
        assertEquals(false, app.call("file:///android_asset/index.html"));
        assertNull(shadowOf(app.app.get()).getNextStartedActivity());
        assertEquals(true, app.call("https://example.com/maps"));
        Intent intent = shadowOf(app.app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/maps"), intent.getData());
    }

    @Test
    public void backFinishesOnExitOrNoAnswer() throws Exception {
        // back presses Back and then answers the page's App.back() callback with the given text;
        // "closed" keeps the activity open.
        app.call("back \"closed\"");
        assertEquals("App.back()", lastScript());
        assertFalse(app.app.get().isFinishing());
        app.call("back \"exit\"");
        assertTrue(app.app.get().isFinishing());
        // The activity is already finishing, so a fresh launch is needed before the next case can
        // be checked.
        app.launch();
        app.call("back null");
        assertTrue(app.app.get().isFinishing());
        app.launch();
        app.call("back");
        assertTrue(app.app.get().isFinishing());
    }

    @Test
    public void pauseResumeAndDestroyReachThePageAndWebView() throws Exception {
        assertTrue(shadowOf(app.view).wasOnResumeCalled());
        app.call("pause");
        assertEquals("window.App && App.pause()", lastScript());
        assertTrue(shadowOf(app.view).wasOnPauseCalled());
        app.call("destroy");
        assertTrue(shadowOf(app.view).wasDestroyCalled());
    }

    @Test
    public void stateGivesTheStoreDefaultsThenThePriceFilledInBackground() throws Exception {
        ANSWERS.put("price", "{\"ok\":true,\"price_text\":\"4.99 EUR\",\"buy_url\":\"\"}");
        JSONObject state = goods("state", "{}");
        assertFalse(state.getBoolean("licensed"));
        assertEquals("pelvaLio", state.getString("name"));
        // The price is fetched in the background, so the first state still carries the empty
        // default.
        assertEquals("", state.getString("price_text"));
        until(() -> goods("state", "{}").optString("price_text").equals("4.99 EUR"));
        // An empty buy_url from the store leaves the default link.
        assertEquals(Goods.LICENSE_SERVER + "/app/pelvalio/license", goods("state", "{}").getString("buy_url"));
        // Asking for state also starts a full-screen ad prefetch, seen here as a phone_full
        // request.
        until(() -> ASKED.stream().anyMatch(asked -> asked.startsWith("format=phone_full")));
    }

    @Test
    public void licensedMeansNoAdsAndNoFills() throws Exception {
        license(System.currentTimeMillis());
        JSONObject state = goods("state", "{}");
        assertTrue(state.getBoolean("licensed"));
        assertEquals("a@b.c", state.getString("email"));
        assertTrue(goods("ad", "{}").isNull("ad"));
        assertTrue(goods("full", "{}").isNull("ad"));
        // The pause gives any background fetch time to reach the server, so an empty ASKED shows
        // that none was sent.
        Thread.sleep(200);
        assertTrue(ASKED.isEmpty());
    }

    @Test
    public void adGivesThePrefetchedBannerAndRefillsExcludingIt() throws Exception {
        ANSWERS.put("phone_banner", "{\"ad\":{\"id\":\"b1\"}}");
        goods("state", "{}");
        until(() -> !goods("ad", "{}").isNull("ad"));
        // The refill after handing out banner b1 carries exclude=b1, so the same banner is not
        // fetched again.
        until(() -> ASKED.contains("format=phone_banner&source=pelvalio_android&platform=android&exclude=b1"));
    }

    @Test
    public void fullAdIsVideoFirstAndShownOnce() throws Exception {
        ANSWERS.put("phone_video", "{\"ad\":{\"id\":\"v1\"}}");
        ANSWERS.put("phone_full", "{\"ad\":{\"id\":\"f1\"}}");
        goods("state", "{}");
        until(() -> ASKED.stream().anyMatch(asked -> asked.startsWith("format=phone_video")));
        // The pause lets the prefetches finish. Clearing ANSWERS then makes every later fetch fail
        // with 500, so the second full request shows the video is not handed out twice.
        Thread.sleep(200);
        ANSWERS.clear();
        assertEquals("v1", goods("full", "{}").getJSONObject("ad").getString("id"));
        assertTrue(goods("full", "{}").isNull("ad"));
        ANSWERS.put("phone_full", "{\"ad\":{\"id\":\"f1\"}}");
        // Once phone_full answers again, a later refill succeeds and f1 is polled for.
        until(() -> goods("full", "{}").toString().contains("\"id\":\"f1\""));
    }

    @Test
    public void verifyStoresTheTokenOnTheNativeSideOnly() throws Exception {
        ANSWERS.put("verify", "{\"ok\":true,\"token\":\"t1\",\"email\":\"a@b.c\"}");
        // The email is sent with spaces and upper case; the recorded query shows it trimmed,
        // lowercased and URL-encoded, with @ becoming %40.
        JSONObject reply = goods("license", "{\"action\":\"verify\",\"email\":\" A@B.c \",\"code\":\"1\"}");
        assertTrue(reply.getBoolean("ok"));
        assertFalse(reply.has("token"));
        assertTrue(ASKED.contains("action=verify&product=pelvalio&email=a%40b.c&code=1&label=Android+%28pelvaLio%29"));
        // The token stays out of the page's reply and is found only in the goods_license prefs.
        assertEquals("t1", prefs("goods_license").getString("token", ""));
        assertTrue(goods("state", "{}").getBoolean("licensed"));
    }

    @Test
    public void otherLicenseActionsGoToTheStoreAndAFailureGivesTheFixedMessage() throws Exception {
        ANSWERS.put("request_code", "{\"ok\":true}");
        assertTrue(goods("license", "{\"action\":\"request_code\",\"email\":\"a@b.c\"}").getBoolean("ok"));
        assertTrue(ASKED.contains("action=request_code&product=pelvalio&email=a%40b.c"));
        // No answer is set for status, so the server replies 500 and the fixed message comes back
        // instead of a store error.
        assertEquals("No connection to store.example. Please check the internet.",
            goods("license", "{\"action\":\"status\"}").getString("error"));
    }

    @Test
    public void recheckDropsATokenTheStoreNoLongerLicenses() throws Exception {
        ANSWERS.put("check", "{\"ok\":true,\"licensed\":false}");
        // A check time of 0 makes the stored licence as old as possible. The state stays licensed
        // until the background check's licensed:false reply removes the token.
        license(0);
        assertTrue(goods("state", "{}").getBoolean("licensed"));
        until(() -> !prefs("goods_license").contains("token"));
        assertFalse(goods("state", "{}").getBoolean("licensed"));
    }

    @Test
    public void forgetDropsTokenAndEmail() throws Exception {
        license(System.currentTimeMillis());
        assertTrue(goods("forget", "{}").getBoolean("ok"));
        assertFalse(prefs("goods_license").contains("token"));
        assertFalse(prefs("goods_license").contains("email"));
    }

    @Test
    public void unknownOrMissingActionIsAnError() throws Exception {
        assertEquals("unknown", goods("nope", "{}").getString("error"));
        ((Goods) shadowOf(app.view).getJavascriptInterface("GoodsNative")).request("null", null, null);
        assertFalse(app.reply("null").getBoolean("ok"));
    }

    /** Stores a licence token as a verify would have; only tests do this. */
    private void license(long checked) {
        // commit writes synchronously, so the token is already stored when the next goods call
        // reads it.
        prefs("goods_license").edit().putString("token", "t").putString("email", "a@b.c").putLong("checked", checked).commit();
    }

    private SharedPreferences prefs(String name) {
        return app.app.get().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private JSONObject goods(String action, String json) {
        try {
            // The id is incremented first, so each request in a test has its own id and replies
            // cannot be confused.
            String id = String.valueOf(++requests);
            app.call("GoodsNative.request " + id + " " + action + " " + json);
            return app.reply(id);
        } catch (Exception e) {
            // Wrapping the exception lets lambdas passed to until call goods, since a
            // BooleanSupplier cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    private String lastScript() {
        // Draining first records scripts still queued on the main looper; otherwise an older
        // script could be returned.
        app.drain();
        return app.scripts.get(app.scripts.size() - 1);
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // The condition is tested before each 50 ms sleep, and 100 failed tries, about 5 s, end
        // the test.
        for (int tries = 0; !done.getAsBoolean(); tries++, Thread.sleep(50)) {
            if (tries == 100) throw new AssertionError("not reached in 5 s");
        }
    }
}

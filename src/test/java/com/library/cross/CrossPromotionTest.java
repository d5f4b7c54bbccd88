/*
 * Drives CrossPromotion and APIServer against an in-process HttpServer on a free loopback port.
 * Its /apps context records each posted body and answers with whatever `reply` holds at that
 * moment. Its /img/ context serves one PNG with the status in `imageStatus` and records the path.
 * Each test sets these fields, then builds the object under test. The helpers alternate short real
 * sleeps, which let the server and client threads work, with idling of Robolectric's paused main
 * looper, which moves the clock on and runs callbacks. Dialog counts are cumulative over a test,
 * because ShadowDialog keeps every dialog shown.
 */
package com.library.cross;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Runs the library's jobs as an app calls them, against a promotion server on a loopback port. */
@RunWith(RobolectricTestRunner.class)
public class CrossPromotionTest {

    HttpServer server;
    String url;
    /**
     * Read on every /apps request, so assigning it between fetches changes only the answers that
     * come after.
     */
    String reply = "";
    int imageStatus = 200;
    /**
     * The server's handler threads add to this list while the test thread reads it, so it needs a
     * thread-safe list.
     */
    List<String> requests = new CopyOnWriteArrayList<>();
    Application app = RuntimeEnvironment.getApplication();
    Activity activity;

    @Before
    public void setUp() throws IOException {
        // The path is relative, so the tests must run with the project's folder as the working
        // directory.
        byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable/checked.png"));
        // Port 0 lets the OS pick a free port, and the actual port is read back into url below.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/apps", exchange -> {
            // The body is recorded before the answer is sent, so a client that has its reply
            // always finds its request already listed.
            requests.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            send(exchange, 200, reply.getBytes(UTF_8));
        });
        server.createContext("/img/", exchange -> {
            send(exchange, imageStatus, image);
            // The image path is recorded only after the response is closed. A count that includes
            // it therefore means the image answer, even a 404, has gone out.
            requests.add(exchange.getRequestURI().getPath());
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // A zero length means a chunked body to HttpExchange, so the initial empty `reply` still
        // yields a well-formed, empty response.
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * Every entry gets id 1, and its image URL ends in the package name; app("first") points at
     * url + "/img/first". The package name is pasted in unescaped, so it must not contain quotes.
     */
    String app(String packageName) {
        return "{\"id\":1,\"packageName\":\"" + packageName + "\",\"path_background_portrait\":\"" + url + "/img/" + packageName + "\"}";
    }

    String apps(String... packageNames) {
        List<String> entries = new ArrayList<>();
        for (String packageName : packageNames) {
            entries.add(app(packageName));
        }
        // With no arguments this gives {"apps":[]}, a reply with an empty list.
        return "{\"apps\":[" + String.join(",", entries) + "]}";
    }

    /** Lets the HTTP threads answer and runs the main looper, the clock moving on, until done. */
    static boolean idleUntil(BooleanSupplier done, int rounds) throws InterruptedException {
        // The condition is checked before each round, and each round costs 25 ms of real time and
        // 250 ms of looper clock. The 200 rounds that waitFor allows give up to 50 s of clock.
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        return done.getAsBoolean();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(idleUntil(done, 200));
    }

    /** Gives a pending fetch five seconds of the clock to answer. */
    static void settle() throws InterruptedException {
        idleUntil(() -> false, 20);
    }

    static Dialog waitForDialogs(int count) throws InterruptedException {
        // `count` is the total number of dialogs shown in this test so far, not the number
        // currently open.
        waitFor(() -> ShadowDialog.getShownDialogs().size() == count);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void fetchPostsThePackageAndKeepsTheAppsNotInstalledInServerOrder() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "installed";
        shadowOf(app.getPackageManager()).installPackage(installed);
        // The reply mixes an installed package, an entry with no packageName and two new apps.
        // Only the last two may remain, in reply order.
        reply = "{\"apps\":[" + app("installed") + ",{\"id\":2}," + app("first") + "," + app("second") + "]}";
        CrossPromotion crossPromotion = new CrossPromotion(app, url + "/apps");
        waitFor(() -> crossPromotion.loaded);
        // Exactly one POST was made, and its form body carries the host app's own package name.
        assertEquals("[package_name=" + app.getPackageName() + "]", requests.toString());
        assertEquals(2, crossPromotion.appsArray.length());
        assertEquals("first", crossPromotion.appsArray.getJSONObject(0).getString("packageName"));
        assertEquals("second", crossPromotion.appsArray.getJSONObject(1).getString("packageName"));

        reply = apps("third");
        crossPromotion.loadAd();
        // loadAd fetches again and replaces the list rather than appending to it. The third app
        // alone gives a length of 1.
        waitFor(() -> crossPromotion.appsArray.length() == 1);
        assertEquals(2, requests.size());
    }

    @Test
    public void showAdWaitsForAReplyWithAppsThenCyclesThroughThem() throws Exception {
        reply = apps();
        CrossPromotion crossPromotion = new CrossPromotion(app, url + "/apps");
        // Called while the first reply, with no apps, is still pending.
        crossPromotion.showAd(activity);
        waitFor(() -> crossPromotion.loaded);
        reply = apps("first", "second");
        crossPromotion.loadAd();
        // No further showAd call is made, so this dialog can only come from the earlier request,
        // served once the apps arrived.
        assertTrue(waitForDialogs(1).isShowing());
        assertEquals("first", crossPromotion.package_name);
        assertNotNull(crossPromotion.installButton.getTypeface());
        crossPromotion.showAd(activity);
        // Picasso holds the image's target only weakly.
        System.gc();
        waitForDialogs(2);
        assertEquals("second", crossPromotion.package_name);
        // After "second" the choice wraps back to the first app.
        crossPromotion.showAd(activity);
        waitForDialogs(3);
        assertEquals("first", crossPromotion.package_name);
    }

    @Test
    public void anImageThatFailsOrArrivesAfterTheActivityFinishedShowsNothingAndTheSameAppIsOfferedNext() throws Exception {
        reply = apps("first", "second");
        imageStatus = 404;
        CrossPromotion crossPromotion = new CrossPromotion(app, url + "/apps");
        waitFor(() -> crossPromotion.loaded);
        crossPromotion.showAd(activity);
        // One POST plus the failed image request, counted once its 404 has been sent.
        waitFor(() -> requests.size() == 2);
        settle();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        imageStatus = 200;
        crossPromotion.showAd(activity);
        // The activity finishes before the looper runs, so the image answer lands after it has
        // gone.
        activity.finish();
        settle();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        crossPromotion.showAd(Robolectric.buildActivity(Activity.class).setup().get());
        waitForDialogs(1);
        // Neither the failed image nor the abandoned one moved the choice past "first".
        assertEquals("first", crossPromotion.package_name);
    }

    @Test
    public void theControlsCloseTheDialogOrOpenTheStorePage() throws Exception {
        reply = apps("first");
        CrossPromotion crossPromotion = new CrossPromotion(app, url + "/apps");
        crossPromotion.showAd(activity);
        Dialog dialog = waitForDialogs(1);
        crossPromotion.closeImageView.performClick();
        assertFalse(dialog.isShowing());
        // Closing only dismisses the dialog; no store page is opened.
        assertNull(shadowOf(activity).getNextStartedActivity());

        for (int i = 0; i < 3; i++) {
            crossPromotion.showAd(activity);
            // The close test above showed dialog 1, so passes 0 to 2 expect dialogs 2 to 4.
            dialog = waitForDialogs(i + 2);
            View control = new View[] {crossPromotion.installButton, crossPromotion.openImageView, crossPromotion.parentLayout}[i];
            control.performClick();
            assertEquals("market://details?id=first", shadowOf(activity).getNextStartedActivity().getDataString());
            assertFalse(dialog.isShowing());
        }

        // Nothing handles market: here, only the web store page.
        String storePage = "https://play.google.com/store/apps/details?id=first";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(storePage)), browser);
        // With activity checks on, Robolectric throws ActivityNotFoundException for an intent that
        // nothing resolves. This makes the market: intent fail, and only the registered web page
        // can start.
        shadowOf(app).checkActivities(true);
        crossPromotion.showAd(activity);
        dialog = waitForDialogs(5);
        crossPromotion.installButton.performClick();
        assertEquals(storePage, shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theTimerShowsAPromotionAfter90SecondsAndPauseKeepsTheTimeLeft() throws Exception {
        reply = apps("first");
        CrossPromotion crossPromotion = new CrossPromotion(app, url + "/apps");
        waitFor(() -> crossPromotion.loaded);
        crossPromotion.startTimer(activity);
        assertTrue(crossPromotion.isCDTPlaying());
        // 30 s of the 90 s elapse before the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        crossPromotion.pauseTimer();
        assertFalse(crossPromotion.isCDTPlaying());
        // 100 s pass while paused, more than the full period, yet no dialog may appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        settle();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        crossPromotion.startTimer(activity);
        // 30 s before the pause, plus 54 s here, plus settle's 5 s make 89 s run, still one second
        // short of 90.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(54));
        settle();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // Well before a fresh 90 s would have passed.
        assertTrue(idleUntil(() -> ShadowDialog.getShownDialogs().size() == 1, 80));
        // The timer is running again after it showed the promotion.
        assertTrue(crossPromotion.isCDTPlaying());
    }

    @Test
    public void aReplyThatIsNotAJsonObjectOrAFailedRequestLeavesTheListenerUncalled() throws Exception {
        List<JSONObject> loaded = new ArrayList<>();
        reply = "[]";
        APIServer notJson = new APIServer("pkg", url + "/apps", loaded::add);
        // Each APIServer posts to its own URL; this one is answered 404.
        APIServer failing = new APIServer("pkg", url + "/none", loaded::add);
        notJson.getAppsToPromoteRequest();
        // The test cannot see the request's result directly, so it waits on APIServer's log tags
        // instead.
        waitFor(() -> !ShadowLog.getLogsForTag("apps success").isEmpty());
        failing.getAppsToPromoteRequest();
        waitFor(() -> !ShadowLog.getLogsForTag("apps failure").isEmpty());
        // Neither the non-object reply nor the 404 reached the listener.
        assertTrue(loaded.isEmpty());
    }
}

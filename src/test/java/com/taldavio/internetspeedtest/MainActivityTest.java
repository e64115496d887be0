/*
 * Robolectric tests for MainActivity, its speed circle, its crash handler and
 * CheckNetworkConnection. Before each test, a JDK HttpServer on a fixed local port serves
 * FILE_SIZE zero bytes as the download. Each test fakes the Wi-Fi and mobile state through the
 * ConnectivityManager shadow before launching. Tests poll with waitFor, which idles the main
 * looper so UI work posted by background threads can run. The default uncaught-exception handler
 * is saved first and restored last, because launching MainActivity replaces it for the whole
 * process.
 */
package com.taldavio.internetspeedtest;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.os.Process;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // Not a multiple of the 1024-byte read buffer, so the last read is short
    private static final int FILE_SIZE = 500000;
    private HttpServer server;
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void startDownloadHost() throws Exception {
        // Launching MainActivity installs its own handler (uncaughtExceptionIsOfferedByEmail
        // relies on that), so without this restore it would outlive the test.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The address that pom.xml gives MainActivity as file_url
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        // Every path gets the same reply: the declared length is FILE_SIZE, followed by exactly
        // that many zero bytes.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, FILE_SIZE);
            exchange.getResponseBody().write(new byte[FILE_SIZE]);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopDownloadHost() {
        // A delay of 0 frees the port at once, so the next test can bind the same address.
        server.stop(0);
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    /**
     * Both types are always marked available; the flags decide only their connected state.
     */
    private static void setNetworks(boolean wifi, boolean mobile) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                wifi ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, wifi));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                mobile ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, mobile));
    }

    /**
     * Polls every 50 ms for up to 30 s and fails with "timed out". Idling the main looper between
     * checks runs the work other threads have posted to it, which would otherwise never run.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    private static MainActivity launch() {
        // setup() drives the activity through create, start and resume, so its launch-time check
        // and test both start.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Launches online and waits for the automatic test to end
    private static MainActivity launchTested() throws InterruptedException {
        setNetworks(true, false);
        MainActivity activity = launch();
        // The FAB is enabled once the automatic test has finished; offline it stays disabled, as
        // launchOfflineShowsNoConnection checks.
        waitFor(() -> activity.fab.isEnabled());
        return activity;
    }

    @Test
    public void launchOnlineTestsTheDownload() throws Exception {
        MainActivity activity = launchTested();
        assertEquals(activity.getString(R.string.connect), activity.txtInternetStatus.getText().toString());
        assertEquals("Done", activity.txtDownload.getText().toString());
        assertEquals("Done", activity.txtUpload.getText().toString());
        // The expected speeds are 500000/1024 = 488.28125 for download and a third of that,
        // 162.76..., for upload. These are the numbers the finish dialog shows rounded to one
        // decimal.
        assertEquals(FILE_SIZE / 1024.0, activity.downloadSpeed, 1e-9);
        assertEquals(FILE_SIZE / 1024.0 / 3, activity.uploadSpeed, 1e-9);
    }

    @Test
    public void launchOfflineShowsNoConnection() {
        setNetworks(false, false);
        MainActivity activity = launch();
        assertEquals(activity.getString(R.string.not_connect), activity.txtInternetStatus.getText().toString());
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals("", activity.txtDownload.getText().toString());
        assertEquals("", activity.txtUpload.getText().toString());
        assertFalse(activity.fab.isEnabled());
    }

    @Test
    public void fabShowsTheSpeedsWhenTheProgressEnds() throws Exception {
        MainActivity activity = launchTested();
        activity.fab.performClick();
        // The latest dialog after the click is the progress dialog that the FAB opens.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // 20 one-second ticks, then 2 s before the progress thread dismisses the dialog
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
        assertFalse(progress.isShowing());
        AlertDialog finish = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Finish test", shadowOf(finish).getTitle().toString());
        // The values are 488.28125 and 162.76 rounded to one decimal.
        assertEquals("Download speed: 488.3 Kb/s\nUpload Speed: 162.8 Kb/s", shadowOf(finish).getMessage().toString());
    }

    @Test
    public void fabOfflineStartsNothing() throws Exception {
        MainActivity activity = launchTested();
        // The network goes down only after the launch, so this checks the test made at click time,
        // not at launch.
        setNetworks(false, false);
        activity.fab.performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.not_connect), activity.txtInternetStatus.getText().toString());
        assertEquals("Done", activity.txtDownload.getText().toString());
        // A null here means the click opened no dialog at all, not even the progress dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void circleDrawsTheMeasuredSpeed() throws Exception {
        MainActivity activity = launchTested();
        // Advancing the looper clock by 2 s lets an arc animation of that length or less reach
        // phase 1 before drawing.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        CircleDisplayControl circle = activity.circleDownloadSpeed;
        Bitmap bitmap = Bitmap.createBitmap(circle.getWidth(), circle.getHeight(), Bitmap.Config.ARGB_8888);
        circle.draw(new Canvas(bitmap));
        int x = bitmap.getWidth() / 2, y = bitmap.getHeight() / 2, radius = Math.min(x, y);
        // The arc starts straight above the centre, so at 3/4 of the radius the pixel lies in the
        // coloured ring, and at 2/5 of the radius it lies in the white inner disc.
        assertEquals(Color.parseColor("#2e4d4e"), bitmap.getPixel(x, y - radius * 3 / 4));
        assertEquals(Color.WHITE, bitmap.getPixel(x, y - radius * 2 / 5));
        // Counts pixels on the horizontal centre line, within half a radius, whose red is below
        // 100. The white disc has red 255, so any hit must be text.
        int dark = 0;
        for (int i = x - radius / 2; i < x + radius / 2; i++)
            if (Color.red(bitmap.getPixel(i, y)) < 100) dark++;
        assertTrue("no text in the centre", dark > 0);
    }

    @Test
    public void uncaughtExceptionIsOfferedByEmail() {
        setNetworks(false, false);
        MainActivity activity = launch();
        // Calls the handler MainActivity installed directly. The shadows record the started intent
        // and the kill instead of opening a mail app or ending the JVM.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).contains(StringStaticResource.packageName));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("java.lang.IllegalStateException: boom"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void checkNetworkConnectionPrefersWifi() {
        // One instance is reused across three network states, so checkConnect and checkConnectType
        // must read the current state on every call.
        CheckNetworkConnection check = new CheckNetworkConnection(RuntimeEnvironment.getApplication());
        setNetworks(true, true);
        assertTrue(check.checkConnect());
        // With both networks connected, Wi-Fi is reported; mobile is reported only once Wi-Fi is
        // down.
        assertEquals("2131099674(WIFI)", check.checkConnectType());
        setNetworks(false, true);
        assertTrue(check.checkConnect());
        assertEquals("2131099674(Mobile)", check.checkConnectType());
        setNetworks(false, false);
        assertFalse(check.checkConnect());
        assertEquals("2131099677", check.checkConnectType());
    }
}

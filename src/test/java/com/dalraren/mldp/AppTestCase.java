package com.dalraren.mldp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalraren.mldp.bean.UserInfoBean;
import com.dalraren.mldp.ui.login.WellComeActivity;
import com.dalraren.mldp.ui.main.MainActivity;
import com.dalraren.mldp.utils.SaveData;
import com.dalraren.mldp.utils.UserInstance;
import com.google.gson.Gson;

import backend.BackendServer;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: the backend stand-in runs in this JVM on a free loopback port and the
 * app's setting mldp.server points at it before any app class reads it; external storage (where
 * SaveData writes) is Robolectric's own; the device stands in Chengdu.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final BackendServer SERVER = startServer();
    protected static final double LAT = 30.66, LNG = 104.06;

    private static BackendServer startServer() {
        BackendServer server = BackendServer.start(0);
        System.setProperty("mldp.server", server.baseUri());
        return server;
    }

    @Before
    public void resetAppAndServer() {
        SERVER.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String key : new String[] {"qq.openid", "qq.nickname", "qq.gender", "qq.figureurl", "qq.ret", "qq.msg"}) {
            System.clearProperty(key);
        }
        // the app keeps these in statics, which outlive one test in Robolectric's sandbox
        UserInstance.getUserInstance().setUserInfo(null);
        ApplicationMLDP.poiList.clear();
        ApplicationMLDP.commentListGC.clear();
        ApplicationMLDP.commentListFriend.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        placeDevice(LAT, LNG);
    }

    /** Gives the device a fresh network fix at the given place. */
    protected static void placeDevice(double lat, double lng) {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    /** Takes the device's network away. */
    protected static void offline() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Lets the app's requests of this test end and their answers land here, not in the next test. */
    @After
    public void finishBackgroundWork() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith("com.dalraren.mldp.")) {
                t.join(20000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (HttpServer http : otherServers) {
            http.stop(0);
        }
        otherServers.clear();
    }

    private final ArrayList<HttpServer> otherServers = new ArrayList<>();
    private final CountDownLatch pictureGo = new CountDownLatch(1);

    /** Another server on a free loopback port that answers every path with the handler; answers its address. */
    protected String otherServer(HttpHandler handler) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", handler);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        otherServers.add(http);
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** A stored picture on a slow network: its headers come when the test lets them, its bytes 4 s later. */
    protected String slowPicture() throws IOException {
        byte[] jpg = new URL(SERVER.baseUri().replace("service/", "pic/head2.jpg")).openStream().readAllBytes();
        return otherServer(ex -> {
            try {
                pictureGo.await(20, TimeUnit.SECONDS);
                ex.sendResponseHeaders(200, jpg.length);
                Thread.sleep(4000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ex.getResponseBody().write(jpg);
            ex.close();
        }) + "head.jpg";
    }

    /** Lets the slow picture's headers go, then runs the main thread: it must not sit reading the slow bytes. */
    protected void assertMainThreadNotReading() throws InterruptedException {
        pictureGo.countDown();
        Thread.sleep(600); // the headers are in by now
        long start = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
        long took = System.currentTimeMillis() - start;
        if (took > 2000) fail("the main thread waited " + took + " ms for the network");
    }

    /** Saves the stored user as the signed-in user, as sign-in does. */
    protected static UserInfoBean signedIn(String userId) {
        UserInfoBean user = new Gson().fromJson(SERVER.user(userId), UserInfoBean.class);
        SaveData.saveObj(user, WellComeActivity.USER_INFO_KEY);
        return user;
    }

    /** Starts the app from its launcher; with a saved user it goes on to the main screen. */
    protected static Activity launch() {
        return Robolectric.buildActivity(WellComeActivity.class).setup().get();
    }

    /** Signs the user in and starts the app up to its main screen. */
    protected static MainActivity mainScreen(String userId) {
        signedIn(userId);
        return next(launch(), MainActivity.class);
    }

    /** Runs the main thread and waits for the app's background work until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity that the given one has asked for, as Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A call straight to the stand-in, as another device would make it; answers the reply's text. */
    protected static String serverCall(String pathAndQuery) throws IOException {
        try (InputStream in = new URL(SERVER.baseUri() + pathAndQuery).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The list's row at the position, headers counted. */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The visible, non-empty texts of a view, in layout order. */
    protected static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString().trim();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = texts(((ViewGroup) v).getChildAt(i));
            if (!t.isEmpty()) sb.append(sb.length() > 0 ? " " : "").append(t);
        }
        return sb.toString();
    }

    /** Drags a finger slowly over the list: at its end upwards (load more), at its top downwards (refresh). */
    protected static void drag(ListView list, boolean atEnd) {
        list.setSelection(atEnd ? list.getCount() - 1 : 1);
        shadowOf(Looper.getMainLooper()).idle();
        int from = atEnd ? 300 : 50, to = atEnd ? 100 : 350, x = list.getWidth() / 2;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 500, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 6000, MotionEvent.ACTION_UP, x, to, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps with a finger at the middle of the view where it stands on the screen, as a user would. */
    protected static void tap(View at) {
        int[] xy = new int[2];
        at.getLocationInWindow(xy);
        float x = xy[0] + at.getWidth() / 2f, y = xy[1] + at.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        at.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        at.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the first word shown inside the view, at the word's place. */
    protected static void tap(View in, String word) {
        ArrayList<View> shown = new ArrayList<>();
        in.findViewsWithText(shown, word, View.FIND_VIEWS_WITH_TEXT);
        if (shown.isEmpty()) fail("no " + word + " on the screen");
        tap(shown.get(0));
    }

    protected static void tap(Activity screen, String word) {
        tap(screen.getWindow().getDecorView(), word);
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}

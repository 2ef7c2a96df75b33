package com.valtalor;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import shop.ShopServer;

/**
 * What the tests share: the stand-in shop server (stubs/), started once on a free loopback port with the
 * JVM's proxy setting pointed at it, and a wait for the server's answers on the main looper.
 */
public final class Shop {
    private static ShopServer server;
    private static int port;
    /** Answers every request with fakeCode and fakeBody, while the proxy setting points at it. */
    private static HttpServer fake;
    private static int fakeCode;
    private static String fakeBody;

    /**
     * Starts the stand-in the first time; after that, puts its data back to the seed. Grants RECEIVE_SMS first,
     * as a user would when MainActivity asks, since under Robolectric asking starts an activity.
     */
    public static void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
        if (server == null) {
            server = new ShopServer(Paths.get("stubs"));
            port = server.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
        } else {
            server.reset();
        }
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Until the next start(), every request is answered with this status and body instead of the stand-in's. */
    public static void answerWith(int code, String body) throws Exception {
        if (fake == null) {
            fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            fake.createContext("/", exchange -> {
                byte[] bytes = fakeBody.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(fakeCode, 0);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            fake.start();
        }
        fakeCode = code;
        fakeBody = body;
        System.setProperty("http.proxyPort", String.valueOf(fake.getAddress().getPort()));
    }

    /** Idles the main looper until the condition holds, for 10 s at most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the screen did not show the server's answer in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Idles the main looper until no "Loading. Please wait." shows, for 10 s at most. */
    public static void waitForNoLoading() throws Exception {
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    /** Starts the activity that the given one started last, as Android would; fails if it started another. */
    public static <T extends Activity> T next(final Activity from, Class<T> type) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The one-time code that the stand-in sent to a number, as its SMS would carry it. */
    public static String textedTo(String mobile) {
        return server.textedTo(mobile);
    }

    /** The password that the account of a number was registered with. */
    public static String passwordOf(String mobile) throws Exception {
        return server.passwordOf(mobile);
    }

    /** The message of the dialog shown last, once one shows that is not a progress dialog. */
    public static String dialogMessage() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Asks the stand-in directly, as the app would: methodName, then pairs of field names and values. */
    public static JSONObject call(String methodName, String... fields) throws Exception {
        JSONObject request = new JSONObject().put("methodName", methodName);
        for (int i = 0; i < fields.length; i += 2) {
            request.put(fields[i], fields[i + 1]);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(Constants.BASE_URL).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}

package com.valtalor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import shop.ShopServer;

/**
 * What the tests share: the stand-in shop server (stubs/), started once on a free loopback port with the
 * JVM's proxy setting pointed at it, and a wait for the server's answers on the main looper.
 */
public final class Shop {
    private static ShopServer server;

    /** Starts the stand-in the first time; after that, puts its data back to the seed. */
    public static void start() throws Exception {
        if (server == null) {
            server = new ShopServer(Paths.get("stubs"));
            int port = server.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
        } else {
            server.reset();
        }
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
}

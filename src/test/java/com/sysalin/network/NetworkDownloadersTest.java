/*
 * Tests HttpDownloader and QtHttpsDownloader against a local HttpServer, which they can reach only
 * once they hold a network from ConnectivityManager. setUp resets each class's static network and
 * manager fields by reflection. init then registers a callback, and networkAvailable plays the
 * system by calling onAvailable or onLost on every registered callback. /text serves two lines,
 * and /slow answers after 1.5 seconds so that a timeout can be tested.
 */
package com.sysalin.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

/** Jobs 4 and 5: HttpDownloader and QtHttpsDownloader over the network that the system hands them. */
@RunWith(RobolectricTestRunner.class)
public class NetworkDownloadersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is the network handed to the callbacks, and connections opened through it resolve hosts
     * through the JVM's InetAddress via the JvmNetwork shadow.
     */
    private final Network network = ShadowNetwork.newInstance(100);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Both classes keep their network in static fields: start each test as the app does.
        for (Class<?> c : new Class<?>[] {HttpDownloader.class, QtHttpsDownloader.class}) {
            for (String name : new String[] {"mInternetCapableNetwork", "mConnectivityManager"}) {
                // getDeclaredField throws if either class lacks a field of this name, which fails
                // setUp before any test runs.
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, null);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The default executor handles one exchange at a time, so a pool keeps a sleeping /slow
        // request from holding up /text.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/text", ex -> {
            byte[] body = "first\nsecond".getBytes(StandardCharsets.UTF_8);
            // HttpServer matches contexts by path prefix, so this handler also receives
            // /text/missing and answers it with 404.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/text") ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/slow", ex -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A length of -1 sends no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Plays the system: hands the network to every callback that the downloaders registered. */
    private void networkAvailable(boolean available) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            if (available) {
                callback.onAvailable(network);
            } else {
                callback.onLost(network);
            }
        }
    }

    @Test
    public void httpDownloaderWritesTheBodyOverTheNetwork() throws Exception {
        String local = new File(tmp.getRoot(), "text.txt").getPath();
        // Before init there is no network, so the download fails even though the server is up.
        assertFalse(HttpDownloader.download(base + "/text", local));

        HttpDownloader.init(app);
        networkAvailable(true);
        assertTrue(HttpDownloader.download(base + "/text", local));
        assertEquals("first\nsecond", new String(Files.readAllBytes(new File(local).toPath()), StandardCharsets.UTF_8));

        // Three failures follow: a string that is not a URL, a 404, and a download after the
        // network is lost.
        assertFalse(HttpDownloader.download("not a url", local));
        assertFalse(HttpDownloader.download(base + "/text/missing", local));
        networkAvailable(false);
        assertFalse(HttpDownloader.download(base + "/text", local));
    }

    @Test
    public void qtHttpsDownloaderReturnsTheLinesOrNothing() {
        // Before init, download returns an empty string instead of throwing.
        assertEquals("", QtHttpsDownloader.download(base + "/text", 2000));

        QtHttpsDownloader.init(app);
        networkAvailable(true);
        // The lines come back joined, each ending in \r\n, including the last one, which had no
        // line break in the body.
        assertEquals("first\r\nsecond\r\n", QtHttpsDownloader.download(base + "/text", 2000));
        assertEquals("", QtHttpsDownloader.download(base + "/text/missing", 2000));
        // The 300 ms timeout is shorter than the server's 1.5 s delay, so the call gives an empty
        // string.
        assertEquals("", QtHttpsDownloader.download(base + "/slow", 300));
    }
}

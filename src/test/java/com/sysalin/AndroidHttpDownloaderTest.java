/*
 * Drives AndroidHttpDownloader jobs against a local HttpServer on a free loopback port and checks
 * the state and progress reports they make. /file answers with a fixed 200,000-byte body and a
 * Content-Length, and /nolength sends the same bytes chunked. run starts a job with a handler that
 * records each state and progress pair, then waits up to ten seconds for SUCCEEDED or FAILED. The
 * native path is checked through NativeQt.calls instead of a handler. Each test gets a fresh
 * server, body and temporary destination file.
 */
package com.sysalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sysalin.AndroidHttpDownloader.Job;
import com.sysalin.AndroidHttpDownloader.JobState;
import com.sysalin.stubs.NativeQt;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidHttpDownloaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A 200,000-byte body is large enough to expect several progress reports, and the saved file
     * is compared with it byte for byte.
     */
    private final byte[] body = new byte[200_000];
    private HttpServer server;
    private String base;
    private File dest;

    @Before
    public void serve() throws Exception {
        Arrays.fill(body, (byte) 7);
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", ex -> {
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/nolength", ex -> {
            // Passing length 0 makes the JDK server use chunked encoding, so the client gets no
            // Content-Length.
            ex.sendResponseHeaders(200, 0); // chunked: no Content-Length
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        dest = new File(tmp.getRoot(), "out.bin");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Runs the job and returns the states and progress values that its handler saw. */
    private List<Object[]> run(Job job) throws Exception {
        // The handler may run on another thread, and the latch's countDown and await make the
        // list's contents visible here once await returns.
        List<Object[]> seen = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        job.startAsync(j -> {
            seen.add(new Object[] {j.jobState(), j.progress01()});
            if (j.jobState() == JobState.SUCCEEDED || j.jobState() == JobState.FAILED) {
                done.countDown();
            }
        });
        // If no final state arrives within ten seconds, the test fails instead of hanging.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return seen;
    }

    @Test
    public void downloadsWithProgressToSucceeded() throws Exception {
        Job job = new AndroidHttpDownloader().makeJob(base + "/file", dest.getPath());
        List<Object[]> seen = run(job);
        assertEquals(JobState.DOWNLOADING, seen.get(0)[0]);
        assertEquals(0.0, seen.get(0)[1]);
        assertEquals(JobState.SUCCEEDED, seen.get(seen.size() - 1)[0]);
        assertEquals(1.0, seen.get(seen.size() - 1)[1]);
        // More than three reports means at least two intermediate progress values came between the
        // first report at 0.0 and the last at 1.0.
        assertTrue(seen.size() > 3);
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void nativeSideGetsEveryUpdateWithItsContext() throws Exception {
        NativeQt.calls.clear();
        // startAsync_c reports through the native handler under the context 42 instead of a Java
        // callback.
        new AndroidHttpDownloader().makeJob(base + "/file", dest.getPath()).startAsync_c(42L);
        long end = System.currentTimeMillis() + 10_000;
        // Polls every 10 ms until the last recorded call has state 2 at index 2, after the method
        // name and the context, and fails once ten seconds pass.
        while (NativeQt.calls.isEmpty()
                || !NativeQt.calls.get(NativeQt.calls.size() - 1).get(2).equals(2)) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // The lists are compared element by element with boxed values, so the context must arrive
        // as a Long and the state as an Integer.
        assertEquals(Arrays.asList("handleNativeEvent", 42L, 0, "", 0.0), NativeQt.calls.get(0));
        assertEquals(Arrays.asList("handleNativeEvent", 42L, 2, "", 1.0),
                NativeQt.calls.get(NativeQt.calls.size() - 1));
    }

    @Test
    public void badOrUnreachableUrlFailsWithAnError() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port with nothing listening, so
        // the connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // Covers two kinds of failure: a refused connection and a string that is not a URL at all.
        for (String url : new String[] {"http://127.0.0.1:" + closedPort + "/file", "no url"}) {
            Job job = new AndroidHttpDownloader().makeJob(url, dest.getPath());
            List<Object[]> seen = run(job);
            assertEquals(JobState.FAILED, seen.get(seen.size() - 1)[0]);
            assertFalse(job.error().isEmpty());
            // Neither failure may leave a file at the destination.
            assertFalse(dest.exists());
        }
    }

    @Test
    public void missingLengthOrAbortFailsAndLeavesNoFile() throws Exception {
        List<Object[]> seen = run(new AndroidHttpDownloader().makeJob(base + "/nolength", dest.getPath()));
        assertEquals(JobState.FAILED, seen.get(seen.size() - 1)[0]);
        assertFalse(dest.exists());

        Job aborted = new AndroidHttpDownloader().makeJob(base + "/file", dest.getPath());
        // The job is aborted before it starts, and it must still report FAILED to its handler and
        // write no file.
        aborted.abort();
        seen = run(aborted);
        assertEquals(JobState.FAILED, seen.get(seen.size() - 1)[0]);
        assertFalse(dest.exists());
    }
}

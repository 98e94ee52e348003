/*
 * Starts ParticipantBatcher as a child JVM and talks to its HTTP status server over raw sockets,
 * checking the status, queue and settings pages, then the stop page and the files left afterwards.
 * A second test starts it with each of three bad settings and expects exit code 1 and a matching
 * error line in the output. The helper get sends one HTTP/1.0 request and reads until the server
 * closes the connection.
 */
package com.dranedex.participantbatcher;

import static com.dranedex.participantbatcher.BatcherRunner.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ParticipantBatcher: its start, the HTTP status pages, the stop through /2.html, and a bad setting.
 */
public class ParticipantBatcherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String get(int port, String request) throws Exception {
        // the status server binds its port on its own thread, so it may not listen yet
        Socket sock = null;
        // Retries a refused connect every 200 ms for up to 10 seconds, then rethrows the last
        // refusal.
        for (long end = System.currentTimeMillis() + 10000; sock == null; ) {
            try {
                sock = new Socket("localhost", port);
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(200);
            }
        }
        // A read blocked for more than 10 seconds throws instead of hanging the test.
        sock.setSoTimeout(10000);
        OutputStream out = sock.getOutputStream();
        // An HTTP/1.0 request with no keep-alive, so the server is expected to close the socket
        // after answering, which ends the read loop below.
        out.write((request + " HTTP/1.0\r\n\r\n").getBytes("UTF-8"));
        out.flush();
        InputStream in = sock.getInputStream();
        StringBuilder text = new StringBuilder();
        for (int c = in.read(); c >= 0; c = in.read()) {
            // Each byte becomes one char, enough for the ASCII checks made on the pages.
            text.append((char) c);
        }
        sock.close();
        return text.toString();
    }

    @Test
    public void servesItsStatusAndStopsThroughTheStopPage() throws Exception {
        File root = tmp.getRoot();
        // Binding port 0 lets the system pick a free port, which is released at once so the
        // batcher can bind it.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        // An empty file in the market inbox that the queue page /0.html is expected to list.
        write(new File(root, "market/inbox/waiting.txt"), "");
        new File(root, "stop").mkdirs();
        // The password is set so the settings page can be checked not to show it.
        writeInstance("pbhttp", root, "processtype=3", "port=" + port, "password=TopSecret7");
        File output = new File(root, "out.txt");
        Process p = start(output, "com.dranedex.participantbatcher.ParticipantBatcher", "pbhttp");
        try {
            long end = System.currentTimeMillis() + 30000;
            // Polls the child's output every 200 ms for up to 30 seconds until both the connection
            // line and the start line appear; if they never do, the assertion below fails with the
            // output as its message.
            while (!(read(output).contains("Connected") && read(output).contains("has started")) && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            assertTrue(read(output), read(output).contains("Instance pbhttp has started"));

            String status = get(port, "GET /");
            assertTrue(status, status.contains("<th>Connected<td align=right>true"));
            assertTrue(get(port, "HEAD /").contains("</html>"));
            assertTrue(get(port, "GET /0.html").contains("waiting.txt"));
            String config = get(port, "GET /1.html");
            assertTrue(config, config.contains("InstanceName=</span><span class=\"r\">pbhttp"));
            assertFalse(config.contains("TopSecret7"));
            // Requesting /2.html is expected to create the stop file, which ends the batcher by
            // itself; the process is then awaited and the stop file checked to be gone.
            assertTrue(get(port, "GET /2.html").contains("Stop file " + root + "/stop/pbhttp.stp created"));

            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, p.exitValue());
        } finally {
            // Kills the child if an assertion failed before it exited, so no JVM is left holding
            // the port; after a normal exit this has no effect.
            p.destroyForcibly();
        }
        assertTrue(new File(root, "monitor/pbhttp_monitor.log").exists());
        assertTrue(new File(root, "monitor/pbhttp.ser").exists());
        assertFalse(new File(root, "stop/pbhttp.stp").exists());
    }

    /**
     * Each call rewrites pbbad.properties and truncates bad.txt, so the three checks below see
     * neither each other's setting nor each other's output.
     */
    private String startWith(String setting) throws Exception {
        writeInstance("pbbad", tmp.getRoot(), setting);
        Process p = start(new File(tmp.getRoot(), "bad.txt"), "com.dranedex.participantbatcher.ParticipantBatcher", "pbbad");
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue());
        return read(new File(tmp.getRoot(), "bad.txt"));
    }

    @Test
    public void badSettingStopsTheStart() throws Exception {
        // An unknown key, an empty username and a port above 65535 each stop the start with their
        // own message.
        assertTrue(startWith("colour=blue").contains("The error is: property - Wrong property: colour"));
        assertTrue(startWith("username=").contains("The error is: Cannot load properties. Property - username has invalid value"));
        assertTrue(startWith("port=70000").contains("The error is: property - port invalid"));
    }
}

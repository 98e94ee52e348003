/*
 * Runs the batcher as a child JVM against an in-memory FTP server on localhost whose fake file
 * system has /inbox and /outbox, and checks the remote and local files after each run. One test
 * receives a zip from /outbox and expects an ack in /inbox. The other sends a zip in FTPEDT mode,
 * with the password stored encrypted, and then feeds back its ack. A fresh server is started
 * before each test and stopped after it, and the tests read and write the remote files directly
 * through the fake file system.
 */
package com.dranedex.participantbatcher;

import static com.dranedex.participantbatcher.BatcherRunner.*;
import static org.junit.Assert.*;

import com.dranedex.participantbatcher.util.Crypt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/**
 * Receive and send against the market's FTP site: a FakeFtpServer on port 21 of localhost.
 */
public class FtpTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FakeFtpServer server;
    private UnixFakeFileSystem fs;

    @Before
    public void startServer() throws InterruptedException {
        fs = new UnixFakeFileSystem();
        fs.add(new DirectoryEntry("/inbox"));
        fs.add(new DirectoryEntry("/outbox"));
        server = new FakeFtpServer();
        // The instance settings name no port, so the server listens on the standard FTP port 21.
        server.setServerControlPort(21);
        server.setFileSystem(fs);
        server.addUserAccount(new UserAccount("participant", "pw", "/"));
        server.start();
        // The server starts on its own thread, so wait until isStarted() reports it ready;
        // otherwise the first run could connect too early.
        while (!server.isStarted()) {
            Thread.sleep(10);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Reads a whole remote file byte by byte from the fake file system; the cast fails if path is
     * not a file.
     */
    private byte[] remote(String path) throws Exception {
        InputStream in = ((FileEntry) fs.getEntry(path)).createInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            out.write(b);
        }
        return out.toByteArray();
    }

    /**
     * Creates a remote file at path with the given bytes, the way the market would place one.
     */
    private void putRemote(String path, byte[] contents) {
        FileEntry entry = new FileEntry(path);
        entry.setContents(contents);
        fs.add(entry);
    }

    @Test
    public void receiveOverFtpStoresTheAckAndDeletesItOnceTheZipHasLeft() throws Exception {
        File root = tmp.getRoot();
        File zip = new File(root, "m.zip");
        zip(zip, "m.xml", message("P1", "2026-12-10T10:00:00", "MeterDataNotification"));
        putRemote("/outbox/m.zip", Files.readAllBytes(zip.toPath()));
        writeInstance("ftpreceive", root, "commode=FTP", "ftpservername=localhost", "username=participant",
                "password=pw", "pninbox=/inbox", "pnoutbox=/outbox");

        assertEquals(0, runInstance(root, "ftpreceive", "P1"));
        assertTrue(new String(remote("/inbox/m.ack"), "UTF-8").contains("status=\"Accept\""));
        assertTrue(new File(root, "local/outbox/zip/m.zip").exists());

        // Once the market removes the zip from /outbox, the next run is expected to delete the ack
        // it left in /inbox.
        fs.delete("/outbox/m.zip");
        assertEquals(0, runInstance(root, "ftpreceive", "P1"));
        assertFalse(fs.exists("/inbox/m.ack"));
    }

    @Test
    public void sendOverFtpEdtUploadsTheZipAndReadsItsAck() throws Exception {
        File root = tmp.getRoot();
        File zip = new File(root, "local/inbox/s.zip");
        zip(zip, "s.xml", message("P2", "2026-12-10T10:00:00", "MeterDataNotification"));
        byte[] zipped = Files.readAllBytes(zip.toPath());
        // The password is stored encrypted with the class's fixed key, the form the batcher reads
        // back from encryptedpassword; processtype=1 makes this instance send only.
        writeInstance("edtsend", root, "commode=FTPEDT", "ftpservername=localhost", "username=participant",
                "encryptedpassword=" + Crypt.encrypt(Crypt.getKey(), "pw"), "processtype=1",
                "pninbox=/inbox", "pnoutbox=/outbox");

        assertEquals(0, runInstance(root, "edtsend", "P1"));
        assertArrayEquals(zipped, remote("/inbox/s.zip"));
        // A local .sent marker beside the zip records that it was uploaded and is waiting for its
        // ack.
        assertTrue(new File(root, "local/inbox/s.sent").exists());

        // With an Accept ack in /outbox, the next run is expected to remove the upload from /inbox
        // and move the local zip into done.
        putRemote("/outbox/s.ack", ack("Accept", null).getBytes("UTF-8"));
        assertEquals(0, runInstance(root, "edtsend", "P1"));
        assertFalse(fs.exists("/inbox/s.zip"));
        assertTrue(new File(root, "local/inbox/done/s.zip").exists());

        // With the ack gone from the server, a third run is expected to leave its local copy in
        // done as well.
        fs.delete("/outbox/s.ack");
        assertEquals(0, runInstance(root, "edtsend", "P1"));
        assertTrue(new File(root, "local/inbox/done/s.ack").exists());
    }
}

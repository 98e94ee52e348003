/*
 * Runs the send job in Share mode as a series of separate batcher runs and checks where the zips
 * end up after each. The first test returns a Reject ack with code 2, expected to end in nack, and
 * one with code 111, expected to cause a resend limited by resendcontrolno=1. The second test
 * checks that a B2B zip addressed to a receiver with a stop file stays in the local inbox while a
 * zip to another receiver is sent.
 */
package com.dranedex.participantbatcher;

import static com.dranedex.participantbatcher.BatcherRunner.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The send job in Share mode: the ack outcomes, resend, and the B2B hold.
 */
public class SendTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rejectedZipEndsInNackAndResentZipTimesOut() throws Exception {
        File root = tmp.getRoot();
        File market = new File(root, "market");
        zip(new File(root, "local/inbox/r.zip"), "r.xml", message("P2", "2026-12-10T10:00:00", "MeterDataNotification"));
        zip(new File(root, "local/inbox/t.zip"), "t.xml", message("P2", "2026-12-10T10:00:00", "MeterDataNotification"));
        // Code 2 is a plain rejection, which AckFileParserTest maps to Negative, while code 111
        // maps to Resend.
        write(new File(market, "outbox/r.ack"), ack("Reject", "2"));
        write(new File(market, "outbox/t.ack"), ack("Reject", "111"));
        // resendcontrolno=1 allows a single resend of t.zip.
        writeInstance("sendoutcomes", root, "processtype=1", "resendcontrolno=1");

        // t goes through plinbox/resend back to plinbox and is uploaded again
        assertEquals(0, runInstance(root, "sendoutcomes", "P1"));
        assertTrue(new File(root, "local/inbox/nack/r.zip").exists());
        assertTrue(new File(market, "inbox/t.zip").exists());
        assertTrue(new File(root, "local/inbox/t.sent").exists());

        // the market clears its ack, then asks for a resend again: the one try is used up
        new File(market, "outbox/t.ack").delete();
        assertEquals(0, runInstance(root, "sendoutcomes", "P1"));
        write(new File(market, "outbox/t.ack"), ack("Reject", "111"));
        assertEquals(0, runInstance(root, "sendoutcomes", "P1"));
        // A second resend request beyond the one allowed moves t to timeout as a .resend file and
        // removes it from the inbox.
        assertTrue(new File(root, "local/inbox/timeout/t.resend").exists());
        assertFalse(new File(root, "local/inbox/t.zip").exists());
    }

    @Test
    public void b2bZipIsHeldWhileItsReceiverHasAStopFile() throws Exception {
        File root = tmp.getRoot();
        zip(new File(root, "local/inbox/b2b_1.zip"), "b2b_1.xml", message("P2", "2026-12-10T10:00:00", "ServiceOrderRequest"));
        zip(new File(root, "local/inbox/b2b_2.zip"), "b2b_2.xml", message("P3", "2026-12-10T10:00:00", "ServiceOrderRequest"));
        // A stop file named for receiver P2 in the market stopbox; only the zip addressed to P2 is
        // expected to be held.
        write(new File(root, "market/stopbox/P2_stop"), "");
        // B2B types are stored in lower case, as PropertiesReaderTest shows, so B2B here is
        // expected to match the b2b_ names of both zips.
        writeInstance("b2b", root, "processtype=1", "b2bfiletypes=B2B");

        assertEquals(0, runInstance(root, "b2b", "P1"));

        assertFalse(new File(root, "market/inbox/b2b_1.zip").exists());
        assertTrue(new File(root, "local/inbox/b2b_1.zip").exists());
        assertTrue(new File(root, "market/inbox/b2b_2.zip").exists());
        assertTrue(new File(root, "local/inbox/b2b_2.sent").exists());
    }
}

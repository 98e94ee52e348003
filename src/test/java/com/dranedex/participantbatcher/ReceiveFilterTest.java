/*
 * Runs one receive for participant P4 with rejectTxTypes listing MeterDataNotification and every
 * folder named through %participant%. It checks which of three zips get an ack in the market inbox
 * and a copy in the local outbox: only the message with no rejected transaction is expected to.
 */
package com.dranedex.participantbatcher;

import static com.dranedex.participantbatcher.BatcherRunner.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A received message whose transaction is rejected is dropped with no ack;
 * the folders are named through %participant%.
 */
public class ReceiveFilterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rejectedTransactionIsDroppedWithNoAck() throws Exception {
        File root = tmp.getRoot();
        File market = new File(root, "P4/market");
        zip(new File(market, "outbox/dropped.zip"), "dropped.xml", message("P4", "2026-12-10T10:00:00", "MeterDataNotification"));
        // The transaction text closes the first transaction and opens a second, so mixed.xml
        // carries one rejected type and one allowed type; no ack is expected, so one rejected
        // transaction is enough to drop the message.
        zip(new File(market, "outbox/mixed.zip"), "mixed.xml", message("P4", "2026-12-10T10:00:00",
                "MeterDataNotification/></Transaction><Transaction transactionID=\"T-2\"><ServiceOrderRequest"));
        zip(new File(market, "outbox/kept.zip"), "kept.xml", message("P4", "2026-12-10T10:00:00", "ServiceOrderRequest"));
        writeInstance("filter", root, "rejectTxTypes=MeterDataNotification;CustomerDetailsNotification",
                "pninbox=" + root + "/%participant%/market/inbox", "pnoutbox=" + root + "/%participant%/market/outbox",
                "ploutbox=" + root + "/%participant%/local/outbox", "monitordir=" + root + "/%participant%/monitor");
        // The P4 monitor folder is made here because writeInstance creates only root/monitor, not
        // the folder named through %participant%.
        new File(root, "P4/monitor").mkdirs();

        assertEquals(0, runInstance(root, "filter", "P4"));

        assertFalse(new File(market, "inbox/dropped.ack").exists());
        assertFalse(new File(root, "P4/local/outbox/zip/dropped.zip").exists());
        assertFalse(new File(market, "inbox/mixed.ack").exists());
        assertTrue(new File(market, "inbox/kept.ack").exists());
        assertTrue(new File(root, "P4/local/outbox/zip/kept.zip").exists());
        // The monitor log takes the instance name, filter, in the folder named through
        // %participant%.
        assertTrue(new File(root, "P4/monitor/filter_monitor.log").exists());
    }
}

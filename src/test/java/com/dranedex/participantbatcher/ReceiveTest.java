/*
 * Puts four files in the market outbox, runs one receive for P1 with validation against the local
 * r25 schema, and reads the acks written to the market inbox. A valid message is expected to get
 * an Accept ack and a copy under local/outbox/zip. A schema-invalid message is expected to get a
 * Reject that explains the error, and a file that is not a zip an event nack. Both failures leave
 * a copy under local/outbox/nack.
 */
package com.dranedex.participantbatcher;

import static com.dranedex.participantbatcher.BatcherRunner.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The receive job in Share mode with schema validation on.
 */
public class ReceiveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void validMessageIsAcceptedInvalidOneRejectedAndBadZipNacked() throws Exception {
        File root = tmp.getRoot();
        File outbox = new File(root, "market/outbox");
        zip(new File(outbox, "good.zip"), "good.xml", message("P1", "2026-12-10T10:00:00", "MeterDataNotification"));
        // A MessageDate that is not a date fails schema validation, and the explanation is
        // expected to name both the value and the element.
        zip(new File(outbox, "baddate.zip"), "baddate.xml", message("P1", "yesterday", "MeterDataNotification"));
        // Plain text under a .zip name, which cannot be unzipped.
        write(new File(outbox, "notzip.zip"), "this is not a zip");
        // Dropping every ase: prefix puts the root element outside the namespace, and the message
        // is expected to be rejected.
        zip(new File(outbox, "noprefix.zip"), "noprefix.xml", message("P1", "2026-12-10T10:00:00", "MeterDataNotification").replace("ase:", ""));
        writeInstance("receive", root);

        assertEquals(0, runInstance(root, "receive", "P1"));

        File inbox = new File(root, "market/inbox");
        String good = read(new File(inbox, "good.ack"));
        assertTrue(good, good.contains("initiatingMessageID=\"M-1\"") && good.contains("status=\"Accept\""));
        assertTrue(new File(root, "local/outbox/zip/good.zip").exists());

        String bad = read(new File(inbox, "baddate.ack"));
        assertTrue(bad, bad.contains("status=\"Reject\""));
        String explanation = bad.substring(bad.indexOf("<Explanation>"), bad.indexOf("</Explanation>"));
        assertTrue(explanation, explanation.contains("yesterday") && explanation.contains("MessageDate"));
        assertTrue(new File(root, "local/outbox/nack/baddate.zip").exists());

        String nack = read(new File(inbox, "notzip.ack"));
        // The nack for an unreadable zip is expected to be an Event with code 5 rather than a
        // message acknowledgement.
        assertTrue(nack, nack.contains("<ase:Event") && nack.contains(">5</Code>"));
        assertTrue(new File(root, "local/outbox/nack/notzip.zip").exists());

        assertTrue(read(new File(inbox, "noprefix.ack")).contains("status=\"Reject\""));
    }
}

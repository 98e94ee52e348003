/*
 * Writes ack text to a temporary file and checks the outcome that validateAckFile returns:
 * Positive for Accept, Negative for Reject with code 2, and Resend for Reject with code 111.
 */
package com.dranedex.participantbatcher.xml;

import static com.dranedex.participantbatcher.BatcherRunner.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AckFileParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String outcome(String text) throws Exception {
        File f = tmp.newFile();
        write(f, text);
        return new AckFileParser().validateAckFile(f.getPath());
    }

    @Test
    public void ackStatusAndCodeGiveTheOutcome() throws Exception {
        assertEquals("Positive", outcome(ack("Accept", null)));
        assertEquals("Negative", outcome(ack("Reject", "2")));
        assertEquals("Resend", outcome(ack("Reject", "111")));
        // A truncated document that is not well-formed is expected to count as Negative.
        assertEquals("Negative", outcome("<ase:aseXML xmlns:ase=\"urn:aseXML:r25\"><Header>"));
    }
}

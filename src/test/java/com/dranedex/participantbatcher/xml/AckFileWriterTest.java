/*
 * Builds acks with AckFileWriter from a ZipFileInfo filled in as if from a received message, and
 * checks the written text. The ack namespace and schema location are set on Constants before each
 * test, and the B2B types are cleared after each test because one test changes them.
 */
package com.dranedex.participantbatcher.xml;

import static com.dranedex.participantbatcher.BatcherRunner.read;
import static org.junit.Assert.*;

import com.dranedex.participantbatcher.util.Constants;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AckFileWriterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void ackSchema() {
        Constants.getConstant().setAckSchemaNamespace("urn:aseXML:r25");
        Constants.getConstant().setAckSchemaLocation("http://example/r25/aseXML_r25.xsd");
    }

    @After
    public void clearB2B() {
        Constants.getConstant().setB2BFileType(new Vector<String>());
    }

    private String ack(ZipFileInfo info) throws Exception {
        File f = new File(tmp.getRoot(), "x.ack");
        assertTrue(new AckFileWriter().generateAck(f.getPath(), info));
        return read(f);
    }

    private ZipFileInfo header(String to) {
        ZipFileInfo info = new ZipFileInfo();
        info.setFromName("MARKET");
        info.setToName(to);
        info.setTransGroup("SORD");
        info.setInitMsgId("M-1");
        info.setSchemaVersion("r29");
        return info;
    }

    @Test
    public void rejectCarriesTheEscapedErrorAndB2BAcksTakeTheMessageVersion() throws Exception {
        ZipFileInfo info = header("P1");
        // The apostrophes and the < are expected to appear as &apos; and &lt; in the explanation.
        info.setErrorMessage("'x' < y");
        String reject = ack(info);
        assertTrue(reject, reject.contains("status=\"Reject\""));
        assertTrue(reject.contains("<Explanation>&apos;x&apos; &lt; y</Explanation>"));
        // The ack swaps the message's From and To: it goes from P1 back to MARKET.
        assertTrue(reject.contains("<From>P1</From>") && reject.contains("<To>MARKET</To>"));
        assertTrue(reject.contains("<Market>NEM</Market>"));
        assertTrue(reject.contains("xmlns:ase=\"urn:aseXML:r25\""));

        // With the transaction group listed as a B2B type in lower case, the Accept ack is
        // expected to take the message's schema version r29 in place of r25 in both the namespace
        // and the location.
        Constants.getConstant().setB2BFileType(new Vector<String>(Arrays.asList("sord")));
        info.setIsValid(true);
        String accept = ack(info);
        assertTrue(accept, accept.contains("status=\"Accept\""));
        assertTrue(accept.contains("xsi:schemaLocation=\"urn:aseXML:r29 http://example/r29/aseXML_r29.xsd\""));
    }

    @Test
    public void missingHeaderGivesAnEventNack() throws Exception {
        // An empty To is treated as a missing header: a valid message is expected to get an event
        // with code 7, and an invalid one an event with code 2 carrying the schema error.
        ZipFileInfo valid = header("");
        valid.setIsValid(true);
        assertTrue(ack(valid).contains("<Code description=\"Header Incorrect\">7</Code>"));

        ZipFileInfo invalid = header("");
        invalid.setErrorMessage("cvc-complex-type");
        String nack = ack(invalid);
        // The event is expected directly after the XML declaration, with no message
        // acknowledgement around it.
        assertTrue(nack, nack.startsWith("<?xml version=\"1.0\" ?>\n<ase:Event"));
        assertTrue(nack.contains(">2</Code>") && nack.contains("<Explanation>cvc-complex-type</Explanation>"));
    }
}

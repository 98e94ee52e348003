/*
 * Writes an instance file with the test defaults plus the given settings, reads it in-process with
 * PropertiesReader, and checks the values it puts into Constants.
 */
package com.dranedex.participantbatcher.util;

import static org.junit.Assert.*;

import com.dranedex.participantbatcher.BatcherRunner;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The extra settings come after the defaults in the file; the values read are expected in
     * Constants.getConstant().
     */
    private Constants read(String... settings) throws Exception {
        BatcherRunner.writeInstance("reader", tmp.getRoot(), settings);
        PropertiesReader.readProperties("reader");
        return Constants.getConstant();
    }

    @Test
    public void listsDropEmptyEntriesAndB2BTypesAreLowerCase() throws Exception {
        // Entries are trimmed and empty ones dropped, so " A ;;B;" gives A and B; B2B types are
        // lowered, so B2B_One becomes b2b_one.
        Constants c = read("rejectTxTypes= A ;;B;", "b2bfiletypes=B2B_One;b2b_two");
        assertEquals(Arrays.asList("A", "B"), c.getRejectTxTypes());
        assertEquals(Arrays.asList("b2b_one", "b2b_two"), c.getB2BFileTypes());
    }

    @Test
    public void processTypeAndFtpModeAreMapped() throws Exception {
        assertEquals("Send", read("processtype=1", "ftpmode=active").getProcessType());
        assertFalse(Constants.getConstant().getFtpPassiveMode());
        // A processtype other than 1, here 9, is expected to map to Both, and ftpmode=passive
        // turns passive mode on.
        assertEquals("Both", read("processtype=9", "ftpmode=passive").getProcessType());
        assertTrue(Constants.getConstant().getFtpPassiveMode());
    }

    @Test
    public void customCleanNeedsFromToExtensionAndAMask() throws Exception {
        try {
            // Three parts where four are needed, so the read is expected to throw an
            // ApplicationException instead of returning.
            read("customclean9=from;to;.txt");
            fail("a rule with three parts was taken");
        } catch (ApplicationException e) {
            assertTrue(e.getErrorMessage().startsWith("property - customclean must have 4 elements"));
        }
    }
}

/*
 * Tests how ZipFileParser marks a parsed file eligible, based on the transaction-type and schema
 * accept/reject lists held in the shared Constants singleton. Each case writes a one-message file
 * into a temporary folder, parses it with schema validation off, and reads the eligibility flag
 * from the resulting ZipFileInfo.
 */
package com.dranedex.participantbatcher.xml;

import static com.dranedex.participantbatcher.BatcherRunner.*;
import static org.junit.Assert.*;

import com.dranedex.participantbatcher.util.Constants;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipFileParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Constants is one shared instance, so filters left set here would leak into other tests
     * unless emptied after each one.
     */
    @After
    public void clearFilters() {
        Constants c = Constants.getConstant();
        c.setAcceptTxTypes(new Vector<String>());
        c.setRejectTxTypes(new Vector<String>());
        c.setAcceptSchemas(new Vector<String>());
        c.setRejectSchemas(new Vector<String>());
    }

    private ZipFileInfo parse(String transaction) throws Exception {
        File f = tmp.newFile();
        // Only the transaction type varies between calls.
        write(f, message("P1", "2026-12-10T10:00:00", transaction));
        Constants.getConstant().setValidateSchema(false);
        ZipFileInfo info = new ZipFileInfo();
        new ZipFileParser().parser(f.getPath(), info);
        return info;
    }

    @Test
    public void acceptListsWinOverRejectListsAndSchemasAreFiltered() throws Exception {
        Constants c = Constants.getConstant();
        c.setAcceptTxTypes(new Vector<String>(Arrays.asList("servicEorderrequest")));
        c.setRejectTxTypes(new Vector<String>(Arrays.asList("ServiceOrderRequest")));
        assertTrue(parse("ServiceOrderRequest").isFileEligibleToBeProcessed());
        assertFalse(parse("MeterDataNotification").isFileEligibleToBeProcessed());
        // Empties the transaction-type lists so the schema checks below are judged by schema
        // filters alone.
        clearFilters();

        c.setRejectSchemas(new Vector<String>(Arrays.asList("r25")));
        assertFalse(parse("MeterDataNotification").isFileEligibleToBeProcessed());
        c.setAcceptSchemas(new Vector<String>(Arrays.asList("r24")));
        assertFalse(parse("MeterDataNotification").isFileEligibleToBeProcessed());
        // Reject still holds "r25", yet the assertion expects eligibility, so a matching accept
        // entry overrides the reject list for schemas too.
        c.setAcceptSchemas(new Vector<String>(Arrays.asList("r24", "R25")));
        assertTrue(parse("MeterDataNotification").isFileEligibleToBeProcessed());
    }
}

package com.dranedex.participantbatcher.process;

import com.dranedex.participantbatcher.ftp.ComProcess;
import com.dranedex.participantbatcher.util.Constants;
import com.dranedex.participantbatcher.util.HttpDataStore;
import com.dranedex.participantbatcher.util.Util_Logger;
import com.dranedex.participantbatcher.xml.AckFileWriter;
import com.dranedex.participantbatcher.xml.ZipFileInfo;
import com.dranedex.participantbatcher.xml.ZipFileValidator;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * collection of a series of processes.
 */
public class ReceiveProcess {

    /**
     * Directory data
     * 
     * pnInbox - remote directory acks are uploaded to
     * pnOutbox - remote directory zips are downloaded from
     * plOutbox - local directory downloaded zips are kept in
     */
    private String pnInbox = "";
    private String pnOutbox = "";    
    private String plOutbox = "";

    private int acksDeleted = 0;
    private int zipsGot = 0;
    private static Logger logger = Logger.getLogger(ReceiveProcess.class);
    private HttpDataStore hds;
    private FileManager fm = null;
    private ComProcess processor = null;
    private ZipFileValidator zfv = null;
    private AckFileWriter afw = null;

    /**
     * Constructor gets some settings from the constants file
     **/
    public ReceiveProcess() {
        pnInbox = Constants.getConstant().getPNInboxDir();
        pnOutbox = Constants.getConstant().getPNOutboxDir();
        plOutbox = Constants.getConstant().getPLOutboxDir();
        hds = HttpDataStore.getHttpDataStore();
    }

    /**
     * Processes zipfiles and ack files between the processes of
     * inbox and outbox.
     *
     * @param cp the communication process, ie. the FTP server
     * @param inboxListing the file listing scanned for ack files
     * @param outboxListing the file listing scanned for zip files
     *
     * @return the number of zips and acks processed.
     **/
    public int process(ComProcess cp, String[] inboxListing, String[] outboxListing) {
        long et = 0;
        this.processor = cp;

        Util_Logger.debug(logger, "Start Receiving Process");
        long st = System.currentTimeMillis();

        fm = new FileManager();
        zfv = new ZipFileValidator();
        afw = new AckFileWriter();

        try {
            zipsGot = 0;
            acksDeleted = 0;
            processScan(inboxListing, outboxListing);
            et = (System.currentTimeMillis() - st);
            if ((acksDeleted + zipsGot)>0)
                Util_Logger.info(logger, "End Recv. " + acksDeleted + " acks deleted, " + zipsGot + " zips got, " + et + " msec");
            else 
                Util_Logger.debug(logger, "End Recv. " + acksDeleted + " acks deleted, " + zipsGot + " zips got, " + et + " msec");
        } finally {
            hds.setZipsRecieved(zipsGot);
            hds.setAcksSent(acksDeleted);
        }

        return zipsGot + acksDeleted;
    }

    public void processScan(String[] inboxListing, String[] outboxListing) {
        int j, k, l, m;
        String s[];
        String f1;
        String f2;
        String f3;
        int found = 0;
        Object fl1[] = null;
        Object fl2[] = null;
        
        // FIND THE ZIPS FIRST

        /*
         * behaviour: scan the listings of things coming from PN via FTP
         * for zip files and ack files.
         */
        fl1 = fm.scanFTPFileList(outboxListing, Constants.getConstant().getFileTypes(), ".zip");
        fl2 = fm.scanFTPFileList(inboxListing, Constants.getConstant().getFileTypes(), ".ack");

        // *******************************************
        // Look for ACK files, and remove their data
        //    from the FTP site.
        // *******************************************

        if ((fl2 != null) && (fl2.length > 0)) {

            Util_Logger.debug(logger, fl2.length + " ACK files will be processed");

            // check if the ack file is ready to delete from PN INBOX
            // if, and only if, the zip file no longer in the PN outbox
            //
            for (j = 0; j < fl2.length; j++) {

                f2 = (String) fl2[j];

                f1 = fm.replaceFileName(f2, "zip");

                found = 0;

                if (fl1 != null && (fl1.length > 0)) {
                    for (k = 0; k < fl1.length; k++) {
                        if ((((String) fl1[k]).indexOf(f1)) >= 0) {
                            found = 1;
                            break;
                        }
                    }
                }

                // no occurences revealed, then we can delete out of pn
                // inbox
                if (found == 0) {

                    // delete the ack file from the PN inbox
                    processor.deleteFile(pnInbox + "/" + f2);

                    Util_Logger.debug(logger, "Delete file " + pnInbox + "/" + f2 + " via FTP succeed");

                    acksDeleted++;
                }
            }// end for loop

            Util_Logger.debug(logger, fl2.length + " ACK files have been processed");
        }

        // *********************************
        // ZIP FILES -- download from the PN OUTBOX
        // *********************************

        /*
         * 1 respond only if there are no more than the low mark number of
         * files in the local outbox 2 download outstanding files from PN
         * OUTBOX directory up to the high mark 3 mark them as 'got'
         */

        s = fm.scanDir(plOutbox, new BatcherFileFilter(new String[] { ".zip", ".nack", ".got" } ));
        l = 0;
        if ((s != null) && (s.length <= Constants.getConstant().getOutboxLowMark()))
            l = Constants.getConstant().getOutboxHighMark() - s.length;

        if (l > 0) {

            if (l > fl1.length) {
                j = fl1.length;
            } else {
                j = l;
            }

            Util_Logger.debug(logger, j + " ZIP files will be downloaded");

            s = fm.scanDir(plOutbox, new BatcherFileFilter(".got"));

            /**
             * Checks==== Check if we've processed it by finding it in the got
             * list Check if it's up for deletion ie a ack file exists
             */

            for (k = 0; k < fl1.length; k++) {

                found = 0;

                // has it been processed before?
                f1 = (String) fl1[k];
                if ((s != null) && (s.length > 0)) {
 
                    f3 = fm.replaceFileName(f1, "got");

                    for (m = 0; m < s.length; m++) {
                        if ((s[m].indexOf(f3)) >= 0) {
                            found = 1;
                            break;
                        }
                    }
                }

                // check for acks
                if (found == 0) {
                    if ((fl2 != null) && (fl2.length > 0)) {
                        f3 = fm.replaceFileName(f1, "ack");

                        for (m = 0; m < fl2.length; m++) {
                            if ((((String) fl2[m]).indexOf(f3)) >= 0) {
                                found = 1;
                                break;
                            }
                        }
                    }
                }

                if (found == 0) {

                    // download under a 'getting' name and rename to 'got'
                    // once complete
                    found = 0;

                    f2 = plOutbox + "/" + fm.replaceFileName(f1, "getting");

                    if (processor.setFileType("BINARY")) {
                        if (processor.retrieveFile(pnOutbox + "/" + f1, new File(f2))) {
                            if (fm.renameFile(plOutbox, fm.replaceFileName(f1, "getting"), fm.replaceFileName(f1, "got"))) {
                                found = 1;

                                Util_Logger.debug(logger, "Download file " + f2 + " succeed");
                                zipsGot++;
                            }
                        }
                    }

                    if (found != 0) {
                        l--;
                        if (l <= 0)
                            break;
                    } else {
                        fm.deleteFile(f2);
                    }

                    // wait for PL process
                    Util_Logger.debug(logger, "Waiting for " + Constants.getConstant().getFileWaitTime());
                    
                    try {
                        Thread.sleep(Constants.getConstant().getFileWaitTime());
                    } catch (Exception ex) {
                    }
                }
            }// end for loop

            Util_Logger.debug(logger, j + " ZIP files have been downloaded");
        }

        s = fm.scanDir(plOutbox, new BatcherFileFilter(".got"));
        if (s != null)
            hds.setPloZipFileCount(s.length);

        // *********************************
        // ZIP FILES - 'got' files in the local outbox
        // *********************************

        /*
         * behaviour: validate each 'got' file and
         * send the 'ack' file or 'nack' file
         */
        if ((s != null) && (s.length > 0)) {
 
            Util_Logger.debug(logger, s.length + " ACK files will be generated and processed");
            
            for (j = 0; j < s.length; j++) {
                f2 = s[j];

                // validate the downloaded zip file
                ZipFileInfo zfi;
                zfi = zfv.validate(plOutbox, f2);

                if (zfi.isProcessSuccess()) {

                    if (zfi.isFileEligibleToBeProcessed()) {
                        f3 = fm.replaceFileName(f2, "ack");
                        String f4 = fm.replaceFileName(f2, "tmp");

                        afw.generateAck(plOutbox + "/" + f3, zfi);

                        found = 0;
                        if (processor.setFileType("ASCII")) {
                            if (processor.storeFile(pnInbox + "/" + f4, new File(plOutbox + "/" + f3))) {

                                if (processor.rename(pnInbox + "/" + f4, pnInbox + "/" + f3))
                                    found = 1;
                            }
                        }

                        if (found == 0)
                            fm.deleteFile(plOutbox + "/" + f3);
                        else {
                            Util_Logger.debug(logger, "Upload " + plOutbox + "/" + f3 + " successfully");

                            fm.deleteFile(plOutbox + "/" + f3);

                            if (zfi.isValid())
                                fm.renameFile(plOutbox, f2, fm.replaceFileName(f2, "zip"));
                            else
                                fm.renameFile(plOutbox, f2, fm.replaceFileName(f2, "nack"));
                        }
                    } else {

                        // we never actually process it at all.
                        fm.deleteFile(plOutbox + "/" + f2);
                        zipsGot--;
                    }
                } else {
                    // write a negative ack file
                    f3 = fm.replaceFileName(f2, "ack");
                    String f4 = fm.replaceFileName(f2, "tmp");

                    afw.generateZipNack(plOutbox + "/" + f3);

                    found = 0;
                    if (processor.setFileType("ASCII")) {
                        if (processor.storeFile(pnInbox + "/" + f4, new File(plOutbox + "/" + f3))) {

                            if (processor.rename(pnInbox + "/" + f4, pnInbox + "/" + f3))
                                found = 1;
                        }
                    }

                    if (found == 0)
                        fm.deleteFile(plOutbox + "/" + f3);
                    else {
                        Util_Logger.debug(logger, "Upload of -ve ack " + plOutbox + "/" + f3 + " successfully");

                        // delete our temp ack file now we have a nack
                        fm.deleteFile(plOutbox + "/" + f3);

                        fm.renameFile(plOutbox, f2, fm.replaceFileName(f2, "nack"));
                    }
                }
                
                f3 = null;
                
                Util_Logger.debug(logger, "Finished process " + plOutbox + "/" + f2);
            }
 
            Util_Logger.debug(logger, s.length + " ACK files have been generated and processed");
        }
    }
}

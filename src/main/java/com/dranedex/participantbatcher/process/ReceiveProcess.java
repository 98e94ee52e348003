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

    /**
     * Both counters are reset at the start of each process() call and published to the data store
     * in its finally block, so a scan that throws still reports what it had done.
     */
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
            // Runs even when processScan throws, so the data store always receives the counts
            // reached so far.
            hds.setZipsRecieved(zipsGot);
            hds.setAcksSent(acksDeleted);
        }

        return zipsGot + acksDeleted;
    }

    /**
     * Relies on fm, zfv, afw and processor, which process() sets; it must run after process() has
     * set them. There are three phases. First, delete acks from the PN inbox whose zip is no
     * longer in the PN outbox. Second, download zips into the local outbox. Third, validate every
     * .got file and upload an ack for it.
     */
    public void processScan(String[] inboxListing, String[] outboxListing) {
        int j, k, downloadCount, m;
        String localFiles[];
        String zipName;
        String fileName;
        String derivedName;
        int found = 0;
        Object zipList[] = null;
        Object ackList[] = null;
        
        // FIND THE ZIPS FIRST

        /*
         * behaviour: scan the listings of things coming from PN via FTP
         * for zip files and ack files.
         */
        zipList = fm.scanFTPFileList(outboxListing, Constants.getConstant().getFileTypes(), ".zip");
        // Zips come from the PN outbox listing, while acks come from the PN inbox listing, where
        // this class uploaded them.
        ackList = fm.scanFTPFileList(inboxListing, Constants.getConstant().getFileTypes(), ".ack");

        // *******************************************
        // Look for ACK files, and remove their data
        //    from the FTP site.
        // *******************************************

        if ((ackList != null) && (ackList.length > 0)) {

            Util_Logger.debug(logger, ackList.length + " ACK files will be processed");

            // check if the ack file is ready to delete from PN INBOX
            // if, and only if, the zip file no longer in the PN outbox
            //
            for (j = 0; j < ackList.length; j++) {

                fileName = (String) ackList[j];

                // Matching uses indexOf, so an ack counts as found when any listed zip name
                // contains the derived zip name.
                zipName = fm.replaceFileName(fileName, "zip");

                found = 0;

                if (zipList != null && (zipList.length > 0)) {
                    for (k = 0; k < zipList.length; k++) {
                        if ((((String) zipList[k]).indexOf(zipName)) >= 0) {
                            found = 1;
                            break;
                        }
                    }
                }

                // no occurences revealed, then we can delete out of pn
                // inbox
                if (found == 0) {

                    // delete the ack file from the PN inbox
                    processor.deleteFile(pnInbox + "/" + fileName);

                    Util_Logger.debug(logger, "Delete file " + pnInbox + "/" + fileName + " via FTP succeed");

                    // The count and the log message above do not depend on what deleteFile
                    // returns.
                    acksDeleted++;
                }
            }// end for loop

            Util_Logger.debug(logger, ackList.length + " ACK files have been processed");
        }

        // *********************************
        // ZIP FILES -- download from the PN OUTBOX
        // *********************************

        /*
         * 1 respond only if there are no more than the low mark number of
         * files in the local outbox 2 download outstanding files from PN
         * OUTBOX directory up to the high mark 3 mark them as 'got'
         */

        localFiles = fm.scanDir(plOutbox, new BatcherFileFilter(new String[] { ".zip", ".nack", ".got" } ));
        // .zip, .nack and .got files all count towards the marks, so handled files keep taking
        // room until something else removes them.
        downloadCount = 0;
        // Downloads start only when the local count is at or below the low mark, then fill up to
        // the high mark. For example, with low 2 and high 10, two local files allow 8 downloads
        // and three allow none.
        if ((localFiles != null) && (localFiles.length <= Constants.getConstant().getOutboxLowMark()))
            downloadCount = Constants.getConstant().getOutboxHighMark() - localFiles.length;

        if (downloadCount > 0) {

            // j is used only for the log lines; the loop below stops when downloadCount reaches
            // zero.
            if (downloadCount > zipList.length) {
                j = zipList.length;
            } else {
                j = downloadCount;
            }

            Util_Logger.debug(logger, j + " ZIP files will be downloaded");

            // Rescanned for .got only, so a zip that was downloaded but not yet validated is not
            // fetched twice.
            localFiles = fm.scanDir(plOutbox, new BatcherFileFilter(".got"));

            /**
             * Checks==== Check if we've processed it by finding it in the got
             * list Check if it's up for deletion ie a ack file exists
             */

            for (k = 0; k < zipList.length; k++) {

                found = 0;

                // has it been processed before?
                zipName = (String) zipList[k];
                if ((localFiles != null) && (localFiles.length > 0)) {
 
                    derivedName = fm.replaceFileName(zipName, "got");

                    for (m = 0; m < localFiles.length; m++) {
                        if ((localFiles[m].indexOf(derivedName)) >= 0) {
                            found = 1;
                            break;
                        }
                    }
                }

                // check for acks
                if (found == 0) {
                    // A zip whose ack is still listed in the PN inbox has already been answered
                    // and is not fetched again.
                    if ((ackList != null) && (ackList.length > 0)) {
                        derivedName = fm.replaceFileName(zipName, "ack");

                        for (m = 0; m < ackList.length; m++) {
                            if ((((String) ackList[m]).indexOf(derivedName)) >= 0) {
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

                    // The file is written under a .getting name and renamed to .got only when
                    // complete, so the validation pass, which scans .got, never sees a partial
                    // file.
                    fileName = plOutbox + "/" + fm.replaceFileName(zipName, "getting");

                    if (processor.setFileType(Constants.BINARY_FILE_TYPE)) {
                        if (processor.retrieveFile(pnOutbox + "/" + zipName, new File(fileName))) {
                            if (fm.renameFile(plOutbox, fm.replaceFileName(zipName, "getting"), fm.replaceFileName(zipName, "got"))) {
                                found = 1;

                                Util_Logger.debug(logger, "Download file " + fileName + " succeed");
                                zipsGot++;
                            }
                        }
                    }

                    // Only a successful download uses up the quota. A failed one deletes its
                    // .getting file, and the loop goes on to the next zip.
                    if (found != 0) {
                        downloadCount--;
                        if (downloadCount <= 0)
                            break;
                    } else {
                        fm.deleteFile(fileName);
                    }

                    // wait for PL process
                    Util_Logger.debug(logger, "Waiting for " + Constants.getConstant().getFileWaitTime());
                    
                    // The pause follows every attempt except the one that fills the quota, because
                    // the loop breaks before reaching it.
                    try {
                        Thread.sleep(Constants.getConstant().getFileWaitTime());
                    } catch (Exception ex) {
                    }
                }
            }// end for loop

            Util_Logger.debug(logger, j + " ZIP files have been downloaded");
        }

        // Rescanned after downloading, so the count and the validation pass include files fetched
        // just now.
        localFiles = fm.scanDir(plOutbox, new BatcherFileFilter(".got"));
        if (localFiles != null)
            hds.setPloZipFileCount(localFiles.length);

        // *********************************
        // ZIP FILES - 'got' files in the local outbox
        // *********************************

        /*
         * behaviour: validate each 'got' file and
         * send the 'ack' file or 'nack' file
         */
        if ((localFiles != null) && (localFiles.length > 0)) {
 
            Util_Logger.debug(logger, localFiles.length + " ACK files will be generated and processed");
            
            for (j = 0; j < localFiles.length; j++) {
                fileName = localFiles[j];

                // validate the downloaded zip file
                ZipFileInfo zfi;
                zfi = zfv.validate(plOutbox, fileName);

                // If processing fails outright, a negative ack is sent. If processing succeeds, a
                // file that is not eligible gets no reply at all.
                if (zfi.isProcessSuccess()) {

                    if (zfi.isFileEligibleToBeProcessed()) {
                        derivedName = fm.replaceFileName(fileName, "ack");
                        String tmpName = fm.replaceFileName(fileName, "tmp");

                        afw.generateAck(plOutbox + "/" + derivedName, zfi);

                        found = 0;
                        if (processor.setFileType(Constants.ASCII_FILE_TYPE)) {
                            // The ack is stored as .tmp and then renamed in the PN inbox, so the
                            // remote side only ever sees a complete .ack.
                            if (processor.storeFile(pnInbox + "/" + tmpName, new File(plOutbox + "/" + derivedName))) {

                                if (processor.rename(pnInbox + "/" + tmpName, pnInbox + "/" + derivedName))
                                    found = 1;
                            }
                        }

                        // The local ack is removed either way. The .got file is renamed only after
                        // a successful upload, so after a failure it is validated and acked again
                        // on the next call.
                        if (found == 0)
                            fm.deleteFile(plOutbox + "/" + derivedName);
                        else {
                            Util_Logger.debug(logger, "Upload " + plOutbox + "/" + derivedName + " successfully");

                            fm.deleteFile(plOutbox + "/" + derivedName);

                            // A valid file becomes .zip and an invalid one .nack. Both names still
                            // count towards the low mark above.
                            if (zfi.isValid())
                                fm.renameFile(plOutbox, fileName, fm.replaceFileName(fileName, "zip"));
                            else
                                fm.renameFile(plOutbox, fileName, fm.replaceFileName(fileName, "nack"));
                        }
                    } else {

                        // we never actually process it at all.
                        fm.deleteFile(plOutbox + "/" + fileName);
                        // Keeps the reported count from including a file that gets no reply.
                        zipsGot--;
                    }
                } else {
                    // write a negative ack file
                    derivedName = fm.replaceFileName(fileName, "ack");
                    String tmpName = fm.replaceFileName(fileName, "tmp");

                    afw.generateZipNack(plOutbox + "/" + derivedName);

                    found = 0;
                    if (processor.setFileType(Constants.ASCII_FILE_TYPE)) {
                        if (processor.storeFile(pnInbox + "/" + tmpName, new File(plOutbox + "/" + derivedName))) {

                            if (processor.rename(pnInbox + "/" + tmpName, pnInbox + "/" + derivedName))
                                found = 1;
                        }
                    }

                    if (found == 0)
                        fm.deleteFile(plOutbox + "/" + derivedName);
                    else {
                        Util_Logger.debug(logger, "Upload of -ve ack " + plOutbox + "/" + derivedName + " successfully");

                        // delete our temp ack file now we have a nack
                        fm.deleteFile(plOutbox + "/" + derivedName);

                        fm.renameFile(plOutbox, fileName, fm.replaceFileName(fileName, "nack"));
                    }
                }
                
                Util_Logger.debug(logger, "Finished process " + plOutbox + "/" + fileName);
            }
 
            Util_Logger.debug(logger, localFiles.length + " ACK files have been generated and processed");
        }
    }
}

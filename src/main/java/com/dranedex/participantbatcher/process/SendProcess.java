/*
 * Moves outgoing zip files from a local inbox to a remote inbox and fetches acknowledgement files
 * back, tracking each batch's state by renaming the local file's suffix (.zip, .sending, .sent,
 * then .done, .nack or .resend). process resets the counters, runs processScan once over the
 * remote inbox and outbox listings that the caller supplies, logs the totals and writes them to
 * the HttpDataStore even when scanning throws. processScan works through numbered steps in a fixed
 * order, because later steps read the listings and renames made by earlier ones. The ComProcess
 * given to process is stored in a field that processScan and checkB2B use for every remote call,
 * so neither may run before process has set it.
 */
package com.dranedex.participantbatcher.process;

import com.dranedex.participantbatcher.ftp.ComProcess;
import com.dranedex.participantbatcher.util.Constants;
import com.dranedex.participantbatcher.util.HttpDataStore;
import com.dranedex.participantbatcher.util.Util_Logger;
import com.dranedex.participantbatcher.xml.AckFileParser;
import com.dranedex.participantbatcher.xml.ZipFileInfo;
import com.dranedex.participantbatcher.xml.ZipFileValidator;

import java.io.File;

import org.apache.log4j.Logger;

public class SendProcess {

    /**
     * Remote inbox and outbox paths and the local inbox path, read once in the constructor; each
     * remote path is joined with "/" and a file name before a transfer, rename or delete.
     */
    private String pnInbox = "";
    private String pnOutbox = "";
    private String plInbox = "";
    /**
     * Per-run counters, reset at the start of process; zipsDeleted counts remote zips removed
     * after their ack was downloaded, and is written to the store as acks received.
     */
    private int zipsSent = 0;
    private int zipsDeleted = 0;
    /**
     * Replaced on every call to process; every remote listing, store, retrieve, rename and delete
     * in this class goes through it.
     */
    private ComProcess processer = null;
    private static Logger logger = Logger.getLogger(SendProcess.class);
    private HttpDataStore hds;
    /**
     * Helpers created anew on each process call, so they carry nothing from one run to the next.
     */
    private FileManager fm = null;
    private AckFileParser afp = null;
    private ZipFileValidator zfv = null;

    /**
     * Directories are copied into fields here, so later changes to the configured paths are not
     * seen by this instance.
     */
    public SendProcess() {

        pnInbox = Constants.getConstant().getPNInboxDir();
        pnOutbox = Constants.getConstant().getPNOutboxDir();
        plInbox = Constants.getConstant().getPLInboxDir();
        hds = HttpDataStore.getHttpDataStore();

    }

    /**
     * Returns the zips uploaded plus the remote zips deleted in this run; for example, 3 uploads
     * and 2 deletions return 5.
     */
    public int process(
            ComProcess processer,
            String[] inboxListing,
            String[] outboxListing) {

        this.processer = processer;

        Util_Logger.debug(logger, "Start Sending Process");
        long t1 = System.currentTimeMillis();

        fm = new FileManager();
        zfv = new ZipFileValidator();
        afp = new AckFileParser();

        try {

            // Reset before scanning so that a reused instance reports only the current run.
            zipsSent = 0;
            zipsDeleted = 0;

            // to check upload zip files and download ack files.
            processScan(inboxListing, outboxListing);

            long t2 = System.currentTimeMillis();

            // Runs that moved nothing log at debug level, so polls with no work do not add info
            // lines.
            if (zipsDeleted + zipsSent > 0) {
                Util_Logger.info(logger, "End Send. "
                        + zipsDeleted
                        + " zips deleted, "
                        + zipsSent
                        + " zips sent, "
                        + (t2 - t1)
                        + " msec");
            } else {
                Util_Logger.debug(logger, "End Send. "
                        + zipsDeleted
                        + " zips deleted, "
                        + zipsSent
                        + " zips sent, "
                        + (t2 - t1)
                        + " msec");
            }

        } finally {

            // Inside finally, so the store receives the counts reached so far even if processScan
            // throws; the return below is not reached in that case.
            hds.setZipsSent(zipsSent);
            hds.setAcksRecieved(zipsDeleted);

        }
        return zipsSent + zipsDeleted;
    }

    /**
     * Step order matters: step 3 needs the remote listings from step 2, and step 6 validates acks
     * downloaded in step 5 as well as any left unvalidated by earlier runs.
     */
    private void processScan(
            String[] inboxListing,
            String[] outboxListing) {

        /*
         * 1 locate sending files in local folder and change it to zip file.
         */
        String[] sendingFiles = this.fm.scanDir(this.plInbox, new BatcherFileFilter(".sending"));
        // A .sending file found here was not finished by an earlier upload; turning it back into
        // .zip queues it again for step 4.
        if (sendingFiles != null && sendingFiles.length > 0) {
            for (int i = 0; i < sendingFiles.length; i++) {
                String sourceFileName = sendingFiles[i];
                String targetFileName = this.fm.replaceFileName(sourceFileName, "zip");
                this.fm.renameFile(this.plInbox, sourceFileName, targetFileName);
            }
        }

        /*
         * 2 construct zip & ack files list in NEM FTP.
         */
        Object[] zipFtpFiles = this.fm.scanFTPFileList(
                inboxListing, Constants
                        .getConstant()
                        .getFileTypes(),
                ".zip");

        // Both remote listings are filtered by the configured file types plus one extension; the
        // size of the zip list later decides how many uploads fit.
        Object[] ackFtpFiles = this.fm.scanFTPFileList(
                outboxListing,
                Constants
                        .getConstant()
                        .getFileTypes(),
                ".ack");

        /*
         * 3 to check sent file exists in NEM or local repository.  If not, change filename from sent back to zip.
         */
        String[] sentFiles = this.fm.scanDir(
                this.plInbox,
                new BatcherFileFilter(".sent"));
        // Local acks in all four states are gathered, so a .sent file whose ack has already been
        // processed still counts as answered.
        String[] ackFiles = this.fm.scanDir(
                this.plInbox,
                new BatcherFileFilter(new String[]{".ack", ".ack_done", ".ack_resend", ".ack_nack"}));
        // A .sent file reverts to .zip only when its zip is absent from the remote inbox, no local
        // ack in any state matches, and no remote ack matches; matching uses indexOf, so any entry
        // that contains the name, such as one with a path prefix, counts as found.
        if (sentFiles != null && sentFiles.length > 0) {
            for (int i = 0; i < sentFiles.length; i++) {
                String sourceFileName = sentFiles[i];
                String targetFileName = this.fm.replaceFileName(sourceFileName, "zip");
                String targetAckFileName = this.fm.replaceFileName(sourceFileName, "ack");
                boolean foundFlg = false;
                if (zipFtpFiles != null && zipFtpFiles.length > 0) {
                    for (int j = 0; j < zipFtpFiles.length; j++) {
                        if (((String) zipFtpFiles[j]).indexOf(targetFileName) >= 0) {
                            foundFlg = true;
                            break;
                        }
                    }
                }
                if (!foundFlg) {
                    if (ackFiles != null && ackFiles.length > 0) {
                        String targetInboxAckFileName = this.fm.replaceFileName(sourceFileName, "ack");
                        for (int k = 0; k < ackFiles.length; k++) {
                            if (ackFiles[k].indexOf(targetInboxAckFileName) >= 0) {
                                foundFlg = true;
                                break;
                            }
                        }
                    }
                }
                if (!foundFlg) {
                    if (ackFtpFiles != null && ackFtpFiles.length > 0) {
                        for (int k = 0; k < ackFtpFiles.length; k++) {
                            if (((String) ackFtpFiles[k]).indexOf(targetAckFileName) >= 0) {
                                foundFlg = true;
                                break;
                            }
                        }
                    }
                }
                if (!foundFlg) {
                    this.fm.renameFile(this.plInbox, sourceFileName, targetFileName);
                    Util_Logger.debug(this.logger, "Renamed " + sourceFileName + " back to " + targetFileName + " in " + this.plInbox);
                }
            }
        }

        /*
         * 4 upload local zip files to the NEM inbox, keeping its zip count within the low and high marks.
         */
        // zip files
        String[] zipFiles = this.fm.scanDir(
                this.plInbox,
                new BatcherFileFilter(".zip"));
        // The local zip count is written before any upload, so it includes files this run is about
        // to send.
        if (zipFiles != null) {
            this.hds.setPliZipFileCount(zipFiles.length);
        }

        // if zip files exists.
        if (zipFiles != null && zipFiles.length > 0) {

            // Uploads start only when the remote inbox holds at most the low mark, and then fill
            // it up to the high mark; for example, low 5, high 20, 3 remote zips and 10 local zips
            // give carryOut 17, which is cut to 10.
            int zipCount = zipFtpFiles.length;
            if (zipCount <= Constants.getConstant().getInboxLowMark()) {

                int carryOut = Constants.getConstant().getInboxHighMark() - zipCount;

                if (zipFiles.length < carryOut) {
                    carryOut = zipFiles.length;
                }
                Util_Logger.debug(this.logger, carryOut + " ZIP files will be uploaded");

                // count grows only for files that are not held back, so held files do not use up
                // the carryOut budget; the loop can still end with fewer uploads when the local
                // list runs out.
                for (int i = 0, count = 0; i < zipFiles.length; i++) {

                    if (count >= carryOut) {
                        break;
                    }

                    // current file in the list
                    String sourceFileName = zipFiles[i];

                    // Skip a zip file that is held back by a stop file
                    if (this.checkB2B(sourceFileName)) {
                        continue;
                    }

                    count++;

                    //change file name to sending
                    String targetFileName = this.fm.replaceFileName(sourceFileName, "sending");
                    // The rename to .sending marks the file as in flight; if it fails, the file
                    // stays .zip and is not uploaded, but it still counts toward carryOut.
                    boolean isSuspendingSucc = this.fm.renameFile(this.plInbox, sourceFileName, targetFileName);

                    // upload only if the local rename succeeded
                    if (isSuspendingSucc) {

                        // The file is stored under a .tmp name and renamed to .zip only after
                        // storeFile returns true, so the remote .zip name appears only for a
                        // completed transfer.
                        String remoteTempFile = this.pnInbox + "/" + this.fm.replaceFileName(sourceFileName, "tmp");
                        String remoteFile = this.pnInbox + "/" + this.fm.replaceFileName(sourceFileName, "zip");
                        File t = new File(this.plInbox + "/" + targetFileName);
                        boolean uploadSucc = false;
                        // upload file in binary mode.
                        if (this.processer.setFileType(Constants.BINARY_FILE_TYPE)
                                && this.processer.storeFile(remoteTempFile, t)) {
                            if (this.processer.rename(remoteTempFile, remoteFile)) {
                                uploadSucc = true;
                            }
                        }

                        // upload result, if fail, change back to zip, if success, change to sent.
                        if (uploadSucc) {
                            String sentFileName = this.fm.replaceFileName(sourceFileName, "sent");
                            this.fm.renameFile(this.plInbox, targetFileName, sentFileName);
                            Util_Logger.debug(this.logger, "Upload " + this.plInbox + "/" + sourceFileName + " successfully");
                            this.zipsSent++;

                        } else {

                            this.fm.renameFile(this.plInbox, targetFileName, sourceFileName);
                            Util_Logger.debug(this.logger, "Upload " + this.plInbox + "/" + sourceFileName + " failed");

                        }

                    }

                    // The wait follows every counted file, whether or not the rename or upload
                    // succeeded; held-back files skip it through continue, and an interrupted
                    // sleep is ignored.
                    Util_Logger.debug(this.logger, "Waiting for " + Constants.getConstant().getFileWaitTime());
                    try {

                        Thread.sleep(Constants.getConstant().getFileWaitTime());

                    } catch (Exception e) {
                    }

                }
                // carryOut is the planned number, not zipsSent, so some of these may have failed
                // or been skipped.
                Util_Logger.debug(this.logger, carryOut + " ZIP files may have been uploaded");
            }
        }

        /*
         * ack files in inbox
         */
        String[] inboxAckFiles = this.fm.scanDir(
                this.plInbox,
                new BatcherFileFilter(
                        new String[]{
                            ".ack",
                            ".ack_done",
                            ".ack_resend",
                            ".ack_nack"
                        }));

        /*
         * 5 ack files in ftp, download new ack files from DRANEDEX and remove the matching zip files from NEM server.
         */
        if (ackFtpFiles != null && ackFtpFiles.length > 0) {

            // Downloads follow uploads in the same run, so a remote ack listed in step 2 can refer
            // to a zip sent in an earlier run.
            Util_Logger.debug(this.logger, ackFtpFiles.length + " ACK files may be processed");

            // only ack files not yet in the local inbox are downloaded
            for (int i = 0; i < ackFtpFiles.length; i++) {
                boolean isDownloadSuccess = false;
                String ackFtpFileName = (String) ackFtpFiles[i];
                boolean foundFlg = false;
                // An ack already present locally in any state is skipped, so each remote ack is
                // downloaded only once while its local copy stays in the inbox.
                if (inboxAckFiles != null && inboxAckFiles.length > 0) {
                    for (int j = 0; j < inboxAckFiles.length; j++) {
                        if (inboxAckFiles[j].indexOf(ackFtpFileName) >= 0) {
                            foundFlg = true;
                            break;
                        }
                    }
                }
                if (!foundFlg) {
                    Util_Logger.debug(this.logger, "Start FTP process " + ackFtpFileName);
                    String targetFile = this.plInbox + "/" + ackFtpFileName;
                    File t = new File(targetFile);
                    // Acks are transferred in ASCII mode and zips in binary; if setting the type
                    // fails, nothing is downloaded and the ack is tried again in a later run.
                    if (this.processer.setFileType(Constants.ASCII_FILE_TYPE)) {
                        // download ack file
                        isDownloadSuccess = this.processer.retrieveFile(this.pnOutbox + "/" + ackFtpFileName, t);
                        if (isDownloadSuccess) {
                            Util_Logger.debug(this.logger, "Download " + this.pnOutbox + "/" + ackFtpFileName + " successfully");

                            // The remote zip with the ack's base name is deleted only after a
                            // successful download; if the delete fails, the local copy is removed,
                            // so the next run downloads the ack again and retries the delete.
                            String removeZipFileName = this.pnInbox + "/" + this.fm.replaceFileName(ackFtpFileName, "zip");
                            boolean isRemoveSuccess = this.processer.deleteFile(removeZipFileName);
                            if (isRemoveSuccess) {
                                Util_Logger.debug(this.logger, "Delete " + removeZipFileName + " successfully");
                                this.zipsDeleted++;
                            } else {
                                this.fm.deleteFile(targetFile);
                            }
                        } else {
                            // Removing the local target after a failed download stops the skip
                            // check above from treating a partial file as received.
                            this.fm.deleteFile(targetFile);
                            Util_Logger.debug(this.logger, "Download " + this.pnOutbox + "/" + ackFtpFileName + " failed, removed");
                        }
                    }
                    Util_Logger.debug(this.logger, "Finish FTP process " + ackFtpFileName);
                }
            }
            Util_Logger.debug(this.logger, ackFtpFiles.length + " ACK files have been processed");
        }

        /*
         * 6 ack files in inbox, validate ack files and rename each validated ack file & its sent file by the outcome
         */
        String[] validateFiles = this.fm.scanDir(this.plInbox, new BatcherFileFilter(".ack"));
        if (validateFiles != null && validateFiles.length > 0) {
            for (int i = 0; i < validateFiles.length; i++) {
                String ackFileName = validateFiles[i];
                // The .sent name is derived from the ack name by the same replaceFileName rule
                // used when the file was marked sent.
                String sentFileName = this.fm.replaceFileName(ackFileName, "sent");
                Util_Logger.debug(this.logger, "Start to validate " + ackFileName);

                // validate and determine outcome of ack file check and set the internal filenames correctly
                String validationResult = afp.validateAckFile(this.plInbox + "/" + ackFileName);
                // A result that matches neither constant, including null, falls through to the
                // resend branch.
                if (Constants.POSITIVE_ACK.equals(validationResult)) {
                    String sentDoneFileName = this.fm.replaceFileName(ackFileName, "done");
                    this.fm.renameFile(this.plInbox, sentFileName, sentDoneFileName);
                    String ackDoneFileName = this.fm.replaceFileName(ackFileName, "ack_done");
                    this.fm.renameFile(this.plInbox, ackFileName, ackDoneFileName);

                    String resendFileName = this.fm.replaceFileName(ackFileName, "resend");
                    // Only a positive ack removes this file's .resend entry from the
                    // ResendTryController for this instance name.
                    ResendTryController.getInstance(Constants.getConstant().getInstanceName()).deleteEntry(resendFileName);
                } else if (Constants.NEGATIVE_ACK.equals(validationResult)) {
                    String sentNackFileName = this.fm.replaceFileName(ackFileName, "nack");
                    this.fm.renameFile(this.plInbox, sentFileName, sentNackFileName);
                    String ackNackFileName = this.fm.replaceFileName(ackFileName, "ack_nack");
                    this.fm.renameFile(this.plInbox, ackFileName, ackNackFileName);
                } else {
                    String sentResendFileName = this.fm.replaceFileName(ackFileName, "resend");
                    this.fm.renameFile(this.plInbox, sentFileName, sentResendFileName);
                    String ackResendFileName = this.fm.replaceFileName(ackFileName, "ack_resend");
                    this.fm.renameFile(this.plInbox, ackFileName, ackResendFileName);
                }
                Util_Logger.debug(this.logger, "Finish validate " + ackFileName);
            }
        }

        /*
         * 7 processed ack files in inbox, once NEM server no longer lists them, archive done & nack files and delete resend files.
         */
        String[] acks = this.fm.scanDir(this.plInbox, new BatcherFileFilter(new String[]{".ack_done", ".ack_resend", ".ack_nack"}));
        // The count covers processed acks still held locally, taken before any of them is archived
        // or deleted in this pass.
        if (acks != null) {
            this.hds.setPliAckFileCount(acks.length);
        }
        // A processed ack is finished only once the remote outbox no longer lists it; done and
        // nack acks go to copyLocalFile with the done or nack subfolder, and resend acks are
        // deleted.
        if (acks != null && acks.length > 0) {

            for (int i = 0; i < acks.length; i++) {
                boolean foundFlg = false;
                String ackFileName = acks[i];
                // ackFtpFiles is iterated without a separate check here, unlike the earlier loops
                // over the same listing.
                for (int j = 0; j < ackFtpFiles.length; j++) {
                    if (this.fm.fileNameCompare(ackFtpFiles[j].toString(), ackFileName)) {
                        foundFlg = true;
                        break;
                    }
                }
                if (!foundFlg) {
                    if (ackFileName.endsWith(".ack_done")) {
                        this.fm.copyLocalFile(this.plInbox, this.plInbox + "/done", ackFileName);
                    } else if (ackFileName.endsWith(".ack_nack")) {
                        this.fm.copyLocalFile(this.plInbox, this.plInbox + "/nack", ackFileName);
                    } else if (ackFileName.endsWith(".ack_resend")) {
                        this.fm.deleteFile(this.plInbox + "/" + ackFileName);
                    }
                    Util_Logger.debug(this.logger, "Ack file cleared by DRANEDEX " + ackFileName);
                }
            }
        }
    }

    /**
     * Returns true to hold a zip back. Only names that start with a configured B2B prefix are
     * checked, and the first matching prefix decides because every branch under it returns. Such a
     * file is held when the stopbox listing cannot be read, or when it contains a name that starts
     * with the recipient name plus "_" (ignoring case); for example, recipient ABC is stopped by
     * abc_x. A file that cannot be unzipped or fails schema validation returns false and is not
     * held by this check.
     */
    private boolean checkB2B(String fileName) {
        if (Constants.getConstant().getB2BFileTypes().size() > 0) {
            for (int i = 0; i < Constants.getConstant().getB2BFileTypes().size(); i++) {
                if (fileName.startsWith(Constants.getConstant().getB2BFileTypes().elementAt(i))) {
                    ZipFileInfo info = zfv.validate(this.plInbox, fileName);
                    if (!info.isProcessSuccess()) {
                        Util_Logger.warning(this.logger, "Unable to unzip send file " + fileName);
                        return false;
                    } else {
                        if (!info.isValid()) {
                            Util_Logger.warning(this.logger, "Non schema valid send file " + fileName);
                            return false;
                        } else {
                            // The stopbox is listed again for each B2B file checked, so one upload
                            // loop may list it several times.
                            String[] stopFileNames = this.processer.listNames(Constants.getConstant().getPNStopboxDir());
                            if (stopFileNames == null) {
                                Util_Logger.warning(this.logger, "Stopbox can not get list of files " + fileName);
                                return true;
                            } else {
                                for (int s = 0; s < stopFileNames.length; s++) {
                                    // Only the part after the last slash is compared, so entries
                                    // with or without a directory prefix both match; with no
                                    // slash, lastIndexOf gives -1 and substring(0) keeps the whole
                                    // name.
                                    int slashIdx = stopFileNames[s].lastIndexOf("/");
                                    if (stopFileNames[s].substring(slashIdx + 1).toUpperCase().startsWith((info.getToName() + "_").toUpperCase())) {
                                        Util_Logger.debug(this.logger, "Stopfile for " + info.getToName() + " not sending " + fileName);
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
}

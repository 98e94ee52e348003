package com.dranedex.participantbatcher.process;

import com.dranedex.participantbatcher.util.Constants;
import com.dranedex.participantbatcher.util.Util_Logger;

import org.apache.log4j.Logger;

/**
 * scans a separate directory for 'resend' files, renames the 'resend' files to 'zip'
 * extension again, checks how many times the file has been retried (tracked
 * by filename), copies them to the inbox so that they will get to the PN again,
 * and copies the resend file to the timeout directory once the retries are used up.
 * this is a failed sending of that zip file!
 */

public class ResendProcess extends PbThread {

    private String instanceName = "";
    private long zipsSent = 0;

    private static Logger logger = Logger.getLogger(ResendProcess.class);

    public ResendProcess() {
        instanceName = Constants.getConstant().getInstanceName();
    }

    /**
     * Loops until stopped. Each pass handles every .resend file in the resend directory, then
     * sleeps for the resend wait time, or for the exception wait time if the pass threw.
     */
    @Override
    public void run() {

        String resendFiles[], resendFile, zipFile;
        FileManager fm = null;
        int tryNo = 0;
        long sleepTime = 0;

        while (!getStop()) {

            // Reset on every pass, so the longer exception wait applies only to the sleep right
            // after the failure.
            sleepTime = Constants.getConstant().getResendWaitTime();
            zipsSent = 0;

            try {

                Util_Logger.debug(logger, "Resend Process Started");
                fm = new FileManager();

                String plInbox = Constants.getConstant().getPLInboxDir();
                String resendDir = plInbox + "/resend";
                String timeoutDir = plInbox + "/timeout";

                // get all resend files
                resendFiles = fm.scanDir(resendDir, new BatcherFileFilter(".resend"));

                if ((resendFiles != null) && (resendFiles.length > 0)) {

                    Util_Logger.debug(logger, "" + resendFiles.length + " files will be processed for resend");

                    for (int i = 0; i < resendFiles.length; i++) {

                        resendFile = resendFiles[i];

                        // check stop
                        if (getStop()) {
                            // Stop is checked between files so a long list does not delay
                            // shutdown.
                            break;
                        }

                        Util_Logger.debug(logger, "Start to process file " + resendFile);

                        // The try count is keyed on the .resend name. SendProcess clears the same
                        // key on a positive ack.
                        tryNo = ResendTryController.getInstance(instanceName).getTryNumber(resendFile);

                        // A file at or above the try limit is not sent again; its tracking entry
                        // is dropped once it is copied to timeout.
                        if (tryNo >= Constants.getConstant().getResendTryControlNo()) {

                            // copy the file to the timeout directory
                            fm.copyLocalFile(resendDir, timeoutDir, resendFile);
                            Util_Logger.debug(logger, "Copied file " + resendFile + " to timeout sub-directory");

                            // delete corresponding entry if exists
                            ResendTryController.getInstance(instanceName).deleteEntry(resendFile);

                        } else {

                            // give it a zip extension again
                            zipFile = fm.replaceFileName(resendFile, "zip");

                            // rename in resend directory
                            fm.renameFile(resendDir, resendFile, zipFile);

                            // update the 'try' count
                            ResendTryController.getInstance(instanceName).updateTryNumber(resendFile, ++tryNo);

                            // copy the file to our inboxdir
                            fm.copyLocalFile(resendDir, plInbox, zipFile);
                            Util_Logger.debug(logger, "Copied file " + zipFile + " to " + plInbox);

                            zipsSent++;

                            Util_Logger.debug(logger, "Finish processing file " + resendFile);

                        }// if(tryNo>=resendTryControlNo) ...

                    }// for(int i=0;i<resendFiles.length;i++)

                    Util_Logger.debug(logger, "" + resendFiles.length + " files have been processed for resend");

                } else {
                    Util_Logger.debug(logger, "No file will be processed for resend");
                }

                if (zipsSent > 0) {
                    Util_Logger.info(logger, "End Resend " + zipsSent + " zips re sent");
                } else {
                    Util_Logger.debug(logger, "End Resend " + zipsSent + " zips re sent");
                }

            } catch (Exception e) {
                // Any failure in the pass switches to the exception wait time; the loop itself
                // keeps running.
                sleepTime = Constants.getConstant().getExceptWaitTime();
                Util_Logger.warning(logger, "Error occured when running resend process", e);
            }

            // partSleep to check stop quicker;
            partSleep(sleepTime);

        }// while
    }
}

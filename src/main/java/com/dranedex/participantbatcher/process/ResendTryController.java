/*
 * Records how many times each resend file has been retried, in a properties file named after the
 * instance under the configured control directory. The single shared instance loads that file once
 * when built, and every change made through updateTryNumber or deleteEntry rewrites the whole
 * file. ResendProcess reads a file's count, then either raises it or drops the entry once it
 * reaches the configured limit.
 */
package com.dranedex.participantbatcher.process;

import com.dranedex.participantbatcher.util.Constants;
import com.dranedex.participantbatcher.util.Util_Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ResendTryController {

    /**
     * Only one instance exists, so the instanceName given to getInstance takes effect on the first
     * call only.
     */
    private static ResendTryController theInstance = null;
    private String controlFileName = "";
    /**
     * Maps each resend file name to its try count, stored as a decimal string.
     */
    private Properties controller = null;
    private static Logger logger = Logger.getLogger(ResendTryController.class);

    private ResendTryController(String instanceName) {

        controlFileName = Constants.getConstant().getResendTryControlFileDir() +
                          "/" +
                            instanceName +
                          ".control";

        populateInstance();

    }

    public static ResendTryController getInstance(String instanceName) {
        if (theInstance == null) theInstance = new ResendTryController(instanceName);
        return theInstance;
    }

    public int getTryNumber(String filename) {

        int rv = 0;
        // A name with no entry returns 0, so a file that was never retried starts counting from
        // zero.
        if (controller.containsKey(filename)) {
            String s = (String)controller.get(filename);

            try { // avoid a null
                rv = Integer.parseInt(s);
            } catch (Exception e) {
                // A count that cannot be parsed returns the limit itself, so ResendProcess treats
                // the file as used up and copies it to the timeout directory.
                rv = Constants.getConstant().getResendTryControlNo();
            }
        }

        return rv;
    }

    public void updateTryNumber(String filename, int tryNumber) {

        String s = Integer.toString(tryNumber);

        if (controller.containsKey(filename)) {
            controller.remove(filename);
        }

        controller.put(filename, s);
        storeInstance();
    }

    public void deleteEntry(String filename) {

        if (controller.containsKey(filename)) {
            controller.remove(filename);
            storeInstance();
        }
    }

    private void populateInstance() {

        FileInputStream fInputStream = null;
        controller = new Properties();

        try {

            File file = new File(controlFileName);
            // A missing file leaves the map empty, and load errors are only logged, so every count
            // then reads as 0.
            if (file.exists()) {

                fInputStream = new FileInputStream(file);

                try {
                    controller.load(fInputStream);
                } finally {
                    fInputStream.close();
                }
            }
        } catch (Exception e) {
                Util_Logger.warning(logger,
                                    "Can not load data from resend try control file",
                                    e);
        }
    }

    private void storeInstance() {

        FileOutputStream fOutputStream = null;
        try {

           File file = new File(controlFileName);
           
           // if doesn't exist, then create.
           if (!file.exists()) {

               if (!file.createNewFile())
                   throw new Exception("Create of retry control file failed " + controlFileName);
           }
           
           // update data.
           fOutputStream = new FileOutputStream(file);

           try {
               // Writes the full map over the file's earlier content; failures are only logged, so
               // counts held in memory can differ from the file.
               controller.store(fOutputStream,"");
           } finally {
               fOutputStream.close();
           }

        } catch (Exception e) {
            Util_Logger.warning(logger,
                                "Can not store data into resend try control file",
                                e);
        }
    }

}

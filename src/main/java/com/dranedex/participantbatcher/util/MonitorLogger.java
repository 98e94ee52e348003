package com.dranedex.participantbatcher.util;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Writes a monitor file signalling that the instance application is alive.
 * 
 */
public class MonitorLogger {
    /**
     * Overwrites the monitor file with a time stamped alive message.
     * 
     * @param monitorFilePath - the monitor file
     */
    public static void log(File monitorFilePath) {

        String message = "";
        String dateStr = "";

        // get the current time. Format is yyyy-MM-dd HH:mm:ss
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date currentTime = Calendar.getInstance().getTime();
        dateStr = formatter.format(currentTime);
        message = dateStr + " -- All threads are alive\n";

        try {
            // exists() short-circuits, so an existing file is reused; createNewFile runs only when
            // it is missing, and a false result reaches the throw below.
            if (monitorFilePath.exists() || monitorFilePath.createNewFile()) { // If
                                                                               // file
                                                                               // exists
                                                                               // or
                                                                               // created
                                                                               // successfully

                FileWriter writer = new FileWriter(monitorFilePath.getAbsolutePath(), false);
                // The writer opens with append false, so each call replaces the file with one line
                // instead of growing it.
                writer.write(message.toCharArray());
                writer.flush(); // forces it to finish the write
                writer.close();
            } else {
                // The handler below catches and discards this, so a failed creation leaves no
                // trace for the caller.
                throw new Exception("Creation of monitor log file failed " + monitorFilePath.getName());
            }
        } catch (Exception e) {
            // not a fatal error, so it is ignored and the application goes on
        }
    }
}

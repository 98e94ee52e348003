package com.dranedex.participantbatcher.process;

import com.dranedex.participantbatcher.util.CleanFileFilter;
import com.dranedex.participantbatcher.util.Constants;
import com.dranedex.participantbatcher.util.CustomClean;
import com.dranedex.participantbatcher.util.Util_Logger;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Clean up files "steps" thread
 */
public class CleanupProcess extends PbThread {
  private static Logger logger = Logger.getLogger(CleanupProcess.class);

  /**
   * Entry point - main run loop will loop until stop is requested.
   * On each iteration steps are executed in the following order :-
   *  - copyInboxDones()
   *  - copyInboxNacks()
   *  - copyInboxResends()
   *  - copyOutboxNacks()
   *  - copyOutboxZips()
   *  - moveFiles() for each custom clean
   * Each step runs independently, and increments a counter each time a file
   * is moved.
   */
  @Override
  public void run() {
    while(!this.getStop()) {
      // loop through the steps
      long sleepTime = Constants.getConstant().getCleanWaitTime();
      try {
        Util_Logger.debug(logger, "Clean up process started");
        long countTotalFiles = 0; // track total changes

        countTotalFiles += this.copyInboxDones();
        countTotalFiles += this.copyInboxNacks();
        countTotalFiles += this.copyInboxResends();
        // Stop is checked between the inbox and outbox steps and before each custom clean. A step
        // that has started always finishes.
        if (this.getStop()) return;

        countTotalFiles += this.copyOutboxNacks();
        countTotalFiles += this.copyOutboxZips();

        long countTotalCustomFiles = 0;
        Vector<CustomClean> customCleans = Constants.getConstant().getCustomClean();
        for(int i=0; i < customCleans.size() && !this.getStop(); i++) {
          countTotalCustomFiles += this.moveFiles(customCleans.elementAt(i));
        }
        if (countTotalFiles + countTotalCustomFiles > 0) {
          Util_Logger.info(logger, "End Clean "+countTotalFiles+" local files moved, " + countTotalCustomFiles+" remote moved");
        } else {
          Util_Logger.debug(logger, "End Clean 0 local files moved, 0 remote moved");
        }
      }
      catch(Exception ex) {
        Util_Logger.warning(logger, "Error occured when running clean up process", ex);
      }
      this.partSleep(sleepTime);
    }
  }

  /**
   * Copy dones
   * - Copy all .done files from the local inbox directory to the /done
   *   directory
   * - Rename .done files in /done to .zip
   * - Rename .ack_done files in /done to .ack
   * - Return the number of files copied.
   * @return long
   */
  private long copyInboxDones() {
    long countDones = 0;
    String sourceDir = Constants.getConstant().getPLInboxDir();
    String targetDir = sourceDir + "/done";

    // Copy dones from local inbox to done
    BatcherFileFilter bff = new BatcherFileFilter(".done");
    // The ".done" filter also applies the configured type patterns, so only files matching a type
    // are moved.
    countDones += this.cleanupFiles(sourceDir, targetDir,bff);

    // Now rename .done to .zip files in /done
    this.renameFiles(targetDir,"zip",bff);
    // Example: "x.done" becomes "x.zip" and "x.ack_done" becomes "x.ack". The rename covers
    // everything in done, including files left there by earlier passes.
    this.renameFiles(targetDir,"ack",new BatcherFileFilter(new String[]{".ack_done"}));

    return countDones;
  }

  /**
   * Does the same as copyInboxDones for nacks
   * @return long
   */
  private long copyInboxNacks() {
    long countInboxNacks = 0;
    String sourceDir = Constants.getConstant().getPLInboxDir();
    String targetDir = sourceDir + "/nack";

    // Copy nacks from local inbox to nack
    BatcherFileFilter bff = new BatcherFileFilter(".nack");
    countInboxNacks += this.cleanupFiles(sourceDir, targetDir,bff);
    // Same pattern as the dones: "x.nack" becomes "x.zip" and "x.ack_nack" becomes "x.ack".
    this.renameFiles(targetDir,"zip",bff);
    this.renameFiles(targetDir,"ack",new BatcherFileFilter(new String[]{".ack_nack"}));
    return countInboxNacks;
  }

  /**
   * Copy all resends from the local inbox to the /resend directory
   * @return long
   */
  private long copyInboxResends() {
    String sourceDir = Constants.getConstant().getPLInboxDir();
    String targetDir = sourceDir + "/resend";
    BatcherFileFilter bff = new BatcherFileFilter(".resend");
    // Resends are moved but keep their extension.
    return this.cleanupFiles(sourceDir, targetDir,bff);
  }

  /**
   * Copy all nacks from local outbox to the /nack directory
   * and rename them to .zip.
   * @return long
   */
  private long copyOutboxNacks() {
    String sourceDir = Constants.getConstant().getPLOutboxDir();
    String targetDir = sourceDir + "/nack";
    BatcherFileFilter bff = new BatcherFileFilter(".nack");
    long countOutboxNacks = this.cleanupFiles(sourceDir, targetDir,bff);
    // Outbox nacks get only the zip rename; there is no ack rename as there is for the inbox.
    this.renameFiles(targetDir,"zip",bff);
    return countOutboxNacks;
  }

  /**
   * Copy any zip files in the main local outbox to the /zip directory
   * @return long
   */
  private long copyOutboxZips() {
    long countOutboxZips = 0;
    String sourceDir = Constants.getConstant().getPLOutboxDir();
    String targetDir = sourceDir + "/zip";
    BatcherFileFilter bff = new BatcherFileFilter(".zip");
    countOutboxZips += this.cleanupFiles(sourceDir, targetDir, bff);
    return countOutboxZips;
  }

 /**
  * Move all files matching the filter from the source to the target directory.
  * @param sourceDir String
  * @param targetDir String
  * @param fileFilter FilenameFilter
  * @return long
  */
 private long cleanupFiles(String sourceDir,
                              String targetDir,
                              FilenameFilter fileFilter) {
    long countTransfers = 0;
    FileManager fm = new FileManager();
    String[] sourceFiles = fm.scanDir(sourceDir,fileFilter);
    if (sourceFiles != null && sourceFiles.length > 0) {
      Util_Logger.debug(logger, "Cleanup. "+sourceFiles.length + " files will be copied From "+sourceDir+" To "+targetDir+" Filter "+fileFilter.toString());
      for(int x=0; x < sourceFiles.length; x++) {
        String filename = sourceFiles[x];
        // copyLocalFile moves the file by renaming it. The count includes only files whose move
        // succeeded.
        if (fm.copyLocalFile(sourceDir, targetDir, filename)) {
          String message = "Cleanup. Copy file "+filename+" from "+sourceDir+" to "+targetDir+" succeed";
          Util_Logger.debug(logger, message);
          countTransfers++;
        }
      }
    }
    return countTransfers;
  }

 /**
  * Returns the rename count, which the callers discard.
  */
 private long renameFiles(String targetDir, String fileType, FilenameFilter fileFilter) {
  long countTransfers = 0;
  FileManager fm = new FileManager();
  String[] sourceFiles = fm.scanDir(targetDir,fileFilter);
  if (sourceFiles != null && sourceFiles.length > 0) {
    Util_Logger.debug(logger, "Cleanup. "+sourceFiles.length + " files will be renamed In "+targetDir+" Ext "+fileType+" Filter "+fileFilter.toString());
    for(int x=0; x < sourceFiles.length; x++) {
      String filename = sourceFiles[x];
      // replaceFileName keeps everything up to the last dot, e.g. "a.b.nack" with "zip" gives
      // "a.b.zip".
      String newName = fm.replaceFileName(filename,fileType);
      if (fm.renameFile(targetDir,filename,newName)) {
        String message = "Cleanup. Rename file "+filename+" in "+targetDir+" succeed";
        Util_Logger.debug(logger, message);
        countTransfers++;
      }
    }
   }
   return countTransfers;
  }

  /**
   * Returns only the number of files moved. Aged deletions are logged, not counted.
   */
  private long moveFiles(CustomClean customClean) {
    int countAgedDeletes =0;
    long countFilesMoved = 0;
    String sourceDir = customClean.getFromDir();
    String targetDir = customClean.getToDir();
    // With a null filter the age pass considers every entry in the target directory, not just
    // files this clean moved there.
    FilenameFilter fileFilter = null;
    FileManager fm = new FileManager();
    long age = Constants.getConstant().getCleanAge();
    // A clean age of zero or less turns off aged deletion.
    if (age > 0){
      // Example: an age of 7 days gives 7 × 86,400,000 = 604,800,000 ms. The product is computed
      // as long because age is a long.
      long millisecsdiff = age * 24 * 60 * 60 * 1000; // subtract N days in milliseconds
      long daysAgo = System.currentTimeMillis() - millisecsdiff;
      String[] filesToClean = fm.scanDir(targetDir, fileFilter);
      if (filesToClean != null && filesToClean.length > 0) {
        for(int i=0; i < filesToClean.length; i++) {
          String filename = filesToClean[i];
          // see if the targetFile is older than the clean age
          if (new File(targetDir+"/"+filename).lastModified() < daysAgo) {
            if (fm.deleteFile(targetDir+"/"+filename)) {
              countAgedDeletes++;
            }
          }
        }
        if (countAgedDeletes > 0) {
          Util_Logger.info(logger, "Custom Cleanup removed "+ countAgedDeletes + " aged files from "+targetDir);
        }
      }
    }
    // Aged deletion runs before this move, so files moved in this pass are never removed in the
    // same pass.
    CleanFileFilter cff = new CleanFileFilter(customClean);
    String[] sourceFiles = fm.scanDir(sourceDir, cff);
    if (sourceFiles != null && sourceFiles.length > 0) {
      Util_Logger.debug(logger, "Custom Cleanup. "+sourceFiles.length + " files will be moved "+targetDir+" filter "+cff.toString());
      for(int x=0; x<sourceFiles.length; x++) {
        String fileName = sourceFiles[x];
        // The file keeps its name in the target directory. If a file of that name exists and
        // overwrite is off, the result depends on File.renameTo.
        if (fm.renameFile(sourceDir, fileName, targetDir, fileName)) {
          String message = "Cleanup. Move file "+fileName+" in "+targetDir+" succeeded";
          Util_Logger.debug(logger, message);
          countFilesMoved++;
        }
      }
    }   
    return countFilesMoved;
  }
}

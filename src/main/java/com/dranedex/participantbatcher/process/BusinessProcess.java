package com.dranedex.participantbatcher.process;

import com.dranedex.participantbatcher.ftp.ComException;
import com.dranedex.participantbatcher.ftp.ComProcess;
import com.dranedex.participantbatcher.ftp.ComProcessManager;
import com.dranedex.participantbatcher.util.Constants;
import com.dranedex.participantbatcher.util.HttpDataStore;
import com.dranedex.participantbatcher.util.Util_Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * Main business run loop, this loop will be executed periodically by a
 * run loop.  It will request send/receive/both based on
 * application properties.
 *
 * This class will first list the remote directories on the
 * communications processor - this will act as a source
 *
 */
public class BusinessProcess extends PbThread {
  /**
   * Volatile so that readers on other threads see the latest value set by this loop.
   */
  private volatile boolean connected = false;
  private static Logger logger = Logger.getLogger(BusinessProcess.class);
  private HttpDataStore hds;
  private boolean order = true; // receive/send order, changes each time through the loop
  private int workCounter; // counts work done

  public BusinessProcess() {
    this.hds = HttpDataStore.getHttpDataStore();
    workCounter = 0;
  }

  /**
   * Loop until stop is requested
   * - If the remote directories could be listed, run either send or
   *   receive based on properties, or both, in which case a flag is set
   *   to reverse the order each time through the loop.
   * - On failure, mark as disconnected and wait the exception wait time.
   */
  @Override
  public void run() {
    while (!this.getStop()) {
      // Default sleep time
      long sleepTime = Constants.getConstant().getProcessWaitTime();
      ComProcess comObj = null;
      try {
        Util_Logger.debug(logger, "Main Business Process Started");
        ComProcessManager comProcessObj = ComProcessManager.getInstance();
        comObj = comProcessObj.getMainProcess();
        long startTime = System.currentTimeMillis();
        // Both directories are listed once per pass, and every send or receive step in the pass
        // works on this same snapshot.
        String[] pniRemoteFiles = comObj.listNames(Constants.getConstant().getPNInboxDir());
        String[] pnoRemoteFiles = comObj.listNames(Constants.getConstant().getPNOutboxDir());
        long execTime = System.currentTimeMillis() - startTime;
        Util_Logger.debug(logger, "Main Business Process directory scan, " + execTime + " msec");
        // The lists are published before the null check, so a failed listing is also stored as
        // null.
        this.hds.setPniFileList(pniRemoteFiles);
        this.hds.setPnoFileList(pnoRemoteFiles);
        // A null listing counts as a lost connection. The pass still sleeps the normal wait, not
        // the exception wait.
        if (pniRemoteFiles == null ||
            pnoRemoteFiles == null) {
          Util_Logger.warning(logger, "Main Business Process failed, null return from comunication processor");
          this.setConnected(false);
          this.hds.setZipsSent(0);
          this.hds.setAcksRecieved(0);
          this.hds.setZipsRecieved(0);
          this.hds.setAcksSent(0);
        } else {
          this.setConnected(true);
          if (Constants.PROCESS_SEND.equalsIgnoreCase(Constants.getConstant().getProcessType())) {
            SendProcess sendObj = new SendProcess();
            workCounter += sendObj.process(comObj, pniRemoteFiles, pnoRemoteFiles);
          } else if (Constants.PROCESS_RECEIVE.equalsIgnoreCase(Constants.getConstant().getProcessType())) {
            ReceiveProcess receiveObj = new ReceiveProcess();
            workCounter += receiveObj.process(comObj, pniRemoteFiles, pnoRemoteFiles);
          } else {
            // In combined mode the order alternates each pass, so neither direction always runs
            // second.
            if (order) {
              order = !order; // change the order
              ReceiveProcess receiveObj = new ReceiveProcess();
              workCounter += receiveObj.process(comObj, pniRemoteFiles, pnoRemoteFiles);
              SendProcess sendObj = new SendProcess();
              workCounter += sendObj.process(comObj, pniRemoteFiles, pnoRemoteFiles);
            } else {
              order = !order;
              SendProcess sendObj = new SendProcess();
              workCounter += sendObj.process(comObj, pniRemoteFiles, pnoRemoteFiles);
              ReceiveProcess receiveObj = new ReceiveProcess();
              workCounter += receiveObj.process(comObj, pniRemoteFiles, pnoRemoteFiles);
           }
          }
          Util_Logger.debug(logger, "Main Business Process Finished");
          // Returns without sleeping when stop was requested while the work ran.
          if (this.getStop()) {
            return;
          }
        }
      }
      catch (Exception ex) {
        this.setConnected(false);
        this.hds.setZipsSent(0);
        this.hds.setAcksRecieved(0);
        this.hds.setZipsRecieved(0);
        this.hds.setAcksSent(0);
        // Only communication failures reset the manager's main process. Other errors keep it for
        // the next pass.
        if (ex instanceof ComException) {
          ComProcessManager comProcessObj = ComProcessManager.getInstance();
          comProcessObj.setMainProcessToNULL();
          ComException cz = (ComException) ex;
          Util_Logger.warning(logger, "Communication error occured when running main business process");
          Util_Logger.warning(logger, cz.getErrorMessage() + " e: " + cz.getOriginalException());          
        } else {
          Util_Logger.warning(logger, "Error occured when running main business process", ex);
        }
        // The exception wait applies to this pass only. The next pass starts again from the
        // process wait time.
        sleepTime = Constants.getConstant().getExceptWaitTime();
      }
      this.partSleep(sleepTime);
      // Checked once per pass. The counter restarts at zero once it passes Integer.MAX_VALUE - 2.
      if (workCounter > (Integer.MAX_VALUE-2)) {
        workCounter = 0; // rollover, unlikely
      }
    }
  }

  public boolean getConnected() {
    return this.connected;
  }

  /**
   * Set the connected flag
   * @param connected boolean
   */
  private void setConnected(boolean connected) {
    // print to console the change of status
    if (connected != this.connected) { // only print is status change
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      if (connected) System.out.println("" + sdf.format(Calendar.getInstance().getTime()) + " Instance "+Constants.getConstant().getInstanceName() + " Connected");
      else System.out.println("" + sdf.format(Calendar.getInstance().getTime()) + " Instance "+Constants.getConstant().getInstanceName() + " Disconnected");
    }
    // The field and the data store are updated on every call, even when the value has not changed.
    // Only the console line depends on a change.
    this.connected = connected;
    this.hds.setConnected(connected);
  }

  /**
   * get number times data has moved from one source to another.
   * note if there were multiple sources it shouldn't do a send/rec
   * and therefore will be less efficient.  Assume a one to one
   * between the batcher and PN, and keep this counter.
   * approximate as number of events is not clear cut.
   */
  public int getWorkCounter(){
	  return this.workCounter;
  }
}

package com.dranedex.participantbatcher;

import com.dranedex.participantbatcher.process.BusinessProcess;
import com.dranedex.participantbatcher.process.CleanupProcess;
import com.dranedex.participantbatcher.process.ResendProcess;
import com.dranedex.participantbatcher.util.ApplicationException;
import com.dranedex.participantbatcher.util.Constants;
import com.dranedex.participantbatcher.util.MonitorLogger;
import com.dranedex.participantbatcher.util.PropertiesReader;
import com.dranedex.participantbatcher.util.Util_Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.log4j.Logger;

public class InstanceBatcher {
  private static Logger logger = Logger.getLogger(InstanceBatcher.class);

  public static void main(String[] args) {
    InstanceBatcher instanceBatcher = new InstanceBatcher();
    String version = Constants.APPLICATION_VERSION;
    String instanceName = "";
    String participantID = "";

    if (args.length != 2) {
      System.out
          .println("Usage: java -classpath \"......\" com.dranedex.participantbatcher.InstanceBatcher instanceName ParticipantID");
      System.exit(1);
    } else {
      instanceName = args[0];
      participantID = args[1];
    }

    Constants constants = Constants.getConstant();
    try {
      // first load properties
      instanceBatcher.loadProperties(instanceName);

      // substitute the participant ID into the constants
      int updateCount = constants.updateConstants(participantID);
      Util_Logger.debug(logger, "Participant " + participantID + " substituted " + updateCount + " times");
      constants.debugConstants();

      Runtime runtime = Runtime.getRuntime();

      // start processes
      BusinessProcess process = new BusinessProcess();
      process.start();
      ResendProcess resend = new ResendProcess();
      if (!Constants.PROCESS_RECEIVE.equalsIgnoreCase(constants.getProcessType())) {
        resend.start();
      }
      CleanupProcess cleanup = new CleanupProcess();
      cleanup.start();

      SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      System.out.println("" + df.format(Calendar.getInstance().getTime()) + " Instance " + instanceName
          + " has started, version " + version);
      Util_Logger.info(logger, "Instance " + instanceName + "(" + participantID + ") has started, version " + version);

      boolean isAlive = true;
      // write log trace
      String monitorLogFileName = constants.getMonitorFileDir() + "/" + instanceName + "_monitor.log";
      File monitorLogFile = new File(monitorLogFileName);

      Thread.sleep(constants.getMonitorWaitTime());

      isAlive = ((Constants.PROCESS_RECEIVE.equalsIgnoreCase(constants.getProcessType())) ? (cleanup.isAlive() && process
          .isAlive()) : (cleanup.isAlive() && process.isAlive() && resend.isAlive()));
      if (isAlive && process.getConnected()) {
        Util_Logger.debug(
            logger,
            "Monitor thread -- all is ok. Free mem " + runtime.freeMemory() / 1024 / 1024 + " Max mem "
                + runtime.maxMemory() / 1024 / 1024 + " MB");
        MonitorLogger.log(monitorLogFile);
      } else if (isAlive) {
        Util_Logger.warning(logger, "Monitor thread -- no communication connection");
      } else {
        Util_Logger.warning(logger, "Monitor thread -- one or more thread(s) are not alive - restart");
      }

      if (!Constants.PROCESS_RECEIVE.equalsIgnoreCase(constants.getProcessType())) {
        cleanup.requestStop();
        process.requestStop();
        resend.requestStop();
      } else {
        cleanup.requestStop();
        process.requestStop();
      }

      // wait for the threads to stop, up to the stop file wait time
      int waited = 0;
      do {
        isAlive = false;
        if (!Constants.PROCESS_RECEIVE.equalsIgnoreCase(constants.getProcessType())){
          isAlive = (cleanup.isAlive() || process.isAlive() || resend.isAlive());
        }else {
          isAlive = (cleanup.isAlive() || process.isAlive());
        }
        Thread.sleep(10);
        waited += 10;
      } while ((isAlive) && (constants.getStopFileWaitTime() > waited));

      System.out.println("" + df.format(Calendar.getInstance().getTime()) + " Stopped instance ");
      if (isAlive) {
        Util_Logger.error(logger, "Some threads were terminated");
        System.exit(1);
      } else {
        Util_Logger.info(logger, "Stopped all threads correctly");
        System.exit(0);
      }
    } catch (Exception e) {
      if(e instanceof ApplicationException)
      {
        ApplicationException ae = (ApplicationException)e;
        System.out
                .println("Application error happened when running this program, Please check the log file");
        if(!ae.getLogID().isEmpty())
        {
          System.out.println("The error ID is: "+ae.getLogID());
        }
        System.out.println("The error is: "+ae.getErrorMessage());
      }
      else
      {
        System.out
        .println("Error happened when starting this application, Please try again.");
        System.out.println("If problem persist, Please inform technical support, and quote below.");
        System.out.println("Exception was " + e.getMessage());
        e.printStackTrace();
      }
    }
  }

  private void loadProperties(String instanceName) throws Exception {
    PropertiesReader.readProperties(instanceName);
  }
}

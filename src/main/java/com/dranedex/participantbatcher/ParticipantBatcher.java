/*
 * Runs a batcher instance until a stop file for it appears. After reading the instance's
 * properties it registers an HTTP shutdown hook, starts the business and cleanup threads, the
 * resend thread unless the process type is PROCESS_RECEIVE, and an HttpServer, then loops without
 * end. Each pass sleeps for the monitor wait time, checks thread liveness and the business
 * connection, writes the monitor file when all is well, and scans the stop directory for a
 * matching .stp file. When one is found it asks every component to stop, waits in one-second steps
 * up to the stop file wait time, deletes the stop file and exits with status 0.
 */
package com.dranedex.participantbatcher;

import com.dranedex.participantbatcher.process.BatcherFileFilter;
import com.dranedex.participantbatcher.process.BusinessProcess;
import com.dranedex.participantbatcher.process.CleanupProcess;
import com.dranedex.participantbatcher.process.FileManager;
import com.dranedex.participantbatcher.process.ResendProcess;
import com.dranedex.participantbatcher.util.ApplicationException;
import com.dranedex.participantbatcher.util.Constants;
import com.dranedex.participantbatcher.util.HttpServer;
import com.dranedex.participantbatcher.util.HttpShutdownHook;
import com.dranedex.participantbatcher.util.MonitorLogger;
import com.dranedex.participantbatcher.util.PropertiesReader;
import com.dranedex.participantbatcher.util.Util_Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ParticipantBatcher {

    private static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(ParticipantBatcher.class);

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // The instance exists only so the private loadProperties can be called from static main.
        ParticipantBatcher app = new ParticipantBatcher();
        
        String version = "v2.0.13";
        String instance_name = "";
        // --- Handle input args
        if (args.length != 1){
            System.out.println("Usage: java -classpath \"......\" com.dranedex.participantbatcher.ParticipantBatcher instanceName");
            System.exit(1);
        } else {
            instance_name = args[0];
        }
        
       
        try {
            app.loadProperties(instance_name);
            // Runs after loadProperties so the logged values are those read for this instance.
            Constants.getConstant().debugConstants();
            Runtime rt = Runtime.getRuntime();
            
            
            // Registered before any thread starts, so the hook is in place for every System.exit
            // call below and for an outside JVM shutdown.
            rt.addShutdownHook(new HttpShutdownHook());
            
            // start business process
            BusinessProcess businessProc = new BusinessProcess();
            businessProc.start();
            
            // start resend process
            ResendProcess resendProc = new ResendProcess();
            // resendProc is always constructed so later isAlive and requestStop calls have an
            // object, but it runs only outside receive mode.
            if(!(Constants.PROCESS_RECEIVE.equalsIgnoreCase(Constants.getConstant().getProcessType())))
                resendProc.start();

            // start cleanup process
            CleanupProcess cleanupProc = new CleanupProcess();
            cleanupProc.start();
            
            // The server is started last; its liveness is never checked in the loop, and the stop
            // wait below does not wait for it.
            HttpServer server = new HttpServer();
            server.start();
            
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            System.out.println(""+sdf.format(Calendar.getInstance().getTime())+" Instance "+instance_name+" has started, version " + version);
            Util_Logger.info(logger,"Instance "+instance_name+" has started, version " + version);
            
            // monitor thread file
            String monFilePath = Constants.getConstant().getMonitorFileDir() + "/" + instance_name
                    + "_monitor.log";
            // With a monitor directory "mon" and instance "A" this names "mon/A_monitor.log".
            File monitorFile = new File(monFilePath);
            
            
            // The loop has no break; it is left only through System.exit after a stop file is
            // found or through an exception reaching the catch block.
            while (true) {
                // pause
                Thread.sleep(Constants.getConstant().getMonitorWaitTime());

                // Check that all threads are still alive
                boolean restart=false;
                // In receive mode resendProc was never started and would report not alive, so it
                // is left out of the check.
                if(!(Constants.PROCESS_RECEIVE.equalsIgnoreCase(Constants.getConstant().getProcessType())))
                {
                    if (!cleanupProc.isAlive() || !businessProc.isAlive() || !resendProc.isAlive()){
                        restart=true;
                    }  
                } else{
                    if (!cleanupProc.isAlive() || !businessProc.isAlive()){
                        restart=true;
                    }
                }
                // Three outcomes: all alive and connected writes the monitor file, all alive but
                // not connected logs a warning, and a dead thread is logged as an error; nothing
                // is restarted here.
                if(!restart && businessProc.getConnected()){
                    Util_Logger.debug(logger,"Monitor thread -- all is ok. Free mem "+rt.freeMemory()/1024/1024+ 
                                        " Max mem "+rt.maxMemory()/1024/1024+" MB");
                    MonitorLogger.log(monitorFile);
                    
                } else if(!restart){
                    Util_Logger.warning(logger,"Monitor thread -- no communication connection");  
                } else {
                    Util_Logger.error(logger,"Monitor thread -- one or more thread(s) are not alive - restart");
                }
                
                //Check if there is a stop file
                FileManager fileManager = new FileManager();
                // The filter is built from ".stp" and the instance name followed by a dot, and the
                // stop directory is scanned once per monitor pass.
                String[] stopFile = fileManager.scanDir(Constants.getConstant().getStopFileDir(),
                        new BatcherFileFilter(".stp", instance_name + "."));
                
                // A null result and an empty array both mean no stop file; when several match,
                // only the first is printed.
                if(stopFile != null && stopFile.length > 0){
                    Util_Logger.warning(logger, "Stopping the processes");
                    System.out.println(""+sdf.format(Calendar.getInstance().getTime())+" Stop File Exists " + stopFile[0] + " Stopping instance "+instance_name);
                    
                    // The server is asked to stop in both modes; only the resend thread depends on
                    // the process type.
                    if(!(Constants.PROCESS_RECEIVE.equalsIgnoreCase(Constants.getConstant().getProcessType()))){
                        cleanupProc.requestStop();
                        businessProc.requestStop();
                        resendProc.requestStop();
                        server.requestStop();
                    } else {
                        cleanupProc.requestStop();
                        businessProc.requestStop();
                        server.requestStop();
                    }
                    
                    // Wait for thread(s) to exit, up to the stop file wait time
                    boolean threadsAlive = false;
                    int checkTime=0;
                    // Polls once a second until no thread is alive or checkTime reaches the stop
                    // file wait time; with a wait time of 5000 this makes at most five checks, and
                    // the do-while always sleeps at least once.
                    do{
                        threadsAlive = false;
                        if(!(Constants.PROCESS_RECEIVE.equalsIgnoreCase(Constants.getConstant().getProcessType()))){
                            if(cleanupProc.isAlive() || businessProc.isAlive() || resendProc.isAlive()){
                                threadsAlive=true;
                            }
                        } else{
                            if(cleanupProc.isAlive() || businessProc.isAlive()){
                                threadsAlive=true;
                            }
                        }
                        Thread.sleep(1000);
                        checkTime += 1000;
                    } while(threadsAlive && (Constants.getConstant().getStopFileWaitTime() > checkTime));
                    
                    // This message and the exit status 0 below are the same whether or not some
                    // thread was still alive when the wait ended.
                    Util_Logger.warning(logger, "Stopped all processes");
                    System.out.println(""+sdf.format(Calendar.getInstance().getTime())+" Stopped instance ");
                    
                    //remove the stop file 
                    
                    fileManager.deleteFile(Constants.getConstant().getStopFileDir()+"/"+instance_name+".stp");
                    // The shutdown hook registered at start runs as part of this exit.
                    System.exit(0);
                }
            }
            
        } catch (Exception e) {
            // An ApplicationException prints its log ID, if any, and its message, then exits with
            // status 1; other exceptions print their message and stack trace, and main then
            // returns without an exit call.
            if(e instanceof ApplicationException)
            {
                ApplicationException ae = (ApplicationException) e;
                System.out.println("Application error happened when running this program, Please check the log file" );
                // getLogID must not return null here, since isEmpty is called on it; an empty ID
                // is not printed.
                if(!ae.getLogID().isEmpty())
                    System.out.println("The error ID is: "+ ae.getLogID() );
                System.out.println("The error is: " + ae.getErrorMessage() );
                System.exit(1);
            } else {
                System.out.println("Error happened when starting this application, Please try again." );
                System.out.println("If problem persist, Please inform technical support, and quote below." );
                System.out.println("Exception was "+ e.getMessage());
                e.printStackTrace();
            
            }
            
        }
        
        
    }
   
        private void loadProperties(String instance_name)throws Exception{
        // Any exception from reading the properties passes straight through to the catch block in
        // main.
        PropertiesReader.readProperties(instance_name);
        
    }
}

/*
 * Runs one batcher instance for a single timed pass on behalf of one participant. It reads the
 * instance's properties, has Constants substitute the participant ID, and starts the business,
 * cleanup and, unless the process type is PROCESS_RECEIVE, resend threads. After one monitor wait
 * time it checks once whether they are alive and connected, then asks them all to stop and waits
 * for them. The receive-mode test is repeated at start, check, stop and wait, so those four places
 * must agree. The exit status is 1 for wrong arguments or threads that outlive the stop wait time,
 * and 0 for a clean stop.
 */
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

public class InstanceBatcher {

    private static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(InstanceBatcher.class);

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // The instance exists only so the private loadProperties can be called from static main.
        InstanceBatcher app = new InstanceBatcher();
        
        // Printed to the console and the log in the start messages.
        String version = "v2.0.13";
        String instance_name = "";
        String participantId = "";
        // --- Handle input args
        if (args.length != 2){
            System.out.println("Usage: java -classpath \"......\" com.dranedex.participantbatcher.InstanceBatcher instanceName ParticipantID");
            System.exit(1);
        } else {
            instance_name = args[0];
            participantId = args[1];
        }
        
        // Get Constant Instance
        Constants constant = Constants.getConstant();
        
       
        try {
            // Properties for the named instance are read before the participant substitution and
            // before any thread is started.
            app.loadProperties(instance_name);
            // The returned count is only logged, as the number of times the participant ID was
            // substituted.
            int count = constant.updateConstants(participantId);
            Util_Logger.debug(logger, "Participant " + participantId + " substituted " + count + " times");
            constant.debugConstants();
            // Used only for the free and max memory figures, in MB, in the healthy monitor
            // message.
            Runtime rt = Runtime.getRuntime();
            
            
            
            // start business process
            BusinessProcess businessProc = new BusinessProcess();
            businessProc.start();
            
            // start resend process
            ResendProcess resendProc = new ResendProcess();
            // resendProc is constructed in every mode so the later isAlive and requestStop calls
            // always have an object, but it is started only outside receive mode; equalsIgnoreCase
            // makes the test case-insensitive.
            if(!(Constants.PROCESS_RECEIVE.equalsIgnoreCase(constant.getProcessType()))){
                resendProc.start();
            }

            // start cleanup process
            CleanupProcess cleanupProc = new CleanupProcess();
            cleanupProc.start();
            
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            System.out.println(""+sdf.format(Calendar.getInstance().getTime())+" Instance "+instance_name+" has started, version " + version);
            Util_Logger.info(logger,"Instance "+instance_name+"("+participantId+") has started, version " + version);
            
            // monitor thread file
            String monFilePath = constant.getMonitorFileDir() + "/" + instance_name
                    + "_monitor.log";
            // Only names the path; MonitorLogger.log is called with it just on the healthy,
            // connected branch.
            File monitorFile = new File(monFilePath);
            
            
            // Let the threads run for the monitor wait time
            int checkTime = 0;
            // The threads get one monitor wait time to run; unlike ParticipantBatcher there is no
            // loop, so this single wait sets how long the instance works.
            Thread.sleep(constant.getMonitorWaitTime());

            // Check that all threads are still alive
            boolean restart=false;
            // In receive mode resendProc was never started and would report not alive, so that
            // mode checks only the cleanup and business threads.
            if(!(Constants.PROCESS_RECEIVE.equalsIgnoreCase(constant.getProcessType())))
            {
                if (!cleanupProc.isAlive() || !businessProc.isAlive() || !resendProc.isAlive()){
                    restart=true;
                }  
            } else{
                if (!cleanupProc.isAlive() || !businessProc.isAlive()){
                    restart=true;
                }
            }
            // Three outcomes: all alive and connected writes the monitor file, all alive but not
            // connected logs a warning, and a dead thread logs a warning; nothing is actually
            // restarted here.
            if(!restart && businessProc.getConnected()){
                Util_Logger.debug(logger,"Monitor thread -- all is ok. Free mem "+rt.freeMemory()/1024/1024+ 
                                    " Max mem "+rt.maxMemory()/1024/1024+" MB");
                MonitorLogger.log(monitorFile);
                
            } else if(!restart){
                Util_Logger.warning(logger,"Monitor thread -- no communication connection");  
            } else {
                Util_Logger.warning(logger,"Monitor thread -- one or more thread(s) are not alive - restart");
            }
            
            // stop threads
            if(!(Constants.PROCESS_RECEIVE.equalsIgnoreCase(constant.getProcessType()))){
                cleanupProc.requestStop();
                businessProc.requestStop();
                resendProc.requestStop();
            } else {
                cleanupProc.requestStop();
                businessProc.requestStop();
            }
            
            // Wait for thread(s) to exit, up to the stop file wait time
            boolean threadsAlive = false;
            checkTime=0;
            // Polls every 10 ms until no thread is alive or checkTime reaches the stop file wait
            // time; with a wait time of 5000 this makes at most 500 passes, and the do-while
            // always sleeps at least once.
            do{
                threadsAlive = false;
                if(!(Constants.PROCESS_RECEIVE.equalsIgnoreCase(constant.getProcessType()))){
                    if(cleanupProc.isAlive() || businessProc.isAlive() || resendProc.isAlive()){
                        threadsAlive=true;
                    }
                } else{
                    if(cleanupProc.isAlive() || businessProc.isAlive()){
                        threadsAlive=true;
                    }
                }
                Thread.sleep(10);
                checkTime += 10;
            } while(threadsAlive && (constant.getStopFileWaitTime() > checkTime));

            System.out.println(""+sdf.format(Calendar.getInstance().getTime())+" Stopped instance ");

            // If threads are still alive after the time out set return code to 1, else 0
            if(threadsAlive){
                Util_Logger.error(logger,"Some threads were terminated");
                System.exit(1);
            } else {
                Util_Logger.info(logger,"Stopped all threads correctly");
                System.exit(0);
            }
            
        } catch (Exception e) {
            // An ApplicationException prints its log ID, if any, and its message; any other
            // exception prints its message and stack trace. Neither path calls System.exit, so
            // main simply returns.
            if(e instanceof ApplicationException)
            {
                ApplicationException ae = (ApplicationException) e;
                System.out.println("Application error happened when running this program, Please check the log file" );
                // getLogID must not return null here, since isEmpty is called on it; an empty ID
                // is not printed.
                if(!ae.getLogID().isEmpty())
                    System.out.println("The error ID is: "+ ae.getLogID() );
                System.out.println("The error is: " + ae.getErrorMessage() );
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

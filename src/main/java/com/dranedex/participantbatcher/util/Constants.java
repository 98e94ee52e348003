package com.dranedex.participantbatcher.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Process-wide configuration holder, reached only through getConstant(). Instance fields start
 * with the defaults below and change only through the setters or updateConstants. Any String field
 * may contain %participant%, which updateConstants replaces.
 */
public class Constants {
  private static Logger logger = Logger.getLogger(Constants.class);
  /**
   * Cache of the holder's instance; null until getConstant() is first called. debugConstants
   * invokes getters on this field, not on "this".
   */
  private static Constants constant = null;
  /**
   * Nested holder so the instance is built lazily, on first use of getConstant().
   */
  private static class SingletonConstantsHolder
  {
    private static Constants instance = new Constants();
  }

  /**
   * Constants
   */
  public final static String BINARY_FILE_TYPE = "BINARY"; // representation of a binary file type returned from dir scan
  public final static String ASCII_FILE_TYPE = "ASCII"; // representation of an ascii file type returned from dir scan
  public final static String PROCESS_SEND = "Send"; // build packets
  public final static String PROCESS_RECEIVE = "Receive"; // return packets
  public final static String PROCESS_BOTH = "Both"; // send and return packets
  public final static String APPLICATION_VERSION = "v2.0.12"; // version
  public final static String POSITIVE_ACK = "Positive"; // positive acknowledgement
  public final static String NEGATIVE_ACK = "Negative"; // negative acknowledgement
  public final static String RESEND_ACK = "Resend"; // acknowledgement resend
  /* FTP Constants */
  private String ftpServerName = ""; // FTP server or the file share name
  private String userName = ""; // username
  private String password = ""; // password
  private String domain = ""; // domain (for netshare only; optional)
  private boolean ftpPassiveMode = true; // FTP passive mode
  private int lowFtpPort = 0; // Low port FTP
  private int highFtpPort = 0; // High port FTP
  private int bufferSize = 0; // Buffer size for FTP transfers

  public final static String COM_MODE_FTP = "FTP"; // com. mode = FTP
  public final static String COM_MODE_FTP_EDT = "FTPEDT"; // com mode = FTP EDT
  public final static String COM_MODE_SHARE = "Share"; // com. mode = Network Share
  public final static String COM_MODE_WEBDAV = "webDAV"; // com. mode = webDAV
  /**
   * One of the COM_MODE_* values above. The setter does not check what it is given.
   */
  private String comMode = COM_MODE_FTP; // communication mode

  /* Process Constants */
  private String processType = PROCESS_BOTH; // process type: build/send; receive or both

  /* File Constants */
  private Vector<String> fileTypes = new Vector<String>();
  private Vector<String> b2bFileTypes = new Vector<String>();
  private Vector<String> acceptTxTypes = new Vector<String>();
  private Vector<String> rejectTxTypes = new Vector<String>();
  private Vector<String> acceptSchemas = new Vector<String>();
  private Vector<String> rejectSchemas = new Vector<String>();
  private boolean validateSchema = true;

  /* Hotfolder Mode settings */
  private int inboxHighMark = 30; // inbox high mark
  private int inboxLowMark = 10; // inbox low mark
  private int outboxHighMark = 500; // outbox high mark
  private int outboxLowMark = 50; // outbox low mark

  /* Timing Constants */
  private int fileWaitTime = 0; // time to wait to scan input for new files
  private int processWaitTime = 30000; // default time to wait between the period check across the groups
  private int exceptWaitTime = 60000; // default time to wait till process exception yet again
  private int resendWaitTime = 300000; // default time to generate any acknowledgements not already sent or resend retries
  private int cleanWaitTime = 30000; // default time to wait to remove files in Sent
  private int monitorWaitTime = 30000; // default time to wait to monitor process
  private int timeout = 10000; // default time to wait for incoming/switched connections

  /* I/O Constants */
  private boolean fileOverwrite = false; // toggle file name changing to avoid overwrites
  /**
   * Measured in days, not milliseconds.
   */
  private int cleanAge = 0; // age in days for a file to be eligible for removal from the Sent directory
  private String pnInbox = ""; // build
  private String pnOutbox = ""; // send
  private String pnStopbox = ""; // stop box
  private String plInbox = ""; // receive
  private String plOutbox = ""; // send acks
  private String stopFileDir = ""; // dir to look for the stop file extension .stp
  /**
   * 35000 ms = 35 s.
   */
  private int stopFileWaitTime = 35000; // default time to wait for processes to stop after the stop file is found
  private String monitorFileDir = ""; // dir to log monitor trace so that it can be picked up by other devices
  private String resendTryControlFileDir = ""; // dir for .try file used to decrement the retry counter;
  // generally same as plinbox
  private int resendTryControlNo = 0; // retries for resend.try control file
  
  private String ackSchemaNamespace = ""; //ack schema namespace
  private String ackSchemaLocation = ""; // ack schema location
  private Vector<String> schemaCaches = new Vector<String>();//schema cache file names
  private Vector<CustomClean> customClean = new Vector<CustomClean>();
  private String instanceName = ""; // instance name

  /* For the emergency shutdown through http*/
  private int port = 0;

  /**
   * All the properties above can have ''%participant%'' string, it will be updated by InstanceBatcher
   */

  private Constants() {
  }

  /**
   * Returns the single shared instance. The holder class, and with it the instance, is created on
   * first call, and JVM class initialisation makes that happen exactly once. An unsynchronised
   * race on the cache field can only store that same reference.
   */
  public static Constants getConstant() {
    if (constant == null) {
    	constant=SingletonConstantsHolder.instance;
      
    }
    return constant;
  }

  /**
   * @param ftpServerName
   *          The address of the ftp server used for retrieval and storage
   */
  public void setFTPServerName(String ftpServerName) {
    this.ftpServerName = ftpServerName;
  }

  public String getFTPServerName() {
    return this.ftpServerName;
  }

  /**
   * @param userName
   *          The username
   */
  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getUserName() {
    return this.userName;
  }

  /**
   * @param password
   *          The password
   */
  public void setPassword(String password) {
    this.password = password;
  }

  public String getPassword() {
    return this.password;
  }

  /**
   * @param domain
   *          The specific domain used for network share connections
   */
  public void setDomain(String domain) {
    this.domain = domain;
  }

  public String getDomain() {
    return this.domain;
  }

  /**
   * @param ftpPassiveMode
   *          True to put the FTP client in passive mode
   */
  public void setFtpPassiveMode(boolean ftpPassiveMode) {
    this.ftpPassiveMode = ftpPassiveMode;
  }

  public boolean getFtpPassiveMode() {
    return this.ftpPassiveMode;
  }

  /**
   * @param comMode
   *          Communication mode
   */
  public void setComMode(String comMode) {
    this.comMode = comMode;
  }

  public String getComMode() {
    return this.comMode;
  }

  /**
   * @param processType
   *          What to do: Build packets, return packets or both
   */
  public void setProcessType(String processType) {
    this.processType = processType;
  }

  public String getProcessType() {
    return this.processType;
  }

  /**
   * @param lowFtpPort
   *          lowest port number for data integrity through FTP failover transfer sessions
   */
  public void setLowFtpPort(int lowFtpPort) {
    this.lowFtpPort = lowFtpPort;
  }

  public int getLowFtpPort() {
    return this.lowFtpPort;
  }

  /**
   * @param highFtpPort
   *          highest port number for data integrity through FTP failover transfer sessions
   */
  public void setHighFtpPort(int highFtpPort) {
    this.highFtpPort = highFtpPort;
  }

  public int getHighFtpPort() {
    return this.highFtpPort;
  }

  /**
   * @param bufferSize
   *          max buffer size for socket streams
   */
  public void setBufferSize(int bufferSize) {
    this.bufferSize = bufferSize;
  }

  public int getBufferSize() {
    return this.bufferSize;
  }

  /**
   * @param fileType
   *          A file type that can be picked up off an input stream
   */
  public void addFileType(String fileType) {
    this.fileTypes.add(fileType);
  }

  /**
   * Replaces the list reference. Later addFileType calls then add to the caller's Vector.
   */
  public void setFileType(Vector<String> fileTypes) {
    this.fileTypes = fileTypes;
  }

  /**
   * Returns the live Vector, not a copy. Changes made by the caller are seen here too. The same
   * holds for the other Vector getters.
   */
  public Vector<String> getFileTypes() {
    return this.fileTypes;
  }

  /**
   * @param fileType
   *          A file type that can be picked up off an input stream
   */
  public void addB2BFileType(String fileType) {
    this.b2bFileTypes.add(fileType);
  }

  public void setB2BFileType(Vector<String> fileTypes) {
    this.b2bFileTypes = fileTypes;
  }

  public Vector<String> getB2BFileTypes() {
    return this.b2bFileTypes;
  }

  /**
   * @param transactionType 
   *          Transaction type to include
   */
  public void addAcceptTxType(String transactionType) {
    this.acceptTxTypes.add(transactionType);
  }

  public void setAcceptTxTypes(Vector<String> transactionTypes) {
    this.acceptTxTypes = transactionTypes;
  }

  public Vector<String> getAcceptTxTypes() {
    return this.acceptTxTypes;
  }

  /**
   * @param transactionType 
   *          Transaction type to exclude
   */
  public void addRejectTxType(String transactionType) {
    this.rejectTxTypes.add(transactionType);
  }

  public void setRejectTxTypes(Vector<String> transactionTypes) {
    this.rejectTxTypes = transactionTypes;
  }

  public Vector<String> getRejectTxTypes() {
    return this.rejectTxTypes;
  }
  /**
   * @param transactionType 
   *          Schema to include
   */
  public void addAcceptSchema(String transactionType) {
    this.acceptSchemas.add(transactionType);
  }

  public void setAcceptSchemas(Vector<String> schemas) {
    this.acceptSchemas = schemas;
  }

  public Vector<String> getAcceptSchemas() {
    return this.acceptSchemas;
  }

  /**
   * @param transactionType 
   *          Schema to exclude
   */
  public void addRejectSchema(String transactionType) {
    this.rejectSchemas.add(transactionType);
  }

  public void setRejectSchemas(Vector<String> schemas) {
    this.rejectSchemas = schemas;
  }

  public Vector<String> getRejectSchemas() {
    return this.rejectSchemas;
  }

  /**
   * @param validateSchema
   *          Should a message be checked against a schema prior to de-enveloping
   */
  public void setValidateSchema(boolean validateSchema) {
    this.validateSchema = validateSchema;
  }

  public boolean isValidateSchema() {
    return validateSchema;
  }

  /**
   * @param count
   *          The upper limit of files in an input directory before throttling is enabled
   */
  public void setInboxHighMark(int count) {
    this.inboxHighMark = count;
  }

  public int getInboxHighMark() {
    return this.inboxHighMark;
  }

  /**
   * @param count
   *          The lower limit of files in an input directory before throttling is removed
   */
  public void setInboxLowMark(int count) {
    this.inboxLowMark = count;
  }

  public int getInboxLowMark() {
    return this.inboxLowMark;
  }

  /**
   * @param count
   *          The upper limit of files in an output directory before throttling is enabled
   */
  public void setOutboxHighMark(int count) {
    this.outboxHighMark = count;
  }

  public int getOutboxHighMark() {
    return this.outboxHighMark;
  }

  /**
   * @param count
   *          The lower limit of files in an output directory before throttling is removed
   */
  public void setOutboxLowMark(int count) {
    this.outboxLowMark = count;
  }

  public int getOutboxLowMark() {
    return this.outboxLowMark;
  }

  /**
   * @param fileWaitTime
   *          Time in milliseconds to wait for a new check for files
   */
  public void setFileWaitTime(int fileWaitTime) {
    this.fileWaitTime = fileWaitTime;
  }

  public int getFileWaitTime() {
    return this.fileWaitTime;
  }

  /**
   * @param processWaitTime
   *          Time in milliseconds to wait for a new check for processes
   */
  public void setProcessWaitTime(int processWaitTime) {
    this.processWaitTime = processWaitTime;
  }

  public int getProcessWaitTime() {
    return this.processWaitTime;
  }
  /**
   * @param exceptWaitTime
   *          Time in milliseconds to wait for a process exception
   */
  public void setExceptWaitTime(int exceptWaitTime) {
    this.exceptWaitTime = exceptWaitTime;
  }

  public int getExceptWaitTime() {
    return this.exceptWaitTime;
  }

  /**
   * @param resendWaitTime
   *          Time in milliseconds to wait for acknowledgements
   */
  public void setResendWaitTime(int resendWaitTime) {
    this.resendWaitTime = resendWaitTime;
  }

  public int getResendWaitTime() {
    return this.resendWaitTime;
  }

  /**
   * @param cleanWaitTime
   *          Time in milliseconds to wait for cleanup thread
   */
  public void setCleanupWaitTime(int cleanWaitTime) {
    this.cleanWaitTime = cleanWaitTime;
  }

  public int getCleanWaitTime() {
    return this.cleanWaitTime;
  }

  /**
   * @param monitorWaitTime
   *          Time in milliseconds to wait for the monitor thread
   */
  public void setMonitorWaitTime(int monitorWaitTime) {
    this.monitorWaitTime = monitorWaitTime;
  }

  public int getMonitorWaitTime() {
    return this.monitorWaitTime;
  }

  /**
   * @param timeout
   *          Time in milliseconds to wait for a connection
   */
  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public int getTimeout() {
    return this.timeout;
  }

  /**
   * @param overwrite
   *          Should the incoming file overwrite an existing file?
   */
  public void setFileOverwrite(boolean overwrite) {
    this.fileOverwrite = overwrite;
  }

  public boolean getFileOverwrite() {
    return this.fileOverwrite;
  }

  /**
   * @param age
   *          The age of the file in days
   */
  public void setCleanAge(int age) {
    this.cleanAge = age;
  }

  public int getCleanAge() {
    return this.cleanAge;
  }

  /**
   * @param pnInbox
   *          Location of the build process inbox
   */
  public void setPNInboxDir(String pnInbox) {
    this.pnInbox = pnInbox;
  }

  public String getPNInboxDir() {
    return this.pnInbox;
  }

  /**
   * @param pnOutbox
   *          Location of the build process outbox
   */
  public void setPNOutboxDir(String pnOutbox) {
    this.pnOutbox = pnOutbox;
  }

  public String getPNOutboxDir() {
    return this.pnOutbox;
  }

  public void setPNStopboxDir(String pnStopbox) {
    this.pnStopbox = pnStopbox;
  }

  public String getPNStopboxDir() {
    return this.pnStopbox;
  }

  /**
   * @param plInbox
   *          Location of the receive process inbox
   */
  public void setPLInboxDir(String plInbox) {
    this.plInbox = plInbox;
  }

  public String getPLInboxDir() {
    return this.plInbox;
  }

  /**
   * @param plOutbox
   *          Location of the receive process outbox
   */
  public void setPLOutboxDir(String plOutbox) {
    this.plOutbox = plOutbox;
  }

  public String getPLOutboxDir() {
    return this.plOutbox;
  }

  /**
   * @param stopFileDir
   *          Location of the stop file directory
   */
  public void setStopFileDir(String stopFileDir) {
    this.stopFileDir = stopFileDir;
  }

  public String getStopFileDir() {
    return this.stopFileDir;
  }

  /**
   * @param stopFileWaitTime Time in milliseconds to wait for the processes to stop
   */
  public void setStopFileWaitTime(int stopFileWaitTime) {
    this.stopFileWaitTime = stopFileWaitTime;
  }

  public int getStopFileWaitTime() {
    return this.stopFileWaitTime;
  }

  /**
   * @param monitorFileDir Location of the monitor directory
   */
  public void setMonitorFileDir(String monitorFileDir) {
    this.monitorFileDir = monitorFileDir;
  }

  public String getMonitorFileDir() {
    return this.monitorFileDir;
  }
  
  /**
   * @param resendTryControlFileDir Location of the resend.try control file
   */
  public void setResendTryControlFileDir(String resendTryControlFileDir) {
    this.resendTryControlFileDir = resendTryControlFileDir;
  }

  public String getResendTryControlFileDir() {
    return this.resendTryControlFileDir;
  }
  
  /**
   * @param resendTryControlNo retries for resend.try control file
   */
  public void setResendTryControlNo(int resendTryControlNo) {
    this.resendTryControlNo = resendTryControlNo;
  }

  public int getResendTryControlNo() {
    return this.resendTryControlNo;
  }

  /**
  * @param ackSchemaNamespace Ack schema namespace
 */
 public void setAckSchemaNamespace(String ackSchemaNamespace) {
   this.ackSchemaNamespace = ackSchemaNamespace;
 }

 public String getAckSchemaNamespace() {
   return this.ackSchemaNamespace;
 }

 /**
  * @param ackSchemaLocation ack schema location
  *           
  */
 public void setAckSchemaLocation(String ackSchemaLocation) {
   this.ackSchemaLocation = ackSchemaLocation;
 }

 public String getAckSchemaLocation() {
   return this.ackSchemaLocation;
 }
 
 /**
 * @param fileName schema cache file name
 */
public void addSchemaCache(String fileName) {
   this.schemaCaches.add(fileName);
 }

 /**
  * The live Vector. There is no setter for this list, so entries are only ever added.
  */
 public Vector<String> getSchemaCaches() {
   return this.schemaCaches;
 }

  /**
   * @param cc custom clean rule
   */
  public void addCustomClean(CustomClean cc) {
    this.customClean.add(cc);
  }

  /**
   * The live Vector. updateConstants edits its CustomClean entries in place.
   */
  public Vector<CustomClean> getCustomClean() {
    return customClean;
  }
  
  /**
   * @param aPort Port number for the HTTP server
   */
  public void setPort(int aPort) {
    this.port = aPort;
  }

  public int getPort() {
    return port;
  }
  
  /**
  * @param instanceName
  *          Instance Name
  */
public void setInstanceName(String instanceName) {
  this.instanceName = instanceName;
}

public String getInstanceName() {
  return this.instanceName;
}

  /**
   * Output constant values to debug log
   */
  public void debugConstants() {
    try {
      // getMethods returns public methods only, including those inherited from Object. getClass is
      // the only public get* among those, so it is skipped below. The order of the returned array
      // is not fixed, so the log order may vary.
      Method[] ms = Constants.class.getMethods();

      // find all the get* methods and call them and print the result
      for (int i = 0; i < ms.length; i++) {
        String getterName = ms[i].getName();

        // Every public get* is called with no arguments. A getter added with parameters would
        // throw on invoke and end the dump at that point. getPassword is excluded so the password
        // never reaches the log.
        if (!getterName.startsWith("get") ||
            getterName.equals("getConstant") ||
            getterName.equals("getPassword") ||
            getterName.equals("getClass")) // skip instance, password and getClass
          continue;

        // A getter that returns null makes o.getClass() throw, and the rest of the properties are
        // then not logged.
        Object o = ms[i].invoke(constant);
        boolean doDebug = true;

        // Matches the exact class name, so an empty Vector is left out, while a Vector subclass is
        // always printed.
        if (o.getClass().getName().equalsIgnoreCase("java.util.Vector")) {
          if (((Vector)o).isEmpty())
            doDebug = false;
        }

        // substring(3) strips "get", e.g. getPNInboxDir logs as "Property PNInboxDir = ...".
        if (doDebug)
          Util_Logger.debug(logger, "Property " + getterName.substring(3) + " = " + o.toString());
      }
    }
    catch (Exception e) {
      Util_Logger.warning(logger, "debugConstants exception", e);
    }
  }

  /**
   * Update the constant fields with the given participant ID.
   * In constant process, all Strings will be updated(%participant% will be replaced by the participant name), and
   * In customClean, fromDir/toDir will be updated.
   * @param participantID
   * @return the updated times.
   */
  public int updateConstants(String participantID) {
    // Counts one per String field changed, however many placeholders it held, plus up to two per
    // CustomClean (fromDir and toDir). Example: pnInbox "/data/%participant%/in" with
    // participantID "P1" becomes "/data/P1/in" and adds 1. A second call finds no placeholders and
    // returns 0.
    int updateTimes = 0;
    try {
      // Declared fields include the static ones (logger, constant and the public String
      // constants); get(this) just reads those. Private fields are reachable here without
      // setAccessible because the calling class is this class.
      Field[] fs = Constants.class.getDeclaredFields();
      for(int i = 0; i < fs.length; i++)
      {
        //update all Strings
        if(fs[i].getType().getName().equals("java.lang.String"))
        {
          // A null String field throws here. The catch then ends the whole pass, and the count
          // returned covers only the fields done so far.
          String str = (String)fs[i].get(this);
          if(str.indexOf("%participant%") >= 0)
          {
            // replaceAll takes a regex and a replacement pattern. The placeholder has no regex
            // metacharacters, but a '$' or '\' in participantID is read as a group reference or
            // escape and throws.
            String newStr = str.replaceAll("%participant%", participantID);
            fs[i].set(this, newStr);
            updateTimes++;
          }
        }
        else if(fs[i].getType().getName().equals("java.util.Vector")) //update customClean
        {
          Vector vector = (Vector)fs[i].get(this);
          // Only customClean is rewritten. The String vectors (fileTypes, schemaCaches and the
          // rest) keep any %participant% text unchanged.
          if(vector == customClean) {
            for (int j = 0; j < vector.size(); j++) {
              CustomClean cc = (CustomClean)vector.elementAt(j);
              if(cc.getFromDir().indexOf("%participant%")>=0) {
                cc.setFromDir(cc.getFromDir().replaceAll("%participant%", participantID));
                updateTimes++;
              }
              if(cc.getToDir().indexOf("%participant%")>=0) {
                cc.setToDir(cc.getToDir().replaceAll("%participant%", participantID));
                updateTimes++;
              }
            }
            fs[i].set(this, vector);//update Vector
          }
        }//end else if
      }
    }
    catch (Exception e) {
      Util_Logger.warning(logger, "updateConstants exception", e);
    }
    return updateTimes;
  }
}

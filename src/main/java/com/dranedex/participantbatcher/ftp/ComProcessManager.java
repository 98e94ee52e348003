/*
 * Supplies one shared ComProcess channel for the configured communication mode, and creates,
 * connects and logs it in when needed. getMainProcess reads the server, credentials, ports and
 * mode from Constants on each call and keeps the live channel in mainCom, which every caller
 * shares. When a channel fails, callers can call setMainProcessToNULL so that the next
 * getMainProcess builds a new one.
 */
package com.dranedex.participantbatcher.ftp;

import com.dranedex.participantbatcher.util.Constants;
import com.dranedex.participantbatcher.util.Util_Logger;

import org.apache.log4j.Logger;

/**
 * This class handle the channels to the server. Singleton implementation.
 * 
 * @ see ComProcess
 */
public class ComProcessManager {

    private static ComProcessManager comProcessManager = null;
    private ComProcess mainCom = null;

    private static Logger logger = Logger.getLogger(ComProcessManager.class);

    /**
     * constructor
     */
    private ComProcessManager() {
    }

    /**
     * A holder of singleton instance.
     * 
     */
    private static class SingletonComProcessManagerHolder {
        /**
         * The JVM builds this once, when the holder class is first loaded on the first getInstance
         * call.
         */
        private static ComProcessManager instance = new ComProcessManager();
    }

    /**
     * getInstance method.
     **/
    public static ComProcessManager getInstance() {
        // The first call copies the holder's instance into the static field, and later calls
        // return that same object.
        if (comProcessManager == null) {
            comProcessManager = SingletonComProcessManagerHolder.instance;
        }

        return comProcessManager;
    }

    /**
     * get the channel to the server in main thread, connecting and logging in
     * again if there is no live connection.
     * 
     * @return main channel object
     * @throws ComException
     */

    public ComProcess getMainProcess() throws ComException {
        Constants constant = Constants.getConstant();
        String serverName = constant.getFTPServerName();
        String domain = constant.getDomain();
        String userName = constant.getUserName();
        String password = constant.getPassword();

        int ftp_lport = constant.getLowFtpPort();
        int ftp_uport = constant.getHighFtpPort();

        // An existing channel is reused only while it reports being connected; otherwise a new one
        // is chosen by mode, compared without regard to case.
        if (mainCom == null || !mainCom.isConnected()) {
            if (constant.getComMode().equalsIgnoreCase(Constants.COM_MODE_FTP)) {
                mainCom = new FTPProcesser();
            } else if (constant.getComMode().equalsIgnoreCase(Constants.COM_MODE_FTP_EDT)) {
                mainCom = new FTPEDTProcesser();
            } else if (constant.getComMode().equalsIgnoreCase(Constants.COM_MODE_SHARE)) {
                mainCom = new ShareProcesser();
                // A shared directory has no host, so the inbox path is used as the target in log
                // messages and is passed to connect.
                serverName = constant.getPNInboxDir();
            }

            try {

                Util_Logger.debug(logger, "Start connecting to " + serverName);
                // The timeout and domain are set before connect so that they apply to the new
                // session.
                mainCom.setDataTimeout(constant.getTimeout());
                mainCom.setDomain(domain);
                mainCom.connect(serverName);

                if (!mainCom.isPositiveReply()) {
                    mainCom.disconnect();
                    Util_Logger.warning(logger, "" + serverName + "refused connection. negative reply");

                    throw new ComException("" + serverName + "refused connection. negative reply", null);
                } else {
                    Util_Logger.debug(logger, "Successfully connected to server " + serverName);

                    // Both bounds must be positive; for example, 0 and 5000 skips this call and
                    // leaves the client's default ports in place.
                    if (ftp_lport > 0 && ftp_uport > 0) {
                        mainCom.setActivePortRange(ftp_lport, ftp_uport);

                        Util_Logger.debug(logger, "Port limits set from " + ftp_lport + " to " + ftp_uport);
                    }

                    Util_Logger.debug(logger, "Start to log into the server");

                    if (!mainCom.login(userName, password)) {
                        Util_Logger.warning(logger, "Can not log into the server");
                        mainCom.logout();
                        throw new ComException("Can not log into the server", null);
                    } else {
                        Util_Logger.info(logger, "Logged into the server " + serverName);
                    }

                }
            } catch (ComException ce) {
                // On any failure the channel is disconnected if it is still open; a ComException
                // is rethrown as it is, and any other exception is wrapped with its message and
                // cause.
                if (mainCom.isConnected())
                    mainCom.disconnect();

                throw ce;
            } catch (Exception e) {
                if (mainCom.isConnected())
                    mainCom.disconnect();
                throw new ComException(e.getMessage(), e);
            }
        }

        return mainCom;
    }

    /**
     * set the invalid channel to NULL.
     */
    public void setMainProcessToNULL() {
        // Errors from disconnect are ignored because the channel is being thrown away.
        if (mainCom != null) {
            try {
                if (mainCom.isConnected())
                    mainCom.disconnect();
            } catch (Exception ignore) {
            }
        }

        mainCom = null;
    }

}

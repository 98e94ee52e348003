package com.dranedex.participantbatcher.ftp;

import com.dranedex.participantbatcher.util.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * This class provides FTP access through the Apache Commons Net client.
 */

public class FTPProcesser implements ComProcess {

    /**
     * One client serves every ComProcess call across connect and disconnect cycles, and any
     * failure is wrapped in ComException with the cause attached.
     */
    private FTPClient ftp = null;

    /**
     * constructor
     */
    public FTPProcesser() {
        ftp = new FTPClient();
    }

    /**
     * connect to the ftp server
     * 
     * @param server
     *            server name or ip address
     * @throws ComException
     */
    @Override
    public void connect(String server) throws ComException {
        try {
            ftp.connect(server);
            // Commons Net resets the data connection mode to active on each connect, so the mode
            // must be chosen after connect and again on every reconnect.
            if (Constants.getConstant().getFtpPassiveMode()) {
                ftp.enterLocalPassiveMode();
            } else {
                ftp.enterLocalActiveMode();
            }
        } catch (Exception e) {
            throw new ComException("Exception occured when connecting to FTP server - " + server, e);
        }
    }

    /**
     * set the active port range. will be ignored by this client
     * @param low
     *            low port number
     * @param high
     *            high port number
     * @throws ComException
     */
    @Override
    public void setActivePortRange(int low, int high) throws ComException {

    }

    /**
     * will be ignored by this client
     */
    @Override
    public void setDomain(String domain) throws ComException {

    }

    /**
     * disconnect from current connection
     * 
     * @throws ComException
     */
    @Override
    public void disconnect() throws ComException {
        try {
            ftp.disconnect();
        } catch (Exception e) {
            throw new ComException("Exception occured when disconnecting from FTP server", e);
        }

    }

    /**
     * check if connected
     * 
     * @return true/false
     * @throws ComException
     */
    @Override
    public boolean isConnected() throws ComException {
        try {
            return ftp.isConnected();
        } catch (Exception e) {
            throw new ComException("Exception occured when checking connectivity", e);
        }
    }

    /**
     * log into the server
     * 
     * @param userName
     *            user name
     * @param password
     *            user password
     * 
     * @return true/false
     * @throws ComException
     */
    @Override
    public boolean login(String userName, String password) throws ComException {
        try {
            boolean res = ftp.login(userName, password);
            if (res) {
                // The buffer size is applied only after a successful login. A configured value of
                // zero or less leaves the client's default.
                int bufSize = Constants.getConstant().getBufferSize();
                if (bufSize > 0) {
                    ftp.setBufferSize(bufSize);
                }
            }
            return res;
        } catch (Exception e) {
            throw new ComException("Exception occured when logging into FTP server", e);
        }

    }

    /**
     * log out
     * 
     * @return true/false
     * @throws ComException
     */
    @Override
    public boolean logout() throws ComException {
        try {
            return ftp.logout();
        } catch (Exception e) {
            throw new ComException("Exception occured when logging out", e);
        }

    }

    /**
     * checks the last reply code
     * 
     * @return true/false
     * @throws ComException
     */
    @Override
    public boolean isPositiveReply() throws ComException {
        try {
            // Positive completion means a 2xx reply to the last command. Call this right after the
            // command in question, because any later command replaces the reply code.
            return FTPReply.isPositiveCompletion(ftp.getReplyCode());
        } catch (Exception e) {
            throw new ComException("Exception occured when getting reply code from FTP server", e);
        }
    }

    /**
     * set data socket timeout
     * 
     * @param timeout
     */
    @Override
    public void setDataTimeout(int timeout) {
        // Applies to data connections opened after this call, in milliseconds.
        ftp.setDataTimeout(timeout);
    }

    /**
     * change working directory on remote server
     * 
     * @param remotePath
     *            new working directory
     * @return boolean
     * @throws ComException
     */
    @Override
    public boolean changeWorkingDirectory(String remotePath) throws ComException {
        try {
            return ftp.changeWorkingDirectory(remotePath);
        } catch (Exception e) {
            throw new ComException("Exception occured when changing working directory to " + remotePath, e);
        }
    }

    /**
     * set file type
     * 
     * @param type
     *            ascii or binary
     * @return true/false
     * @throws ComException
     */

    @Override
    public boolean setFileType(String type) throws ComException {
        try {
            // Any type other than the binary constant selects ASCII, including null; the
            // comparison ignores case.
            int ft = 0;
            if (Constants.BINARY_FILE_TYPE.equalsIgnoreCase(type)) {
                ft = FTP.BINARY_FILE_TYPE;
            } else {
                ft = FTP.ASCII_FILE_TYPE;
            }
            return ftp.setFileType(ft);
        } catch (Exception e) {
            throw new ComException("Exception occured when setting file type", e);
        }
    }

    /**
     * copy a remote file to local
     * 
     * @param remotePath
     *            file name on remote server
     * @param dest
     *            file name on local server
     * @return true/false
     * @throws ComException
     */

    @Override
    public boolean retrieveFile(String remotePath, File dest) throws ComException {
        boolean res = false;
        try {
            // Opening the stream creates or truncates the local file before the transfer starts.
            FileOutputStream os = new FileOutputStream(dest);
            try {
                // A false return leaves the local file in place, possibly empty. Only an exception
                // removes it.
                res = ftp.retrieveFile(remotePath, os);
            } finally {
                os.close();
            }
        } catch (Exception e) {
            // The message records whether the partial local file could be deleted.
            if (dest.delete())
                throw new ComException("Exception occured when retrieving file " + remotePath + " from FTP server, local file cleared", e);
            else
                throw new ComException("Exception occured when retrieving file " + remotePath + " from FTP server, local file not cleared", e);
        }
        return res;
    }

    /**
     * copy a file to remote server
     * 
     * @param remotePath
     *            remote file
     * @param source
     *            local file
     * @return true/false
     * @throws ComException
     */

    @Override
    public boolean storeFile(String remotePath, File source) throws ComException {
        try {
            boolean res = false;
            // A missing local file fails here and surfaces as ComException, not as false.
            FileInputStream is = new FileInputStream(source);
            try {
                res = ftp.storeFile(remotePath, is);
            } finally {
                is.close();
            }
            return res;
        } catch (Exception e) {
            throw new ComException("Exception occured when storing file " + remotePath + " to FTP server", e);
        }
    }

    /**
     * rename a remote file aka move
     * 
     * @param from
     *            file name
     * @param to
     *            new name
     * @return true/false
     * @throws ComException
     */
    @Override
    public boolean rename(String from, String to) throws ComException {
        try {
            return ftp.rename(from, to);
        } catch (Exception e) {
            throw new ComException("Exception occured when renaming file " + from + " to " + to, e);
        }

    }

    /**
     * abort current task
     * 
     * @return true/false
     * @throws ComException
     */
    @Override
    public boolean abort() throws ComException {
        try {
            return ftp.abort();
        } catch (Exception e) {
            throw new ComException("Exception occured when aborting process", e);
        }
    }

    /**
     * remove a file or a directory in remote server
     * 
     * @param pathname
     *            file name
     * @return true/false
     * @throws ComException
     */
    @Override
    public boolean deleteFile(String pathname) throws ComException {
        try {
            return ftp.deleteFile(pathname);
        } catch (Exception e) {
            throw new ComException("Exception occured when deleting " + pathname, e);
        }
    }

    /**
     * list file name from a remote directory
     * @param remotedir
     * @return array of file names
     * @throws ComException
     */
    @Override
    public String[] listNames(String remotedir) throws ComException {
        try {
            // Commons Net returns null instead of throwing when the listing fails. The business
            // loop treats a null listing as a lost connection.
            return ftp.listNames(remotedir);
        } catch (Exception e) {
            throw new ComException("Exception occured when getting file list for " + remotedir, e);
        }

    }
}

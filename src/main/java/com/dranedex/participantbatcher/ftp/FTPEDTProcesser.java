package com.dranedex.participantbatcher.ftp;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.dranedex.participantbatcher.util.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * This class provides FTP access through the edtFTPj client.
 */
public class FTPEDTProcesser implements ComProcess {

    /**
     * One client per instance. The manager builds a new instance for each new connection.
     */
    private FTPClient ftp = null;

    /**
     * Remote working directory, kept so listNames can return to it after listing another
     * directory. It is set at login and after each successful chdir.
     */
    private String cwd = "";

    /**
     * constructor
     */
    public FTPEDTProcesser() {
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
            // The host must be set before connect(); connect() takes no arguments here.
            ftp.setRemoteHost(server);
            ftp.connect();
        } catch (FTPException e) {
            throw new ComException("Exception occured when connecting to FTP server - " + server + " code "
                    + e.getReplyCode(), e);
        } catch (Exception e) {
            throw new ComException("Exception occured when connecting to FTP server - " + server, e);
        }
    }

    /**
     * set the active port range
     * 
     * @param low
     *            low port number
     * @param high
     *            high port number
     * @throws ComException
     */

    @Override
    public void setActivePortRange(int low, int high) throws ComException {
        try {
            ftp.setActivePortRange(low, high);
        } catch (Exception e) {
            throw new ComException("Exception occured when setting port range", e);
        }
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
            // Does nothing when not connected, so it can be called on a failed connection without
            // error.
            if (ftp.connected())
                ftp.quit();
        } catch (FTPException e) {
            throw new ComException("Exception occured when disconnecting from FTP server code " + e.getReplyCode(), e);
        } catch (Exception e) {
            throw new ComException("Exception occured when disconnecting from FTP server ", e);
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
            return ftp.connected();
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
            // The client throws on rejected credentials, so this method never returns false for
            // bad credentials. It returns false only when the connection has dropped by the end.
            ftp.login(userName, password);
            Constants constant = Constants.getConstant();
            // Connect mode and buffer size are set after login, before any transfer.
            if (constant.getFtpPassiveMode()) {
                ftp.setConnectMode(FTPConnectMode.PASV);
            } else {
                ftp.setConnectMode(FTPConnectMode.ACTIVE);
            }
            int bufSize = constant.getBufferSize();
            // A buffer size of zero or less keeps the client default.
            if (bufSize > 0) {
                ftp.setTransferBufferSize(bufSize);
            }
            // Records the login directory as the starting cwd.
            cwd = ftp.pwd();
            return isConnected();
        } catch (FTPException e) {
            throw new ComException("Exception occured when logging into FTP server code " + e.getReplyCode(), e);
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
            // Unlike disconnect(), this sends QUIT without checking the connection, so it throws
            // when already disconnected.
            ftp.quit();
            return true;
        } catch (FTPException e) {
            throw new ComException("Exception occured when logging out code " + e.getReplyCode(), e);
        } catch (Exception e) {
            throw new ComException("Exception occured when logging out", e);
        }

    }

    /**
     * checks the server responds to a NOOP
     * 
     * @return true/false
     * @throws ComException
     */
    @Override
    public boolean isPositiveReply() throws ComException {
        try {

            // A NOOP that succeeds means a positive reply. A failure throws rather than returning
            // false.
            ftp.noOperation();
            return true;
        } catch (FTPException e) {
            throw new ComException("Exception occured when getting reply code from FTP server code " + e.getReplyCode(), e);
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
        try {
            ftp.setTimeout(timeout);
        } catch (Exception e) {
            throw new ComException("Exception occured setting timeout value", e);
        }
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
            ftp.chdir(remotePath);
            // cwd changes only after chdir succeeds, so a failed change keeps the previous value.
            cwd = remotePath;
            return true;
        } catch (FTPException e) {
            throw new ComException("Exception occured when changing working directory to " + remotePath + " code "
                    + e.getReplyCode(), e);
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
            // Anything other than the binary type, including null, selects ASCII.
            if (Constants.BINARY_FILE_TYPE.equalsIgnoreCase(type)) {
                ftp.setType(FTPTransferType.BINARY);
            } else {
                ftp.setType(FTPTransferType.ASCII);
            }

            return true;
        } catch (FTPException e) {
            throw new ComException("Exception occured when setting file type code " + e.getReplyCode(), e);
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
        try {
            // The stream is closed in finally even when the transfer fails.
            FileOutputStream os = new FileOutputStream(dest);
            try {
                ftp.get(os, remotePath);
            } finally {
                os.close();
            }
            return true;
        } catch (FTPException e) {
            // A failed download removes the partial local file. The message says so when the
            // delete also failed. This includes failures opening dest.
            if (dest.delete())
                throw new ComException("Exception occured when retrieving file " + remotePath + " from FTP server code "
                        + e.getReplyCode(), e);
            else
                throw new ComException("Exception occured when retrieving file " + remotePath + " from FTP server code "
                        + e.getReplyCode() + ",local delete also failed", e);
        } catch (Exception e) {
            if (dest.delete())
                throw new ComException("Exception occured when retrieving file " + remotePath + " from FTP server", e);
            else
                throw new ComException("Exception occured when retrieving file " + remotePath
                        + " from FTP server, local delete also failed", e);
        }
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
            // If source cannot be opened, the exception is wrapped like a transfer failure.
            FileInputStream is = new FileInputStream(source);
            try {
                ftp.put(is, remotePath);
            } finally {
                is.close();
            }
            return true;
        } catch (FTPException e) {
            throw new ComException("Exception occured when storing file " + remotePath + " to FTP server code "
                    + e.getReplyCode(), e);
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
            ftp.rename(from, to);
            return true;
        } catch (FTPException e) {
            throw new ComException("Exception occured when renaming file " + from + " to " + to + " code "
                    + e.getReplyCode(), e);
        } catch (Exception e) {
            throw new ComException("Exception occured when renaming file " + from + " to " + to, e);
        }

    }

    /**
     * abort current task
     * 
     * @return true
     * @throws ComException
     */
    @Override
    public boolean abort() throws ComException {
        // Nothing is sent to the server; this always returns true.
        return true;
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
            ftp.delete(pathname);
            return true;
        } catch (FTPException e) {
            throw new ComException("Exception occured when deleting " + pathname + " code " + e.getReplyCode(), e);
        } catch (Exception e) {
            throw new ComException("Exception occured when deleting " + pathname, e);
        }
    }

    /**
     * list file name from a remote directory
     * 
     * @param remotedir
     * @return array of file names
     * @throws ComException
     */
    @Override
    public String[] listNames(String remotedir) throws ComException {
        try {
            // Listing changes into remotedir and back to cwd afterwards. If the listing fails, the
            // working directory stays at remotedir while cwd still holds the old path.
            ftp.chdir(remotedir);
            String[] res = ftp.dir();
            // go back to the previous working directory
            ftp.chdir(cwd);
            return res;
        } catch (FTPException e) {
            throw new ComException("Exception occured when getting file list for " + remotedir + " code " + e.getReplyCode(), e);
        } catch (Exception e) {
            throw new ComException("Exception occured when getting file list for " + remotedir, e);
        }

    }
}

package com.dranedex.participantbatcher.ftp;

import com.dranedex.participantbatcher.process.FileManager;
import com.dranedex.participantbatcher.util.Constants;

import java.io.File;

/**
 * This class provides a shared directory as the server.
 */
public class ShareProcesser implements ComProcess {

    /**
     * One static FileManager is shared by every instance of this class.
     */
    private static FileManager fileManager = new FileManager();

    /**
     * constructor
     */
    public ShareProcesser() {
    }

    /**
     * check if the inbox directory is shared
     * 
     * @param server
     *            server name or ip address
     * @throws ComException
     */
    @Override
    public void connect(String server) throws ComException {
        // The server argument is not used; reachability is judged only by scanning the configured
        // inbox directory. A null result counts as not shared, while an empty array (an empty
        // inbox) still counts as connected.
        String[] res = fileManager.scanDir(Constants.getConstant().getPNInboxDir(), null);
        if (res == null) {
            throw new ComException("" + Constants.getConstant().getPNInboxDir() + " not shared", null);
        }
    }

    /**
     * set the active port range. will be ignored in share mode
     * 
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
     * will be ignored in share mode
     */

    @Override
    public void setDomain(String domain) throws ComException {
    }

    /**
     * disconnect from current connection. will be ignored in share mode
     * 
     * @throws ComException
     */
    @Override
    public void disconnect() throws ComException {

    }

    /**
     * check if the inbox directory is still shared
     * 
     * @return true
     * @throws ComException
     */
    @Override
    public boolean isConnected() throws ComException {
        // This never returns false: an unreachable inbox raises ComException instead, so callers
        // expecting a false result will get an exception.
        String[] res = fileManager.scanDir(Constants.getConstant().getPNInboxDir(), null);
        if (res == null) {
            throw new ComException("" + Constants.getConstant().getPNInboxDir() + " not shared", null);
        }
        return true;
    }

    /**
     * log into the server. will be ignored in share mode
     * 
     * @param userName
     *            user name
     * @param password
     *            user password
     * 
     * @return true
     * @throws ComException
     */
    @Override
    public boolean login(String userName, String password) throws ComException {
        return true;
    }

    /**
     * log out. will be ignored in share mode
     * 
     * @return true
     * @throws ComException
     */
    @Override
    public boolean logout() throws ComException {
        return true;
    }

    /**
     * checks the inbox directory is shared
     * 
     * @return true
     * @throws ComException
     */
    @Override
    public boolean isPositiveReply() throws ComException {
        // No reply code is kept in share mode, so a positive reply here just means the inbox can
        // still be scanned. A failure throws rather than returning false.
        String[] res = fileManager.scanDir(Constants.getConstant().getPNInboxDir(), null);
        if (res == null) {
            throw new ComException("" + Constants.getConstant().getPNInboxDir() + " not shared", null);
        }
        return true;
    }

    /**
     * set data socket timeout. will be ignored in share mode
     * 
     * @param timeout
     */
    @Override
    public void setDataTimeout(int timeout) {
    }

    /**
     * change working directory on remote server. will be ignored in share mode
     * 
     * @param remotePath
     *            new working directory
     * @return true
     * @throws ComException
     */
    @Override
    public boolean changeWorkingDirectory(String remotePath) throws ComException {
        // Always reports success without changing any state, so later paths are never made
        // relative to this directory.
        return true;
    }

    /**
     * set file type. will be ignored in share mode
     * 
     * @param type
     *            ascii or binary
     * @return true
     * @throws ComException
     */

    @Override
    public boolean setFileType(String type) throws ComException {
        return true;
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
        // Any exception from the copy is swallowed and reported as false, so the cause is not
        // passed to the caller as a ComException.
        boolean res = false;
        // The remote path is used directly as a file system path. A relative path resolves against
        // the process working directory, because changeWorkingDirectory does nothing here.
        File source = new File(remotePath);
        try {
            fileManager.copyFile(source, dest);
            res = true;
        } catch (Exception e) {
            // copy failed, report false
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
        boolean res = false;
        // This is the same copy as retrieveFile with source and destination swapped.
        File dest = new File(remotePath);
        try {
            fileManager.copyFile(source, dest);
            res = true;
        } catch (Exception e) {
            // copy failed, report false
        }
        return res;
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
        return fileManager.renameFile(from, to);
    }

    /**
     * abort current task. will be ignored in share mode
     * 
     * @return true
     * @throws ComException
     */
    @Override
    public boolean abort() throws ComException {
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
        return fileManager.deleteFile(pathname);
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
        // Passes on whatever scanDir returns, including null for a directory it cannot read.
        return fileManager.scanDir(remotedir, null);
    }
}

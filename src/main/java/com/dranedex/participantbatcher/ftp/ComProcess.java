package com.dranedex.participantbatcher.ftp;

import java.io.File;

/**
 * This interface defines the methods that a communication service should
 * implement.
 */

public interface ComProcess {

    /**
     * connect to the server which is setup in the configuration file
     * 
     * @param server
     *            server name or ip address
     * @throws ComException
     */
    void connect(String server) throws ComException;

    /**
     * set the active port range
     * 
     * @param low
     *            low port number
     * @param high
     *            high port number
     * @throws ComException
     */
    void setActivePortRange(int low, int high) throws ComException;

    /**
     * some server requires user domain
     */
    void setDomain(String domain) throws ComException;

    /**
     * disconnect from current connection
     * 
     * @throws ComException
     */
    void disconnect() throws ComException;

    /**
     * check if connected
     * 
     * @return true/false
     * @throws ComException
     */
    boolean isConnected() throws ComException;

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
    boolean login(String userName, String password) throws ComException;

    /**
     * log out
     * 
     * @return true/false
     * @throws ComException
     */
    boolean logout() throws ComException;

    /**
     * checks the last reply code
     * 
     * @return true/false
     * @throws ComException
     */
    boolean isPositiveReply() throws ComException;

    /**
     * set data socket timeout
     * 
     * @param timeout
     */
    void setDataTimeout(int timeout);

    /**
     * change working directory. may not be vaild to some services
     * 
     * @param remotePath
     *            new working directory
     * @return
     * @throws ComException
     */
    boolean changeWorkingDirectory(String remotePath) throws ComException;

    /**
     * set file type.
     * 
     * @param type
     *            ascii or binary
     * @return true/false
     * @throws ComException
     */
    boolean setFileType(String type) throws ComException;

    /**
     * copy a file from remote to local
     * 
     * @param remotePath
     *            file name on remote server
     * @param dest
     *            local file
     * @return true/false
     * @throws ComException
     */

    boolean retrieveFile(String remotePath, File dest) throws ComException;

    /**
     * copy a file from local to remote
     * 
     * @param remotePath
     *            remote file
     * @param source
     *            local file
     * @return true/false
     * @throws ComException
     */

    boolean storeFile(String remotePath, File source) throws ComException;

    /**
     * rename a remote file
     * 
     * @param from
     *            file name
     * @param to
     *            new name
     * @return
     * @throws ComException
     */
    boolean rename(String from, String to) throws ComException;

    /**
     * abort current task
     * 
     * @return
     * @throws ComException
     */

    boolean abort() throws ComException;

    /**
     * remove a file or a directory.
     * 
     * @param pathname
     *            file name
     * @return
     * @throws ComException
     */
    boolean deleteFile(String pathname) throws ComException;

    /**
     * list file name from a remote directory
     * 
     * @param dir
     *            remote directory
     * @return array of file names
     * @throws ComException
     */
    String[] listNames(String dir) throws ComException;

}

package com.dranedex.participantbatcher.ftp;

/**
 * This class is a wrapper to possible runtime exceptions occured during FTP or file process.
 * @ see FTPProcesser, FTPEDTProcesser, ShareProcesser, ComProcess
 * 
 */
public class ComException extends RuntimeException {
	/**
	 * Only the two-argument constructor sets this field. After the other constructors,
	 * getErrorMessage() returns "" even though getMessage() holds the text.
	 */
	private String ftpErrorMessage = ""; // error message from ftp server
	/**
	 * May be null: the refused-connection and login failures pass null here.
	 */
	private Exception originalException = null; // original exception occured

	/**
	 * default constructor
	 */
	public ComException() {
		super();
	}

	/**
	 * constructor
	 * 
	 * @param msg
	 *            String error message
	 */
	public ComException(String msg) {
		super(msg);
	}
	
	/**
	 * constructor
	 * 
	 * @param ftpError
	 *            ftp error message
	 * @param origin
	 *            original exception occured
	 */
	public ComException(String ftpError, Exception origin) {
		// The same text becomes both getMessage() and getErrorMessage().
		super(ftpError);
		setFTPErrorMessage(ftpError);
		setOriginalException(origin);
	}

    /**
     * sets ftp error message
     * @param msg
     *            message
     */
	public void setFTPErrorMessage(String msg) {
		ftpErrorMessage = msg;
	}
	
    /**
     * get ftp error message
     * @return message
     */
	public String getErrorMessage() {
		return ftpErrorMessage;
	}
	
	/**
	 * sets the original exception occured during ftp or other operation
	 * @param e original exception
	 */
	
	public void setOriginalException(Exception e) {
		originalException = e;
	}

	/**
	 * gets the original exception occured during ftp or other operation
	 * @return original exception
	 */
	public Exception getOriginalException() {
		return originalException;

	}
}

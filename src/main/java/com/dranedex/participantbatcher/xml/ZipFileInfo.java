/*
 * Carries the header values and status flags read from one uncompressed document to the code that
 * writes its acknowledgement: a parser fills it through the setters, and the writer reads it back
 * through the getters. Every string field starts empty rather than null. The flags start as not
 * valid, processed successfully and eligible.
 */
package com.dranedex.participantbatcher.xml;

/**
 * 
 * This class is storage for parameter values used to generate an ACK
 * document.
 * 
 * 
 */
public class ZipFileInfo {

	/**
	 * The empty defaults matter because the ack writer calls isEmpty on the to, from and
	 * transaction group values. An empty value in any of the three sends it down the reject path
	 * instead of writing a full acknowledgement.
	 */
	private String fromName = "";
	private String fromDesc = "";
	private String toName = "";
	private String toDesc = "";
	private String initMsgId = "";
	private String transGroup = "";
	private String priority = "";
	private String securityContext = "";
	private String errorMessage = "";
	private String schemaVersion = "";
	/**
	 * Stays false until a parse reports no errors, so a record that was never parsed reads as
	 * invalid.
	 */
	private boolean valid = false;
	/**
	 * Starts true and is cleared when the zip could not be opened or held no entry.
	 */
	private boolean processSuccess = true;
	private boolean fileEligibleToBeProcessed = true;
	
	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getFromName() {
		return fromName;
	}
	
	public void setFromDesc(String fromDesc) {
		this.fromDesc = fromDesc;
	}

	public String getFromDesc() {
		return fromDesc;
	}	

	public void setToName(String toName) {
		this.toName = toName;
	}

	public String getToName() {
		return toName;
	}
	
	public void setToDesc(String toDesc) {
		this.toDesc = toDesc;
	}

	public String getToDesc() {
		return toDesc;
	}	

	public void setInitMsgId(String initMsgId) {
		this.initMsgId = initMsgId;
	}

	public String getInitMsgId() {
		return initMsgId;
	}

	public void setTransGroup(String transGroup) {
		this.transGroup = transGroup;
	}

	public String getTransGroup() {
		return transGroup;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getPriority() {
		return priority;
	}

	public void setSecurityContext(String securityContext) {
		this.securityContext = securityContext;
	}

	public String getSecurityContext() {
		return securityContext;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}	
	
	public void setSchemaVersion(String schemaVersion) {
		this.schemaVersion = schemaVersion;
	}

	public String getSchemaVersion() {
		return schemaVersion;
	}		
	
	public void setIsValid(boolean valid) {
		this.valid = valid;
	}

	public boolean isValid() {
		return valid;
	}
	
	public void setProcessSuccess(boolean processSuccess) {
		this.processSuccess = processSuccess;
	}

	public boolean isProcessSuccess() {
		return processSuccess;
	}
	
	public void setFileEligibleToBeProcessed(boolean eligibleToBeProcessed) {
		this.fileEligibleToBeProcessed = eligibleToBeProcessed;
	}

	public boolean isFileEligibleToBeProcessed() {
		return fileEligibleToBeProcessed;
	}
		
}

package com.dranedex.participantbatcher.xml;

import com.dranedex.participantbatcher.util.Constants;
import com.dranedex.participantbatcher.util.Util_Logger;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 
 * This class is used to generate acknowledgement documents
 * 
 * 
 */
public class AckFileWriter {
	
	private static Logger logger = Logger.getLogger(AckFileWriter.class);
	private static Date lastMessageDate = new Date();
	private static int messageSuffix = 1;
	private static SimpleDateFormat MSG_ID_DATE_FMT = new SimpleDateFormat("yyyyMMddHHmmssSS");
	private static SimpleDateFormat MSG_DATE_FMT =new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");


	public boolean generateAck(String ackFileName,ZipFileInfo zipFileinfo) {
		FileWriter fw = null;
		File newFile = new File(ackFileName);
		
		try {
			if (!newFile.exists()) {
				if (!newFile.createNewFile()) {
					throw new Exception("Creation of ack file failed "
							+ ackFileName);
				}
			}

			fw = new FileWriter(newFile.getAbsolutePath(), false);
			boolean validFile = true;
			
			String toName = zipFileinfo.getToName();
			String fromName = zipFileinfo.getFromName();
			String transGroup = zipFileinfo.getTransGroup();
			
			if (toName.isEmpty() || fromName.isEmpty() || transGroup.isEmpty()){
				validFile = false;
			}

			if (validFile) {
				
				String messageId;
				String messageDateStr;
				synchronized (lastMessageDate){
					long currentTimeMillis = System.currentTimeMillis();
					if (currentTimeMillis == lastMessageDate.getTime()){
						messageSuffix ++;
					} else {
						lastMessageDate.setTime(currentTimeMillis);
						messageSuffix = 1;
					}
					StringBuilder messageIdBuf = new StringBuilder();
					messageIdBuf.append("BH-");
					messageIdBuf.append(MSG_ID_DATE_FMT.format(lastMessageDate));
					messageIdBuf.append("-");
					messageIdBuf.append(messageSuffix);
					messageId = messageIdBuf.toString();
					messageDateStr = MSG_DATE_FMT.format(lastMessageDate);
				}
				
				generateEnvlopeHeader("aseXML",fw,zipFileinfo.getTransGroup(),zipFileinfo.getSchemaVersion());
				generateHeaderElement(fw, zipFileinfo, messageId,messageDateStr);
				generateAckElement(fw, zipFileinfo, messageId,messageDateStr);
				StringBuilder buffer = new StringBuilder();
				buffer.append("</ase:aseXML>\n");
				fw.write(buffer.toString());
			} else {
				
				if (!zipFileinfo.isValid()){
					generateEnvlopeHeader("Event",fw,zipFileinfo.getTransGroup(),zipFileinfo.getSchemaVersion());
					generateNackSchema(fw, zipFileinfo);
					fw.write("</ase:Event>\n");
	
				} else {
					generateEnvlopeHeader("Event",fw,zipFileinfo.getTransGroup(),zipFileinfo.getSchemaVersion());
					generateNackHeader(fw);
					fw.write("</ase:Event>\n");					
				}

			}
			fw.flush();
			fw.close();

		} catch (Exception e) {
			Util_Logger.warning(logger, "Fail to generate Ack"
					+ ackFileName, e);
			return false;
		}
		return true;
	}
	
	public boolean generateZipNack(String ackFileName) {
		FileWriter fw = null;
		File newFile = new File(ackFileName);
		
		try {
			if (!newFile.exists()) {
				if (!newFile.createNewFile()) {
					throw new Exception("Creation of ack file failed "
							+ ackFileName);
				}
			}

			fw = new FileWriter(newFile.getAbsolutePath(), false);
				
			generateEnvlopeHeader("Event",fw,"","");
			generateNackZip(fw);
			fw.write("</ase:Event>\n");		
			
			fw.flush();
			fw.close();

		} catch (Exception e) {
			Util_Logger.warning(logger, "Fail to generate Ack"
					+ ackFileName, e);
			return false;
		}
		return true;
	}	
	
	private void generateEnvlopeHeader(String nodeName,FileWriter fw,String transGroup,String messageVersion) throws Exception{

		String xmlns = Constants.getConstant().getAckSchemaNamespace();
		String schemaLocation = Constants.getConstant()
		.getAckSchemaLocation();
		
		//Replace the version number with the version of the incoming message
		Vector<String> types  = Constants.getConstant().getB2BFileTypes();
		
		if (!types.isEmpty() && transGroup!=null && transGroup.length()>0 && types.contains(transGroup.toLowerCase())){
			if (messageVersion!=null && messageVersion.length()>0){
				String match = xmlns.split(":")[2];
				xmlns =xmlns.replaceFirst(match, messageVersion);
				schemaLocation = schemaLocation.replaceAll(match, messageVersion);
			}
		}
		
		StringBuilder buffer = new StringBuilder();
		buffer.append("<ase:");
		buffer.append(nodeName);
		buffer.append(" xmlns:ase=\"");
		buffer.append(xmlns);
		buffer.append("\"");
		buffer.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");

		buffer.append(" xsi:schemaLocation=\"");
		buffer.append(xmlns);

		buffer.append(" ");
		buffer.append(schemaLocation);
		buffer.append("\">\n");
		
		fw.write("<?xml version=\"1.0\" ?>\n");
		fw.write(buffer.toString());
	}

	private void generateHeaderElement(FileWriter fw, ZipFileInfo zipFileinfo,
			String receiptID,String receiptDate) throws Exception {
		
		
		StringBuilder buffer = new StringBuilder();
		buffer.append("   <Header>\n");
		buffer.append("      <From");
		buffer.append(generateDescription(zipFileinfo.getToDesc()));
		buffer.append(">");
		buffer.append(fixSpecialCodes(zipFileinfo.getToName()));
		buffer.append("</From>\n");
		
		
		buffer.append("      <To");
		buffer.append(generateDescription(zipFileinfo.getFromDesc()));
		buffer.append(">");
		buffer.append(fixSpecialCodes(zipFileinfo.getFromName()));
		buffer.append("</To>\n");
		buffer.append("      <MessageID>");
		buffer.append(receiptID);
		buffer.append("</MessageID>\n");
		buffer.append("      <MessageDate>");
		buffer.append(receiptDate);
		buffer.append("</MessageDate>\n");
		buffer.append("      <TransactionGroup>");
		buffer.append(fixSpecialCodes(zipFileinfo.getTransGroup()));
		buffer.append("</TransactionGroup>\n");
		if (zipFileinfo.getPriority() != "") {
			buffer.append("      <Priority>");
			buffer.append(fixSpecialCodes(String.valueOf(zipFileinfo.getPriority())));
			buffer.append("</Priority>\n");
		}

		if (zipFileinfo.getSecurityContext() != "") {
			buffer.append("      <SecurityContext>");
			buffer.append(fixSpecialCodes(String.valueOf(zipFileinfo.getSecurityContext())));
			buffer.append("</SecurityContext>\n");
		}
		buffer.append("      <Market>NEM</Market>\n");
		buffer.append("   </Header>\n");

		fw.write(buffer.toString());

	}
	
	private String generateDescription(String desc){
		
		if (!desc.isEmpty()){
			return " description=\""+fixSpecialCodes(desc)+"\"";
		}
		return "";
	}

	private void generateAckElement(FileWriter fw, ZipFileInfo zipFileinfo,
			String receiptID,String receiptDate) throws Exception {
		StringBuilder buffer = new StringBuilder();
		buffer.append("   <Acknowledgements>\n");
		if (zipFileinfo.isValid()) {
			
			buffer.append("      <MessageAcknowledgement initiatingMessageID=\"");
			buffer.append(fixSpecialCodes(String.valueOf(zipFileinfo.getInitMsgId())));
			buffer.append("\" receiptDate=\"");
			buffer.append(receiptDate);
			buffer.append("\" receiptID=\"");
			buffer.append(receiptID);
			buffer.append("\"");
			buffer.append(" status=\"");
			buffer.append("Accept");

			buffer.append("\">\n");
		} else {
			buffer.append("      <MessageAcknowledgement initiatingMessageID=\"");
			buffer.append(fixSpecialCodes(String.valueOf(zipFileinfo.getInitMsgId())));
			buffer.append("\" receiptDate=\"");
			buffer.append(receiptDate);
			buffer.append("\" receiptID=\"");
			buffer.append(receiptID);
			buffer.append("\"");
			buffer.append(" status=\"");
			buffer.append("Reject");

			buffer.append("\">\n");
			buffer.append("         <Event class=\"Message\" severity=\"Fatal\">\n");
			buffer.append("            <Code description=\"Schema validation failure\">2</Code>\n");
			buffer.append("            <Explanation>");
			buffer.append(fixSpecialCodes(zipFileinfo.getErrorMessage()));
			buffer.append("</Explanation>\n");
			buffer.append("         </Event>\n");
		}
		buffer.append("      </MessageAcknowledgement>\n");
		buffer.append("   </Acknowledgements>\n");

		fw.write(buffer.toString());

	}
	private void generateNackSchema(FileWriter fw, ZipFileInfo zipFileinfo) throws Exception {
		StringBuilder buffer = new StringBuilder();

		buffer.append("            <Code description=\"Schema validation failure\">2</Code>\n");
		buffer.append("            <Explanation>");
		buffer.append(fixSpecialCodes(zipFileinfo.getErrorMessage()));
		buffer.append("</Explanation>\n");
		fw.write(buffer.toString());
	}

	private void generateNackHeader(FileWriter fw) throws Exception {
		StringBuilder buffer = new StringBuilder();

		buffer.append("            <Code description=\"Header Incorrect\">7</Code>\n");
		buffer.append("            <Explanation>Header Incorrect</Explanation>\n");

		fw.write(buffer.toString());
	}	
	
	private void generateNackZip(FileWriter fw) throws Exception {
		StringBuilder buffer = new StringBuilder();

		buffer.append("            <Code description=\"Uncompression failure\">5</Code>\n");
		buffer.append("            <Explanation>Invalid zip file</Explanation>\n");

		fw.write(buffer.toString());
	}		
	
	private String replaceAllCodes(String msg,char newchar,String str){
		StringBuffer sb = new StringBuffer(msg);

		StringBuffer newsb = new StringBuffer();
		int n = 0;
		for (int i = 0; i < sb.length(); i++) {
			if (sb.charAt(i) == newchar) {
				newsb.insert(n, '&');
				newsb.insert(n + 1, str);
				n = n + str.length() + 1;
			} else {
				newsb.insert(n, sb.charAt(i));
				n++;
			}
		}
		return newsb.toString();
		
	}
	private String fixSpecialCodes(String msg){
		/*
	 *            &amp;    (&)
				&lt;          (<)
				&gt;          (>)
				&apos;          (')
				&quot;          (")
	*/
		String temp = msg;
		temp = replaceAllCodes(temp, '&', "amp;");
		temp = replaceAllCodes(temp, '\'', "apos;");
		temp = replaceAllCodes(temp, '\"', "quot;");
		temp = replaceAllCodes(temp, '>', "gt;");
		temp = replaceAllCodes(temp, '<', "lt;");

		return temp;
	}

	public static void main(String[] args) {
		AckFileWriter ack  = new AckFileWriter();
		String msg = "&This < > is the ''mes>sage\" & ok?";
		String str1=ack.fixSpecialCodes(msg);
	
		System.out.println(msg);
		System.out.println(str1);
		
	}
	
}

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
 * The Class AckFileWriter generates the aseXML ack file for zip file and xml
 * file.
 */
public class AckFileWriter {
	/**
	 * Shared by every instance; the logger is static so every ack logs under this one category.
	 */
	private static Logger logger = Logger.getLogger(AckFileWriter.class);

	// sequence of message.
	private static Date lastMessageDate = new Date();
	/**
	 * Counts acks created within the same millisecond; it goes back to 1 when the clock moves on,
	 * so the ID stays unique.
	 */
	private static int messageSuffix = 1;

	// date formats
	private static SimpleDateFormat idFormat = new SimpleDateFormat(
			"yyyyMMddHHmmssSS");
	/**
	 * Both formats are static and shared; they are used only inside the lock on lastMessageDate.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Generate ack xml file for valid and invalid xml file.
	 * 
	 * @param name
	 *            the ack file name
	 * @param info
	 *            the Relevant information for xml ack
	 * @return true, if successful
	 */
	public boolean generateAck(String name, ZipFileInfo info) {
		FileWriter ackFileWriter = null;

		File ackFile = new File(name);
		try {

			// An existing file is kept and then overwritten, because the writer opens with append
			// false.
			if (!ackFile.exists() && !ackFile.createNewFile()) {
				throw new Exception("Creation of ack file failed "
						+ name);
			} else {
				// open the file writer.
				ackFileWriter = new FileWriter(ackFile.getAbsolutePath(), false);

				// check whether zip file has read the information correctly
				boolean checkHeader = !info.getToName().isEmpty()
						&& !info.getFromName().isEmpty()
						&& !info.getTransGroup().isEmpty();

				// Only a message whose To, From and TransactionGroup were all read gets a full
				// aseXML ack; otherwise an Event nack is written.
				if (checkHeader) {
					String messageID = "";
					String messageDate = "";

					// Locks the one static Date object, which is only ever changed by setTime, so
					// all threads share the same lock. The counter and both formats are then used
					// by one thread at a time.
					synchronized (lastMessageDate) {
						long currentDate = System.currentTimeMillis();
						// Two acks in the same millisecond end in "-1" and "-2"; the next
						// millisecond starts again at "-1".
						if (currentDate == lastMessageDate.getTime()) {
							messageSuffix++;
						} else {
							lastMessageDate.setTime(currentDate);
							messageSuffix = 1;
						}

						// The ID is "BH-", then the time down to the milliseconds, then "-" and
						// the suffix. Milliseconds below 10 are printed with two digits.
						messageID = "BH-" + idFormat.format(lastMessageDate)
								+ "-" + messageSuffix;
						// Formatted from the same instant as the ID, so MessageDate, receiptDate
						// and receiptID all agree.
						messageDate = dateFormat.format(lastMessageDate);
					}

					// message and unique information. Messagedate and
					// message ID have to be same for the envelop header and
					// message acknowledgement information.
					generateEnvelopeHeader("aseXML", ackFileWriter,
							info.getTransGroup(), info.getSchemaVersion());

					// generate header ack information.
					generateHeaderElement(ackFileWriter, info, messageID,
							messageDate);

					// generate acknowledge information.
					generateAckElement(ackFileWriter, info, messageID,
							messageDate);

					// close opening element
					ackFileWriter.write("</ase:aseXML>\n");

				} else {
					// generate reject/Nack reason for header.
					if (!info.isValid()) {
						// A message that failed the schema gets code 2 with the parser's text. A
						// valid message whose header could not be read gets code 7.
						generateEnvelopeHeader("Event", ackFileWriter,
								info.getTransGroup(), info.getSchemaVersion());

						// generate Schema Failure nack
						generateNackSchema(ackFileWriter, info);
					} else {
						generateEnvelopeHeader("Event", ackFileWriter,
								info.getTransGroup(), info.getSchemaVersion());

						// generate header failure
						generateNackHeader(ackFileWriter);
					}

					// close opening element
					ackFileWriter.write("</ase:Event>\n");
				}

				// force flush and close the file handle
				ackFileWriter.flush();
				// The finally block closes the writer a second time, and closeWriter ignores the
				// error that second close may raise.
				ackFileWriter.close();
			}

		} catch (Exception e) {
			// Any failure, including a partly written file, is logged and returns false; the
			// caller is not given the exception.
			Util_Logger.warning(logger, "Fail to generate Ack" + name,
					e);
			return false;
		} finally {
			closeWriter(ackFileWriter);
		}
		return true;
	}

	/**
	 * Generate Nack for invalid zip.
	 * 
	 * @param nackZipFileName
	 *            the nack zip file name
	 * @return true, if successful
	 */
	public boolean generateZipNack(String nackZipFileName) {
		FileWriter ackFileWriter = null;
		File ackFile = new File(nackZipFileName);

		try {
			// check Zip file ACK existence
			if (!ackFile.exists() && !ackFile.createNewFile()) {
				throw new Exception("Creation of ack file failed "
						+ nackZipFileName);
			} else {
				ackFileWriter = new FileWriter(ackFile.getAbsolutePath(), false);

				// Empty group and version leave the namespace and location from Constants
				// unchanged.
				generateEnvelopeHeader("Event", ackFileWriter, "", "");
				generateNackZip(ackFileWriter);
				ackFileWriter.write("</ase:Event>\n");
				// force flush and close the file handle
				ackFileWriter.flush();
				ackFileWriter.close();
			}
		} catch (Exception e) {

			Util_Logger.warning(logger, "Fail to generate Ack"
					+ nackZipFileName, e);
			return false;
		} finally {
			closeWriter(ackFileWriter);
		}
		return true;
	}

	/**
	 * Close the ack file writer if it was opened, so that a failed write does
	 * not leave it open; closing it twice does nothing.
	 * 
	 * @param ackFileWriter
	 *            the ack file writer stream, or null.
	 */
	private void closeWriter(FileWriter ackFileWriter) {
		try {
			if (ackFileWriter != null) {
				ackFileWriter.close();
			}
		} catch (Exception e) {
			// the failed write is logged already
		}
	}

	/**
	 * Generate envelope header for the xml ack. Schema namespace and location
	 * are taken from Constants.
	 * 
	 * @param elementName
	 *            the element name ("aseXML","Event")
	 * @param ackFileWriter
	 *            the ack file writer stream.
	 * @param transactionGroup
	 *            the transaction group string.
	 * @param ackSchemaVersion
	 *            the ack schema version string
	 * @throws Exception
	 *             the exception
	 */
	private void generateEnvelopeHeader(String elementName,
			FileWriter ackFileWriter, String transactionGroup,
			String ackSchemaVersion) throws Exception {

		String ackSchemaNamespace = Constants.getConstant()
				.getAckSchemaNamespace();
		String ackSchemaLocation = Constants.getConstant()
				.getAckSchemaLocation();

		Vector<String> b2bFileTypes = Constants.getConstant().getB2BFileTypes();

		// check whether the schema version is correctly identified or not
		// Only B2B schema is defined based on the schema version.
		if (!b2bFileTypes.isEmpty() && transactionGroup != null
				&& transactionGroup.length() > 0
				&& b2bFileTypes.contains(transactionGroup.toLowerCase())
				&& ackSchemaVersion != null && ackSchemaVersion.length() > 0) {

			// Takes the third colon-separated part, for example "urn:aseXML:r25" gives "r25". A
			// namespace with fewer than three parts throws here.
			String versionString = ackSchemaNamespace.split(":")[2];

			// The version found in the message replaces the configured one, so "urn:aseXML:r25"
			// becomes "urn:aseXML:r29" for a version "r29". The text is used as a regular
			// expression.
			ackSchemaNamespace = ackSchemaNamespace.replaceFirst(versionString,
					ackSchemaVersion);

			// Every match in the location is replaced, for example "aseXML_r25.xsd" becomes
			// "aseXML_r29.xsd".
			ackSchemaLocation = ackSchemaLocation.replaceAll(versionString,
					ackSchemaVersion);
		}

		// form the envelope header.
		String envelopeHeader = "<ase:" + elementName + " xmlns:ase=\""
				+ fixSpecialCodes(ackSchemaNamespace)
				+ "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:schemaLocation=\"" + fixSpecialCodes(ackSchemaNamespace)
				+ " " + fixSpecialCodes(ackSchemaLocation) + "\">\n";

		// The XML declaration has to come before the root element.
		ackFileWriter.write("<?xml version=\"1.0\" ?>\n");
		ackFileWriter.write(envelopeHeader);
	}

	/**
	 * Generate ack header.
	 * 
	 * @param ackFileWriter
	 *            the ack file writer
	 * @param data
	 *            the Relevant information for xml ack
	 * @param messageID
	 *            the message id
	 * @param messageDate
	 *            the message date
	 * @throws Exception
	 *             the exception
	 */
	private void generateHeaderElement(FileWriter ackFileWriter,
			ZipFileInfo data, String messageID, String messageDate)
			throws Exception {
		ackFileWriter.write("   <Header>\n");
		// The ack goes back to the sender, so From is filled from the message's To and To from its
		// From.
		ackFileWriter.write("      <From"
				+ generateDescription(data.getToDesc()) + ">"
				+ fixSpecialCodes(data.getToName()) + "</From>\n");
		ackFileWriter.write("      <To"
				+ generateDescription(data.getFromDesc()) + ">"
				+ fixSpecialCodes(data.getFromName()) + "</To>\n");

		ackFileWriter.write("      <MessageID>" + messageID + "</MessageID>\n");
		ackFileWriter.write("      <MessageDate>" + messageDate
				+ "</MessageDate>\n");
		ackFileWriter.write("      <TransactionGroup>"
				+ fixSpecialCodes(data.getTransGroup())
				+ "</TransactionGroup>\n");

		if (data.getPriority() != "")
			ackFileWriter.write("      <Priority>"
					+ fixSpecialCodes(String.valueOf(data.getPriority()))
					+ "</Priority>\n");
		if (data.getSecurityContext() != "")
			ackFileWriter.write("      <SecurityContext>"
					+ fixSpecialCodes(String.valueOf(data.getSecurityContext()))
					+ "</SecurityContext>\n");
		// The market is always written as NEM.
		ackFileWriter.write("      <Market>NEM</Market>\n");
		ackFileWriter.write("   </Header>\n");
	}

	/**
	 * Generate description for the "from" and "to" user.
	 * 
	 * @param desc
	 *            the description string.
	 * @return description string if exist.
	 */
	private String generateDescription(String desc) {
		// An empty description writes no attribute at all.
		if (!desc.isEmpty()) {
			return " description=\"" + fixSpecialCodes(desc) + "\"";
		}
		return "";
	}

	/**
	 * Generate the ack element
	 * 
	 * @param ackFileWriter
	 *            the ack file writer stream
	 * @param data
	 *            the Relevant information for xml ack
	 * @param messageID
	 *            the message id
	 * @param ackDate
	 *            the actual date
	 * @throws Exception
	 *             the exception
	 */
	private void generateAckElement(FileWriter ackFileWriter,
			ZipFileInfo data, String messageID, String ackDate) throws Exception {
		ackFileWriter.write("   <Acknowledgements>\n");
		// A valid message is acknowledged with Accept. Otherwise it gets Reject with an Event of
		// code 2 that carries the schema errors.
		if (data.isValid()) {
			ackFileWriter
					.write("      <MessageAcknowledgement initiatingMessageID=\""
							+ fixSpecialCodes(String.valueOf(data.getInitMsgId()))
							+ "\" receiptDate=\""
							+ ackDate
							+ "\" receiptID=\""
							+ messageID
							+ "\" status=\"Accept\">\n");
		} else {
			ackFileWriter
					.write("      <MessageAcknowledgement initiatingMessageID=\""
							+ fixSpecialCodes(String.valueOf(data.getInitMsgId()))
							+ "\" receiptDate=\""
							+ ackDate
							+ "\" receiptID=\""
							+ messageID
							+ "\" status=\"Reject\">\n");
			ackFileWriter
					.write("         <Event class=\"Message\" severity=\"Fatal\">\n");
			ackFileWriter
					.write("            <Code description=\"Schema validation failure\">2</Code>\n");
			ackFileWriter.write("            <Explanation>"
					+ fixSpecialCodes(data.getErrorMessage())
					+ "</Explanation>\n");
			ackFileWriter.write("         </Event>\n");
		}
		ackFileWriter.write("      </MessageAcknowledgement>\n");
		ackFileWriter.write("   </Acknowledgements>\n");
	}

	/**
	 * Generate Nack for invalid schema
	 * 
	 * @param ackFileWriter
	 *            the ack file writer stream.
	 * @param data
	 *            the Relevant information for xml ack
	 * @throws Exception
	 *             the exception
	 */
	private void generateNackSchema(FileWriter ackFileWriter, ZipFileInfo data)
			throws Exception {
		// Code 2 with the parser's explanation, written straight after the Event root.
		ackFileWriter
				.write("            <Code description=\"Schema validation failure\">2</Code>\n");
		ackFileWriter.write("            <Explanation>"
				+ fixSpecialCodes(data.getErrorMessage()) + "</Explanation>\n");
	}

	/**
	 * Generate Nack for invalid header
	 * 
	 * @param ackFileWriter
	 *            the ack file writer stream.
	 * @throws Exception
	 *             the exception
	 */
	private void generateNackHeader(FileWriter ackFileWriter) throws Exception {
		// Code 7, written when To, From or TransactionGroup is missing.
		ackFileWriter
				.write("            <Code description=\"Header Incorrect\">7</Code>\n");
		ackFileWriter
				.write("            <Explanation>Header Incorrect</Explanation>\n");
	}

	/**
	 * Generate Nack for invalid zip file.
	 * 
	 * @param ackFileWriter
	 *            the ack file writer stream.
	 * @throws Exception
	 *             the exception
	 */
	private void generateNackZip(FileWriter ackFileWriter) throws Exception {
		// Code 5, written when the zip itself could not be read.
		ackFileWriter
				.write("            <Code description=\"Uncompression failure\">5</Code>\n");
		ackFileWriter
				.write("            <Explanation>Invalid zip file</Explanation>\n");
	}

	/**
	 * Replaces the character pattern in the original string with new string.
	 * 
	 * @param original
	 *            the original string
	 * @param pattern
	 *            the character pattern replace
	 * @param newStr
	 *            the string to replace the pattern
	 * @return the new string
	 */
	private String replaceAllCodes(final String original, final char pattern,
			final String newStr) {
		StringBuffer strbuf = new StringBuffer(original);
		StringBuffer returnStr = new StringBuffer();
		int returnPos = 0;
		// Builds a new string: each match becomes '&' plus newStr. For example "a<b" with '<' and
		// "lt;" gives "a&lt;b".
		for (int i = 0; i < strbuf.length(); i++) {
			if (strbuf.charAt(i) == pattern) {
				// returnPos is always the current length, so these inserts add to the end.
				returnStr.insert(returnPos, '&');
				returnStr.insert(returnPos + 1, newStr);
				returnPos += (newStr.length() + 1);
			} else {
				returnStr.insert(returnPos, strbuf.charAt(i));
				returnPos += 1;
			}
		}
		return returnStr.toString();
	}

	/**
	 * Fix the special character codes.
	 * 
	 * @param string
	 *            String before the replacement of special codes.
	 * @return The string with special codes.
	 */
	private String fixSpecialCodes(final String string) {
		String returnStr = string;
		// '&' has to be escaped first. Otherwise the '&' added by later steps would be escaped
		// again, and "<" would turn into "&amp;lt;" instead of "&lt;".
		returnStr = replaceAllCodes(returnStr, '&', "amp;"); // &
		returnStr = replaceAllCodes(returnStr, '\'', "apos;"); // '
		returnStr = replaceAllCodes(returnStr, '"', "quot;"); // "
		returnStr = replaceAllCodes(returnStr, '>', "gt;"); // >
		returnStr = replaceAllCodes(returnStr, '<', "lt;"); // <
		return returnStr;
	}

	/**
	 * Prints one sample string before and after escaping.
	 */
	public static void main(String[] args) {
		// test the AckWriter.fixspecial code
		AckFileWriter writer = new AckFileWriter();
		String tmp = "&This < > is the ''mes>sage\" & ok?";
		String out = writer.fixSpecialCodes(tmp);
		System.out.println(tmp);
		System.out.println(out);
	}
}

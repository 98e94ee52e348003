package com.dranedex.participantbatcher.xml;

import com.dranedex.participantbatcher.util.Constants;
import com.dranedex.participantbatcher.util.Util_Logger;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * 
 * This class is used to parse Acknowledgement documents
 * 
 * 
 */
public class AckFileParser {

	private static Logger logger = Logger.getLogger(AckFileParser.class);

	/**
	 * Validate the acknowledgement document
	 * 
	 * @param ackFileName
	 *            - fully qualified path of the a response(ack) document
	 * 
	 * @return validation response
	 * "Positive" - Message accepted by Market
	 * "Negative" - Message rejected by Market
	 * "Resend"   - Market requested to re-send the message
	 * 
	 */	
	public String validateAckFile(String ackFileName) {
		// Negative is the default, so a parse failure, or a document with neither an Accept status
		// nor a resend code, yields Negative.
		String returnMessage = Constants.NEGATIVE_ACK;

		
		try {
			BatcherDOMParser parser = new BatcherDOMParser();
			Document doc = parser.createDocument(ackFileName, true);
			
			// Accept is checked first, so an Accept status wins over a resend code in the same
			// document.
			if (isAcceptMessageStatus(doc)) {
				returnMessage = Constants.POSITIVE_ACK;
			} else if (isResendMessageStatus(doc)){
				returnMessage = Constants.RESEND_ACK;
			} 
		} catch (Exception e) {
			Util_Logger.warning(logger, "Can not parse ACK file - "
					+ ackFileName, e);
		}
		
		return returnMessage;
	}

	// Accept will return true. Reject will return false.
	private boolean isAcceptMessageStatus(Document responseDoc) {
		boolean status = false;

		NodeList msgAck = responseDoc.getElementsByTagName("MessageAcknowledgement");
		if (msgAck != null && msgAck.getLength() > 0) {
			// Every MessageAcknowledgement is visited and each one carrying status overwrites the
			// result. Accept followed by Reject gives false, so the last one decides.
			for (int i = 0; i < msgAck.getLength(); i++) {
				Element ackElement = (Element) msgAck.item(i);
				NamedNodeMap attr = ackElement.getAttributes();
				if (attr.getNamedItem("status") != null) {
					for (int j = 0; j < attr.getLength(); j++) {
						Attr statusAttr = (Attr) attr.item(j);
						if (statusAttr.getNodeName().equals("status")) {
							if (statusAttr.getNodeValue().equals("Accept")) {
								status = true;
							} else {
								status = false;
							}
							// Leaves only the attribute loop; the outer loop goes on to the next
							// element.
							break;
						}
					}
				}
			}
		}
		return status;
	}
	
	private boolean isResendMessageStatus(Document responseDoc) {
		boolean status = false;

		// look for message code for resend message
		NodeList msgCode = responseDoc.getElementsByTagName("Code");
		if (msgCode != null && msgCode.getLength() > 0) {

			for (int i = 0; i < msgCode.getLength(); i++) {
				Element codeElement = (Element) msgCode.item(i);
				
				// Any Code element, at any depth, with text "111" marks the message for resend.
				if ("111".equalsIgnoreCase(codeElement.getFirstChild().getNodeValue())){					
					status = true;
					break;
				}
			}
		}
		return status;
	}

	
	// Accept will return true. Reject will return false.
	
	@SuppressWarnings("unused")
	private boolean isAcceptTransactionStatus(Document responseDoc){
		// Same rule as isAcceptMessageStatus, applied to TransactionAcknowledgement: the last
		// element carrying status decides.
		boolean status = false;
		
		NodeList tranAck = responseDoc.getElementsByTagName("TransactionAcknowledgement");
		if (tranAck != null && tranAck.getLength() > 0) {
			for (int i = 0; i < tranAck.getLength(); i++) {
				Element ackElement = (Element) tranAck.item(i);
				NamedNodeMap attr = ackElement.getAttributes();
				if (attr.getNamedItem("status") != null) {
					for (int j = 0; j < attr.getLength(); j++) {
						Attr statusAttr = (Attr) attr.item(j);
						if (statusAttr.getNodeName().equals("status")) {
							if (statusAttr.getNodeValue().equals("Accept")) {
								status = true;
							} else {
								status = false;
							}
							break;
						}
					}
				}
			}
		}
		
		return status;
		
	}
}

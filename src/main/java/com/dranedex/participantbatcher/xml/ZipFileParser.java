/*
 * Reads one uncompressed document into a ZipFileInfo record. It builds a DOM, marks the record
 * valid or invalid from the parser's error text, then copies the header values and schema version
 * across. It also decides whether the file is eligible by checking the schema name, then each
 * transaction's type, against accept and reject lists from Constants. Header values are copied
 * only when a document was built, so a failed parse leaves them empty.
 */
package com.dranedex.participantbatcher.xml;

import com.dranedex.participantbatcher.util.Constants;
import com.dranedex.participantbatcher.util.MSATSDOMHelper;
import com.dranedex.participantbatcher.util.Util_Logger;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * This class is used to parse captured elements of the uncompressed document
 * for use by the Acknowledgement Document builder.
 * 
 * 
 */
public class ZipFileParser {
	private static Logger logger = Logger.getLogger(ZipFileParser.class);

	public void parser(String fileName,ZipFileInfo zipFileinfo){

		BatcherDOMParser parser  = new BatcherDOMParser();
		Document doc = null;

		try {
			// Whether to validate against the schema comes from configuration. Either way, any
			// error text the parser collects marks the record invalid and is copied into it.
			if (Constants.getConstant().isValidateSchema()){
				doc = parser.createDocument(fileName,true); // Validate against schema
			} else {
				doc = parser.createDocument(fileName,false); // Don't do schema validation
			}
			if (parser.getErrorMessage().trim().length()>0){
				zipFileinfo.setIsValid(false);
				zipFileinfo.setErrorMessage(parser.getErrorMessage());
			} else {
				zipFileinfo.setIsValid(true);
			}
			
		} catch (Exception e) {
			// When building the document throws, doc stays null, and the header fields below keep
			// their empty defaults.
			zipFileinfo.setIsValid(false);
			zipFileinfo.setErrorMessage(e.getMessage());
			Util_Logger.warning(logger, "Exception occured when parsing " + fileName, e);
		} 

		if (doc!=null){
			
			String fromName = "";
			String fromDesc = "";
			String toName = "";
			String toDesc = "";
			String msgId = "";
			String transGroup = "";
			String priority = "";
			String securityContext = "";
			String schemaVersion = "";
			
			schemaVersion = MSATSDOMHelper.getAttribute(doc,"ase:aseXML", "xmlns:ase"); // Pick up the xmlns element
			String[] namespaceParts = schemaVersion.split(":");
			// For example, a namespace of "urn:x:r25" splits into three parts and gives "r25". A
			// value with fewer than three parts gives an empty version.
			schemaVersion = namespaceParts.length > 2 ? namespaceParts[2] : ""; // Retrieve the 3rd colon-separated part of the xmlns value, the schema version

			fromName = MSATSDOMHelper.getElement(doc,"From");
			fromDesc = MSATSDOMHelper.getAttribute(doc,"From", "description");
			toName = MSATSDOMHelper.getElement(doc,"To");
			toDesc = MSATSDOMHelper.getAttribute(doc,"To", "description");
			
			msgId = MSATSDOMHelper.getElement(doc,"MessageID");
			transGroup = MSATSDOMHelper.getElement(doc,"TransactionGroup");
			priority = MSATSDOMHelper.getElement(doc,"Priority");
			securityContext = MSATSDOMHelper.getElement(doc,"SecurityContext");
			
			zipFileinfo.setFileEligibleToBeProcessed(isFileEligible(doc));
			zipFileinfo.setSchemaVersion(schemaVersion);
			zipFileinfo.setPriority(priority);
			zipFileinfo.setSecurityContext(securityContext);
			zipFileinfo.setTransGroup(transGroup);
			zipFileinfo.setInitMsgId(msgId);
			zipFileinfo.setFromName(fromName);
			zipFileinfo.setFromDesc(fromDesc);
			zipFileinfo.setToName(toName);
			zipFileinfo.setToDesc(toDesc);			
			
		}
	}
	
	
	
	/**
	 * Checks the schema first, and examines transactions only when it passes. The loop stops at
	 * the first transaction whose type is refused. A null namespace skips the schema check, and a
	 * document with no transactions stays eligible.
	 */
	private boolean isFileEligible(Document doc){
		
		boolean eligible = true;
		String elementName;
		
		String schemaName = MSATSDOMHelper.getAttribute(doc,"ase:aseXML", "xmlns:ase");
		
		if (schemaName != null){
			int index = schemaName.lastIndexOf(":");
			// Keeps the text after the last colon, or the whole value when there is no colon,
			// since lastIndexOf then gives -1 and substring starts at 0.
			schemaName = schemaName.substring(index+1);
			
			eligible = isSchemaAllowed(schemaName);
		}
										 
		if (eligible){

			Element transaction;
			Vector<Element> elements = MSATSDOMHelper.getElementNodes(doc,"ase:aseXML/Transactions/Transaction");

			if (elements != null && !elements.isEmpty()) {
				for (int i =0 ;i< elements.size() && eligible; i++){
					transaction = elements.get(i);
					// The transaction type is the name of the first child element of each
					// Transaction node.
					elementName = MSATSDOMHelper.getFirstChildElementNode(transaction).getNodeName();
					eligible = isTxTypeAllowed(elementName);
					
				}
			}
		}
		
		return eligible;
	}
	
	/**
	 * A non-empty accept list takes precedence: only types in it pass, and the reject list is
	 * ignored. Otherwise, types in the reject list fail and everything else passes, so with both
	 * lists empty every type passes. Matching ignores case; with accept holding "ABC", the type
	 * "abc" passes and "XYZ" fails.
	 */
	private boolean isTxTypeAllowed(String txType){
		
		boolean allowed = true;
		Vector<String> accept = Constants.getConstant().getAcceptTxTypes();
		Vector<String> reject = Constants.getConstant().getRejectTxTypes();
		
		if (null != accept && !accept.isEmpty()){
			
			allowed = false;
			Iterator<String> it = accept.iterator();
			
			while(it.hasNext()){
				if (txType.equalsIgnoreCase(it.next())){

					//there is a match
					return true;
				}
			}
			
		} else if (null != reject && !reject.isEmpty()){
			
			Iterator<String> it = reject.iterator();
			
			while(it.hasNext()){
				if (txType.equalsIgnoreCase(it.next())){
					//there is a match
					return false;
				}
			}
		}
		return allowed;
	}

	
	/**
	 * Applies the same accept-before-reject rule as isTxTypeAllowed to the schema name, also
	 * ignoring case.
	 */
	private boolean isSchemaAllowed(String schemaName){
		
		boolean allowed = true;
		Vector<String> accept = Constants.getConstant().getAcceptSchemas();
		Vector<String> reject = Constants.getConstant().getRejectSchemas();
		
		if (null != accept && !accept.isEmpty()){
			
			allowed = false;
			Iterator<String> it = accept.iterator();
			
			while(it.hasNext()){
				if (schemaName.equalsIgnoreCase(it.next())){
					
					//there is a match
					return true;
				}
			}
			
		} else if (null != reject && !reject.isEmpty()){
			
			Iterator<String> it = reject.iterator();
			
			while(it.hasNext()){
				if (schemaName.equalsIgnoreCase(it.next())){
					//there is a match
					return false;
				}
			}
		}
		return allowed;
	}	
	
}

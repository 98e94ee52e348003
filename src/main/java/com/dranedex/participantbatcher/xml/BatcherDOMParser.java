package com.dranedex.participantbatcher.xml;

import com.dranedex.participantbatcher.util.Constants;

import java.io.File;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * 
 * This class parses aseXML documents into a namespace aware DOM. When asked to
 * validate, the document is checked against the local schema files named by
 * the schemacache settings, so that no schema is fetched over the network;
 * validation errors and warnings are collected, a document that is not
 * well-formed or that has a DOCTYPE throws.
 * 
 */
public class BatcherDOMParser {

	/**
	 * Holds the errors of the last parsed document only, so one instance parses one document at a
	 * time.
	 */
	private StringBuffer errorMessage = new StringBuffer();

	/**
	 * Parse the document
	 * 
	 * @param fileName
	 *            - fully qualified path of the document
	 * @param validate
	 *            - validate against the cached schemas
	 * @return the document
	 * @throws Exception
	 *             if the document or a schema can not be read
	 */
	public Document createDocument(String fileName, boolean validate) throws Exception {
		// Clears the messages left from the previous document.
		errorMessage.setLength(0);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Any DOCTYPE makes the parse throw.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		if (validate) {
			Vector<String> schemaCaches = Constants.getConstant().getSchemaCaches();
			// One schema source for each schemacache entry, in the configured order.
			Source[] schemas = new Source[schemaCaches.size()];
			for (int i = 0; i < schemas.length; i++) {
				schemas[i] = new StreamSource(new File(schemaCaches.elementAt(i)));
			}
			factory.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schemas));
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Warnings and errors are collected and the parse goes on. Fatal errors are thrown again,
		// so a document that is not well-formed throws.
		builder.setErrorHandler(new ErrorHandler() {
			public void warning(SAXParseException e) {
				addError(e);
			}

			public void error(SAXParseException e) {
				addError(e);
			}

			public void fatalError(SAXParseException e) throws SAXException {
				throw e;
			}
		});
		return builder.parse(new File(fileName));
	}

	/**
	 * @return the validation errors and warnings of the last document, empty if none
	 */
	public String getErrorMessage() {
		return errorMessage.toString();
	}

	private void addError(SAXParseException e) {
		if (errorMessage.length() > 0) {
			errorMessage.append(" ");
		}
		errorMessage.append("Line " + e.getLineNumber() + ": " + e.getMessage());
	}
}

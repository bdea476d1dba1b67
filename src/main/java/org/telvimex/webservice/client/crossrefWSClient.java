package org.telvimex.webservice.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.telvimex.webservice.client.util.WsErrorHandler;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * Client application to upload data to the Crossref web service.
 * 
 * This class is deprecated.
 * @deprecated 
 * 
 */
@Deprecated
public class crossrefWSClient {
	
	/** Schema validation property */
	private static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";

	/** The XML Schema */
	private static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
	
	/**
	 * Set once by each constructor before commonInit runs, and used by every upload method to send
	 * the request.
	 */
	private WSClient wsClient = null;

	/**
	 * When true, exceptions caught during an upload also print their stack trace; otherwise only
	 * their message is shown.
	 */
	private boolean debug = false;

	private DocumentBuilderFactory dbf = null;

	private DocumentBuilder db = null;

	/**
	 * Off by default, so uploads skip schema validation until setValidating(true) is called.
	 */
	private boolean validating = false;

	/**
	 * Client for the Crossref WS.
	 * @param wsURL
	 * @param proxyProps
	 * @throws MalformedURLException
	 * @throws SOAPException
	 * @throws ParserConfigurationException
	 */
	public crossrefWSClient(String wsURL, Properties proxyProps) throws MalformedURLException, SOAPException, ParserConfigurationException {
		wsClient = WSClient.newWSClient(wsURL, proxyProps);
		commonInit();
	}
	
	/**
	 * Client for the Crossref WS.
	 * @param wsURL
	 * @param username
	 * @param password
	 * @param proxyProps
	 * @throws MalformedURLException
	 * @throws SOAPException
	 * @throws ParserConfigurationException
	 */
	public crossrefWSClient(String wsURL, String username, String password, Properties proxyProps) throws MalformedURLException, SOAPException, ParserConfigurationException {
		wsClient = WSClient.newWSClient(wsURL, username, password, proxyProps);
		commonInit();
	}

	/**
	 * Client for the Crossref WS.
	 * 
	 * @param wsURL
	 * @param debug
	 * @param proxyProps 
	 * @throws MalformedURLException
	 * @throws SOAPException
	 * @throws ParserConfigurationException
	 */
	public crossrefWSClient(String wsURL, boolean debug, Properties proxyProps) throws MalformedURLException, SOAPException, ParserConfigurationException {
		wsClient = WSClient.newWSClient(wsURL, proxyProps);
		this.debug = debug;
		commonInit();
	}
	
	/**
	 * Client for the Crossref WS.
	 * 
	 * @param wsURL
	 * @param username 
	 * @param password 
	 * @param debug
	 * @param proxyProps 
	 * @throws MalformedURLException
	 * @throws SOAPException
	 * @throws ParserConfigurationException
	 */
	public crossrefWSClient(String wsURL, String username, String password, boolean debug, Properties proxyProps) throws MalformedURLException, SOAPException, ParserConfigurationException {
		wsClient = WSClient.newWSClient(wsURL, username, password, proxyProps);
		this.debug = debug;
		commonInit();
	}

	/**
	 * Common initialisation.
	 * @throws ParserConfigurationException
	 */
	private void commonInit() throws ParserConfigurationException {
		// Every constructor ends here, so all instances share the same parser setup no matter
		// which credentials or debug flag they were given.
		dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(true);
		dbf.setNamespaceAware(true);
		// The schema-language attribute must be set after setValidating(true) and before
		// newDocumentBuilder(), because builders take their settings from the factory when they
		// are created.
		dbf.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
		db = dbf.newDocumentBuilder();

		// A DefaultHandler resolver returns null for every entity, which leaves resolution to the
		// parser's default behaviour.
		db.setEntityResolver(new DefaultHandler());

		db.setErrorHandler(new WsErrorHandler());
	}

	private void validateMetadataAgainsSchema(String fileName) throws SAXException, IOException {
		// Parsing happens only when validation is switched on; the parsed document is discarded,
		// and the call serves only to throw on schema errors before anything is sent.
		if (validating) {
			File documentFile = new File(fileName);
			// The builder was configured in commonInit with validation, namespaces and W3C XML
			// Schema, so errors reach WsErrorHandler; the upload is aborted only if that handler
			// or the parser throws.
			db.parse(documentFile);
		}
	}
	
	public void setValidating(boolean validating) {
		this.validating = validating;
	}

	/**
	 * Performs a metadata deposit upload.
	 * @param fileName
	 * @param contentType
	 */
	public void doUpload(String fileName, String contentType) {

		boolean fault = false;
		String faultCause = null;
		String faultCode = null;

		try {

			validateMetadataAgainsSchema(fileName);

			// Create message
			MessageFactory factory = MessageFactory.newInstance();
			SOAPMessage message = factory.createMessage();
			SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();

			// Add the body element
			Name bodyElementName = envelope.createName("deposit");
			SOAPBodyElement bodyElement = message.getSOAPBody().addBodyElement(bodyElementName);

			// Add a element as a child element of bodyElement
			Name resultElementName = envelope.createName("contentID");
			SOAPElement resultElement = bodyElement.addChildElement(resultElementName);
			resultElement.setValue("metadata");

			// Attach the document
			File fileContent = new File(fileName);
			DataSource fds = new FileDataSource(fileContent);
			DataHandler dh = new DataHandler(fds);
			// create first attachment object using datahandler object
			AttachmentPart ap1 = message.createAttachmentPart();
			ap1.setDataHandler(dh);
			ap1.setContentType(contentType);
			// The content ID matches the "metadata" value of the contentID body element, which is
			// how the body refers to the attached file.
			ap1.setContentId("metadata");
			message.addAttachmentPart(ap1);

			// Send it
			SOAPMessage replyMessage = wsClient.send(message);
			
			// Echo
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			replyMessage.writeTo(out);

			// The whole reply is printed to standard output before the fault check, so it is shown
			// on both success and failure.
			System.out.println(out.toString("UTF-8"));

			// Fault?
			fault = replyMessage.getSOAPBody().hasFault();

			if (fault) {
				faultCause = replyMessage.getSOAPBody().getFault().getFaultString();
				faultCode = replyMessage.getSOAPBody().getFault().getFaultCode();
			}

		}
		catch (Exception e) {
			// Any exception, including validation errors, file I/O and transport errors, counts as
			// a failed upload; faultCode stays null in that case.
			fault = true;
			if (debug) e.printStackTrace();
			faultCause = e.getMessage();
		}
		finally {
			// The outcome is always reported on standard error, while the echoed reply goes to
			// standard output.
			if (fault) {
				System.err.println("Deposit upload failed: " + fileName);
				System.err.println("Code: " + faultCode);
				System.err.println("Cause: " + faultCause);
			} else {
				System.err.println("Deposit upload succeeded: " + fileName);
			}
		}

	}
	
	/**
	 * Performs a citation deposit upload.
	 * @param fileName
	 * @param contentType
	 */
	public void doCitationsUpload(String fileName, String contentType) {

		boolean fault = false;
		String faultCause = null;
		String faultCode = null;

		try {

			validateMetadataAgainsSchema(fileName);

			// Create message
			MessageFactory factory = MessageFactory.newInstance();
			SOAPMessage message = factory.createMessage();
			SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();

			// Add the body element
			Name bodyElementName = envelope.createName("citationsDeposit");
			SOAPBodyElement bodyElement = message.getSOAPBody().addBodyElement(bodyElementName);

			// Add a element as a child element of bodyElement
			Name resultElementName = envelope.createName("contentID");
			SOAPElement resultElement = bodyElement.addChildElement(resultElementName);
			resultElement.setValue("metadata");

			// Attach the document
			File fileContent = new File(fileName);
			DataSource fds = new FileDataSource(fileContent);
			DataHandler dh = new DataHandler(fds);
			// create first attachment object using datahandler object
			AttachmentPart ap1 = message.createAttachmentPart();
			ap1.setDataHandler(dh);
			ap1.setContentType(contentType);
			// The citation upload uses the same "metadata" content ID pairing as doUpload; only
			// the body element name differs.
			ap1.setContentId("metadata");
			message.addAttachmentPart(ap1);

			// Send it
			SOAPMessage replyMessage = wsClient.send(message);
			
			// Echo
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			replyMessage.writeTo(out);

			System.out.println(out.toString("UTF-8"));

			// Fault?
			fault = replyMessage.getSOAPBody().hasFault();

			if (fault) {
				faultCause = replyMessage.getSOAPBody().getFault().getFaultString();
				faultCode = replyMessage.getSOAPBody().getFault().getFaultCode();
			}

		}
		catch (Exception e) {
			fault = true;
			if (debug) e.printStackTrace();
			faultCause = e.getMessage();
		}
		finally {
			if (fault) {
				System.err.println("Citations deposit upload failed: " + fileName);
				System.err.println("Code: " + faultCode);
				System.err.println("Cause: " + faultCause);
			} else {
				System.err.println("Citations deposit upload succeeded: " + fileName);
			}
		}

	}

	/**
	 * Performs a query upload.
	 * @param fileName
	 * @param contentType
	 */
	public void doQuery(String fileName, String contentType) {

		boolean fault = false;
		String faultCause = null;
		String statusCode = null;

		try {
			validateMetadataAgainsSchema(fileName);

			// Create message
			MessageFactory factory = MessageFactory.newInstance();
			SOAPMessage message = factory.createMessage();
			SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();

			// <query>
			Name bodyElementName = envelope.createName("query");
			SOAPBodyElement bodyElement = message.getSOAPBody().addBodyElement(bodyElementName);

			// <contentId>query</contentId>
			Name contentIdElementName = envelope.createName("contentId");
			SOAPElement contentIdElement = bodyElement.addChildElement(contentIdElementName);
			contentIdElement.setValue("query");

			// Attach the query document
			File fileContent = new File(fileName);
			DataSource fds = new FileDataSource(fileContent);
			DataHandler dh = new DataHandler(fds);

			AttachmentPart ap1 = message.createAttachmentPart();
			ap1.setDataHandler(dh);
			ap1.setContentType(contentType);
			// Queries use "query" both as the contentId element value and as the attachment
			// content ID, and these two must stay equal.
			ap1.setContentId("query");
			message.addAttachmentPart(ap1);

			// Send it
			SOAPMessage replyMessage = wsClient.send(message);

			// Echo
			System.out.println("---------------------------Inzio risposta SOAP----------------------------------");
			// Unlike the deposit methods, the reply is streamed straight to System.out using the
			// message's own encoding.
			replyMessage.writeTo(System.out);
			System.out.println("---------------------------Fine risposta SOAP------------------------------------");

			// Fault?
			fault = replyMessage.getSOAPBody().hasFault();

			if (fault) {
				faultCause = replyMessage.getSOAPBody().getFault().getFaultString();
			}

			// This lookup runs even when the reply is a SOAP fault, so a fault reply can still
			// raise an exception here, which overwrites faultCause with the exception message.
			NodeList results = replyMessage.getSOAPBody().getElementsByTagName("queryUploadResponse");

			// Read the statusCode child regardless of its namespace
			XPath xp = XPathFactory.newInstance().newXPath();
			XPathExpression xe = xp.compile("./*[local-name()='statusCode']");
			// With no queryUploadResponse element, item(0) is null; the XPath evaluation then
			// fails or yields an empty string, and any exception is caught below and reported as a
			// failure. Evaluating to a String gives "" rather than null when no statusCode child
			// exists, so this branch is reached only if evaluate itself returns null.
			statusCode = xe.evaluate(results.item(0));
			
			if(statusCode==null) {
				statusCode = results.item(0).getNodeValue();
			}

		}
		catch (Exception e) {
			fault = true;
			if (debug) e.printStackTrace();
			faultCause = e.getMessage();
		}
		finally {
			if (fault) {
				System.err.println("Query failed: " + fileName);
				System.err.println("Cause: " + faultCause);
			} else {
				System.err.println("Query submission: " + statusCode);
			}
		}

	}

}

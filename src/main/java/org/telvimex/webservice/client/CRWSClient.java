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
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.telvimex.webservice.client.util.WsErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is a client side of the deposit webservice. Use this class to send a request to the webservice to deposit new content.
 * 
 */
public class CRWSClient {
	
	private static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	private static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
	
	public static final String ACCESSMODE_ASYNCH = "01";
	public static final String ACCESSMODE_SYNCH = "02";
	public static final String ACCESSMODE_DEFAULT = ACCESSMODE_ASYNCH;
	public static final String TELVIMEX_LANGUAGE_CODE_ITA = "ita";
	public static final String TELVIMEX_LANGUAGE_CODE_GER = "ger";
	public static final String TELVIMEX_LANGUAGE_CODE_ENG = "eng";
	public static final String TRANSFORMATION_CODE_JATS = "JATS";
	public static final String TRANSFORMATION_CODE_BITS = "BITS";
	private static final String TELVIMEX_PREFIX = "med";    
	private static final String TELVIMEX_URI = "http://www.telvimex.org";
	public static final String TELVIMEX_LANGUAGE_CODE_DEFAULT = TELVIMEX_LANGUAGE_CODE_ENG;

	private WSClient wsClient = null;
	private boolean debug = false;
	
	private DocumentBuilderFactory  dbf = null;
	private DocumentBuilder db = null;
	private boolean validating = false;
	
	public CRWSClient(String wsURL, Properties proxyProps) throws MalformedURLException, SOAPException, ParserConfigurationException {
		wsClient = WSClient.newWSClient(wsURL, proxyProps);
		commonInit();
	}
	
	public CRWSClient(String wsURL, String username, String password, Properties proxyProps) throws MalformedURLException, SOAPException, ParserConfigurationException {
		wsClient = WSClient.newWSClient(wsURL, username, password, proxyProps);
		commonInit();
	}
	
	public CRWSClient(String wsURL, boolean debug, Properties proxyProps) throws MalformedURLException, SOAPException, ParserConfigurationException {
		wsClient = WSClient.newWSClient(wsURL, proxyProps);
		this.debug = debug;
		commonInit();
	}
	
	public CRWSClient(String wsURL, String username, String password, boolean debug, Properties proxyProps) throws MalformedURLException, SOAPException, ParserConfigurationException {
		wsClient = WSClient.newWSClient(wsURL, username, password, proxyProps);
		this.debug = debug;
		commonInit();
	}   
	
	private void commonInit() throws ParserConfigurationException {
		dbf = DocumentBuilderFactory.newInstance();
		// Validation is switched on here, but parsing only happens when setValidating(true) has
		// been called, so the factory is ready whether or not it is used.
		dbf.setValidating(true);
		dbf.setNamespaceAware(true);
		// Setting the schema language makes validation use the W3C XML Schema the document
		// declares instead of a DTD; this attribute only takes effect because the factory is
		// namespace aware.
		dbf.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
		db = dbf.newDocumentBuilder();
		// A plain DefaultHandler returns null for every entity, so the parser falls back to its
		// default resolution of external references.
		db.setEntityResolver(new DefaultHandler());
		// Validation problems reported during parse go to this handler, so whether they stop an
		// upload depends on what it does with them.
		db.setErrorHandler(new WsErrorHandler());
	}
	
	/**
	 * Does nothing unless validating is true; the parsed document is discarded, since only the
	 * success or exception of the parse matters.
	 */
	private void validateMetadataAgainsSchema(String fileName) throws SAXException, IOException {
		if(validating) {
			File documentFile = new File(fileName);
			db.parse(documentFile);
		}
	}
	
	/**
	 * Off by default; it affects every later upload made through this instance because the flag is
	 * checked on each call.
	 */
	public void setValidating(boolean validating) {
		this.validating = validating;
	}
	
	/**
	 * 
	 * This method send to the webservice the request of valorisation of the metadata DOI
	 * @param fileName The metadata xml file name
	 * @param accessMode It represents the accessMode: "01" asynchronous; "02" synchronous
	 * @param contentType It represents the MIME file: "text/xml" for .xml; "application/zip" for .zip
	 * @param language It represents the language of the input metadata: "eng" means English, "ita" means Italian, "ger" means German
	 * @param transformationToApply It represents the XSLT used to convert the input metadata: "JATS" or "BITS". If you don't need a conversion, set a 
	 * null value
	 * 
	 */
	public void doDOIMetadataUpload(String fileName, String contentType, String accessMode, String language, String transformationToApply) {
		// Each upload method reports its outcome only on the console and never throws, so a caller
		// cannot tell success from failure through the return value.
		boolean fault = false;
		String faultCause = null;
		// This default code is what gets printed when the failure is a local exception rather than
		// a SOAP fault from the service.
		String faultCode = "SOAP:Client";    
		System.out.println("...starting DOI Metadata Upload of the file: " + fileName);
		System.out.println("The file will be sent also to Crossref");
		try {
			//validate the metadata file against the schema before sending it
			validateMetadataAgainsSchema(fileName);
			MessageFactory factory = MessageFactory.newInstance();
			SOAPMessage message = factory.createMessage();
			SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
			envelope.addNamespaceDeclaration(TELVIMEX_PREFIX, TELVIMEX_URI);
			//Set the SOAP body adding the namespace
			SOAPElement bodyElement = message.getSOAPBody().addChildElement("deposit", TELVIMEX_PREFIX);
			//Check the language code
			if(language == null)
				language = TELVIMEX_LANGUAGE_CODE_DEFAULT;
			else if(!language.equals(TELVIMEX_LANGUAGE_CODE_ENG)
					&& !language.equals(TELVIMEX_LANGUAGE_CODE_GER)
					&& !language.equals(TELVIMEX_LANGUAGE_CODE_ITA))
				throw new Exception("Wrong language: " + language);
			//Set the transformation method code: JATS | BITS
			if(transformationToApply != null) {
				// The label is matched ignoring case but sent upper case, so "jats" goes out as
				// "JATS"; null means no transformation element is added at all.
				if(transformationToApply.equalsIgnoreCase(TRANSFORMATION_CODE_JATS)
						|| transformationToApply.equalsIgnoreCase(TRANSFORMATION_CODE_BITS)) {
					// The transformation element is added before language, so when present it is
					// the first child of the deposit element.
					SOAPElement transformationElement = bodyElement.addChildElement("transformation", TELVIMEX_PREFIX);
					transformationElement.setValue(transformationToApply.toUpperCase());
				}
				else
					throw new Exception("Wrong transformation label: " + transformationToApply);
			}
			//Set the language code
			SOAPElement languageElement = bodyElement.addChildElement("language", TELVIMEX_PREFIX);
			// The language check is case sensitive, unlike the transformation check: "ENG" is
			// rejected while null falls back to "eng".
			languageElement.setValue(language);
			//Set the access mode code: 01 asynchronous | 02 synchronous
			if(accessMode == null)
				accessMode = ACCESSMODE_ASYNCH;
			else if(!accessMode.equals(ACCESSMODE_ASYNCH)
					&& !accessMode.equals(ACCESSMODE_SYNCH))
				throw new Exception("Wrong access mode: " + accessMode);
			// A null access mode becomes "01" (asynchronous); any value other than "01" or "02"
			// aborts the upload before anything is sent.
			SOAPElement accessModeElement = bodyElement.addChildElement("accessMode", TELVIMEX_PREFIX);
			accessModeElement.setValue(accessMode);
			//Set contentID corresponding to the value of the Content-Id of the attachment
			SOAPElement resultElement = bodyElement.addChildElement("contentID", TELVIMEX_PREFIX);
			// This value must match the Content-Id given to the attachment below, so change both
			// together.
			resultElement.setValue("metadata");
			//Construct the attached file from the argument file name
			File fileContent = new File(fileName);
			DataSource fds = new FileDataSource(fileContent);
			DataHandler dh = new DataHandler(fds);
			AttachmentPart ap1 = message.createAttachmentPart();
			ap1.setDataHandler(dh);
			// The content type is passed through unchecked; it should describe the file, for
			// example "text/xml" or "application/zip".
			ap1.setContentType(contentType);
			// Same identifier as the contentID element above, which ties the body to this
			// attachment.
			ap1.setContentId("metadata");
			message.addAttachmentPart(ap1);
			//Print the request to Console
			if(this.debug) {
				System.out.println("---------------------------Start SOAP Request----------------------------------");
				message.writeTo(System.out);
				System.out.println("---------------------------End SOAP Request------------------------------------");
			}
			//send the message to the service
			SOAPMessage replyMessage  = wsClient.send(message);
			//Received the reply
			ByteArrayOutputStream out = new ByteArrayOutputStream();        
			// The reply is serialized into this buffer even when debug is off, although the buffer
			// is only printed in debug mode.
			replyMessage.writeTo(out);
			if(this.debug) {
				System.out.println("---------------------------Start SOAP Response----------------------------------");
				System.out.println(out.toString("UTF-8"));
				System.out.println("---------------------------End SOAP Response------------------------------------");
			}
			// A reply carrying a SOAP fault counts as a failure, with the code and text taken from
			// the service instead of the local default.
			fault = replyMessage.getSOAPBody().hasFault();
			if(fault) {
				faultCause = replyMessage.getSOAPBody().getFault().getFaultString();
				faultCode = replyMessage.getSOAPBody().getFault().getFaultCode();
			}		
		}
		catch(Exception e) {
			// Any exception, including a language or access mode rejected above, ends here; its
			// message becomes the printed cause and may be null.
			fault = true;
			if(this.debug)
				e.printStackTrace();
			faultCause = e.getMessage();
		}
		finally {
			// Runs after both the normal path and the catch block, so exactly one outcome line is
			// printed per call.
			if(fault) {                   
				System.err.println("DOI Metadata Upload failed: " + fileName);
				System.err.println("Code: " + faultCode);
				System.err.println("Cause: " + faultCause);
			}
			else {
				// The success line also goes to standard error, like the failure lines.
				System.err.println("DOI Metadata Upload succeeded: " + fileName);
			}
		}
	}

	/**
	 * 
	 * This method send to the webservice the request of valorisation of the citations DOI file
	 * @param fileName The metadata xml file name
	 * @param accessMode It represents the accessMode: "01" asynchronous; "02" synchronous
	 * @param contentType It represents the MIME file: "text/xml" for .xml; "application/zip" for .zip
	 * @param language It represents the language of the input metadata: "eng" means English, "ita" means Italian, "ger" means German
	 */
	public void doDOICitationsUpload(String fileName, String contentType, String accessMode, String language) {
		// Same flow as the metadata upload, but the body element is citationsDeposit and there is
		// no transformation option.
		boolean fault = false;
		String faultCause = null;
		String faultCode = "SOAP:Client";    
		System.out.println("...starting DOI Citations Upload of the file: " + fileName);
		System.out.println("The file will be sent also to Crossref");
		try {
			//validate the metadata file against the schema before sending it
			validateMetadataAgainsSchema(fileName);
			MessageFactory factory = MessageFactory.newInstance();
			SOAPMessage message = factory.createMessage();
			SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
			envelope.addNamespaceDeclaration(TELVIMEX_PREFIX, TELVIMEX_URI);
			//Set the SOAP body adding the namespace
			SOAPElement bodyElement = message.getSOAPBody().addChildElement("citationsDeposit", TELVIMEX_PREFIX);
			//Set the language code
			if(language == null)
				language = TELVIMEX_LANGUAGE_CODE_DEFAULT;
			else if(!language.equals(TELVIMEX_LANGUAGE_CODE_ENG)
					&& !language.equals(TELVIMEX_LANGUAGE_CODE_GER)
					&& !language.equals(TELVIMEX_LANGUAGE_CODE_ITA))
				throw new Exception("Wrong language: " + language);
			SOAPElement languageElement = bodyElement.addChildElement("language", TELVIMEX_PREFIX);
			languageElement.setValue(language);
			//Set the access mode code: 01 asynchronous | 02 synchronous
			if(accessMode == null)
				accessMode = ACCESSMODE_ASYNCH;
			else if(!accessMode.equals(ACCESSMODE_ASYNCH)
					&& !accessMode.equals(ACCESSMODE_SYNCH))
				throw new Exception("Wrong access mode: " + accessMode);
			SOAPElement accessModeElement = bodyElement.addChildElement("accessMode", TELVIMEX_PREFIX);
			accessModeElement.setValue(accessMode);
			//Set contentID corresponding to the value of the Content-Id of the attachment
			SOAPElement resultElement = bodyElement.addChildElement("contentID", TELVIMEX_PREFIX);
			// Must stay equal to the attachment Content-Id set below.
			resultElement.setValue("DOICitations");
			//Construct the attached file from the argument file name
			File fileContent = new File(fileName);
			DataSource fds = new FileDataSource(fileContent);
			DataHandler dh = new DataHandler(fds);
			AttachmentPart ap1 = message.createAttachmentPart();
			ap1.setDataHandler(dh);
			ap1.setContentType(contentType);
			// Same identifier as the contentID element above.
			ap1.setContentId("DOICitations");
			message.addAttachmentPart(ap1);		 
			//Print the request to Console
			if(this.debug) {
				System.out.println("---------------------------Start SOAP Request----------------------------------");
				message.writeTo(System.out);
				System.out.println("---------------------------End SOAP Request------------------------------------");
			}
			//send the message to the service
			SOAPMessage replyMessage  = wsClient.send(message);
			//Received the reply
			ByteArrayOutputStream out = new ByteArrayOutputStream();        
			replyMessage.writeTo(out);
			if(this.debug) {
				System.out.println("---------------------------Start SOAP Response----------------------------------");
				System.out.println(out.toString("UTF-8"));
				System.out.println("---------------------------End SOAP Response------------------------------------");
			}
			// A SOAP fault in the reply marks the upload as failed and replaces the default code.
			fault = replyMessage.getSOAPBody().hasFault();
			if(fault) {
				faultCause = replyMessage.getSOAPBody().getFault().getFaultString();
				faultCode = replyMessage.getSOAPBody().getFault().getFaultCode();
			}		
		}
		catch(Exception e) {
			// Local exceptions keep the default "SOAP:Client" code in the report.
			fault = true;
			if(this.debug)
				e.printStackTrace();
			faultCause = e.getMessage();
		}
		finally {
			if(fault) {                   
				System.err.println("DOI Citations Upload failed: " + fileName);
				System.err.println("Code: " + faultCode);
				System.err.println("Cause: " + faultCause);
			}
			else {
				System.err.println("DOI Citations Upload succeeded: " + fileName);
			}
		}
	}
	
	/**
	 * This method sends a query request file to the webservice
	 * @param fileName The query xml file name
	 * @param accessMode It represents the accessMode: "01" asynchronous; "02" synchronous
	 * @param contentType It represents the MIME file: "text/xml" for .xml; "application/zip" for .zip
	 * @param language It represents the language of the input metadata: "eng" means English, "ita" means Italian, "ger" means German
	 */
	public void doQueryUpload(String fileName, String contentType, String accessMode, String language) {
		// Same flow as the citations upload, with a query body element and "request" as the
		// attachment identifier.
		boolean fault = false;
		String faultCause = null;
		String faultCode = "SOAP:Client";    
		System.out.println("...starting Query Upload of the file: " + fileName);
		System.out.println("The request will be sent to Crossref");
		try {
			//validate the metadata file against the schema before sending it
			validateMetadataAgainsSchema(fileName);
			MessageFactory factory = MessageFactory.newInstance();
			SOAPMessage message = factory.createMessage();
			SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
			envelope.addNamespaceDeclaration(TELVIMEX_PREFIX, TELVIMEX_URI);
			//Set the SOAP body adding the namespace
			SOAPElement bodyElement = message.getSOAPBody().addChildElement("query", TELVIMEX_PREFIX);
			//Set the language code
			if(language == null)
				language = TELVIMEX_LANGUAGE_CODE_DEFAULT;
			else if(!language.equals(TELVIMEX_LANGUAGE_CODE_ENG)
					&& !language.equals(TELVIMEX_LANGUAGE_CODE_GER)
					&& !language.equals(TELVIMEX_LANGUAGE_CODE_ITA))
				throw new Exception("Wrong language: " + language);
			SOAPElement languageElement = bodyElement.addChildElement("language", TELVIMEX_PREFIX);
			languageElement.setValue(language);
			//Set the access mode code: 01 asynchronous | 02 synchronous
			if(accessMode == null)
				accessMode = ACCESSMODE_ASYNCH;
			else if(!accessMode.equals(ACCESSMODE_ASYNCH)
					&& !accessMode.equals(ACCESSMODE_SYNCH))
				throw new Exception("Wrong access mode: " + accessMode);
			SOAPElement accessModeElement = bodyElement.addChildElement("accessMode", TELVIMEX_PREFIX);
			accessModeElement.setValue(accessMode);
			//Set contentID corresponding to the Content-Id of the attachment
			SOAPElement resultElement = bodyElement.addChildElement("contentID", TELVIMEX_PREFIX);
			// Must stay equal to the attachment Content-Id set below.
			resultElement.setValue("request");
			//Construct the attached file from the argument file name
			File fileContent = new File(fileName);
			DataSource fds = new FileDataSource(fileContent);
			DataHandler dh = new DataHandler(fds);
			AttachmentPart ap1 = message.createAttachmentPart();
			ap1.setDataHandler(dh);
			ap1.setContentType(contentType);
			// Same identifier as the contentID element above.
			ap1.setContentId("request");
			message.addAttachmentPart(ap1);		 
			//Print the request to Console
			if(this.debug) {
				System.out.println("---------------------------Start SOAP Request----------------------------------");
				message.writeTo(System.out);
				System.out.println("---------------------------End SOAP Request------------------------------------");
			}
			//send the message to the service
			SOAPMessage replyMessage  = wsClient.send(message);
			//Received the reply
			ByteArrayOutputStream out = new ByteArrayOutputStream();        
			replyMessage.writeTo(out);
			if(this.debug) {
				System.out.println("---------------------------Start SOAP Response----------------------------------");
				System.out.println(out.toString("UTF-8"));
				System.out.println("---------------------------End SOAP Response------------------------------------");
			}
			// A SOAP fault in the reply marks the query as failed and replaces the default code.
			fault = replyMessage.getSOAPBody().hasFault();
			if(fault) {
				faultCause = replyMessage.getSOAPBody().getFault().getFaultString();
				faultCode = replyMessage.getSOAPBody().getFault().getFaultCode();
			}		
		}
		catch(Exception e) {
			// Local exceptions keep the default "SOAP:Client" code in the report.
			fault = true;
			if(this.debug)
				e.printStackTrace();
			faultCause = e.getMessage();
		}
		finally {
			if(fault) {                   
				System.err.println("Query Upload failed: " + fileName);
				System.err.println("Code: " + faultCode);
				System.err.println("Cause: " + faultCause);
			}
			else {
				System.err.println("Query Upload succeeded: " + fileName);
			}
		}
	}
}

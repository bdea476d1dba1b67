package org.telvimex.webservice.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.util.Iterator;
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
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.telvimex.webservice.client.util.WsErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Command-line style client that wraps one WSClient and reports each operation's outcome on
 * System.err instead of throwing, so callers cannot tell success from failure except by reading
 * that output.
 */
public class TelvimexWSClient {

	private static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	private static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
	
	private WSClient wsClient = null;
	private boolean debug = false;
	
	private DocumentBuilderFactory dbf = null;
	private DocumentBuilder db = null;
	private boolean validating = false;
	
	/**
	 * All constructors differ only in credentials and debug flag; each must end with commonInit,
	 * because the parser used for optional validation is built there.
	 */
	public TelvimexWSClient(String wsURL, Properties proxyProps) throws MalformedURLException, SOAPException, ParserConfigurationException
	{
		wsClient = WSClient.newWSClient(wsURL, proxyProps);
		
		commonInit();
	}
	
	public TelvimexWSClient(String wsURL, String username, String password, Properties proxyProps) throws MalformedURLException, SOAPException, ParserConfigurationException
	{
		wsClient = WSClient.newWSClient(wsURL, username, password, proxyProps);
		
		commonInit();
	}

	public TelvimexWSClient(String wsURL, boolean debug, Properties proxyProps) throws MalformedURLException, SOAPException, ParserConfigurationException
	{
		wsClient = WSClient.newWSClient(wsURL, proxyProps);
		this.debug = debug;
		
		commonInit();
	}

	public TelvimexWSClient(String wsURL, String username, String password, boolean debug, Properties proxyProps) throws MalformedURLException, SOAPException, ParserConfigurationException
	{
		wsClient = WSClient.newWSClient(wsURL, username, password, proxyProps);
		this.debug = debug;
		
		commonInit();
	}
	
	/**
	 * Builds a validating, namespace-aware parser that checks against W3C XML Schema. It is only
	 * used when setValidating(true) was called; a failure here makes construction fail even if
	 * validation is never enabled.
	 */
	private void commonInit() throws ParserConfigurationException
	{
		dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(true);
		dbf.setNamespaceAware(true);
		dbf.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
		// Do not resolve external entities in the parsed metadata
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
		db = dbf.newDocumentBuilder();
		
		db.setEntityResolver(new DefaultHandler());
		
		// Parse errors are routed to WsErrorHandler; whether a schema error aborts the parse
		// depends on that handler.
		db.setErrorHandler(new WsErrorHandler());		
	}
	
	/* We could validate the content of the attachment (the medatata in particular)
	 * against the supported schema. EntityResolver and ErrorHandler are in place for this goal;
	 * by default this feature is disabled (see private boolean validating)
	 */
	private void validateMetadataAgainsSchema(String fileName) throws SAXException, IOException
	{
		// When validation is off this is a no-op and the file is not even checked for existence; a
		// missing file then surfaces only when the attachment is read during send.
		if(validating)
		{
			File documentFile = new File(fileName);
			
			db.parse(documentFile);
		}
	}

	/**
	 * Affects every later doRegister, doUpload, doCitationsUpload and doMirror call on this
	 * instance; viewMetadata never validates.
	 */
	public void setValidating(boolean validating)
	{
		this.validating = validating;
	}
	
	/**
	 * Sends the metadata file to the service's register operation.
	 * 
	 * @param fileName name of the metadata file
	 */
	public void doRegister(String fileName)
	{
		doRegister(fileName, "text/xml; charset=utf-8", null);
	}
	
	/**
	 * Sends the metadata file to the service's register operation.
	 * 
	 * @param fileName name of the metadata file
	 * @param contentType content type of the attachment
	 * @param transformation transformation to be applied on the attached metadata file,
	 * or null (unchanged metadata)
	 */
	public void doRegister(String fileName, String contentType, String transformation)
	{
        // The fault flag and cause are read in the finally block, so every path through the try
        // must leave them consistent: a SOAP fault reply and a thrown exception both end as
        // fault=true.
        boolean fault = false;
    	String faultCause = null;
    	
        try
        {
        	validateMetadataAgainsSchema(fileName);
        	
    		// Create SOAP Message
            MessageFactory factory = MessageFactory.newInstance();
            SOAPMessage message = factory.createMessage();
            SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();

            // Prepare the SOAP Body...
            Name bodyElementName = envelope.createName("register");
            SOAPBodyElement bodyElement = message.getSOAPBody().addBodyElement(bodyElementName);

            // ...and the SOAP Body child elements
            Name resultElementName = envelope.createName("contentID");
            SOAPElement resultElement = bodyElement.addChildElement(resultElementName);
            // The body value "metadata" must equal the attachment's content ID set below; the
            // service is expected to use it to find the attached file.
            resultElement.setValue("metadata");
            
            // ...also the transformation, if specified
            if(transformation!=null)
            {
                Name transformationElementName = envelope.createName("transformation");
                SOAPElement transformationElement = bodyElement.addChildElement(transformationElementName);
            	transformationElement.setValue(transformation);
            }
            
            // Prepare the SOAP Attachment Part
        	File fileContent = new File(fileName);
        	DataSource fds = new FileDataSource(fileContent);
        	DataHandler dh = new DataHandler(fds);
        	AttachmentPart ap1 = message.createAttachmentPart();
        	ap1.setDataHandler(dh);
        	ap1.setContentType(contentType);
        	// Must match the contentID value placed in the body above.
        	ap1.setContentId("metadata");
        	message.addAttachmentPart(ap1);        	
            
            // Call the Web Service
        	SOAPMessage replyMessage = wsClient.send(message);
        	
        	// Checks the result        
            fault = replyMessage.getSOAPBody().hasFault();
            if(fault)
            	faultCause = replyMessage.getSOAPBody().getFault().getFaultString();
            
        }
        catch(Exception e)
        {
        	// Any exception, including validation and I/O errors, is swallowed here and reduced to
        	// its message, which may be null; the cause line then prints "null".
        	fault = true;
        	
        	if(debug)
        		e.printStackTrace();
        	
        	faultCause = e.getMessage();
        }
        finally
        {
        	if(fault)
        	{
                // Results go to System.err, including the success message.
                System.err.println("Registration failed: "+fileName);
                System.err.println("Cause: "+faultCause);
        	}
        	else
                System.err.println("Registration succeeded: "+fileName); 
        }
	}

	/**
	 * Sends the metadata file to the service's upload operation.
	 * 
	 * @param fileName name of the metadata file
	 */
	public void doUpload(String fileName)
	{
		doUpload(fileName, "text/xml; charset=utf-8", null);
	}
	
	/**
	 * Sends the metadata file to the service's upload operation.
	 * 
	 * @param fileName name of the metadata file
	 * @param contentType content type of the attachment
	 * @param transformation transformation to be applied on the attached metadata file,
	 * or null (unchanged metadata)
	 */
	public void doUpload(String fileName, String contentType, String transformation)
	{
        // Same flow as doRegister, but this operation always prints the full request and reply to
        // System.out, regardless of the debug flag.
        boolean fault = false;
    	String faultCause = null;
    	
        try
        {
        	validateMetadataAgainsSchema(fileName);
        	
    		// Create SOAP Message
            MessageFactory factory = MessageFactory.newInstance();
            SOAPMessage message = factory.createMessage();
            SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();

            // Prepare the SOAP Body...
            Name bodyElementName = envelope.createName("upload");
            SOAPBodyElement bodyElement = message.getSOAPBody().addBodyElement(bodyElementName);

            // ...and the SOAP Body child elements
            Name resultElementName = envelope.createName("contentID");
            SOAPElement resultElement = bodyElement.addChildElement(resultElementName);
            resultElement.setValue("metadata");
            
            // ...also the transformation, if specified
            if(transformation!=null)
            {
                Name transformationElementName = envelope.createName("transformation");
                SOAPElement transformationElement = bodyElement.addChildElement(transformationElementName);
            	transformationElement.setValue(transformation);
            }
            
            // Prepare the SOAP Attachment Part
        	File fileContent = new File(fileName);
        	DataSource fds = new FileDataSource(fileContent);
        	DataHandler dh = new DataHandler(fds);
        	AttachmentPart ap1 = message.createAttachmentPart();
        	ap1.setDataHandler(dh);
        	ap1.setContentType(contentType);
        	ap1.setContentId("metadata");
        	message.addAttachmentPart(ap1);
        	
        	// The request dump goes to System.out before sending and includes the attachment
        	// content.
        	System.out.println("---------------------------Inzio richiesta SOAP----------------------------------");
        	message.writeTo(System.out);
        	System.out.println("---------------------------Fine richiesta SOAP------------------------------------");
            
            // Call the Web Service
        	SOAPMessage replyMessage = wsClient.send(message);
	    	// The reply is serialized once into a buffer and decoded as UTF-8 for printing; the
	    	// SOAPMessage object itself is still used afterwards for the fault check.
	    	ByteArrayOutputStream out = new ByteArrayOutputStream(); 
	    	replyMessage.writeTo(out); 
	    	
	    	System.out.println(out.toString("UTF-8"));
        	
        	// Checks the result        
            fault = replyMessage.getSOAPBody().hasFault();
            if(fault)
            	faultCause = replyMessage.getSOAPBody().getFault().getFaultString();
            
        }
        catch(Exception e)
        {
        	fault = true;
        	
        	if(debug)
        		e.printStackTrace();
        	
        	faultCause = e.getMessage();
        }
        finally
        {
        	if(fault)
        	{
                System.err.println("Upload failed: "+fileName);
                System.err.println("Cause: "+faultCause);
        	}
        	else
                System.err.println("Upload succeeded: "+fileName); 
        }
	}

	/**
	 * Uploads the DOI citations file.
	 * 
	 * @param fileName name of the citations file
	 */
	public void doCitationsUpload(String fileName)
	{
		doCitationsUpload(fileName, "text/xml; charset=utf-8");
	}
	
	/**
	 * Uploads the DOI citations file.
	 * 
	 * @param fileName name of the citations file
	 * @param contentType content type of the attachment
	 */
	public void doCitationsUpload(String fileName, String contentType)
	{
        boolean fault = false;
    	String faultCause = null;

    	// Unlike the other operations, the request and reply are dumped only when debug is set.
    	System.out.println("...starting DOI Citations Upload of the file: "+fileName);
        
        try
        {
        	validateMetadataAgainsSchema(fileName);
        	
    		// Create SOAP Message
            MessageFactory factory = MessageFactory.newInstance();
            SOAPMessage message = factory.createMessage();
            SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();

            // Prepare the SOAP Body...
            Name bodyElementName = envelope.createName("citationsUpload");
            SOAPBodyElement bodyElement = message.getSOAPBody().addBodyElement(bodyElementName);

            // ...and the SOAP Body child elements
            Name resultElementName = envelope.createName("contentID");
            SOAPElement resultElement = bodyElement.addChildElement(resultElementName);
            // Uses the content ID "DOICitations" instead of "metadata"; it must equal the ID set
            // on the attachment below.
            resultElement.setValue("DOICitations");
            
            // Prepare the SOAP Attachment Part
        	File fileContent = new File(fileName);
        	DataSource fds = new FileDataSource(fileContent);
        	DataHandler dh = new DataHandler(fds);
        	AttachmentPart ap1 = message.createAttachmentPart();
        	ap1.setDataHandler(dh);
        	ap1.setContentType(contentType);
        	ap1.setContentId("DOICitations");
        	message.addAttachmentPart(ap1);
        	
        	if(debug)
        	{
        		System.out.println("---------------------------Start SOAP Request----------------------------------");
        		message.writeTo(System.out);
        		System.out.println("---------------------------End SOAP Request------------------------------------");
        	}
            
            // Call the Web Service
        	SOAPMessage replyMessage = wsClient.send(message);
	    	ByteArrayOutputStream out = new ByteArrayOutputStream(); 
	    	replyMessage.writeTo(out);
	    	
	    	if(debug)
	    	{
	    		System.out.println("---------------------------Start SOAP Response----------------------------------");
	    		System.out.println(out.toString("UTF-8"));
	    		System.out.println("---------------------------End SOAP Response------------------------------------");
	    	}
        	
        	// Checks the result        
            fault = replyMessage.getSOAPBody().hasFault();
            if(fault)
            	faultCause = replyMessage.getSOAPBody().getFault().getFaultString();
            
        }
        catch(Exception e)
        {
        	fault = true;
        	
        	if(debug)
        		e.printStackTrace();
        	
        	faultCause = e.getMessage();
        }
        finally
        {
        	if(fault)
        	{
                System.err.println("DOI Citations Upload failed: "+fileName);
                System.err.println("Cause: "+faultCause);
        	}
        	else
                System.err.println("DOI Citations Upload succeeded: "+fileName); 
        }
	}

	/**
	 * Sends the metadata file to the service's mirror operation.
	 * 
	 * @param fileName name of the metadata file
	 */
	public void doMirror(String fileName)
	{
        // Same flow as doRegister, but without a transformation element, and the attachment type
        // is fixed to "text/xml; charset=utf-8".
        boolean fault = false;
    	String faultCause = null;
    	
        try
        {
        	validateMetadataAgainsSchema(fileName);
        	
    		// Create SOAP Message
            MessageFactory factory = MessageFactory.newInstance();
            SOAPMessage message = factory.createMessage();
            SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();

            // Prepare the SOAP Body...
            Name bodyElementName = envelope.createName("mirror");
            SOAPBodyElement bodyElement = message.getSOAPBody().addBodyElement(bodyElementName);

            // ...and the SOAP Body child elements
            Name resultElementName = envelope.createName("contentID");
            SOAPElement resultElement = bodyElement.addChildElement(resultElementName);
            resultElement.setValue("metadata");
            
            // Prepare the SOAP Attachment Part
        	File fileContent = new File(fileName);
        	DataSource fds = new FileDataSource(fileContent);
        	DataHandler dh = new DataHandler(fds);
        	AttachmentPart ap1 = message.createAttachmentPart();
        	ap1.setDataHandler(dh);
        	ap1.setContentType("text/xml; charset=utf-8");
        	ap1.setContentId("metadata");
        	message.addAttachmentPart(ap1);        	
            
            // Call the Web Service
        	SOAPMessage replyMessage = wsClient.send(message);
        	
        	// Checks the result        
            fault = replyMessage.getSOAPBody().hasFault();
            if(fault)
            	faultCause = replyMessage.getSOAPBody().getFault().getFaultString();
            
        }
        catch(Exception e)
        {
        	fault = true;
        	
        	if(debug)
        		e.printStackTrace();
        	
        	faultCause = e.getMessage();
        }
        finally
        {
        	if(fault)
        	{
                System.err.println("Mirroring failed: "+fileName);
                System.err.println("Cause: "+faultCause);
        	}
        	else
                System.err.println("Mirroring succeeded: "+fileName); 
        }
	}

	/**
	 * Retrieves the DOI registered metadata
	 * @param strDOI The DOI whose metadata is required
	 * @throws TransformerException 
	 * @throws IOException 
	 */
	public void viewMetadata(String strDOI) throws TransformerException, IOException
	{
        // Only SOAPException is caught here. Transformer and I/O failures propagate to the caller,
        // and the finally block then still prints the failure lines if a fault was already
        // flagged.
        boolean fault = false;
    	String faultCause = null;
    	
        try
        {
    		// Create SOAP Message
            MessageFactory factory = MessageFactory.newInstance();
            SOAPMessage message = factory.createMessage();
            SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();

            // Prepare the SOAP Body...
            Name bodyElementName = envelope.createName("viewMetadata");
            SOAPBodyElement bodyElement = message.getSOAPBody().addBodyElement(bodyElementName);

            // ...and the SOAP Body child elements
            Name resultElementName = envelope.createName("doi");
            SOAPElement resultElement = bodyElement.addChildElement(resultElementName);
            resultElement.setValue(strDOI);
            
            
            // Call the Web Service
        	SOAPMessage replyMessage = wsClient.send(message);

        	// Checks the result
            fault = replyMessage.getSOAPBody().hasFault();
            if(fault)
            	faultCause = replyMessage.getSOAPBody().getFault().getFaultString();
            else
            {
            	// Get the parameters; a formatted reply holds text nodes between its elements
                Iterator<?> parameterElements = firstElement(replyMessage.getSOAPBody().getChildElements()).getChildElements();
                String attachmentContent = null;
                if(!parameterElements.hasNext())
                	throw new SOAPException("Error in reply message");

                SOAPElement parameterElement = firstElement(parameterElements);
                	
                // The element contains the correct data
                String parameterElementName = parameterElement.getElementName().getLocalName();
                if(!parameterElementName.trim().equals("contentID"))
                	throw new SOAPException("Error in reply message");

                String targetContentID = parameterElement.getValue();
                		
                // Get the SOAP Attachment
                Iterator<?> attachmentIterator = replyMessage.getAttachments();
                // Only the first attachment is inspected; any further ones are ignored.
                if(!attachmentIterator.hasNext())
                	throw new SOAPException("Error in reply message");

                AttachmentPart ap = (AttachmentPart)attachmentIterator.next();
                			
                // The attachment has an expected format
                String contentID = ap.getContentId();
                // A substring match, so "text/xml; charset=utf-8" is accepted; any type without
                // "text/xml", such as application/xml, is rejected.
                if(ap.getContentType().indexOf("text/xml")==-1)
                	throw new SOAPException("Error in reply message");
                // A null attachment Content-ID throws NullPointerException here rather than a
                // SOAPException.
                if(!contentID.equals(targetContentID))
                	throw new SOAPException("Error in reply message");

                // Save the Content
                if(ap.getContent() instanceof javax.xml.transform.stream.StreamSource)
                {
                	TransformerFactory tFactory = TransformerFactory.newInstance();
                	Transformer transformer = tFactory.newTransformer();               		        
                	StringWriter stringWriter = new StringWriter();
                	transformer.transform((StreamSource)ap.getContent(), new StreamResult(stringWriter));
                	attachmentContent = stringWriter.getBuffer().toString();
                }
                else if(ap.getContent() instanceof String)
                	attachmentContent = ap.getContent().toString();

                if(attachmentContent != null)
                	System.out.println(attachmentContent);
            }
            
        }
        catch(SOAPException e)
        {
        	fault = true;
        	
        	if(debug)
        		e.printStackTrace();
        	
        	faultCause = e.getMessage();
        }
        finally
        {
        	// Success is silent here; only the metadata itself is printed, on System.out.
        	if(fault)
        	{
                System.err.println("View Metadata failed: "+strDOI);
                System.err.println("Cause: "+faultCause);
        	}
        }
	}	

	/**
	 * The first element among the nodes, past any text nodes.
	 */
	private static SOAPElement firstElement(Iterator<?> nodes) throws SOAPException
	{
		while(nodes.hasNext())
		{
			Object node = nodes.next();
			if(node instanceof SOAPElement)
				return (SOAPElement)node;
		}
		throw new SOAPException("Error in reply message");
	}
}

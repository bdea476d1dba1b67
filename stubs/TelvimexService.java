/*
 * Stand-in for the telviMex Agency's SOAP web service, which can't be reached from here.
 * It is written from what this client sends and reads, and keeps in memory, for as long as it
 * runs, the metadata it was given per DOI.
 *
 * Start: java -cp target/telvimexClient.jar stubs/TelvimexService.java [port]
 */
package org.telvimex.webservice.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TelvimexService {

	/** the stored metadata text per DOI */
	private final Map<String, String> metadata = new ConcurrentHashMap<String, String>();

	/**
	 * Starts a stand-in on localhost.
	 * 
	 * @param port the port, or 0 for a free one
	 * @return the running server
	 */
	public static HttpServer start(int port) throws IOException {
		TelvimexService service = new TelvimexService();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", service::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("telviMex stand-in service at http://localhost:" + server.getAddress().getPort() + "/ws");
	}

	private void handle(HttpExchange exchange) throws IOException {
		String operation = exchange.getRequestMethod();
		String outcome;
		int status = 200;
		SOAPMessage reply = null;
		try {
			reply = MessageFactory.newInstance().createMessage();
			if (!operation.equals("POST")) {
				throw new IllegalArgumentException("Only POST is answered");
			}
			MimeHeaders headers = new MimeHeaders();
			exchange.getRequestHeaders().forEach((name, values) -> values.forEach(value -> headers.addHeader(name, value)));
			SOAPMessage request = MessageFactory.newInstance().createMessage(headers, exchange.getRequestBody());
			SOAPElement body = firstChild(request.getSOAPBody(), "*");
			if (body == null) {
				throw new IllegalArgumentException("Empty SOAP body");
			}
			operation = body.getLocalName();
			outcome = answer(operation, body, request, reply);
		} catch (Exception e) {
			status = 500;
			outcome = e.getMessage() != null ? e.getMessage() : e.toString();
			try {
				reply = MessageFactory.newInstance().createMessage();
				reply.getSOAPBody().addFault(new QName(SOAPConstants.URI_NS_SOAP_ENVELOPE, "Client"), outcome);
			} catch (Exception f) {
				throw new IOException(f);
			}
			outcome = "fault: " + outcome;
		}
		System.out.println(operation + " from " + user(exchange) + ": " + outcome);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			reply.saveChanges();
			reply.writeTo(out);
		} catch (Exception e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", reply.getMimeHeaders().getHeader("Content-Type")[0]);
		exchange.sendResponseHeaders(status, out.size());
		exchange.getResponseBody().write(out.toByteArray());
		exchange.close();
	}

	/**
	 * Carries out one operation, filling the reply.
	 * 
	 * @return the outcome for the console
	 */
	private String answer(String operation, SOAPElement body, SOAPMessage request, SOAPMessage reply) throws Exception {
		switch (operation) {
		case "register":
		case "upload":
		case "mirror":
		case "deposit":
		case "citationsUpload":
		case "citationsDeposit": {
			byte[] content = attachment(body, request);
			Set<String> dois = dois(content);
			if (dois.isEmpty()) {
				throw new IllegalArgumentException("The attached file names no DOI");
			}
			boolean store = !operation.startsWith("citations");
			String text = new String(content, StandardCharsets.UTF_8);
			SOAPElement response = reply.getSOAPBody().addBodyElement(new QName(operation + "Response"));
			for (String doi : dois) {
				response.addChildElement("doi").setValue(doi);
				if (store) {
					metadata.put(doi, text);
				}
			}
			return (store ? "stored " : "named ") + dois;
		}
		case "query": {
			Set<String> dois = dois(attachment(body, request));
			int named = dois.size();
			dois.retainAll(metadata.keySet());
			String status = dois.size() + " of " + named + " DOIs found";
			reply.getSOAPBody().addBodyElement(new QName("queryUploadResponse")).addChildElement("statusCode").setValue(status);
			return status;
		}
		case "viewMetadata": {
			SOAPElement doiElement = firstChild(body, "doi");
			String doi = doiElement == null ? null : doiElement.getValue();
			String text = doi == null ? null : metadata.get(doi.trim());
			if (text == null) {
				throw new IllegalArgumentException("DOI not found: " + doi);
			}
			reply.getSOAPBody().addBodyElement(new QName("viewMetadataResponse")).addChildElement("contentID").setValue("metadata");
			AttachmentPart part = reply.createAttachmentPart(text, "text/xml; charset=utf-8");
			part.setContentId("metadata");
			reply.addAttachmentPart(part);
			return "sent the metadata of " + doi;
		}
		default:
			throw new IllegalArgumentException("Unknown operation: " + operation);
		}
	}

	/** The attachment whose Content-Id is the body's contentID value. */
	private static byte[] attachment(SOAPElement body, SOAPMessage request) throws Exception {
		SOAPElement contentIdElement = firstChild(body, "contentID");
		if (contentIdElement == null) {
			throw new IllegalArgumentException("No contentID in the request");
		}
		String contentId = contentIdElement.getValue();
		Iterator<?> attachments = request.getAttachments();
		while (attachments.hasNext()) {
			AttachmentPart part = (AttachmentPart) attachments.next();
			if (contentId != null && contentId.trim().equals(part.getContentId())) {
				return part.getRawContentBytes();
			}
		}
		throw new IllegalArgumentException("No attachment with Content-Id " + contentId);
	}

	/** The text of every element named DOI (any case, any namespace) in an XML file. */
	private static Set<String> dois(byte[] content) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		NodeList elements;
		try {
			elements = factory.newDocumentBuilder().parse(new ByteArrayInputStream(content)).getElementsByTagNameNS("*", "*");
		} catch (org.xml.sax.SAXException e) {
			throw new IllegalArgumentException("The attached file is not XML: " + e.getMessage());
		}
		Set<String> dois = new LinkedHashSet<String>();
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			String text = element.getTextContent().trim();
			if (element.getLocalName().equalsIgnoreCase("DOI") && !text.isEmpty()) {
				dois.add(text);
			}
		}
		return dois;
	}

	/** The first child element with that local name (any case), or the first of all with "*". */
	private static SOAPElement firstChild(SOAPElement parent, String localName) {
		Iterator<?> children = parent.getChildElements();
		while (children.hasNext()) {
			Object child = children.next();
			if (child instanceof SOAPElement && (localName.equals("*") || ((SOAPElement) child).getLocalName().equalsIgnoreCase(localName))) {
				return (SOAPElement) child;
			}
		}
		return null;
	}

	/** The user name of the Basic Authorization header. */
	private static String user(HttpExchange exchange) {
		List<String> authorization = exchange.getRequestHeaders().get("Authorization");
		if (authorization == null || !authorization.get(0).startsWith("Basic ")) {
			return "no credentials";
		}
		String credentials = new String(Base64.getDecoder().decode(authorization.get(0).substring(6).trim()), StandardCharsets.UTF_8);
		return "user " + credentials.split(":", 2)[0];
	}

}

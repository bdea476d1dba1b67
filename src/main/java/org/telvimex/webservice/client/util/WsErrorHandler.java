package org.telvimex.webservice.client.util;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Error handler of the validating parser used for the -validate option: errors abort the parse,
 * and so the upload; warnings are printed and the parse goes on.
 */
public class WsErrorHandler implements ErrorHandler {

	public void warning(SAXParseException exception) throws SAXException {
		System.err.println("Warning: " + exception.getMessage());
	}

	public void error(SAXParseException exception) throws SAXException {
		// Rethrowing ends the parse at the first schema violation; returning normally would let
		// SAX go on.
		throw exception;
	}

	public void fatalError(SAXParseException exception) throws SAXException {
		throw exception;
	}

}

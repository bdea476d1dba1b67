/*
 * Holds one SOAP endpoint with optional Basic credentials and proxy properties. The two
 * newWSClient factories lazily create a SOAPConnectionFactory shared by all instances, check the
 * URL, then build the client. send adds authorization headers to the message and posts it to the
 * endpoint over a new connection for each call.
 */
package org.telvimex.webservice.client;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.telvimex.webservice.client.util.Base64Coder;

/**
 * Generic Web Service client customizable through arguments
 *
 */
public class WSClient
{	
	private static SOAPConnectionFactory connectionFactory = null;
	
	private String username = null;
	private String password = null;
	private Properties proxyProperties = null;

	private URL wsEndpoint = null;
	
	private static boolean checkURL(String strUrl) throws MalformedURLException
	{
		boolean urlOK = false;
		
		new URL(strUrl);

		if(strUrl.toUpperCase().startsWith("HTTPS") || strUrl.toUpperCase().startsWith("HTTP"))
			urlOK = true;
		
		return urlOK;
	}

	/**
	 * Synchronized so that concurrent first calls create only one shared factory.
	 */
	private static synchronized void setStaticMembers() throws SOAPException
	{	
		if(connectionFactory == null)
			connectionFactory = SOAPConnectionFactory.newInstance();		
	}
	
	public static WSClient newWSClient(String wsURL, Properties proxyProperties) throws MalformedURLException, SOAPException
	{
		WSClient wsClient = null;
		
		setStaticMembers();
		
		if(checkURL(wsURL))
			wsClient = new WSClient(wsURL, null, null, proxyProperties);
		else
			throw new MalformedURLException("Not a valid HTTP url");
		
		return wsClient;
	}
	
	public static WSClient newWSClient(String wsURL, String username, String password, Properties proxyProperties) throws MalformedURLException, SOAPException
	{
		WSClient wsClient = null;
		
		setStaticMembers();
		
		if(checkURL(wsURL))
			wsClient = new WSClient(wsURL, username, password, proxyProperties);
		else
			throw new MalformedURLException("Not a valid HTTP url");
		
		return wsClient;
	}
	
	private WSClient(String wsURL, String username, String password, Properties proxyProperties) throws MalformedURLException
	{
		this.wsEndpoint = new URL(wsURL);
		// Credentials are kept only as a pair; if either is null both stay null and send adds no
		// Authorization header.
		if(username != null && password != null)
		{
			this.username = username;
			this.password = password;
		}
		if(proxyProperties != null)
			this.proxyProperties = proxyProperties;
	}
	
	private void setBasicAuthentication(SOAPMessage message) throws SOAPException
	{
		if(username != null && password != null)
		{
		    String authorization =  Base64Coder.encodeString(username+":"+password);
		    MimeHeaders headers = message.getMimeHeaders();		    
		    // Proxy credentials are sent only when site credentials exist, proxy.usage is exactly
		    // "true" and both proxy values are non-empty.
		    if(proxyProperties != null && proxyProperties.containsKey("proxy.usage") && proxyProperties.getProperty("proxy.usage").equals("true")) 
		    {
	            String proxyUsername = proxyProperties.getProperty("proxy.username");
	            String proxyPassword = proxyProperties.getProperty("proxy.password");
	            if(proxyUsername != null && !proxyUsername.equals("") && proxyPassword != null && !proxyPassword.equals("")) 
	            {
	            	String authorizationproxy = Base64Coder.encodeString(proxyUsername+":"+proxyPassword);
	            	headers.setHeader("Proxy-Authorization", "Basic " + authorizationproxy);
	    	        // This system property is JVM-wide and is never cleared, so it persists for
	    	        // later connections from any client.
	    	        System.setProperty("https.proxyAuth","Basic " + authorizationproxy);
	            }
		    } 
		    headers.setHeader("Authorization", "Basic " + authorization); 
		    // Without saveChanges the MIME header edits may not be applied to the message being
		    // sent.
		    message.saveChanges();
		}
	}
	
	public SOAPMessage send(SOAPMessage message) throws SOAPException
	{
		setBasicAuthentication(message);
	    // A new connection is made for each call and closed once the reply is read.
	    SOAPConnection con = connectionFactory.createConnection();
	    
	    try
	    {
	    	return con.call(message, wsEndpoint);
	    }
	    finally
	    {
	    	// Runs even when call throws, so a failed request does not leave the connection open.
	    	con.close();
	    }
	}
}

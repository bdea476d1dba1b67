package org.telvimex.webservice.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.util.Base64;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.telvimex.webservice.stubs.TelvimexService;

import com.sun.net.httpserver.HttpServer;

/**
 * The client's jobs run as the program joins them, against the stand-in service from stubs/,
 * then the rules they rest on.
 */
public class TelvimexAgencyClientTest {

	private static final String METADATA = "src/test/resources/metadata.xml";
	/**
	 * Start of the usage text; any output containing it shows that usage was printed.
	 */
	private static final String USAGE = "Usage: java -jar telvimexClient.jar";

	private HttpServer server;
	private String url;

	@Before
	public void startService() throws Throwable {
		// Port 0 lets the system pick a free port, and each call builds a new service, so every
		// test begins with an empty DOI store.
		server = TelvimexService.start(0);
		url = "http://localhost:" + server.getAddress().getPort() + "/ws";
		// the validating flag outlives a run; without -validate, every test runs without it
		CommandLineClient.configProperties.setProperty(CommandLineClient.validatingKey, "false");
	}

	@After
	public void stopService() {
		server.stop(0);
		// Drops the entries that usageFileMayOnlyNameOptionsAndCommands sets, so later runs do not
		// see them.
		CommandLineClient.usageProperties.clear();
	}

	/** Runs the code and returns all that it and the stand-in printed. */
	private static String capture(ThrowingRunnable code) throws Throwable {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream out = System.out, err = System.err;
		PrintStream capture = new PrintStream(buffer, true, "UTF-8");
		System.setOut(capture);
		System.setErr(capture);
		try {
			code.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		// Decoded with the same UTF-8 charset the capturing PrintStream encodes with.
		return buffer.toString("UTF-8");
	}

	private static String run(String... args) throws Throwable {
		return capture(() -> new TelvimexAgencyClient().run(args));
	}

	private String send(String command, String file, String... options) throws Throwable {
		// Four fixed slots come before the options, so send("-v", "10.1234/first") gives {"-v",
		// "10.1234/first", "-url", url}.
		String[] args = new String[options.length + 4];
		args[0] = command;
		args[1] = file;
		args[2] = "-url";
		args[3] = url;
		System.arraycopy(options, 0, args, 4, options.length);
		return run(args);
	}

	private static void assertHas(String output, String... expected) {
		for (String text : expected) {
			// The failure message carries the whole output, so a missing line can be found in it.
			assertTrue("missing \"" + text + "\" in:\n" + output, output.contains(text));
		}
	}

	// ------------------------------ jobs ------------------------------

	@Test
	public void registerThenViewEachDoi() throws Throwable {
		assertHas(send("-r", METADATA), "register from no credentials: stored [10.1234/first, 10.1234/second]", "Registration succeeded: " + METADATA);
		for (String doi : new String[] { "10.1234/first", "10.1234/second" }) {
			String output = send("-v", doi);
			assertHas(output, "<doi>10.1234/first</doi><title>First</title>", "<doi>10.1234/second</doi><title>Second</title>");
			assertFalse(output, output.contains("failed"));
		}

		// a reply formatted with whitespace between its elements
		server.removeContext("/");
		server.createContext("/", exchange -> {
			try {
				SOAPMessage reply = MessageFactory.newInstance().createMessage();
				// Text nodes of whitespace sit before the response element and before contentID,
				// so the test passes only if the client still finds contentID and its attachment.
				reply.getSOAPBody().addTextNode("\n");
				SOAPElement response = reply.getSOAPBody().addBodyElement(new QName("viewMetadataResponse"));
				response.addTextNode("\n\t").addChildElement("contentID").setValue("metadata");
				AttachmentPart part = reply.createAttachmentPart("<doi>10.1234/formatted</doi>", "text/xml");
				part.setContentId("metadata");
				reply.addAttachmentPart(part);
				// saveChanges sets the multipart Content-Type, boundary included, which the next
				// line copies into the HTTP headers.
				reply.saveChanges();
				exchange.getResponseHeaders().set("Content-Type", reply.getMimeHeaders().getHeader("Content-Type")[0]);
				// A length of 0 makes HttpServer send a chunked body of unknown length; close ends
				// it.
				exchange.sendResponseHeaders(200, 0);
				reply.writeTo(exchange.getResponseBody());
				exchange.close();
			} catch (SOAPException e) {
				// The handler may only throw IOException, so the SOAP error is wrapped.
				throw new IOException(e);
			}
		});
		String output = send("-v", "10.1234/formatted");
		assertHas(output, "<doi>10.1234/formatted</doi>");
		assertFalse(output, output.contains("error"));
	}

	@Test
	public void uploadPrintsRequestAndSucceeds() throws Throwable {
		assertHas(send("-u", METADATA), "Inzio richiesta SOAP", "<upload><contentID>metadata</contentID></upload>", "Upload succeeded: " + METADATA);
	}

	@Test
	public void citationsUploadSucceeds() throws Throwable {
		assertHas(send("-cu", METADATA), "citationsUpload from", "DOI Citations Upload succeeded: " + METADATA);
	}

	@Test
	public void mirrorSucceeds() throws Throwable {
		assertHas(send("-m", METADATA), "mirror from", "Mirroring succeeded: " + METADATA);
	}

	@Test
	public void crossrefUploadCarriesItsOptions() throws Throwable {
		// The transformation is given in lower case, and the test expects it to reach the request
		// as JATS.
		String output = send("-u", METADATA, "-crossref", "-lang", "ita", "-amode", "02", "-transform", "jats", "-debug");
		assertHas(output, "<med:transformation>JATS</med:transformation>", "<med:language>ita</med:language>",
				"<med:accessMode>02</med:accessMode>", "deposit from", "DOI Metadata Upload succeeded: " + METADATA);
	}

	@Test
	public void crossrefCitationsUploadSucceeds() throws Throwable {
		assertHas(send("-cu", METADATA, "-crossref"), "citationsDeposit from", "DOI Citations Upload succeeded: " + METADATA);
	}

	@Test
	public void crossrefQuerySucceeds() throws Throwable {
		send("-r", METADATA);
		assertHas(send("-q", METADATA, "-crossref"), "query from no credentials: 2 of 2 DOIs found", "Query Upload succeeded: " + METADATA);
	}

	@Test
	public void validateSendsOnlyValidFiles() throws Throwable {
		assertHas(send("-r", METADATA, "-validate"), "register from", "Registration succeeded");
		// The invalid file must fail validation before sending, so no "register from" line may
		// appear.
		String output = send("-r", "src/test/resources/invalid.xml", "-validate");
		assertHas(output, "Registration failed: src/test/resources/invalid.xml", "Cause: cvc-complex-type.2.4.a", "pages");
		assertFalse(output, output.contains("register from"));
	}

	@Test
	public void credentialsReachTheService() throws Throwable {
		assertHas(send("-m", METADATA, "-username", "bob", "-password", "secret"), "mirror from user bob", "Mirroring succeeded");
	}

	@Test
	@SuppressWarnings("deprecation")
	public void deprecatedQueryPrintsTheStatus() throws Throwable {
		// No registration precedes the query and the store starts empty, so both DOIs are reported
		// missing.
		assertHas(capture(() -> new crossrefWSClient(url, null).doQuery(METADATA, "text/xml")), "Query submission: 0 of 2 DOIs found");
	}

	// ------------------------------ rules ------------------------------

	@Test
	public void wrongArgumentsPrintTheirMessageAndUsageAndSendNothing() throws Throwable {
		// Each row gives the expected message first, then the arguments to run.
		String[][] cases = {
				{ "No command provided" },
				{ "Wrong command: -x", "-x", METADATA, "-url", url },
				{ "Wrong operation parameter: 10/abc", "-v", "10/abc", "-url", url },
				{ "Wrong operation parameter: missing.xml", "-r", "missing.xml", "-url", url },
				{ "Wrong URL parameters", "-r", METADATA, "-url", "no-url" } };
		for (String[] c : cases) {
			String[] args = new String[c.length - 1];
			System.arraycopy(c, 1, args, 0, args.length);
			String output = run(args);
			assertHas(output, c[0], USAGE);
			assertFalse(output, output.contains(" from "));
		}
	}

	@Test
	public void bothDoiFormsAreSentAndAnUnknownDoiFails() throws Throwable {
		for (String doi : new String[] { "10.1234/abc", "1749/xyz" }) {
			assertHas(send("-v", doi), "viewMetadata from", "View Metadata failed: " + doi, "Cause: DOI not found: " + doi);
		}
	}

	@Test
	public void missingOptionValueKeepsWhatWasParsed() throws Throwable {
		Properties props = new Properties();
		// The final -password has no value after it.
		String[] args = { "-r", METADATA, "-username", "bob", "-debug", "-password" };
		// props is filled inside the lambda because capture takes only a runnable; it receives
		// what buildArgProps returned despite the error message.
		assertHas(capture(() -> props.putAll(CommandLineClient.buildArgProps(args))), "Wrong command line options");
		assertEquals(METADATA, props.getProperty(CommandLineClient.fileNameKey));
		assertEquals("bob", props.getProperty(CommandLineClient.userNameKey));
		assertEquals("true", props.getProperty(CommandLineClient.debugKey));
		assertNull(props.getProperty(CommandLineClient.passwordKey));
	}

	@Test
	public void crossrefWithoutUrlIsRefused() {
		// -crossref is given without a CommandLineClient.CRURLKey setting; capture restores the
		// streams and rethrows, so the exception reaches assertThrows.
		ActivationException e = assertThrows(ActivationException.class, () -> run("-u", METADATA, "-crossref"));
		assertTrue(e.getMessage(), e.getMessage().contains(CommandLineClient.CRURLKey));
	}

	@Test
	public void crossrefRejectsWrongCodesBeforeSending() throws Throwable {
		String[][] cases = {
				{ "Wrong language: fra", "-lang", "fra" },
				{ "Wrong access mode: 03", "-amode", "03" },
				{ "Wrong transformation label: IOSPress", "-transform", "IOSPress" } };
		for (String[] c : cases) {
			// Each row swaps in one bad code, and the request must be refused before anything is
			// sent.
			String output = send("-u", METADATA, "-crossref", c[1], c[2]);
			assertHas(output, "DOI Metadata Upload failed", "Cause: " + c[0]);
			assertFalse(output, output.contains(" from "));
		}
	}

	/** The MIME headers that WSClient set on a message it sent. */
	private MimeHeaders sentHeaders(String username, String password, String usage, String proxyPassword) throws Throwable {
		// The proxy keys as this test supplies them to WSClient; usage and password decide whether
		// a Proxy-Authorization header is set.
		Properties proxy = new Properties();
		proxy.setProperty("proxy.usage", usage);
		proxy.setProperty("proxy.username", "proxyuser");
		proxy.setProperty("proxy.password", proxyPassword);
		SOAPMessage message = MessageFactory.newInstance().createMessage();
		// The headers checked are those of this message object after send, so the test relies on
		// send setting them on the message passed in.
		WSClient.newWSClient(url, username, password, proxy).send(message);
		return message.getMimeHeaders();
	}

	@Test
	public void authorizationHeadersFollowCredentialsAndProxySettings() throws Throwable {
		MimeHeaders headers = sentHeaders("bob", "secret", "true", "proxysecret");
		// Each header is "Basic " followed by the Base64 of name, colon and password, such as
		// "bob:secret".
		assertEquals("Basic " + Base64.getEncoder().encodeToString("bob:secret".getBytes()), headers.getHeader("Authorization")[0]);
		assertEquals("Basic " + Base64.getEncoder().encodeToString("proxyuser:proxysecret".getBytes()), headers.getHeader("Proxy-Authorization")[0]);

		// No proxy header when proxy usage is "false" or when the proxy password is empty.
		assertNull(sentHeaders("bob", "secret", "false", "proxysecret").getHeader("Proxy-Authorization"));
		assertNull(sentHeaders("bob", "secret", "true", "").getHeader("Proxy-Authorization"));

		// Without user credentials neither header is set, even with proxy usage on and a proxy
		// password given.
		headers = sentHeaders(null, null, "true", "proxysecret");
		assertNull(headers.getHeader("Authorization"));
		assertNull(headers.getHeader("Proxy-Authorization"));

		// An ftp URL is refused with MalformedURLException when the client is built.
		assertThrows(MalformedURLException.class, () -> WSClient.newWSClient("ftp://localhost/ws", null));
	}

	@Test
	public void usageFileMayOnlyNameOptionsAndCommands() throws Throwable {
		// With usageProperties empty, the default usage text is printed.
		assertHas(run(), "Print Default", USAGE);

		CommandLineClient.usageProperties.setProperty(CommandLineClient.clientDesc, "client");
		CommandLineClient.usageProperties.setProperty(CommandLineClient.clientUsage, "usage line");
		CommandLineClient.usageProperties.setProperty("-u", "upload");
		assertHas(run(), "usage line", "upload");

		// A key that is neither an option nor a command makes the client report the usage file as
		// modified.
		CommandLineClient.usageProperties.setProperty("-bogus", "bogus");
		assertHas(run(), "usage.properties file has been modified");
	}

}

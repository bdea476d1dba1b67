/*
 * Runs the concrete command-line client for the Telvimex web service. main and run first fill the
 * static options and commands sets, then parse the arguments with buildArgProps and hand them to
 * execute. execute calls checkArgs, and on failure calls printUsage. Both of those methods read
 * the shared static sets, so the sets must be filled before execute is called. Usage text comes
 * from the usage properties loaded by the base class, with built-in text as the fallback.
 */
package org.telvimex.webservice.client;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * telviMex Agency Web Service Client v 2.1
 *
 */
public class TelvimexAgencyClient extends CommandLineClient {

	/** the contact email address of the Registration Agency */
	private static final String contactEmail = "support@agency.example";

	// the instance of the class
	private static TelvimexAgencyClient instance = null;

	/*
	 *  (non-Javadoc)
	 * @see org.telvimex.webservice.client.CommandLineClient#printUsage()
	 */
	@Override
	protected void printUsage() {

		// usageProperties is never null after the base class loads, but it is empty when
		// usage.properties is missing or fails to load, which selects the default text.
		if ( ! usageProperties.isEmpty() ) {

			System.out.println(usageProperties.getProperty(clientDesc));
			System.out.println(usageProperties.getProperty(clientUsage));

			// The description and usage lines are already printed, so a zero count only adds a
			// warning after them.
			int countOptions = 0;
			Enumeration<?> e = usageProperties.propertyNames();
			String key;
			while (e.hasMoreElements()) {
				key = (String) e.nextElement();
				if ( key.startsWith(clientOptions) ) {
					// The listing stops at the first option-like key that neither set knows. The
					// entries already printed stay on screen, and the order follows the Properties
					// enumeration rather than the file.
					if ( ( !optionsSet.contains(key) ) && (!commandsSet.contains(key)) ) {
						System.err.println("usage.properties file has been modified or it is not configured properly.");
						System.err.println("In the first case, please restore the original file, otherwise contact "+contactEmail);
						return;
					}
					countOptions++;
					System.out.println(usageProperties.getProperty(key));
				}
			}

			if ( countOptions == 0 ) {
				System.err.println("usage.properties file is not correct or it may have been modified by the user");
			}

		} else {
			printDefaultUsage();
		}

	}

	/**
	 * Fixed help text, used only when no usage properties were loaded.
	 */
	protected void printDefaultUsage() {

		System.out.println("Print Default");

		System.out.println("telviMex Web Service Client v2.1");
		System.out.println("Usage: java -jar telvimexClient.jar ( (-u | -cu | -r | -q | -m) < file> | -v <doi> ) [-transform <label>] [-validate] [-url <WS-URL>] [-username <name> -password <word>] [-debug] [-crossref] [-amode (01|02)] [-lang (ita|ger|eng)]");        
		System.out.println("\t-u\t asynchronous DOI registration (upload) (max file size 1MB)");
		System.out.println("\t-cu\t asynchronous DOI Citations deposit (upload) (max file size 1MB)");
		System.out.println("\t-r\t synchronous DOI registration (max file size 20KB)");
		System.out.println("\t-q\t asynchronous Cross-linking and Cited-by query (max file size 1MB)");
		System.out.println("\t-m\t DOI mirror");
		System.out.println("\t-v\t view DOI metadata");
		System.out.println("\t-transform\t (optional) transformation label (i.e. IOSPress)");
		System.out.println("\t-validate\t (optional) do validation");
		System.out.println("\t-url\t (optional) web service URL");
		System.out.println("\t-username\t (optional) customer username");
		System.out.println("\t-password\t (optional) username password");
		System.out.println("\t-debug\t (optional) debugging option");
		System.out.println("\t-crossref\t (optional) deposit also in Crossref. Can be used only in combination with -u, -cu o -q");
		System.out.println("\t-amode\t (optional) access mode. Can be used only in combination with -cr. Allowed values: 01=asynchronous, 02=synchronous");
		System.out.println("\t-language\t (optional) user language. Can be used only in combination with -cr. Allowed values: ita=Italian, ger=German, eng=English");

	}

	/**
	 * The static main method.
	 * 
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {

		// The sets are rebuilt on every call, so calling main and run more than once does not
		// depend on earlier state.
		instance = new TelvimexAgencyClient();
		optionsSet = new HashSet<String>();
		fillOptionsSet();
		commandsSet = new HashSet<String>();
		fillCommandsSet();

		// buildArgProps always returns a Properties object; with no arguments it is empty, so
		// checkArgs reports a missing command and usage is printed.
		Properties params = buildArgProps(args);
		try {
			instance.execute(params);
		} catch (ActivationException e) {
			System.err.println("Activation Error: "+e.toString());
			// Only an ActivationException from execute reaches this exit; rejected arguments print
			// usage and main returns normally.
			System.exit(-1);
		}

	}

	/**
	 * Run method callable by external applications.
	 * 
	 * @param args the command line arguments 
	 * @throws Exception in case of error
	 */
	public void run(String[] args) throws Exception {

		// Unlike main, failures propagate to the caller unchanged instead of exiting the JVM.
		try {
			optionsSet = new HashSet<String>();
			fillOptionsSet();
			commandsSet = new HashSet<String>();
			fillCommandsSet();

			Properties params = buildArgProps(args);
			execute(params);
		} catch (Exception e) {
			throw e;
		}

	}

	/*
	 *  (non-Javadoc)
	 * @see org.telvimex.webservice.client.CommandLineClient#checkArgs(java.util.Properties)
	 */
	@Override
	protected boolean checkArgs(Properties args) {

		//------------------- Check command ----------------------

		String command = args.getProperty(commandKey);
		if ( command == null ) {
			System.err.println("No command provided");
			return false;
		} 

		// The match is case-sensitive, whereas buildArgProps chose between file name and doi
		// case-insensitively. For example, "-U" is parsed as an upload but rejected here.
		if ( !commandsSet.contains(command) ) {
			System.err.println("Wrong command: "+command);
			return false;
		}

		//------------------- Check operation parameters ----------------------

		boolean operationParameterOK = false;
		// urlOK starts true, so a missing URL passes this check; execute later throws if no URL
		// resolves.
		boolean urlOK = true;

		if ( command.equals(DOI_VIEW_METADATA_COMMAND)) {

			String doi = args.getProperty(doiKey);
			// For example, "10.1000/abc" matches as "10", then ".1000", then "/abc".
			operationParameterOK = doi != null && Pattern.matches("10(\\.\\d+)+\\/\\S+",doi);
			if ( !operationParameterOK && doi != null ) {
				// Accepts the alternative form whose prefix is written literally in this second
				// pattern.
				operationParameterOK = Pattern.matches("1749\\/\\S+",doi);
			}
			if ( !operationParameterOK) {
				System.err.println("Wrong operation parameter: "+doi);
			}

		} else if ( command.equals(DOI_REGISTRATION_COMMAND) 
				|| command.equals(DOI_METADATA_UPLOAD_COMMAND)
				|| command.equals(DOI_CITATIONS_UPLOAD_COMMAND) 
				|| command.equals(DOI_QUERY_COMMAND) 
				|| command.equals(DOI_MIRROR_COMMAND) ) {

			// With no file name, new File(null) throws, and the catch marks the parameter wrong,
			// so the message prints "null".
			String fileName = null;
			try {
				fileName = args.getProperty(fileNameKey);
				File file = new File(fileName);
				if ( file.exists() && file.isFile() ) {
					operationParameterOK = true;
				}
			} catch (Exception e) {
				operationParameterOK = false;
			} finally {
				if ( !operationParameterOK ) {
					System.err.println("Wrong operation parameter: "+fileName);
				}
			}

		}

		//------------------- Check URL ----------------------

		String strUrl = null;
		String strCRUrl = null;

		// Only one URL is checked. Precedence is: the -url argument, then the configured telviMex URL
		// when -crossref is absent, and otherwise the configured Crossref URL.
		try {
			if ( args.containsKey(URLKey) ) {
				strUrl = args.getProperty(URLKey);
			} else if ( !args.containsKey(crossrefRequestKey) && configProperties.containsKey(URLKey) ) {
				strUrl = configProperties.getProperty(URLKey);
			} else if ( configProperties.containsKey(CRURLKey) ) {
				strCRUrl = configProperties.getProperty(CRURLKey);
			}
			// Constructing the URL only checks its syntax by throwing on malformed input; no
			// connection is made and the object is discarded.
			if ( strUrl != null ) {
				new URL(strUrl);
			} 
			if ( strCRUrl != null ) {
				new URL(strCRUrl);
			} 
		} catch (Exception e) {
			urlOK = false;
		} finally {
			if ( !urlOK ) {
				System.err.println("Wrong URL parameters");
			}
		}

		// Both checks have already run and printed their own messages; a false result makes
		// execute print usage.
		return operationParameterOK & urlOK;

	}

	/**
	 * In this class only printUsage reads this set, to vet usage.properties keys; argument parsing
	 * compares the option constants directly.
	 */
	protected static void fillOptionsSet() {
		optionsSet.add(TO_CROSSREF_OPTION);
		optionsSet.add(LANGUAGE_OPTION);
		optionsSet.add(ACCESS_MODE_OPTION);
		optionsSet.add(USERNAME_OPTION);
		optionsSet.add(PASSWORD_OPTION);
		optionsSet.add(URL_OPTION);
		optionsSet.add(METADATA_TRANSFORMATION_OPTION);
		optionsSet.add(DEBUG_OPTION);
		optionsSet.add(VALIDATE_OPTION);
	}

	/**
	 * Exactly the commands checkArgs accepts; a command not added here is rejected before execute
	 * dispatches.
	 */
	protected static void fillCommandsSet() {
		commandsSet.add(DOI_METADATA_UPLOAD_COMMAND);
		commandsSet.add(DOI_CITATIONS_UPLOAD_COMMAND);
		commandsSet.add(DOI_REGISTRATION_COMMAND);
		commandsSet.add(DOI_VIEW_METADATA_COMMAND);
		commandsSet.add(DOI_QUERY_COMMAND);
		commandsSet.add(DOI_MIRROR_COMMAND);
	}

}

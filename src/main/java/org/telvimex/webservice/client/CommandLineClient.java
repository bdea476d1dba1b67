package org.telvimex.webservice.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

/**
 * Base class for a command line client to the Telvimex Web Service
 *
 */
public abstract class CommandLineClient {

	/** the default content type */
	private static final String DEFAULT_CONTENT_TYPE = "text/xml; charset=utf-8";
	/** the default access mode */
	private static final String DEFAULT_ACCESS_MODE   = "01";    // asynchronous
	/** the default language */
	private static final String DEFAULT_LANGUAGE   = "eng";    // English

	/** DOI metadata upload command */
	protected static final String DOI_METADATA_UPLOAD_COMMAND = "-u";
	/** DOI citation upload command */
	protected static final String DOI_CITATIONS_UPLOAD_COMMAND = "-cu";
	/** DOI registration command */
	protected static final String DOI_REGISTRATION_COMMAND = "-r";
	/** DOI metadata view command */
	protected static final String DOI_VIEW_METADATA_COMMAND = "-v";
	/** DOI query command */
	protected static final String DOI_QUERY_COMMAND = "-q";
	/** Mirror command */
	protected static final String DOI_MIRROR_COMMAND = "-m";

	/** the allowed command line options */

	/** Access mode */
	protected static final String ACCESS_MODE_OPTION = "-amode";
	/** Deposit to Crossref */
	protected static final String TO_CROSSREF_OPTION = "-crossref";
	/** Username */
	protected static final String USERNAME_OPTION = "-username";
	/** Password */
	protected static final String PASSWORD_OPTION = "-password";
	/** Telvimex WS URL */
	protected static final String URL_OPTION = "-url";
	/** Language */
	protected static final String LANGUAGE_OPTION = "-lang";
	/** Metadata Transformation */
	protected static final String METADATA_TRANSFORMATION_OPTION = "-transform";
	/** Debug */
	protected static final String DEBUG_OPTION = "-debug";
	/** Validation */
	protected static final String VALIDATE_OPTION = "-validate";

	/** the "command" key */
	protected static final String commandKey = "command";
	/** the "URL" key */
	protected static final String URLKey = "telvimex.web.service.url";
	/** the "file name" key */
	protected static final String fileNameKey = "file.name";
	/** the "metadata transformation label" key */
	protected static final String metadataTransformationKey = "metadata.transformation.label";
	/** the "DOI" key */
	protected static final String doiKey = "doi";
	/** the "username" key */
	protected static final String userNameKey = "telvimex.account.username";
	/** the "password" key */
	protected static final String passwordKey = "telvimex.account.password";
	/** the "debug" key */
	protected static final String debugKey = "debug";
	/** the "crossref" key */
	protected static final String crossrefRequestKey = "crossref.request";
	/** the "validating" key */
	protected static final String validatingKey = "metadata.validating";
	/** the "content.type" key */
	protected static final String contentTypeKey = "metadata.content.type";
	/** the "access.mode" key */
	protected static final String accessModeKey = "access.mode";
	/** the "language" key */
	protected static final String languageKey = "language";

	/** the "proxy.usage" key */
	protected static final String proxyUsageProp = "proxy.usage";
	/** the "proxy.username" key */
	protected static final String proxyUserProp = "proxy.username";
	/** the "proxy.password" key */
	protected static final String proxyPasswordProp = "proxy.password";

	/** the "description" key */
	protected static final String clientDesc = "desc";
	/** the "usage" key */
	protected static final String clientUsage = "usage";
	/** the character prefix to identify options */
	protected static final String clientOptions = "-";

	/** the configuration file name */
	private static final String propFileName = "config.properties";
	/** the usage file name */
	private static final String usageFileName = "usage.properties";

	/** validating option: true if validation is requested */
	private static boolean validating = false;
	/** the Telvimex WebService client */
	private static TelvimexWSClient wsClient = null;
	/** the Crossref WebService client */
	private static CRWSClient crossrefWSClient = null;

	/** the configuration properties */
	protected static Properties configProperties = null;

	/** the usage properties */
	protected static Properties usageProperties = null;

	/** the proxy properties */
	protected static Properties proxyProperties = null;

	/** the options set */
	protected static Set<String> optionsSet = null;

	/** the commands set */
	protected static Set<String> commandsSet = null;

	// static initializer: read the configuration properties
	static {

		// The configuration file is looked up relative to the working directory. When it is
		// absent, configProperties stays empty and proxyProperties stays null.
		File propFile = new File(propFileName);
		configProperties = new Properties();
		if ( propFile.exists() & propFile.isFile() ) {
			try (FileInputStream propStream = new FileInputStream(propFile)) {
				// A load failure replaces both property sets with empty ones, so no partial
				// configuration survives.
				configProperties.load(propStream);
				// fill the proxy properties
				proxyProperties = new Properties();
				Enumeration<?> e = configProperties.keys();
				String key;
				while ( e.hasMoreElements() ) {
					key = (String) e.nextElement();
					// Every key with the "proxy." prefix is copied unchanged, including
					// proxy.usage, proxy.username and proxy.password. The clients receive them
					// together as one Properties object.
					if ( key.startsWith("proxy.") ) {
						proxyProperties.setProperty(key, configProperties.getProperty(key));
					}
				}
			} catch (FileNotFoundException e) {
				configProperties = new Properties();
				proxyProperties = new Properties();
			} catch (IOException e) {
				configProperties = new Properties();
				proxyProperties = new Properties();
			}
		}

		// load usage properties
		// file not mandatory
		File usagePropFile = new File(usageFileName);
		// usage.properties is optional. An empty set here makes printUsage fall back to the
		// built-in default text.
		usageProperties = new Properties();
		if ( usagePropFile.exists() & usagePropFile.isFile() ) {
			try (FileInputStream usageStream = new FileInputStream(usagePropFile)) {
				usageProperties.load(usageStream);
			} catch (FileNotFoundException e) {
				usageProperties = new Properties();
			} catch (IOException e) {
				usageProperties = new Properties();
			}
		}

	}

	/**
	 * Checks if the set of arguments is valid.
	 * 
	 * @param args a set of command line arguments
	 * @return true if the set of arguments is correct, false otherwise
	 */
	protected abstract boolean checkArgs(Properties args);

	/**
	 * Prints the usage of the client.
	 */
	protected abstract void printUsage();

	/**
	 * Fill the properties with the command line arguments,
	 * with their corresponding values.
	 * 
	 * @param args the command line arguments
	 * @return a Properties object
	 */
	protected static Properties buildArgProps(String[] args) {

		// An empty or null args array returns empty properties. checkArgs then reports "No command
		// provided".
		Properties result = new Properties();

		if ( args != null && args.length > 0 ){

			// The command is stored as typed. The later lookups in commandsSet and the equals
			// checks are case-sensitive, even though the matching below ignores case.
			result.put(commandKey, args[0]);

			// These commands take a file name as their second argument. Every other command, in
			// practice only -v, takes a DOI instead.
			boolean filename =  args[0].equalsIgnoreCase(DOI_REGISTRATION_COMMAND)		|| 
			args[0].equalsIgnoreCase(DOI_METADATA_UPLOAD_COMMAND) || 
			args[0].equalsIgnoreCase(DOI_CITATIONS_UPLOAD_COMMAND) ||
			args[0].equalsIgnoreCase(DOI_QUERY_COMMAND) || 
			args[0].equalsIgnoreCase(DOI_MIRROR_COMMAND
			);

			// A missing value after a command or option throws ArrayIndexOutOfBoundsException,
			// which is caught below. Everything parsed before that point is kept in the result.
			try {

				// second argument either filename or doi
				int indice_args = 1;

				if ( filename ) {
					result.put(fileNameKey, args[indice_args]);
				} else {
					result.put(doiKey, args[indice_args]);
				}

				// Options may appear in any order after the second argument. A repeated option
				// overwrites the earlier value.
				int i = indice_args +  1;
				while (i < args.length) {

					if (args[i].equalsIgnoreCase(USERNAME_OPTION)) {
						// Options of this kind consume the next argument as their value, so i
						// advances by 2. Example: "-u f.xml -username bob -debug" stores the user
						// name and then moves on to -debug at index 4.
						result.put(userNameKey, args[i+1]);
						i += 2;
						continue;
					}

					if (args[i].equalsIgnoreCase(TO_CROSSREF_OPTION)) {
						result.put(crossrefRequestKey, "true");
						i++;
						continue;
					}

					if (args[i].equalsIgnoreCase(PASSWORD_OPTION)) {
						result.put(passwordKey, args[i+1]);
						i += 2;
						continue;
					}

					if (args[i].equalsIgnoreCase(URL_OPTION)) {
						result.put(URLKey, args[i+1]);
						i += 2;
						continue;
					}

					if (args[i].equalsIgnoreCase(METADATA_TRANSFORMATION_OPTION)) {
						result.put(metadataTransformationKey, args[i+1]);
						i += 2;
						continue;
					}

					if (args[i].equalsIgnoreCase(DEBUG_OPTION)) {
						result.put(debugKey, "true");
						i += 1;
						continue;
					}

					if (args[i].equalsIgnoreCase(VALIDATE_OPTION)) {
						result.put(validatingKey, "true");
						i += 1;
						continue;
					}

					if (args[i].equalsIgnoreCase(LANGUAGE_OPTION)) {
						result.put(languageKey, args[i+1]);
						i += 2;
						continue;
					}

					if (args[i].equalsIgnoreCase(ACCESS_MODE_OPTION)) {
						result.put(accessModeKey, args[i+1]);
						i += 2;
						continue;
					}

					// forget invalid parameters
					i += 1;

				}	

			} catch (Exception e) {
				// Parsing stops at the first missing option value, but the properties gathered so
				// far are still returned.
				System.err.println("Wrong command line options");
			}

		}

		return result;
	}

	protected void execute(Properties params) throws ActivationException {

		// When the arguments are invalid, nothing is sent and only the usage text is printed.
		if ( checkArgs(params) ) {

			boolean isCrossrefRequest = false;
			// Each setting is resolved in the same order: the command line first, then
			// config.properties, then a built-in default where one exists.
			String strCrossrefRequest = (String) params.get(crossrefRequestKey);
			if ( strCrossrefRequest == null ) {
				strCrossrefRequest = (String) configProperties.get(crossrefRequestKey);
			}
			if ( strCrossrefRequest != null ) {
				isCrossrefRequest = Boolean.valueOf(strCrossrefRequest);
			}

			String url = (String) params.get(URLKey);

			// The Crossref client is given the -url value when one is supplied. Only without it
			// does the client fall back to the separate Crossref URL key in the configuration.
			String urlCrossref = (String) params.get(URLKey);  // use the same property
			if ( urlCrossref == null ) {
				urlCrossref = (String) configProperties.get(CRURLKey);
			}

			if ( url == null ) {
				url = (String) configProperties.get(URLKey);
			}

			// A missing Crossref URL only matters for Crossref requests. The telviMex URL, however,
			// is required even when the request goes to Crossref.
			if ( urlCrossref == null && isCrossrefRequest ) {
				throw new ActivationException("Missing parameter: "+CRURLKey);
			}
			if ( url == null ) {
				throw new ActivationException("Missing parameter:"+URLKey);
			}

			boolean debug = false;
			String strDebug = (String) params.get(debugKey);
			if ( strDebug == null ) {
				strDebug = (String) configProperties.get(debugKey);
			}
			if ( strDebug != null ) {
				debug = Boolean.valueOf(strDebug);
			}

			try {

				String command = params.getProperty(commandKey);

				String userName = (String) params.get(userNameKey);
				if ( userName == null ) {
					userName = (String) configProperties.get(userNameKey);
				}
				String password = (String) params.get(passwordKey);
				if ( password == null ) {
					password = (String) configProperties.get(passwordKey);
				}
				String contentType = (String) params.get(contentTypeKey);
				if ( contentType == null ) {
					contentType = (String) configProperties.get(contentTypeKey);
				}
				if ( contentType == null ) {
					contentType = DEFAULT_CONTENT_TYPE;
				}

				String strValidating = (String) params.get(validatingKey);
				if ( strValidating == null ) {
					strValidating = (String) configProperties.get(validatingKey);
				}
				if ( strValidating != null ) {
					// The static validating flag keeps its earlier value when nothing sets it. A
					// second call through run can therefore inherit the previous setting.
					validating = Boolean.valueOf(strValidating);
				}

				if ( isCrossrefRequest ) {

					// Crossref WebService instance
					// make sure all optional parameter are filled with the
					// default value when they are missing
					String accessMode = null;
					String language = null;
					String transformation = null;

					accessMode = (String) params.get(accessModeKey);
					if ( accessMode == null ) {
						accessMode = (String) configProperties.get(accessModeKey);
					}
					if ( accessMode == null ) {
						accessMode = DEFAULT_ACCESS_MODE;
					}

					language = (String) params.get(languageKey);
					if ( language == null ) {
						language = (String) configProperties.get(languageKey);
					}
					if ( language == null ) {
						language = DEFAULT_LANGUAGE;
					}

					transformation = (String) params.get(metadataTransformationKey);
					if ( transformation == null ) {
						transformation = (String) configProperties.get(metadataTransformationKey);
					}

					// Credentials are passed only when both a user name and a password are
					// present. Otherwise the constructor without credentials is used.
					if ( userName != null && password != null ) {
						crossrefWSClient = new CRWSClient(urlCrossref,userName,password,debug,proxyProperties);
					} else {
						crossrefWSClient = new CRWSClient(urlCrossref,debug,proxyProperties);
					}

					crossrefWSClient.setValidating(validating);

					// Commands are compared case-sensitively here. Only the exact lower-case forms
					// reach a client call.
					if ( command.equals(DOI_REGISTRATION_COMMAND) ) {

						System.err.println("Crossref DOI registration not yet available");

					} else if ( command.equals(DOI_CITATIONS_UPLOAD_COMMAND) ) {

						String fileName = (String) params.get(fileNameKey);
						crossrefWSClient.doDOICitationsUpload(fileName,contentType,accessMode,language);

					} else if ( command.equals(DOI_METADATA_UPLOAD_COMMAND) ) {

						String fileName = (String) params.get(fileNameKey);
						crossrefWSClient.doDOIMetadataUpload(fileName,contentType,accessMode,language,transformation);

					} else if ( command.equals(DOI_QUERY_COMMAND) ) {

						String fileName = (String) params.get(fileNameKey);
						crossrefWSClient.doQueryUpload(fileName,contentType,accessMode,language);

					} else {
						System.err.println("Command not yet available");
					}

				} else {

					// Telvimex WebService instance

					if ( userName != null && password != null ) {
						wsClient = new TelvimexWSClient(url,userName,password,debug,proxyProperties);
					} else {
						wsClient = new TelvimexWSClient(url,debug,proxyProperties);
					}

					wsClient.setValidating(validating);

					if ( command.equals(DOI_REGISTRATION_COMMAND) ) {

						String fileName = (String) params.get(fileNameKey);
						String transformation = (String) params.get(metadataTransformationKey);
						if ( transformation == null ) {
							transformation = (String) configProperties.get(metadataTransformationKey);
						}
						wsClient.doRegister(fileName,contentType,transformation);

					} else if ( command.equals(DOI_METADATA_UPLOAD_COMMAND) ) {

						String fileName = (String) params.get(fileNameKey);
						String transformation = (String) params.get(metadataTransformationKey);
						if ( transformation == null ) {
							transformation = (String) configProperties.get(metadataTransformationKey);
						}
						wsClient.doUpload(fileName,contentType,transformation);

					} else if ( command.equals(DOI_CITATIONS_UPLOAD_COMMAND) ) {

						String fileName = (String) params.get(fileNameKey);
						wsClient.doCitationsUpload(fileName,contentType);

					} else if ( command.equals(DOI_MIRROR_COMMAND) ) {

						String fileName = (String) params.get(fileNameKey);
						wsClient.doMirror(fileName);

					} else if ( command.equals(DOI_VIEW_METADATA_COMMAND) ) {

						String doi = (String) params.get(doiKey);
						wsClient.viewMetadata(doi);

					} 

					// This is a separate if rather than an else-if. A -q request on telviMex only
					// prints this notice.
					if ( command.equals(DOI_QUERY_COMMAND) ) {

						System.err.println("DOI query in telviMex not yet available");

					} 

				}

			} catch (Exception e) {
				System.err.println("Application error!");
				System.err.println("Cause: " + e.getMessage());
				// Any client failure is reported on stderr and then rethrown. This lets main exit
				// with status -1.
				throw new ActivationException("An error occurred while sending the request",e);
			}

		} else {

			printUsage();
		}

	}

	/** the "Crossref URL" key */
	protected static final String CRURLKey = "telvimex.cr.web.service.url";

}

package org.telvimex.webservice.client;

/**
 * Replaces java.rmi.activation.ActivationException, which Java 17 no longer ships: the checked
 * exception that CommandLineClient.execute throws when a request cannot be made or fails.
 */
public class ActivationException extends Exception {

	/**
	 * Exception is Serializable; a fixed id keeps serialized instances readable after compatible
	 * changes to this class.
	 */
	private static final long serialVersionUID = 1L;

	public ActivationException(String message) {
		super(message);
	}

	public ActivationException(String message, Throwable cause) {
		super(message, cause);
	}

}

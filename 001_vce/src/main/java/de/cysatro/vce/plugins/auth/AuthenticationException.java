/*
 * Checked exception that carries its own message field instead of the message held by Exception.
 */
package de.cysatro.vce.plugins.auth;

/**
 * 
 * Auth Exception Class
 * 
 */
public class AuthenticationException extends Exception {

	private static final long serialVersionUID = -6815364374377277588L;

	String message = null;

	public AuthenticationException() {
		super();
	}

	public AuthenticationException(String error) {
		this.message = error;
	}

	/**
	 * Returns only the stored field, so the no-argument constructor yields a null message.
	 */
	@Override
	public String getMessage() {
		return message;
	}

}

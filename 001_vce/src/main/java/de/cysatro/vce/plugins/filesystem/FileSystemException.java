/*
 * Defines the exception the filesystem plugin throws, a RequestException subtype built from a
 * numeric error code, a default message and an optional map of placeholder values;
 * FileSystemPlugin uses codes 5031 and 5032.
 */
package de.cysatro.vce.plugins.filesystem;

import de.cysatro.vce.webservices.RequestException;

import java.util.concurrent.ConcurrentHashMap;

public class FileSystemException extends RequestException {

	private static final long serialVersionUID = 7981407543665056512L;

	public FileSystemException() {
	}

	public FileSystemException(int errorCode, String defaultMessage) {
		super(errorCode, defaultMessage);
	}

	public FileSystemException(int errorCode, String defaultMessage,
			ConcurrentHashMap<String, String> objects) {
		super(errorCode, defaultMessage, objects);
	}

}

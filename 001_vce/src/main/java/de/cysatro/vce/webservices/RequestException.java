package de.cysatro.vce.webservices;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A request that cannot be served. The error code goes into the response's messageCode; each
 * placeholder key of params (such as %param1%) in the message is replaced by its value.
 */
public class RequestException extends Exception {

	private static final long serialVersionUID = 1L;

	private int errorCode;

	public RequestException() {
		super();
	}

	public RequestException(int code, String message) {
		super(message);
		this.errorCode = code;
	}

	public RequestException(int code, String message, ConcurrentHashMap<String, String> params) {
		super(fill(message, params));
		this.errorCode = code;
	}

	private static String fill(String message, Map<String, String> params) {
		if (message == null || params == null) {
			return message;
		}
		for (Map.Entry<String, String> param : params.entrySet()) {
			message = message.replace(param.getKey(), param.getValue());
		}
		return message;
	}

	public int getErrorCode() {
		return errorCode;
	}
}

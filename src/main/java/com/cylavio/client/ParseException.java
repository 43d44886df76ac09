package com.cylavio.client;

/**
 * Raised when bytes from the network or the board data cannot be decoded.
 */
public class ParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}

	public ParseException(Throwable cause) {
		super(cause);
	}
}

package com.sap.security.destinations;

/**
 * Thrown when a destination or the destination service is not configured properly.
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}

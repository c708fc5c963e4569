package com.sap.security.destinations.http;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Properties;

/**
 * AuthenticationSpi class is the main class for the extension of the authentic method. Every methods are called in case of HTTPDestination class is used to set up a connection.
 */
public interface AuthenticationSpi extends AbstractAuthenticationSpi {
	
	/**
	 * Destination authentication type OSGi property {@value}
	 */
	public static final String TYPE_KEY = "Authentication";

	/**
	 * Authenticates destination by setting appropriate headers or cookies to a intended connection
	 * 
	 * @param connection prepared connection object
	 * @param destinationConfiguration set of all destination properties
	 * @throws SecurityException when underlying implementation cannot authenticate the connection
	 */
	public void authenticate(HttpURLConnection connection, Properties destinationConfiguration) throws SecurityException;

	/**
	 * Authentication type
	 * 
	 * @return type supported by this Spi
	 */
	public String getType();

	/**
	 * Routine to make the authentication feasible for HTTP Destination connection attributes
	 * 
	 * @return Set of supported HTTP Destination connection attributes
	 */
	public Collection<String> getAcceptedAttributeNames();

}

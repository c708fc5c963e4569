package com.sap.security.destinations;

/**
 * A named destination whose attributes come from its configuration Properties.
 */
public interface Destination {

	/**
	 * @return the destination name, its "Name" attribute
	 */
	public String getName();

	/**
	 * @param attribute attribute name
	 * @return the configured value, or null
	 */
	public String getAttribute(String attribute);

	/**
	 * @return the configured authentication type, its "Authentication" attribute
	 */
	public String getAuthenticationType();

	/**
	 * Drops the state the destination holds, such as session cookies.
	 */
	public void close();
}

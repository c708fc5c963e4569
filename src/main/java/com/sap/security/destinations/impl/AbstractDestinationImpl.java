/*
 * Holds a destination's Properties and answers attribute lookups from them; the name comes from
 * the "Name" key and the authentication type from the "Authentication" key.
 */
package com.sap.security.destinations.impl;

import com.sap.security.destinations.ConfigurationException;
import com.sap.security.destinations.Destination;
import com.sap.security.destinations.http.AuthenticationSpi;

import java.util.Properties;

public abstract class AbstractDestinationImpl implements Destination {

	private Properties configuration = null;
	
	public AbstractDestinationImpl(Properties configuration) throws ConfigurationException {
		this.configuration = configuration;
		if(!configuration.containsKey("Name"))
			throw new ConfigurationException("Destination name is not set!", null);
	}
	
	/**
	 * Returns null for an absent key, e.g. getAuthenticationType on a configuration without
	 * "Authentication".
	 */
	public String getAttribute(String attribute) {
		return configuration.getProperty(attribute);
	}

	public String getAuthenticationType() {
		return getAttribute(AuthenticationSpi.TYPE_KEY);
	}

	public String getName() {
		return getAttribute("Name");
	}
	
	protected Properties getConfiguration() {
		return configuration;
	}
	
}

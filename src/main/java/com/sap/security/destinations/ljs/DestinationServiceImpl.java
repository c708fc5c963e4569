/*
 * Hands out destinations by name and caches each one in the current user session under
 * "com.sap.security.destination." plus the name, e.g. "com.sap.security.destination.erp". On a
 * cache miss it reads the properties from the DestinationConfiguration set through
 * setConfiguration and builds an HTTPDestinationImpl from them.
 */
package com.sap.security.destinations.ljs;

import com.sap.security.auth.service.UserSession;
import com.sap.security.destinations.ConfigurationException;
import com.sap.security.destinations.Destination;
import com.sap.security.destinations.DestinationConfiguration;
import com.sap.security.destinations.DestinationService;
import com.sap.security.destinations.http.HTTPDestination;
import com.sap.security.destinations.impl.HTTPDestinationImpl;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

class DestinationServiceImpl implements DestinationService {

	final private static Logger LOG = Logger.getLogger(DestinationServiceImpl.class.getName());
	final private static String SESSION_DESTINATION_KEY = "com.sap.security.destination.";

	private DestinationConfiguration configuration;
	
	public Destination getDestination(String name) throws ConfigurationException {

		Destination destination = getDestinationFromSession(name);
		
		// lookup destination registration context
		if(destination == null) {
			// This is only checked on a cache miss, so a session hit is returned even when no
			// configuration has been set.
			if(configuration == null) {
				LOG.log(Level.SEVERE, "DestinationConfiguration is not available. DestinationService cannot be created!");
				throw new ConfigurationException("DestinationConfiguration is not available!", null);
			}

			Properties properties = configuration.getDestinationConfiguration(name);
			// If there are no properties for the name, destination stays null and is returned as
			// is; without a user session nothing is cached and each call builds a new destination.
			if(properties != null) {
            	destination = new HTTPDestinationImpl(properties);
                setDestinationInSession(name, destination);
			}
		}

		return destination;
	}

	private Destination getDestinationFromSession(String name) {
		UserSession session = UserSession.getInstance();
		
		if(session != null) {
			return (Destination) session.getAttribute(SESSION_DESTINATION_KEY + name);
		} else {
			return null;
		}
	}

	private void setDestinationInSession(String name, Destination destination) {
		UserSession session = UserSession.getInstance();
		
		if(session != null) {
			session.setAttribute(SESSION_DESTINATION_KEY + name, destination);
		}
	}

	
	/**
	 * Reports HTTP as the type, matching the HTTPDestinationImpl that getDestination builds.
	 */
	public String getType() {
		return HTTPDestination.TYPE_HTTP;
	}

	
	public void setConfiguration(DestinationConfiguration configuration) {
		this.configuration = configuration;
	}

	
}

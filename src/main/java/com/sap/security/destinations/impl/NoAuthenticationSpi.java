package com.sap.security.destinations.impl;

import com.sap.security.destinations.http.AuthenticationSpi;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Properties;

/**
 * Registered under type "None". authenticate leaves the connection untouched.
 */
public class NoAuthenticationSpi implements AuthenticationSpi {

	private static final String AUTHENTICATION_TYPE = "None";
	
	@Override
	public void authenticate(HttpURLConnection connection, Properties destinationConfiguration) {
		/*
		 * In case of authentication type None we don't do any authentication!
		 */
	}

	@Override
	public String getType() {
		return AUTHENTICATION_TYPE;
	}

	/**
	 * Returns null rather than an empty collection, so callers must check for null.
	 */
	@Override
	public Collection<String> getAcceptedAttributeNames() {
		/*
		 * Authentication type None does not accept any attributes!
		 */
		return null;
	}

}

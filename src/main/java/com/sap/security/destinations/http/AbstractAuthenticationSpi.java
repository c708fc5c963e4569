package com.sap.security.destinations.http;

/**
 * AbstractAuthenticationSpi is created in order to allow extensions of {@link AuthenticationSpi}.
 * Currently, this interface does not have methods.
 * 
 */
public interface AbstractAuthenticationSpi {

}

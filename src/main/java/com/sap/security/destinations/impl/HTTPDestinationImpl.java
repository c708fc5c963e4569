/*
 * Turns a destination's properties into HTTP connections. The constructor parses the "URL"
 * attribute and picks, from the OSGi service registry, the AuthenticationSpi whose type matches
 * the destination's authentication type. setPath and setQuery rebuild the held URL. Each
 * getURLConnection call opens a connection to the current URL, replays session cookies taken from
 * the previous connection's headers, and lets the SPI authenticate it. close drops the remembered
 * connection and the cookies.
 */
package com.sap.security.destinations.impl;

import com.sap.security.destinations.ConfigurationException;
import com.sap.security.destinations.http.AuthenticationSpi;
import com.sap.security.destinations.http.HTTPDestination;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

public class HTTPDestinationImpl extends AbstractDestinationImpl implements HTTPDestination {
	
	private URL url = null;
	private AuthenticationSpi auth = null;
	private HttpURLConnection lastConnection = null;
	/**
	 * Cookies are stored as "name=value" strings and accumulate across calls until close; because
	 * this is a set, a cookie seen twice is sent once.
	 */
	private HashSet<String> cookies = new HashSet<String>();

	public HTTPDestinationImpl(Properties configuration) throws ConfigurationException {
		
		super(configuration);

		// Checked after super, so getName in the message is already the configured name.
		if(!configuration.containsKey(HTTPDestination.DESTINATION_URL))
			throw new ConfigurationException("Destination " + getName() + " is not configured with URL!", null);
		
		try {
			url = new URL(getAttribute(HTTPDestination.DESTINATION_URL));
		} catch (MalformedURLException e) {
			throw new ConfigurationException ("Destination " + getName() + " is configured with malformed URL!", e);
		}
		
		// Resolved once, here; with no "Authentication" attribute the type is null, no SPI
		// matches, and the message reads "Authentication null is not supported!".
		auth = engineGetAuthenticationSpi(getAuthenticationType());
		if (auth == null) {
			throw new ConfigurationException("Authentication " + getAuthenticationType() + " is not supported!", null);
		}
	}

	public void close() {
		lastConnection = null;
		cookies.clear();
	}

	@Override
	public void setPath(String path) throws MalformedURLException {
		
		String file = path;
		
		if (!file.startsWith("/")) {
			file = "/" + file;
		}
		
		if (url.getQuery() != null) {
			file += "?" + url.getQuery();
		}
		
		url =  new URL(url.getProtocol(), url.getHost(), url.getPort(), file);
	}

	@Override
	public void setQuery(String query) throws MalformedURLException {
		String file = url.getPath();

		if (query != null) {
			if (query.startsWith("?")) {
				file += query;
			} else {
				file += "?" + query;
			}
		}
		
		url = new URL(url.getProtocol(), url.getHost(), url.getPort(), file);
	}
		
	
	@Override
	public String getUrl() {

		return url.toExternalForm();
	}

	@Override
	public HttpURLConnection getURLConnection() throws ConfigurationException, IOException  {

        // Cookies come from the connection handed out by the previous call, so they are only
        // gathered when the next connection is requested.
        if (lastConnection != null){
        	readSessionCookies(lastConnection, cookies);
        }
		
		try {
            final HttpURLConnection http = (HttpURLConnection) new URL(getUrl()).openConnection();
            
            for (String cookie : cookies) {
            	http.addRequestProperty("Cookie", cookie);
            }

            // Runs after the cookies are added. If it throws, lastConnection still holds the previous
            // connection.
            auth.authenticate(http, getConfiguration());
            
            lastConnection = http;
            return lastConnection;
        } catch (MalformedURLException e) {
            throw new ConfigurationException("Unable to obtain connection to destination!", e);
        }
	}		
    
    private final void readSessionCookies(final HttpURLConnection connection, Collection<String> sessionCookies) {
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(entry.getKey()) || 
            	"Cookie".equalsIgnoreCase(entry.getKey())) {
                List<String> cookies = entry.getValue();
                if (cookies != null) {
                    for (String cookie : cookies) {
                        // Keeps only the part before the first ';', so "JSESSIONID=abc; Path=/" is
                        // stored as "JSESSIONID=abc".
                        int index = cookie.indexOf(';');
                        if (index >= 0) {
                            cookie = cookie.substring(0, index);
                        }
                        sessionCookies.add(cookie);
                    }
                }
            }
        }
    }
    
	/**
	 * Lists the type of each tracked AuthenticationSpi, with duplicates collapsed by the set; each
	 * call opens its own tracker.
	 */
	protected Collection<String> engineGetAuthenticationTypes() {
		HashSet<String> types = new HashSet<String>();
		// resolve authentication type against registered AuthenticationSpi implementations
		ServiceTracker tracker = getTracker();
		if (tracker != null) {
			Object[] services = tracker.getServices();
			if (services != null) {
				for (Object service : services) {
					AuthenticationSpi spi = (AuthenticationSpi) service;
					types.add(spi.getType());
				}
			}
		}
		tracker.close();
		return types;
	}

	/**
	 * Returns the first registered SPI whose type equals the argument, or null; a null
	 * authenticationType matches no SPI.
	 */
	protected AuthenticationSpi engineGetAuthenticationSpi(String authenticationType) {
		// resolve authentication type against registered AuthenticationSpi implementations
		ServiceTracker tracker = getTracker();
		if (tracker != null) {
			Object[] services = tracker.getServices();
			if (services != null) {
				for (Object service : services) {
					AuthenticationSpi spi = (AuthenticationSpi) service;
					if (authenticationType != null && authenticationType.equals(spi.getType())) {
						tracker.close();
						return spi;
					}
				}
			}
			tracker.close();
			return null;
		}
		return null;
	}

	/**
	 * Opens a tracker for services registered under the AuthenticationSpi interface name, using
	 * the context of the bundle that loaded this class and no customizer; callers close it.
	 */
	private ServiceTracker getTracker() {
		 // lookup registered service for the authentication handler to be used
		BundleContext context = FrameworkUtil.getBundle(this.getClass()).getBundleContext();
		ServiceTracker tracker = new ServiceTracker(context, AuthenticationSpi.class.getName(), null);
		tracker.open();
		return tracker;
	}

}

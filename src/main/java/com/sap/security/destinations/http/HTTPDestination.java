package com.sap.security.destinations.http;

import com.sap.security.destinations.ConfigurationException;
import com.sap.security.destinations.Destination;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

/**
 * HTTP Destination that can be used to open an http connection to a remote system.
 * 
 * Class that provides access to an HTTP/HTTPS destination.
 * 
 * HTTP destination specific properties
 * - URL base URL of the requested web application
 * 
 * Usage example:
 * <code>
 *   try {
 *      HttpURLConnection httpURLConnection = httpDestination.getURLConnection();
 *
 *      InputStream inputStream = httpURLConnection.getInputStream();
 *      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
 *      bufferedReader.close();
 *   } catch (Exception exception) {
 *     // Handle exception
 *   }
 * </code>
 * 
 */
public interface HTTPDestination extends Destination {

    /**
     * Destination type {@value}
     */
    public static final String TYPE_HTTP = "HTTP";

    /**
     * Destination URL OSGi property {@value}
     */
    public static final String DESTINATION_URL = "URL";

    /**
     * Returns the base URL associated with the destination.
     * The URL contains context information like protocol, host, port, path and query string if exist.
     * 
     * @return base URL
     */
    public String getUrl();

    /**
     * Returns authenticated HTTPURLConnection for underlying destination.
     * 
     * @return prepared HttpURLConnection
     * @throws ConfigurationException when connection cannot be established
     * @throws IOException when connection cannot be established
     */
    public HttpURLConnection getURLConnection() throws ConfigurationException, IOException;

    /**
     * Sets Path to destination URL
     * 
     * @param path a path that comes after destination context, query parts are preserved
     * @throws MalformedURLException
     */
    public void setPath(String path) throws MalformedURLException;

    /**
     * Sets Query part of the destination URL
     * 
     * @param query the query part that comes after destination path
     * @throws MalformedURLException
     */
    public void setQuery(String query) throws MalformedURLException;
}

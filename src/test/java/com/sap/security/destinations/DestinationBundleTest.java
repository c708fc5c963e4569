/*
 * Exercises the destination bundle end to end. Before each test, the bundle from target/classes is
 * started in embedded Felix and a loopback HTTP server is started; the server records every
 * request's headers and URI and answers 200 with a session cookie. Tests get the
 * DestinationService from the framework, feed it configurations built by destination(), and check
 * the results against what the server recorded. The after-step unbinds the thread's session and
 * stops the server and framework.
 */
package com.sap.security.destinations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.security.auth.service.UserSession;
import com.sap.security.destinations.example.DestinationExample;
import com.sap.security.destinations.http.AuthenticationSpi;
import com.sap.security.destinations.http.HTTPDestination;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * The bundle's jobs, each through the bundle started in embedded Felix and a local HTTP server.
 */
public class DestinationBundleTest {

	/**
	 * LDAP filter that matches only AuthenticationSpi services registered with type None, the SPI
	 * the bundle registers itself.
	 */
	private static final String NONE_FILTER = "(" + AuthenticationSpi.TYPE_KEY + "=None)";

	/**
	 * Copy-on-write lists, because the server handler adds from the server's threads while tests
	 * read on the test thread; index i holds the i-th request received.
	 */
	private final List<Headers> requestHeaders = new CopyOnWriteArrayList<Headers>();
	private final List<String> requestUris = new CopyOnWriteArrayList<String>();
	private Framework framework;
	private BundleContext context;
	private ServiceReference<DestinationService> reference;
	private DestinationService service;
	private HttpServer server;
	private String base;

	@Before
	public void start() throws Exception {
		// The reference: prefix makes Felix use the classes directory in place instead of copying
		// it.
		framework = DestinationExample.startFramework("reference:" + new File("target/classes").toURI());
		context = framework.getBundleContext();
		reference = context.getServiceReference(DestinationService.class);
		service = context.getService(reference);
		// Port 0 lets the system pick a free port; base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requestHeaders.add(exchange.getRequestHeaders());
			requestUris.add(exchange.getRequestURI().toString());
			// Every response sets SID=abc, so tests can see whether later requests send the cookie
			// back.
			exchange.getResponseHeaders().add("Set-Cookie", "SID=abc; Path=/");
			// A length of -1 sends no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() throws Exception {
		// Clears the thread-local session so a session bound by one test does not carry into the
		// next test on the same thread.
		UserSession.bind(null);
		server.stop(0);
		framework.stop();
		framework.waitForStop(10000);
	}

	@Test
	public void startRegistersServicesAndStopRemovesSpi() throws Exception {
		Bundle bundle = reference.getBundle();
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertEquals("HTTP", service.getType());
		Collection<ServiceReference<AuthenticationSpi>> spis = context.getServiceReferences(AuthenticationSpi.class, NONE_FILTER);
		assertEquals(1, spis.size());
		assertEquals("None", context.getService(spis.iterator().next()).getType());

		// Stopping the bundle unregisters the services it registered, so its None SPI must vanish.
		bundle.stop();
		assertTrue(context.getServiceReferences(AuthenticationSpi.class, NONE_FILTER).isEmpty());
	}

	@Test
	public void getDestinationNeedsConfigurationAndIsCachedPerSession() throws Exception {
		List<LogRecord> logged = new CopyOnWriteArrayList<LogRecord>();
		// Captures what the service logs under its class name, to check how a missing
		// configuration is reported.
		Logger.getLogger("com.sap.security.destinations.ljs.DestinationServiceImpl").addHandler(new Handler() {
			public void publish(LogRecord record) {
				logged.add(record);
			}
			public void flush() {
			}
			public void close() {
			}
		});
		try {
			service.getDestination("app");
			fail("no configuration is set");
		} catch (ConfigurationException e) {
			assertEquals("DestinationConfiguration is not available!", e.getMessage());
		}
		// A missing configuration is both thrown and logged at SEVERE.
		assertEquals(Level.SEVERE, logged.get(0).getLevel());

		Properties app = destination("app", base + "/app", "None");
		// This configuration answers only for app; for any other name it returns null, and
		// getDestination then returns null instead of throwing.
		service.setConfiguration(name -> "app".equals(name) ? app : null);
		assertNull(service.getDestination("other"));
		HTTPDestination unbound = (HTTPDestination) service.getDestination("app");
		assertEquals("app", unbound.getName());
		assertEquals(base + "/app", unbound.getUrl());
		// Changing the Properties after lookup shows through getAttribute, so the destination
		// reads its configuration live.
		app.setProperty("Note", "live");
		assertEquals("live", unbound.getAttribute("Note"));
		// With no session bound, each lookup builds a new destination.
		assertNotSame(unbound, service.getDestination("app"));

		// With a session bound, the destination is cached in that session; a new session gets a
		// new instance.
		UserSession.bind(new UserSession());
		Destination cached = service.getDestination("app");
		assertSame(cached, service.getDestination("app"));
		UserSession.bind(new UserSession());
		assertNotSame(cached, service.getDestination("app"));
	}

	@Test
	public void badConfigurationIsRejected() throws Exception {
		assertRejected(destination(null, base, "None"), "Destination name is not set!");
		assertRejected(destination("app", null, "None"), "Destination app is not configured with URL!");
		// the URL is checked before the authentication type
		assertRejected(destination("app", "no-scheme", "Unknown"), "Destination app is configured with malformed URL!");
		assertRejected(destination("app", base, "Unknown"), "Authentication Unknown is not supported!");
		// A missing Authentication key is reported with the text null.
		assertRejected(destination("app", base, null), "Authentication null is not supported!");
	}

	@Test
	public void setPathAndSetQueryChangeUrl() throws Exception {
		HTTPDestination destination = lookUp(destination("app", base + "/app?x=1", "None"));
		// setPath replaces only the path and keeps the query: base/app?x=1 becomes base/docs?x=1.
		destination.setPath("docs");
		assertEquals(base + "/docs?x=1", destination.getUrl());
		destination.setQuery("a=1");
		assertEquals(base + "/docs?a=1", destination.getUrl());
		// A leading question mark is dropped, so ?a=1 and a=1 give the same URL.
		destination.setQuery("?a=1");
		assertEquals(base + "/docs?a=1", destination.getUrl());
		destination.setQuery(null);
		assertEquals(base + "/docs", destination.getUrl());
	}

	@Test
	public void connectionSendsPreviousCookiesUntilClose() throws Exception {
		HTTPDestination destination = lookUp(destination("app", base + "/one?q=1", "None"));
		destination.getURLConnection().getResponseCode();
		destination.getURLConnection().getResponseCode();
		// close drops the cookie from the first response, so the third request sends none.
		destination.close();
		destination.getURLConnection().getResponseCode();

		assertEquals("/one?q=1", requestUris.get(0));
		assertNull(requestHeaders.get(0).get("Cookie"));
		// The second request returns the cookie set by the first response.
		assertEquals(Collections.singletonList("SID=abc"), requestHeaders.get(1).get("Cookie"));
		assertNull(requestHeaders.get(2).get("Cookie"));
	}

	@Test
	public void registeredSpiAuthenticatesEveryConnection() throws Exception {
		// Test SPI that writes the User attribute into an Authorization header and throws when the
		// configuration holds Denied.
		AuthenticationSpi basic = new AuthenticationSpi() {
			public void authenticate(HttpURLConnection connection, Properties configuration) {
				if (configuration.containsKey("Denied")) {
					throw new SecurityException("denied");
				}
				connection.setRequestProperty("Authorization", "Basic " + configuration.getProperty("User"));
			}
			public String getType() {
				return "Basic";
			}
			public Collection<String> getAcceptedAttributeNames() {
				return Collections.singletonList("User");
			}
		};
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put(AuthenticationSpi.TYPE_KEY, "Basic");
		// Registered under TYPE_KEY Basic, so a destination whose authentication type is Basic
		// resolves to this SPI.
		context.registerService(AuthenticationSpi.class, basic, properties);

		Properties configuration = destination("app", base, "Basic");
		configuration.setProperty("User", "alice");
		HTTPDestination destination = lookUp(configuration);
		destination.getURLConnection().getResponseCode();
		destination.getURLConnection().getResponseCode();
		assertEquals("Basic alice", requestHeaders.get(0).getFirst("Authorization"));
		// The header is on both requests, so the SPI runs for each connection, not once per
		// destination.
		assertEquals("Basic alice", requestHeaders.get(1).getFirst("Authorization"));

		// Added after lookup, Denied still reaches the SPI on the next connection, and the SPI's
		// SecurityException propagates out of getURLConnection.
		configuration.setProperty("Denied", "yes");
		try {
			destination.getURLConnection();
			fail("the SPI refuses");
		} catch (SecurityException e) {
			assertEquals("denied", e.getMessage());
		}
	}

	/**
	 * Replaces the service's configuration with one that returns this configuration for any name,
	 * then looks it up by its Name; an unset Name looks up null.
	 */
	private HTTPDestination lookUp(Properties configuration) throws ConfigurationException {
		service.setConfiguration(name -> configuration);
		return (HTTPDestination) service.getDestination(configuration.getProperty("Name"));
	}

	/**
	 * Passes only if lookup throws ConfigurationException with exactly this message.
	 */
	private void assertRejected(Properties configuration, String message) {
		try {
			lookUp(configuration);
			fail(message);
		} catch (ConfigurationException e) {
			assertEquals(message, e.getMessage());
		}
	}

	/**
	 * A null argument leaves its key absent, which lets tests build configurations missing a name,
	 * URL or authentication type.
	 */
	private static Properties destination(String name, String url, String authentication) {
		Properties configuration = new Properties();
		if (name != null) {
			configuration.setProperty("Name", name);
		}
		if (url != null) {
			configuration.setProperty(HTTPDestination.DESTINATION_URL, url);
		}
		if (authentication != null) {
			configuration.setProperty(AuthenticationSpi.TYPE_KEY, authentication);
		}
		return configuration;
	}
}

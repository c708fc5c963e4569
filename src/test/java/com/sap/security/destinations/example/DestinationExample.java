package com.sap.security.destinations.example;

import com.sap.security.auth.service.UserSession;
import com.sap.security.destinations.ConfigurationException;
import com.sap.security.destinations.DestinationService;
import com.sap.security.destinations.http.HTTPDestination;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Example caller of the bundle: reads one destination from the .properties file named first,
 * runs the bundle in embedded Felix as a signed-in user, and prints the response code and body
 * of the destination for each further argument, a path, or once for its own URL.
 */
public class DestinationExample {

	/**
	 * The packages the launcher shares with the bundle through the system bundle.
	 */
	private static final String SHARED_PACKAGES = "com.sap.security.destinations;version=\"1.0.0\","
			+ "com.sap.security.destinations.http;version=\"1.0.0\",com.sap.security.auth.service";

	public static void main(String[] args) throws Exception {
		Properties destination = new Properties();
		try (Reader reader = new FileReader(args[0])) {
			destination.load(reader);
		}
		Framework framework = startFramework(new File("target/security.jar").toURI().toString());
		BundleContext context = framework.getBundleContext();
		ServiceReference<DestinationService> reference = context.getServiceReference(DestinationService.class);
		DestinationService service = context.getService(reference);
		String name = destination.getProperty("Name");
		service.setConfiguration(requested -> Objects.equals(requested, name) ? destination : null);
		UserSession.bind(new UserSession());
		try {
			HTTPDestination http = (HTTPDestination) service.getDestination(name);
			List<String> paths = args.length > 1 ? Arrays.asList(args).subList(1, args.length) : Collections.<String>singletonList(null);
			for (String path : paths) {
				if (path != null) {
					http.setPath(path);
				}
				HttpURLConnection connection = http.getURLConnection();
				int code = connection.getResponseCode();
				System.out.println(code + " " + http.getUrl());
				InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
				if (body != null) {
					System.out.println(new String(body.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
		} catch (ConfigurationException e) {
			System.out.println("ConfigurationException: " + e.getMessage());
		} finally {
			framework.stop();
			framework.waitForStop(0);
		}
	}

	/**
	 * Starts Felix with the shared packages, then installs and starts the bundle at the location.
	 */
	public static Framework startFramework(String bundleLocation) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, SHARED_PACKAGES);
		config.put(Constants.FRAMEWORK_STORAGE, new File("target/felix-cache").getAbsolutePath());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		Bundle bundle = framework.getBundleContext().installBundle(bundleLocation);
		bundle.start();
		return framework;
	}
}

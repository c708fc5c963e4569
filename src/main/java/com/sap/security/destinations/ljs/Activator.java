/*
 * On bundle start, registers a DestinationService and the "None" AuthenticationSpi, so
 * destinations whose Authentication attribute is "None" find an SPI when HTTPDestinationImpl
 * queries the service registry.
 */
package com.sap.security.destinations.ljs;

import com.sap.security.destinations.ConfigurationException;
import com.sap.security.destinations.DestinationService;
import com.sap.security.destinations.http.AuthenticationSpi;
import com.sap.security.destinations.impl.NoAuthenticationSpi;

import java.util.HashSet;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {


    /**
     * Holds the registrations made by registerSpi, which stop unregisters one by one.
     */
    private HashSet<ServiceRegistration> ownRegistrations = new HashSet<ServiceRegistration>();

    public void start(BundleContext context) throws ConfigurationException {
        DestinationService service = new DestinationServiceImpl();
        context.registerService(DestinationService.class.getName(), service, null);

        registerSpi(context, new NoAuthenticationSpi());
    }

    public void stop(BundleContext context) {
    	for (ServiceRegistration registration : ownRegistrations) {
    		registration.unregister();
    	}
    }

    
    private void registerSpi(BundleContext context, AuthenticationSpi spi) {
    	
    	Hashtable<String, String> properties = new Hashtable<String, String>();
    	// The SPI's type is published under the "Authentication" key as a service property, e.g.
    	// "None" for NoAuthenticationSpi.
    	properties.put(AuthenticationSpi.TYPE_KEY, spi.getType());
    	ServiceRegistration registration = context.registerService(AuthenticationSpi.class.getName(), spi, properties);
    	ownRegistrations.add(registration);
    }
}

package com.sap.security.destinations;

import java.util.Properties;

/**
 * Source of destination configurations, handed to the {@link DestinationService} by its caller.
 */
public interface DestinationConfiguration {

	/**
	 * @param name destination name
	 * @return the destination's properties, or null when no destination has that name
	 */
	public Properties getDestinationConfiguration(String name);
}

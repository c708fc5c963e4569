package com.sap.security.destinations;

/**
 * OSGi service that looks destinations up by name.
 */
public interface DestinationService {

	/**
	 * @param name destination name
	 * @return the destination, or null when the configuration does not know the name
	 * @throws ConfigurationException when no configuration is set or the destination is misconfigured
	 */
	public Destination getDestination(String name) throws ConfigurationException;

	/**
	 * @return the type of the destinations this service gives
	 */
	public String getType();

	/**
	 * @param configuration the source of destination configurations
	 */
	public void setConfiguration(DestinationConfiguration configuration);
}

// Stand-in for SAP Java Connector (JCo, com.sap.conn.jco), which no registry serves and which needs SAP's native
// library: only the members Melnevo calls. Instead of SAP's RFC protocol it talks plain HTTP to a stand-in SAP
// system (see JCoDestinationManager).
package com.sap.conn.jco.ext;

/** Stand-in: the registry of the destination data provider of the JCo runtime. */
public final class Environment {

	private static DestinationDataProvider destinationDataProvider;

	private Environment() {
		// static access only
	}

	/** Registers the provider; only one can be registered. */
	public static synchronized void registerDestinationDataProvider(DestinationDataProvider provider) {
		if (destinationDataProvider != null && destinationDataProvider != provider) {
			throw new IllegalStateException("A destination data provider is already registered");
		}
		destinationDataProvider = provider;
	}

	/** Returns the registered provider, or null. */
	public static synchronized DestinationDataProvider getDestinationDataProvider() {
		return destinationDataProvider;
	}
}

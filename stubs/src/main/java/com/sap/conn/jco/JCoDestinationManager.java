// Stand-in for SAP Java Connector (JCo, com.sap.conn.jco), which no registry serves and which needs SAP's native
// library: only the members Melnevo calls. It connects to no SAP system; every connection attempt fails.
package com.sap.conn.jco;

import java.util.Properties;

import com.sap.conn.jco.ext.Environment;

/** Stand-in: looks up destinations by name through the registered destination data provider. */
public final class JCoDestinationManager {

	private JCoDestinationManager() {
		// static access only
	}

	/**
	 * Returns the destination of the given name. As the native JCo runtime is missing, a known destination cannot be
	 * connected and this always fails; the message tells which SAP system could not be reached.
	 */
	public static JCoDestination getDestination(String name) throws JCoException {
		Properties properties = null;
		if (Environment.getDestinationDataProvider() != null) {
			properties = Environment.getDestinationDataProvider().getDestinationProperties(name);
		}
		if (properties == null) {
			throw new JCoException("Destination " + name + " does not exist");
		}
		throw new JCoException("Cannot connect destination " + name + ": the SAP JCo runtime is not available");
	}
}

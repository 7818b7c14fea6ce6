// Stand-in for SAP Java Connector (JCo, com.sap.conn.jco), which no registry serves and which needs SAP's native
// library: only the members Melnevo calls. Instead of SAP's RFC protocol it talks plain HTTP to a stand-in SAP
// system (see JCoDestinationManager).
package com.sap.conn.jco.ext;

import java.util.Properties;

/** Stand-in: supplies the connection properties of destinations. */
public interface DestinationDataProvider {

	/** Returns the properties of the destination, or null if it is unknown. */
	Properties getDestinationProperties(String destinationName);

	/** Returns whether the provider reports changes of destinations to the listener. */
	boolean supportsEvents();

	/** Sets the listener that is told about changed destinations. */
	void setDestinationDataEventListener(DestinationDataEventListener listener);
}

// Stand-in for SAP Java Connector (JCo, com.sap.conn.jco), which no registry serves and which needs SAP's native
// library: only the members Melnevo calls. Instead of SAP's RFC protocol it talks plain HTTP to a stand-in SAP
// system (see JCoDestinationManager).
package com.sap.conn.jco.ext;

/** Stand-in: is told when the properties of a destination change. */
public interface DestinationDataEventListener {

	/** The properties of the destination were changed. */
	void updated(String destinationName);

	/** The destination was removed. */
	void deleted(String destinationName);
}

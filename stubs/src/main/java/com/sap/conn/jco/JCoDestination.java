// Stand-in for SAP Java Connector (JCo, com.sap.conn.jco), which no registry serves and which needs SAP's native
// library: only the members Melnevo calls. Instead of SAP's RFC protocol it talks plain HTTP to a stand-in SAP
// system (see JCoDestinationManager).
package com.sap.conn.jco;

/** Stand-in: a connection to an SAP system. */
public interface JCoDestination {

	/** Checks that the SAP system can be reached and the logon works. */
	void ping() throws JCoException;

	/** Returns the repository describing the function modules of the SAP system. */
	JCoRepository getRepository() throws JCoException;
}

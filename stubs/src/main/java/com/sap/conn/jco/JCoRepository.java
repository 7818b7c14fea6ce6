// Stand-in for SAP Java Connector (JCo, com.sap.conn.jco), which no registry serves and which needs SAP's native
// library: only the members Melnevo calls. Instead of SAP's RFC protocol it talks plain HTTP to a stand-in SAP
// system (see JCoDestinationManager).
package com.sap.conn.jco;

/** Stand-in: the function modules known to an SAP system. */
public interface JCoRepository {

	/** Returns the function module of the given name, or null if the SAP system has none of that name. */
	JCoFunction getFunction(String name) throws JCoException;
}

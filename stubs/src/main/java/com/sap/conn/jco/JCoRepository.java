// Stand-in for SAP Java Connector (JCo, com.sap.conn.jco), which no registry serves and which needs SAP's native
// library: only the members Melnevo calls. It connects to no SAP system; every connection attempt fails.
package com.sap.conn.jco;

/** Stand-in: the function modules known to an SAP system. */
public interface JCoRepository {

	/** Returns the function module of the given name, or null if the SAP system has none of that name. */
	JCoFunction getFunction(String name) throws JCoException;
}

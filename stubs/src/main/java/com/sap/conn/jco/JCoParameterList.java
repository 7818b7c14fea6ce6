// Stand-in for SAP Java Connector (JCo, com.sap.conn.jco), which no registry serves and which needs SAP's native
// library: only the members Melnevo calls. Instead of SAP's RFC protocol it talks plain HTTP to a stand-in SAP
// system (see JCoDestinationManager).
package com.sap.conn.jco;

/** Stand-in: the parameters of a function module call. */
public interface JCoParameterList {

	/** Sets the parameter of the given name. */
	void setValue(String name, String value);

	/** Returns the parameter of the given name as text. */
	String getString(String name);

	/** Returns the parameter of the given name as binary data. */
	byte[] getByteArray(String name);
}

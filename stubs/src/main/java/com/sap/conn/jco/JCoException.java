// Stand-in for SAP Java Connector (JCo, com.sap.conn.jco), which no registry serves and which needs SAP's native
// library: only the members Melnevo calls. Instead of SAP's RFC protocol it talks plain HTTP to a stand-in SAP
// system (see JCoDestinationManager).
package com.sap.conn.jco;

/** Stand-in: a failure of the JCo runtime or of a call into an SAP system. */
public class JCoException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public JCoException(String message) {
		super(message);
	}
}

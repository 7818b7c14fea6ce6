// Stand-in for SAP Java Connector (JCo, com.sap.conn.jco), which no registry serves and which needs SAP's native
// library: only the members Melnevo calls. Instead of SAP's RFC protocol it talks plain HTTP to a stand-in SAP
// system (see JCoDestinationManager).
package com.sap.conn.jco;

/** Stand-in: a call of a remote-enabled function module. */
public interface JCoFunction {

	/** Returns the import parameters, which are filled before the call. */
	JCoParameterList getImportParameterList();

	/** Returns the export parameters, which the call fills. */
	JCoParameterList getExportParameterList();

	/** Executes the function module in the SAP system of the destination. */
	void execute(JCoDestination destination) throws JCoException;
}

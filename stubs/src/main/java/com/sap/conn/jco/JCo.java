// Stand-in for SAP Java Connector (JCo, com.sap.conn.jco), which no registry serves and which needs SAP's native
// library: only the members Melnevo calls. Instead of SAP's RFC protocol it talks plain HTTP to a stand-in SAP
// system (see JCoDestinationManager).
package com.sap.conn.jco;

import java.util.Properties;

/** Stand-in: the global properties of the JCo runtime. */
public final class JCo {

	private static final Properties PROPERTIES = new Properties();

	private JCo() {
		// static access only
	}

	/** Returns the version of the runtime; as this stand-in needs no native library, it is always available. */
	public static String getVersion() {
		return "3.1 (stand-in)";
	}

	/** Returns the value of the global property, or null if it is not set. */
	public static synchronized String getProperty(String key) {
		return PROPERTIES.getProperty(key);
	}

	/** Sets the global property; a null value removes it. */
	public static synchronized void setProperty(String key, String value) {
		if (value == null) {
			PROPERTIES.remove(key);
		} else {
			PROPERTIES.setProperty(key, value);
		}
	}
}

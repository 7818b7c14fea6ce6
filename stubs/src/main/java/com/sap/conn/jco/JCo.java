// Stand-in for SAP Java Connector (JCo, com.sap.conn.jco), which no registry serves and which needs SAP's native
// library: only the members Melnevo calls. It connects to no SAP system; every connection attempt fails.
package com.sap.conn.jco;

import java.util.Properties;

/** Stand-in: the global properties of the JCo runtime. */
public final class JCo {

	private static final Properties PROPERTIES = new Properties();

	private JCo() {
		// static access only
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

package org.solmerio.engine.abap.jco;

import java.lang.reflect.Method;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Checks reflectively whether the SAP JCo runtime is usable, so that no code fails on a missing native JCo library
 * at class loading time.
 */
public final class JcoReflectionUtils {

	/** The class of the JCo runtime. */
	private static final String JCO_CLASS = "com.sap.conn.jco.JCo";

	private JcoReflectionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns whether the JCo library, including its native part, is loaded: the runtime must report its version.
	 * Without JCo, or with a JCo that cannot report a version, SAP systems cannot be connected.
	 */
	public static boolean isJCoLibraryLoaded() {
		try {
			Method getVersion = Class.forName(JCO_CLASS).getMethod("getVersion");
			return getVersion.invoke(null) != null;
		} catch (ReflectiveOperationException | LinkageError e) {
			return false;
		}
	}
}

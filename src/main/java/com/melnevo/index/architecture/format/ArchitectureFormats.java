package com.melnevo.index.architecture.format;

import java.net.URL;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** The format of architecture files: their XML namespace and the schema they follow. */
public final class ArchitectureFormats {

	/** The XML namespace of architecture files. */
	public static final String NAMESPACE = "http://solmerio.cs.tum.edu/ns/architecture";

	/** The name of the root element of architecture files. */
	public static final String ROOT_ELEMENT = "solmerio-architecture";

	private ArchitectureFormats() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the XSD schema of architecture files. */
	public static URL getArchitectureDefinitionSchema() {
		URL schema = ArchitectureFormats.class.getResource("architecture.xsd");
		if (schema == null) {
			throw new IllegalStateException("The architecture schema is missing from the class path.");
		}
		return schema;
	}
}

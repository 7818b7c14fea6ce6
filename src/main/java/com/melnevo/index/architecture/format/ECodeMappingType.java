package com.melnevo.index.architecture.format;

/** The kinds of code mappings of architecture components, with their names in architecture files. */
public enum ECodeMappingType {

	/** Types (or files) matching the pattern belong to the component. */
	INCLUDE("include"),

	/** Types (or files) matching the pattern do not belong to the component. */
	EXCLUDE("exclude"),

	/** The types of the named component do not belong to the component. */
	EXCLUDE_COMPONENT("exclude-component");

	/** The name in architecture files. */
	private final String xmlName;

	ECodeMappingType(String xmlName) {
		this.xmlName = xmlName;
	}

	/** Returns the name in architecture files. */
	public String getXmlName() {
		return xmlName;
	}

	/** Returns the type with the given name in architecture files. */
	public static ECodeMappingType fromXmlName(String xmlName) {
		for (ECodeMappingType type : values()) {
			if (type.xmlName.equalsIgnoreCase(xmlName)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown code mapping type: " + xmlName);
	}
}

package eu.galriro.check.java.xml;

/** The things an XML processing type can do or be configured with, see {@link XMLType}. */
enum XMLFeatures {

	/** It parses XML. */
	PARSING,

	/** It has a setFeature method. */
	SET_FEATURE,

	/** It has a setXIncludeAware method. */
	X_INCLUDE_AWARE,

	/** It has a setValidating method. */
	SET_VALIDATING,

	/** It has a setAttribute method. */
	SET_ATTRIBUTE,

	/** It has a setProperty method. */
	SET_PROPERTY,

	/** It accepts a custom entity resolver. */
	CUSTOM_ENTITY_RESOLVER,

	/** It validates XML signatures. */
	SIGNATURE_VALIDATION
}

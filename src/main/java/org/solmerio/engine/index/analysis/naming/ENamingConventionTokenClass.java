package org.solmerio.engine.index.analysis.naming;

/** The kinds of named program elements for which a naming convention can be configured. */
public enum ENamingConventionTokenClass {

	/** Packages or namespaces. */
	MODULES,

	/** Classes, structs and other types. */
	TYPES,

	/** Methods and functions. */
	METHODS,

	/** Parameters of methods and functions. */
	METHOD_PARAMETERS,

	/** Attributes (fields) of types. */
	ATTRIBUTES,

	/** Variables declared outside of types and methods. */
	GLOBAL_VARIABLES,

	/** Variables declared in methods. */
	LOCAL_VARIABLES,

	/** Constants. */
	CONSTANTS
}

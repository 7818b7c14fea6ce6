package eu.galriro.check.framework.core;

/**
 * Parameters that can be used by checks, for more detailed information on their
 * usage see on each value.
 */
public enum ECheckParameter {

	/**
	 * Parameter to enable building and indexing of the abstract syntax tree in
	 * phases that rely on this mechanism.
	 */
	ABSTRACT_SYNTAX_TREE,

	/**
	 * Parameter to enable type resolution, i.e. global extraction phases can access
	 * the java type resolver.
	 */
	TYPE_RESOLUTION,

	/**
	 * Parameter to enable phases to use information from clang.
	 */
	CLANG,

	/**
	 * Parameter to indicate that a phase also should run on hidden nodes. If not
	 * given, phases will not be executed on hidden nodes.
	 */
	RUN_ON_HIDDEN_ELEMENTS,

	/**
	 * Parameter to enable the preprocessor expanded mode for the given check.
	 */
	PREPROCESSOR_EXPANSIONS;
	
}

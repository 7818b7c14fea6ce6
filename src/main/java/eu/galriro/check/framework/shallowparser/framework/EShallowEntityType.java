package eu.galriro.check.framework.shallowparser.framework;

/**
 * The coarse kinds of entities a shallow parser finds.
 */
public enum EShallowEntityType {

	/** A module, namespace or package. */
	MODULE,

	/** A type such as a class, struct or enum. */
	TYPE,

	/** A method, function or lambda. */
	METHOD,

	/** An attribute, field or global variable. */
	ATTRIBUTE,

	/** A statement. */
	STATEMENT,

	/** Meta information such as imports, annotations or preprocessor directives. */
	META
}

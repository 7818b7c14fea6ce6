package eu.galriro.check.framework.shallowparser.languages.groovy;

/**
 * The states of the {@link GroovyShallowParser}.
 */
public enum EGroovyShallowParserStates {

	/** Outside of types; Groovy scripts have statements here. */
	TOP_LEVEL,

	/** In the body of a type. */
	IN_TYPE,

	/** In the body of an enum, where enum literals come first. */
	IN_ENUM_TYPE,

	/** In the body of a method or closure. */
	IN_METHOD,

	/** In an expression, e.g. for closures and anonymous classes. */
	IN_EXPRESSION
}

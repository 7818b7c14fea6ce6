package eu.galriro.check.framework.shallowparser.languages.base;

/**
 * The parser states shared by the C-style shallow parsers.
 */
public enum EGenericParserStates {

	/** Outside of types and methods. */
	TOP_LEVEL,

	/** In the body of a type. */
	IN_TYPE,

	/** In the body of a method or another block of statements. */
	IN_METHOD,

	/** In an expression, e.g. for lambdas and anonymous classes. */
	IN_EXPRESSION,

	/** After the keyword of a typedef, where the type it names is declared. */
	IN_TYPEDEF
}

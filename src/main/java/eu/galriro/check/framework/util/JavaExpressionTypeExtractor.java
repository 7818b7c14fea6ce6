package eu.galriro.check.framework.util;

import java.util.Set;

/**
 * Infers the types of Java expressions.
 */
public final class JavaExpressionTypeExtractor {

	private JavaExpressionTypeExtractor() {
		// utility class
	}

	/** The result of inferring the type of an expression. */
	public static final class InferTypeResult {

		/** The names of Java's primitive types, which need no resolution. */
		public static final Set<String> PRIMITIVES = Set.of("boolean", "byte", "char", "short", "int", "long",
				"float", "double", "void");

		private InferTypeResult() {
			// constants only
		}
	}
}

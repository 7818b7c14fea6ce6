package eu.galriro.check.util.clang;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The AST node kinds distinguished in the clang AST, identified by their
 * spelling. All other kinds are mapped to {@link #OTHER}.
 */
public enum EClangCursorKind {
	TRANSLATION_UNIT("TranslationUnit"),

	FUNCTION_DECL("FunctionDecl"),

	VAR_DECL("VarDecl"),

	ENUM_DECL("EnumDecl"),

	UNARY_OPERATOR("UnaryOperator"),

	BINARY_OPERATOR("BinaryOperator"),

	COMPOUND_ASSIGN_OPERATOR("CompoundAssignOperator"),

	CALL_EXPR("CallExpr"),

	DECL_REF_EXPR("DeclRefExpr"),

	ARRAY_SUBSCRIPT_EXPR("ArraySubscriptExpr"),

	CHARACTER_LITERAL("CharacterLiteral"),

	STRING_LITERAL("StringLiteral"),

	INTEGER_LITERAL("IntegerLiteral"),

	FLOATING_LITERAL("FloatingLiteral"),

	FIXED_POINT_LITERAL("FixedPointLiteral"),

	UNEXPOSED_EXPR("UnexposedExpr"),

	PAREN_EXPR("ParenExpr"),

	/** Any kind not listed above. */
	OTHER("");

	/**
	 * toUnmodifiableMap throws on duplicate keys, so every spelling, including the empty one of
	 * OTHER, must be unique or class initialisation fails.
	 */
	private static final Map<String, EClangCursorKind> BY_SPELLING =
			Arrays.stream(EClangCursorKind.values())
					.collect(Collectors.toUnmodifiableMap(kind -> kind.spelling, kind -> kind));

	private final String spelling;

	EClangCursorKind(String spelling) {
		this.spelling = spelling;
	}

	/**
	 * Resolves the spelling of a cursor kind.
	 *
	 * @return {@link #OTHER} for kinds not listed above
	 */
	public static EClangCursorKind fromSpelling(String spelling) {
		// An empty spelling also resolves to OTHER through its own map entry.
		return BY_SPELLING.getOrDefault(spelling, OTHER);
	}
}

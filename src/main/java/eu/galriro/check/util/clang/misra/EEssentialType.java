package eu.galriro.check.util.clang.misra;

import eu.galriro.check.util.clang.ClangAstNode;
import eu.galriro.check.util.clang.EClangCursorKind;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.jspecify.annotations.Nullable;

/**
 * All essential types according to MISRA.
 * 
 * <table><tr><td>MISRA categories</td><td>Standard types</td></tr>
 * <tr><td>Character types</td><td>char</td></tr>
 * <tr><td>Signed type</td><td>signed char, short, signed short, int, signed int, long,
 * signed long, long long and signed long long</td></tr>
 * <tr><td>Unsigned type</td><td>unsigned char, unsigned short, unsigned int, unsigned long,
 * unsigned long long</td></tr>
 * <tr><td>Floating type</td><td>float, double, long double</td></tr>
 * <tr><td>Boolean type</td><td>_Bool</td></tr>
 * <tr><td>Enumerated type</td><td>named or unnamed enumerations</td></tr></table>
 */
public enum EEssentialType {

	/** Boolean values like "true" */
	BOOL(EEssentialTypeCategory.BOOLEAN),
	/** Character literal (enclosed in single quotes) like 'a'. */
	CHAR(EEssentialTypeCategory.CHARACTER),

	/** Signed version of char. */
	SIGNED_CHAR(EEssentialTypeCategory.SIGNED),
	/** Signed version of short. */
	SIGNED_SHORT(EEssentialTypeCategory.SIGNED),
	/** Signed integer literal (without a inifx like "U" or "L"). */
	SIGNED_INT(EEssentialTypeCategory.SIGNED),
	/** Signed version of long. */
	SIGNED_LONG(EEssentialTypeCategory.SIGNED),
	/** Signed version of long long. */
	SIGNED_LONG_LONG(EEssentialTypeCategory.SIGNED),

	/** Unsigned character literal (specially suffixed). */
	UNSIGNED_CHAR(EEssentialTypeCategory.UNSIGNED),
	/** Unsigned version of short. */
	UNSIGNED_SHORT(EEssentialTypeCategory.UNSIGNED),
	/** Unsigned integer literal (suffixed with "U"). */
	UNSIGNED_INT(EEssentialTypeCategory.UNSIGNED),
	/** Unsigned version of long. */
	UNSIGNED_LONG(EEssentialTypeCategory.UNSIGNED),
	/** Unsigned version of long long. */
	UNSIGNED_LONG_LONG(EEssentialTypeCategory.UNSIGNED),

	/** Named enumeration values. */
	NAMED_ENUM(EEssentialTypeCategory.ENUM),

	/** Float literal (suffixed with "f"). */
	FLOAT(EEssentialTypeCategory.FLOATING),
	/** Double literal (without an infix). */
	DOUBLE(EEssentialTypeCategory.FLOATING),
	/** Long double literal (suffixed with "l"). */
	LONG_DOUBLE(EEssentialTypeCategory.FLOATING);

	/** {@link EEssentialTypeCategory} of this literal */
	private final EEssentialTypeCategory category;

	/**
	 * Mapping of clang type names to their {@link EEssentialType}.
	 * Type names are all lowercase.
	 */
	private static final Map<String, EEssentialType> CLANG_TYPENAME_TO_ESSENTIAL_TYPE = CollectionUtils.asMap(
			Pair.createPair("_bool", BOOL),

			Pair.createPair("char", CHAR),

			Pair.createPair("signed char", SIGNED_CHAR),
			Pair.createPair("short", SIGNED_SHORT),
			Pair.createPair("signed short", SIGNED_SHORT),
			Pair.createPair("int", SIGNED_INT),
			Pair.createPair("signed int", SIGNED_INT),
			Pair.createPair("long", SIGNED_LONG),
			Pair.createPair("signed long", SIGNED_LONG),
			Pair.createPair("long long", SIGNED_LONG_LONG),
			Pair.createPair("signed long long", SIGNED_LONG_LONG),

			Pair.createPair("unsigned char", UNSIGNED_CHAR),
			Pair.createPair("unsigned short", UNSIGNED_SHORT),
			Pair.createPair("unsigned int", UNSIGNED_INT),
			Pair.createPair("unsigned long", UNSIGNED_LONG),
			Pair.createPair("unsigned long long", UNSIGNED_LONG_LONG),

			Pair.createPair("float", FLOAT),
			Pair.createPair("double", DOUBLE),
			Pair.createPair("long double", LONG_DOUBLE));

	/**
	 * A list of all type-names that clang returns in order of descending
	 * length to ensure that for example "long double" is rated correctly
	 * instead of resolving only to a type of "double".
	 */
	private static final List<String> SORTED_CLANG_TYPE_NAMES = CLANG_TYPENAME_TO_ESSENTIAL_TYPE.keySet().stream()
			.sorted(Comparator.comparing(String::length).reversed()).collect(Collectors.toList());

	/** Constructor */
	private EEssentialType(EEssentialTypeCategory category) {
		this.category = category;
	}

	/**
	 * Returns the higher ranked {@link EEssentialType} of two types based on
	 * their order of declaration in the {@code enum} (smaller
	 * {@link #ordinal()} means lower rank).
	 * 
	 * Both types must belong to the same {@link EEssentialTypeCategory} and
	 * should both be numeric.
	 * 
	 */
	public static EEssentialType getHighestRankType(EEssentialType type1, EEssentialType type2) {
		// Ordinals are only comparable within one category, because e.g. UNSIGNED_CHAR has a
		// higher ordinal than SIGNED_LONG_LONG.
		CCSMAssert.isTrue(type1.category == type2.category,
				() -> "Essential types must be of same category for comparison (" + type1 + " vs " + type2 + ")");

		// Rank comes from declaration order, so within SIGNED the order char, short, int, long,
		// long long gives the wider type the higher ordinal; reordering constants changes every
		// result. On equal types type2 is returned, which is the same value.
		if (type1.ordinal() > type2.ordinal()) {
			return type1;
		}

		return type2;
	}

	/**
	 * Returns the effective type of an {@link ClangAstNode node}.
	 */
	public static Optional<EEssentialType> getEssentialTypeOfNode(ClangAstNode node) {
		EClangCursorKind kind = node.getCursorKind();

		// unary expressions (like in "--X") are also only wrappers
		if (kind == EClangCursorKind.UNEXPOSED_EXPR || kind == EClangCursorKind.UNARY_OPERATOR) {
			// A wrapper takes the type of its first child; a wrapper with no children has no known
			// type.
			List<ClangAstNode> children = node.getChildren();
			if (children.isEmpty()) {
				return Optional.empty();
			}

			return getEssentialTypeOfNode(children.get(0));
		}

		// special handling of binary operators to determine whether the types
		// match as well as what the highest rank of the two operands is
		if (kind == EClangCursorKind.BINARY_OPERATOR) {
			List<ClangAstNode> children = node.getChildren();
			// Assumes a binary operator always has at least two children; otherwise get throws.
			Optional<EEssentialType> essentialLeft = getEssentialTypeOfNode(children.get(0));
			Optional<EEssentialType> essentialRight = getEssentialTypeOfNode(children.get(1));
			// Mixed categories or an unknown operand fall through to clang's resolved type of the
			// whole expression instead of a ranked operand type.
			if (essentialLeft.isPresent() && essentialRight.isPresent()
					&& essentialLeft.get().category == essentialRight.get().category) {
				return Optional.of(getHighestRankType(essentialLeft.get(), essentialRight.get()));
			}
		} else {

			// String literals are treated as their element type, char.
			if (kind == EClangCursorKind.CHARACTER_LITERAL || kind == EClangCursorKind.STRING_LITERAL) {
				return Optional.of(CHAR);
			}

			if (kind == EClangCursorKind.INTEGER_LITERAL) {
				return getIntegerLiteralType(node);
			}

			if (kind == EClangCursorKind.FLOATING_LITERAL || kind == EClangCursorKind.FIXED_POINT_LITERAL) {
				// The literal's type comes from clang, so its suffix is honoured; unknown types map to FLOAT.
				return Optional.of(getClangResolvedType(node).orElse(FLOAT));
			}

			if (kind == EClangCursorKind.DECL_REF_EXPR || kind == EClangCursorKind.ARRAY_SUBSCRIPT_EXPR) {
				return getTypeFromReferenceExpression(node);
			}

			if (kind == EClangCursorKind.CALL_EXPR) {
				String type = getTypeForExpression(node);

				// Returns empty for a null type spelling, as the empty string is not a key in the
				// map.
				return Optional.ofNullable(CLANG_TYPENAME_TO_ESSENTIAL_TYPE.get(type.toLowerCase()));
			}
		}

		// Fallback for every kind not handled above, including binary operators whose operands did
		// not match.
		return getClangResolvedType(node);
	}

	/** Returns the given integer literals type. */
	private static Optional<EEssentialType> getIntegerLiteralType(ClangAstNode node) {
		switch (node.getTypeKind()) {
		case INT:
			return Optional.of(SIGNED_INT);

		case UNSIGNED_INT:
			return Optional.of(UNSIGNED_INT);

		case LONG:
			return Optional.of(SIGNED_LONG);

		case UNSIGNED_LONG:
			return Optional.of(UNSIGNED_LONG);

		case UNSIGNED_LONG_LONG:
			return Optional.of(UNSIGNED_LONG_LONG);

		case LONG_LONG:
			return Optional.of(SIGNED_LONG_LONG);

		// Other literal types such as short or char are not produced here and yield empty.
		default:
			break;
		}

		return Optional.empty();
	}

	/**
	 * Returns the type name that the given expression evaluates to. Example:
	 * The result of a call to {@code const char* getMyValue();} has the type
	 * {@code const char*}. But we are only interested in the base type which
	 * is {@code char}.
	 */
	private static String getTypeForExpression(ClangAstNode node) {
		String typeSpelling = node.getTypeSpelling();

		// ast nodes without data
		if (typeSpelling == null) {
			return "";
		}

		// Strips qualifiers and pointers, so "const unsigned char *" becomes "unsigned char". Only
		// the outer spaces are trimmed, so "char const *" leaves "char  " with inner spaces
		// intact.
		return typeSpelling.replace("const", "").replace("*", "").trim();
	}

	/**
	 * Returns the type name that the result of an expression evaluates to.
	 * This is only possible for the types in {@link #CLANG_TYPENAME_TO_ESSENTIAL_TYPE}
	 * as clang only returns the canonical type spelling.
	 * <p>
	 * One such canonical type is {@code short}. THe opposite type in the
	 * {@link #CLANG_TYPENAME_TO_ESSENTIAL_TYPE} table is {@code signed short}.
	 * </p>
	 */
	private static Optional<EEssentialType> getClangResolvedType(ClangAstNode node) {
		return fromClangResolvedTypeName(node.getCanonicalType());
	}

	/**
	 * Returns the {@link EEssentialType} of the type that a reference points
	 * to. Returns {@code Optional.empty()} if the reference points to nodes
	 * outside the {@link EEssentialType} enum like {@code size_t} or other
	 * clang internal types.
	 */
	private static Optional<EEssentialType> getTypeFromReferenceExpression(ClangAstNode node) {
		String nodeType = getTypeForExpression(node);

		// Each name is tested for exact, case-insensitive equality, so the longest-first order
		// does not change which name matches.
		for (String typeName : SORTED_CLANG_TYPE_NAMES) {
			if (nodeType.equalsIgnoreCase(typeName)) {
				return Optional.of(CLANG_TYPENAME_TO_ESSENTIAL_TYPE.get(typeName));
			}
		}

		// Typedefs and other names not in the table are resolved through clang's canonical type.
		return getClangResolvedType(node);
	}

	/**
	 * Returns the {@link EEssentialType} that is represented by the given
	 * canonical clang type name or {@code Optional.empty()} if no such mapping
	 * is known.
	 * Named enum types will be mapped to {@link EEssentialType#NAMED_ENUM}.
	 */
	public static Optional<EEssentialType> fromClangResolvedTypeName(@Nullable String canonicalTypeSpelling) {
		if (canonicalTypeSpelling == null) {
			return Optional.empty();
		}

		// Lowercased because the table keys are lowercase, e.g. "_Bool" becomes "_bool".
		String typeName = canonicalTypeSpelling.toLowerCase();

		// Any canonical name starting with "enum " counts as a named enum, regardless of its tag.
		if (typeName.startsWith("enum ")) {
			return Optional.of(NAMED_ENUM);
		} else {
			// Unknown names and pointer or struct spellings give empty.
			return Optional.ofNullable(CLANG_TYPENAME_TO_ESSENTIAL_TYPE.get(typeName));
		}
	}

	/** Returns {@code true} if and only if this types is wider than the argument */
	public boolean isWiderThan(EEssentialType other) {
		if (category != other.category) {
			return false;
		}

		// Types of different categories are never wider than each other, so e.g. UNSIGNED_INT is
		// not wider than SIGNED_CHAR despite its larger ordinal.
		return ordinal() > other.ordinal();
	}

	/** Returns {@link #category} */
	public EEssentialTypeCategory getCategory() {
		return category;
	}
}

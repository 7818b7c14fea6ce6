package eu.galriro.check.util.clang.misra;

import eu.galriro.check.util.clang.ClangUtils;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.CXCursorKind;
import eu.galriro.clang.CXType;
import eu.galriro.clang.CXTypeKind;
import eu.galriro.clang.Clang;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Models the essential types as used by MISRA. Within a category the types are
 * in ascending order according to their rank.
 */
public enum EEssentialType {

	/** Bool as boolean (essential type category). */
	BOOL(EEssentialTypeCategory.BOOLEAN),

	/** The basic character type 'char' */
	CHAR(EEssentialTypeCategory.CHARACTER),

	/** Specific character types that have a defined signedness. */
	SIGNED_CHAR(EEssentialTypeCategory.SIGNED),

	/** Signed short type. */
	SIGNED_SHORT(EEssentialTypeCategory.SIGNED),

	/** Signed int type. */
	SIGNED_INT(EEssentialTypeCategory.SIGNED),

	/** Signed long type. */
	SIGNED_LONG(EEssentialTypeCategory.SIGNED),

	/** Signed long long type. */
	SIGNED_LONG_LONG(EEssentialTypeCategory.SIGNED),

	/** Unsigned char type. */
	UNSIGNED_CHAR(EEssentialTypeCategory.UNSIGNED),

	/** Unsigned short type. */
	UNSIGNED_SHORT(EEssentialTypeCategory.UNSIGNED),

	/** Unsigned int type. */
	UNSIGNED_INT(EEssentialTypeCategory.UNSIGNED),

	/** Unsigned long type. */
	UNSIGNED_LONG(EEssentialTypeCategory.UNSIGNED),

	/** Unsigned long long type. */
	UNSIGNED_LONG_LONG(EEssentialTypeCategory.UNSIGNED),

	/** Named enumeration type. */
	NAMED_ENUM(EEssentialTypeCategory.ENUM),

	/** Float type. */
	FLOAT(EEssentialTypeCategory.FLOATING),

	/** Double type. */
	DOUBLE(EEssentialTypeCategory.FLOATING),

	/** Long double type. */
	LONG_DOUBLE(EEssentialTypeCategory.FLOATING);

	/** The category of the type */
	private final EEssentialTypeCategory category;

	/** Maps Clang's name for built-in types to the essential types. */
	private static final Map<String, EEssentialType> CLANG_TYPENAME_TO_ESSENTIAL_TYPE =
			CollectionUtils.asMap(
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
					Pair.createPair("long double", LONG_DOUBLE)
			);

	/** The Clang type names, sorted by descending length. */
	private static final List<String> SORTED_CLANG_TYPE_NAMES = CLANG_TYPENAME_TO_ESSENTIAL_TYPE.keySet().stream()
			.sorted(Comparator.comparing(String::length).reversed())
			.collect(Collectors.toList());

	/** Default constructor. */
	EEssentialType(EEssentialTypeCategory category) {
		this.category = category;
	}

	/** Returns the highest ranked type. Both types must be of the same category. */
	public static EEssentialType getHighestRankType(EEssentialType type1, EEssentialType type2) {
		// Rank is compared through ordinal(), so this relies on each category's constants being
		// declared in ascending rank; reordering them changes the result. Mixing categories is
		// rejected because ordinals across categories say nothing about rank.
		CCSMAssert.isTrue(type1.category == type2.category,
				() -> "Essential types must be of same category for comparison (" + type1 + " vs " + type2 + ")");

		// Compares by the ordinal number defined at the beginning of the enumeration.
		if (type1.ordinal() > type2.ordinal()) {
			return type1;
		}
		// On a tie both arguments are the same constant, so returning type2 is equivalent.
		return type2;
	}

	/**
	 * Computes the essential type of the expression underlying the passed Clang
	 * {@link CXCursor}. This only works for basic literals and directly referenced
	 * variables or fields.
	 */
	public static Optional<EEssentialType> getEssentialTypeOfCursor(CXCursor cursor) {
		/*
		 * Note: If the essential type cannot be determined otherwise, it defaults to
		 * the essential type of the resolved Clang type of the cursor.
		 */
		CXCursorKind kind = Clang.clang_getCursorKind(cursor);

		// Return the essential type of the first child for these expressions.
		if (CXCursorKind.CXCursor_FirstExpr.equals(kind) || CXCursorKind.CXCursor_UnaryOperator.equals(kind)) {
			// Only the first child is considered.
			List<CXCursor> childCursors = ClangUtils.getDirectChildren(cursor);
			if (childCursors.isEmpty()) {
				// A childless expression yields empty here instead of falling back to the resolved
				// Clang type.
				return Optional.empty();
			}
			return getEssentialTypeOfCursor(childCursors.get(0));
		}

		if (CXCursorKind.CXCursor_BinaryOperator.equals(kind)) {
			// Assumes the two operands are the first two direct children.
			List<CXCursor> children = ClangUtils.getDirectChildren(cursor);
			Optional<EEssentialType> essentialLeft = getEssentialTypeOfCursor(children.get(0));
			Optional<EEssentialType> essentialRight = getEssentialTypeOfCursor(children.get(1));
			// If essential types present and category of both (left and right) operands are
			// the same.
			if (essentialLeft.isPresent() && essentialRight.isPresent()
					&& essentialLeft.get().category == essentialRight.get().category) {
				// Same category gives the higher rank, e.g. SIGNED_SHORT with SIGNED_LONG gives
				// SIGNED_LONG. Mixed categories or an unknown operand fall through to the resolved
				// type.
				return Optional.of(getHighestRankType(essentialLeft.get(), essentialRight.get()));
			}
			// Fall through to clang.
		} else {
			// String and character literals are ultimately handled as 'char'.
			if (CXCursorKind.CXCursor_CharacterLiteral.equals(kind)
					|| CXCursorKind.CXCursor_StringLiteral.equals(kind)) {
				return Optional.of(CHAR);
			}

			// Try to cast integer literals into a specific essential type
			if (CXCursorKind.CXCursor_IntegerLiteral.equals(kind)) {
				// Literal kinds not listed there give empty, with no fallback to the resolved
				// type.
				return getIntegerLiteralType(cursor);
			}

			// Floating literals use the type Clang assigned to them (float, double or long double).
			if (CXCursorKind.CXCursor_FloatingLiteral.equals(kind)) {
				return Optional.of(getClangResolvedType(cursor).orElse(FLOAT));
			}

			// Fixed point literals are treated as float.
			if (CXCursorKind.CXCursor_FixedPointLiteral.equals(kind)) {
				return Optional.of(FLOAT);
			}

			// References to variables or array subscripts.
			if (CXCursorKind.CXCursor_DeclRefExpr.equals(kind)
					|| CXCursorKind.CXCursor_ArraySubscriptExpr.equals(kind)) {
				return getTypeFromReferenceExpression(cursor);
			}

			// Try to resolve types from basic function calls
			if (CXCursorKind.CXCursor_CallExpr.equals(kind)) {
				// Case-insensitive lookup with no typedef resolution. An unmapped return type
				// name gives empty rather than falling back.
				String type = getTypeForExpression(cursor);
				return Optional.ofNullable(CLANG_TYPENAME_TO_ESSENTIAL_TYPE.get(type.toLowerCase()));
			}
		}

		// For everything else get the essential type from the resolved type.
		return getClangResolvedType(cursor);
	}

	/**
	 * Gets the corresponding essential type for integer literals based on the kind
	 * of the cursor's type.
	 */
	private static Optional<EEssentialType> getIntegerLiteralType(CXCursor cursor) {
		// We shouldn't rely on the numeric token text and parsing (numbers in Java
		// are limited regarding their size).
		CXTypeKind cxType = Clang.clang_getCursorType(cursor).getKind();
		// Uses the type Clang assigned to the literal, e.g. 10u is unsigned int and gives
		// UNSIGNED_INT, so large values need no parsing.
		if (cxType.equals(CXTypeKind.CXType_Int)) {
			return Optional.of(SIGNED_INT);
		} else if (cxType.equals(CXTypeKind.CXType_UInt)) {
			return Optional.of(UNSIGNED_INT);
		} else if (cxType.equals(CXTypeKind.CXType_Long)) {
			return Optional.of(SIGNED_LONG);
		} else if (cxType.equals(CXTypeKind.CXType_ULong)) {
			return Optional.of(UNSIGNED_LONG);
		} else if (cxType.equals(CXTypeKind.CXType_ULongLong)) {
			return Optional.of(UNSIGNED_LONG_LONG);
		} else if (cxType.equals(CXTypeKind.CXType_LongLong)) {
			return Optional.of(SIGNED_LONG_LONG);
		}
		// Any other kind, e.g. a char-typed literal, gives empty.
		return Optional.empty();
	}

	/** Returns the cursor's type spelling without any 'const' and '*'. */
	private static String getTypeForExpression(CXCursor cursor) {
		// Both substrings are removed anywhere in the spelling, e.g. "const unsigned int *const"
		// becomes "unsigned int" after trim.
		String cursorType = Clang.clang_getCString(Clang.clang_getTypeSpelling(Clang.clang_getCursorType(cursor)));
		return cursorType.replace("const", "")
				.replace("*", "")
				.trim();
	}

	/** Fall back type resolution using Clang's resolved type. */
	private static Optional<EEssentialType> getClangResolvedType(CXCursor cursor) {
		// Typedefs are resolved first, so a typedef of unsigned char maps to UNSIGNED_CHAR.
		CXType resolvedType = ClangUtils.resolveTypedefs(Clang.clang_getCursorType(cursor));
		return fromClangResolvedType(resolvedType);
	}

	/** Resolves DeclRefExpr expression and array accesses to their essential types. */
	private static Optional<EEssentialType> getTypeFromReferenceExpression(CXCursor cursor) {
		String cursorType = getTypeForExpression(cursor);

		// Unlike the direct map lookups, this match ignores case.
		for (String typeName : SORTED_CLANG_TYPE_NAMES) {
			if (cursorType.equalsIgnoreCase(typeName)) {
				return Optional.of(CLANG_TYPENAME_TO_ESSENTIAL_TYPE.get(typeName));
			}
		}

		// No built-in name matched, so typedefs are resolved and the resolved spelling is tried.
		return getClangResolvedType(cursor);
	}

	/**
	 * Extracts the essential type from a resolved ClangType.
	 * Returns {@link Optional#empty()} if no essential type could be extracted.
	 * May return {@link #NAMED_ENUM}. In general, name resolution will not work for other named types.
	 */
	public static Optional<EEssentialType> fromClangResolvedType(CXType resolvedType) {
		// Lower-cased so that Clang's "_Bool" spelling matches the "_bool" key.
		String typeName = Clang.clang_getCString(Clang.clang_getTypeSpelling(resolvedType)).toLowerCase();
		// Any enum spelling maps to NAMED_ENUM.
		if (typeName.startsWith("enum ")) {
			return Optional.of(NAMED_ENUM);
		}

		return Optional.ofNullable(CLANG_TYPENAME_TO_ESSENTIAL_TYPE.get(typeName));
	}

	/** Returns true if this type is wider than the other one. This can only ever be true if both types are of the same essential type category. */
	public boolean isWiderThan(EEssentialType other) {
		// Different categories are never wider, e.g. UNSIGNED_LONG is not wider than SIGNED_CHAR.
		// Within a category the later constant is wider.
		if (this.category != other.category) {
			return false;
		}

		return ordinal() > other.ordinal();
	}

	/** Returns the category of the type */
	public EEssentialTypeCategory getCategory() {
		return category;
	}
}

package eu.galriro.check.util.clang;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The builtin type kinds distinguished in the clang AST, identified by their
 * spelling. All other kinds are mapped to {@link #OTHER}, as with
 * {@link EClangCursorKind}.
 */
public enum EClangTypeKind {
	SIGNED_CHAR("SChar"),

	CHAR_S("Char_S"),

	SHORT("Short"),

	INT("Int"),

	LONG("Long"),

	LONG_LONG("LongLong"),

	UNSIGNED_INT("UInt"),

	UNSIGNED_LONG("ULong"),

	UNSIGNED_LONG_LONG("ULongLong"),

	FLOAT("Float"),

	FLOAT16("Float16"),

	FLOAT128("Float128"),

	DOUBLE("Double"),

	LONG_DOUBLE("LongDouble"),

	/** Any kind not listed above. */
	OTHER("");

	/**
	 * As in EClangCursorKind, duplicate spellings would fail class initialisation.
	 */
	private static final Map<String, EClangTypeKind> BY_SPELLING =
			Arrays.stream(EClangTypeKind.values())
					.collect(Collectors.toUnmodifiableMap(kind -> kind.spelling, kind -> kind));

	private final String spelling;

	EClangTypeKind(String spelling) {
		this.spelling = spelling;
	}

	/** @return {@link #OTHER} for {@code null} and for kinds not listed above */
	public static EClangTypeKind fromSpelling(String spelling) {
		// The null check is required because node.typeKindName stays null for nodes without type
		// information, and getOrDefault on an unmodifiable map rejects null keys.
		if (spelling == null) {
			return OTHER;
		}
		return BY_SPELLING.getOrDefault(spelling, OTHER);
	}
}

package org.solmerio.engine.sourcecode.coverage.volume;

import java.util.Locale;
import java.util.Set;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Knows the statement subtypes (as produced by the shallow parsers) that branch on a condition. */
public final class ConditionalStatementSubtypes {

	/** The subtypes of conditional statements of C-like languages. */
	private static final Set<String> C_STYLE_SUBTYPES = Set.of("if", "else if", "while", "do");

	/** The subtypes of conditional statements of Python. */
	private static final Set<String> PYTHON_SUBTYPES = Set.of("if", "elif", "while");

	private ConditionalStatementSubtypes() {
		// utility class
	}

	/** Whether the entity is a statement that branches on a condition (e.g. if, while). */
	public static boolean isConditionalStatement(ShallowEntity entity, ELanguage language) {
		if (entity.getType() != EShallowEntityType.STATEMENT) {
			return false;
		}
		String subtype = entity.getSubtype().toLowerCase(Locale.ROOT);
		if (language == ELanguage.PYTHON) {
			return PYTHON_SUBTYPES.contains(subtype);
		}
		return C_STYLE_SUBTYPES.contains(subtype);
	}
}

package eu.galriro.check.framework.shallowparser.util;

import java.util.function.Predicate;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Predicates that select shallow entities by what they are, e.g. simple getters.
 */
public final class EntitySelectionPredicates {

	private EntitySelectionPredicates() {
		// utility class
	}

	/** Selects methods that only return a field. */
	public static Predicate<ShallowEntity> simpleGetter() {
		return TrivialMethodUtils::isGetterImplementation;
	}

	/** Selects methods that only set a field. */
	public static Predicate<ShallowEntity> simpleSetter() {
		return TrivialMethodUtils::isSetterImplementation;
	}
}

package org.solmerio.engine.sourcecode.coverage.volume.condition;

import org.jspecify.annotations.Nullable;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Extracts the condition of a conditional statement. */
@FunctionalInterface
public interface IConditionExtractor {

	/** Returns the condition of the statement, or {@code null} if it has none that can be found. */
	@Nullable
	Condition extractCondition(ShallowEntity statement);
}

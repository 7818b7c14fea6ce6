package org.solmerio.engine.index.configuration.project;

import org.jspecify.annotations.Nullable;

import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.TriggerId;

/**
 * Modifies the triggers of a project after all analysis configurations created them (see
 * {@link ProjectCreationProxy#applyModifier(ProjectConfigurationModifierBase)}). An analysis configuration provides
 * one through {@code provideConfigurationModifier()} to adjust triggers that other configurations created.
 */
public abstract class ProjectConfigurationModifierBase {

	/**
	 * Returns the modified description of the trigger with the given id, or null to keep the description unchanged.
	 * The id of a trigger can't be changed.
	 */
	public abstract @Nullable TriggerDescription updateTrigger(TriggerId<?> triggerId,
			TriggerDescription triggerDescription);
}

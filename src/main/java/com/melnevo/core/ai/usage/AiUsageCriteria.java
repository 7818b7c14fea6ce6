/*
 * Immutable record of filters for AI usage statistics, where username, project and task details
 * may be null while model and task are declared non-null.
 */
package com.melnevo.core.ai.usage;

import com.melnevo.core.ai.EAiTask;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Search criteria for AI usage stats.
 */
@IndexValueClass(containedInBackup = true)
public record AiUsageCriteria(
		@Nullable String username,
		@Nullable String project,
		String model,
		EAiTask task,
		@Nullable String taskDetails) implements Serializable {

	/**
	 * Changing this version makes previously serialized criteria fail to deserialize.
	 */
	private static final long serialVersionUID = 1;
}

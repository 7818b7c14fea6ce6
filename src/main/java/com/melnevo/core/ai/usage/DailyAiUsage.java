package com.melnevo.core.ai.usage;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

/** The AI usage of one day, summed up per criteria. */
@IndexValueClass(containedInBackup = true)
public record DailyAiUsage(List<AiUsageAggregateEntry> entries) implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public DailyAiUsage {
		entries = List.copyOf(entries);
	}
}

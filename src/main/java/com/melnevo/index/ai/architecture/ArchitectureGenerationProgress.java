package com.melnevo.index.ai.architecture;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Live progress of a running architecture generation job: the messages the agent reports during
 * exploration.
 */
@IndexValueClass
public record ArchitectureGenerationProgress(@JsonProperty List<String> messages) implements Serializable {

	private static final long serialVersionUID = 1L;

	public ArchitectureGenerationProgress {
		// The list is copied into an immutable list, so later changes by the caller do not alter
		// stored progress; a null list or null element throws here.
		messages = List.copyOf(messages);
	}
}

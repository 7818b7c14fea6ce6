/*
 * Holds the set of critical changes of a merge request as a serializable record that Jackson reads
 * and writes; the explicit accessor repeats JsonProperty so the getter is mapped too.
 */
package com.melnevo.index.merge_request.critical_changes;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.Set;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Aggregates the critical changes of a merge request.
 */
@IndexValueClass
public record MergeRequestCriticalChangeInfo(@JsonProperty Set<MergeRequestCriticalChange> criticalChanges)
		implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	@JsonProperty
	@Override
	public Set<MergeRequestCriticalChange> criticalChanges() {
		return criticalChanges;
	}
}

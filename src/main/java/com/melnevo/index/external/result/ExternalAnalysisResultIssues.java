/*
 * Carries the issues reported through one connector as an external analysis result; the connector
 * ID goes to the base class and the list is returned by getData.
 */
package com.melnevo.index.external.result;

import com.melnevo.wia.MelnevoIssue;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Holds issues used by the external analysis service.
 */
@IndexValueClass(containedInBackup = true)
public final class ExternalAnalysisResultIssues extends ExternalAnalysisResultIssueLikeBase<MelnevoIssue> {
	private static final long serialVersionUID = 1L;

	private final List<MelnevoIssue> issues;

	/** Constructor. */
	public ExternalAnalysisResultIssues(List<MelnevoIssue> issues, String connectorId) {
		super(connectorId);
		// The caller's list is kept by reference, not copied.
		this.issues = issues;
	}

	@Override
	public List<MelnevoIssue> getData() {
		return CollectionUtils.asUnmodifiable(issues);
	}
}

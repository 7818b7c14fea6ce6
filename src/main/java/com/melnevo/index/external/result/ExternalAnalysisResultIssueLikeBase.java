package com.melnevo.index.external.result;

import com.melnevo.wia.MelnevoIssue;

import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base class for issues that can be associated with code or artifacts as part of an external analysis.
 */
@IndexValueClass(containedInBackup = true)
public abstract sealed class ExternalAnalysisResultIssueLikeBase<T extends MelnevoIssue>
		extends ExternalAnalysisResult<List<T>> permits
		ExternalAnalysisResultIssues, ExternalAnalysisResultSpecItems {
	private static final long serialVersionUID = 1L;

	/** ID of the connector this result belongs to. */
	private final String connectorId;

	/**
	 * Package-private so only the permitted subclasses in this package can call it.
	 */
	ExternalAnalysisResultIssueLikeBase(String connectorId) {
		this.connectorId = connectorId;
	}

	/** The ID of the connector this result belongs to. */
	public String getConnectorId() {
		return connectorId;
	}
}

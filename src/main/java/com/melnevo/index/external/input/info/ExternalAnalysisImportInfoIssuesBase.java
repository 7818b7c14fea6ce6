/*
 * Shared base for issue-style imports that adds a connector ID to the common import fields. The
 * data type is a list of the issue type. The self-referencing type parameter lets each permitted
 * subclass name itself.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.MelnevoIssue;

import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** External analysis import info representing issues */
@IndexValueClass(containedInBackup = true)
@NullMarked
public abstract sealed class ExternalAnalysisImportInfoIssuesBase<SELF extends ExternalAnalysisImportInfoIssuesBase<SELF, ImportType>, ImportType extends MelnevoIssue>
		extends ExternalAnalysisImportInfo<List<ImportType>>
		permits ExternalAnalysisImportInfoIssues, ExternalAnalysisImportInfoSpecItems {

	private static final long serialVersionUID = 1L;

	/** Property name of the connector ID (used for JSON). */
	public static final String CONNECTOR_ID_PROPERTY = "connectorId";

	/** The name of the connector an issue was found by */
	@JsonProperty
	protected final String connectorId;

	/**
	 * Hands the uniform path to the parent, which checks it for null and interns it. The connector
	 * ID is kept as given.
	 */
	protected ExternalAnalysisImportInfoIssuesBase(String uniformPath, String connectorId) {
		super(uniformPath);
		this.connectorId = connectorId;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		// Accepts any IssuesBase instance, then requires equal common fields and connector ID. The
		// Issues subclass narrows this to its own exact class before comparing its list.
		return o instanceof ExternalAnalysisImportInfoIssuesBase
				&& super.equals(o) &&
				Objects.equals(this.connectorId, ((ExternalAnalysisImportInfoIssuesBase<?, ?>) o).connectorId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), connectorId);
	}
}

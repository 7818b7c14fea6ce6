/*
 * Holds the spec items imported for one uniform path, together with a connector id, and turns them
 * into an analysis result. Jackson builds it through the annotated constructor from the uniform
 * path, "spec-items" and connector id properties. getData returns the list wrapped by
 * CollectionUtils.asUnmodifiable, while createAnalysisResult passes on the stored list itself with
 * the connector id.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import com.melnevo.index.external.result.ExternalAnalysisResultSpecItems;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoIssuesBase;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.SpecItem;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** An import info that directly contains spec items. */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisImportInfoSpecItems extends ExternalAnalysisImportInfoIssuesBase<SpecItem> {

	/** version number for serialization */
	private static final long serialVersionUID = 1L;

	/** The JSON property name of the spec items */
	private static final String SPEC_ITEMS_PROPERTY = "spec-items";

	/** The spec items for a single report. */
	@JsonProperty(SPEC_ITEMS_PROPERTY)
	private final List<SpecItem> specItems;

	/** @see ExternalAnalysisImportInfoIssuesBase#ExternalAnalysisImportInfoIssuesBase(String, String) */
	@JsonCreator
	public ExternalAnalysisImportInfoSpecItems(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(SPEC_ITEMS_PROPERTY) List<SpecItem> specItems,
			@JsonProperty(CONNECTOR_ID_PROPERTY) String connectorId) {
		// The connector id goes to the base class, and createAnalysisResult later reads it back
		// through the inherited connectorId field.
		super(uniformPath, connectorId);
		this.specItems = specItems;
	}

	@Override
	public List<SpecItem> getData() {
		// The list is wrapped before it is returned, so callers of getData do not receive the raw
		// field.
		return CollectionUtils.asUnmodifiable(specItems);
	}

	@Override
	public ExternalAnalysisResultSpecItems createAnalysisResult() {
		// This passes the stored list directly, not the wrapped list that getData returns.
		return new ExternalAnalysisResultSpecItems(specItems, connectorId);
	}
}

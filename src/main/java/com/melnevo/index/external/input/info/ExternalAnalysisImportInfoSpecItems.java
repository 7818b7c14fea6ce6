/*
 * Wraps a list of specification items imported through a connector, keyed by a uniform path, and
 * turns them into a spec items analysis result together with the connector id. The list is stored
 * as given and is exposed by getData only through an unmodifiable view. createAnalysisResult
 * passes the list on directly. JSON reads and writes the list under the spec-items property name.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResultSpecItems;
import com.melnevo.wia.SpecItem;

import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Contains data related to the input format used in
 * {@link ExternalAnalysisImportInfoSpecItems}.
 */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisImportInfoSpecItems
		extends ExternalAnalysisImportInfoIssuesBase<ExternalAnalysisImportInfoSpecItems, SpecItem> {
	private static final long serialVersionUID = 1;

	/**
	 * Shared by the field and the constructor parameter so that writing and reading JSON use the
	 * same property name.
	 */
	private static final String SPEC_ITEMS_PROPERTY = "spec-items";

	@JsonProperty(SPEC_ITEMS_PROPERTY)
	private final List<SpecItem> specItems;

	/**
	 * Creates an instance based on the supplied parameters.
	 *
	 * @param uniformPath
	 *            the uniform path to which this analysis result is associated.
	 * @param specItems
	 *            the specification items.
	 */
	@JsonCreator
	public ExternalAnalysisImportInfoSpecItems(@JsonProperty String uniformPath,
			@JsonProperty(SPEC_ITEMS_PROPERTY) List<SpecItem> specItems,
			@JsonProperty String connectorId) {
		super(uniformPath, connectorId);
		// No copy is made, so later changes to the caller's list show up in getData and in results
		// created afterwards.
		this.specItems = specItems;
	}

	@Override
	public List<SpecItem> getData() {
		return CollectionUtils.asUnmodifiable(specItems);
	}

	@Override
	public ExternalAnalysisResultSpecItems createAnalysisResult() {
		// Passes the stored list itself rather than the unmodifiable view, together with the
		// connector id held by the base type.
		return new ExternalAnalysisResultSpecItems(specItems, connectorId);
	}

	@Override
	public EExternalAnalysisImportInfoType getImportInfoType() {
		return EExternalAnalysisImportInfoType.SPEC_ITEMS;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		return o instanceof ExternalAnalysisImportInfoSpecItems that &&
				super.equals(that)
				&& Objects.equals(specItems, that.specItems);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), specItems);
	}
}

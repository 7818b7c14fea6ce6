package com.melnevo.index.external.result;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Holds the {@link IndexFinding}s used by the external analysis service.
 */
@IndexValueClass(containedInBackup = true)
public final class ExternalAnalysisResultFindings extends ExternalAnalysisResult<List<IndexFinding>> {
	private static final long serialVersionUID = 1L;

	/** Contains all {@link IndexFinding}s that are part of this {@link ExternalAnalysisResultFindings}. */
	@JsonProperty
	private final List<IndexFinding> findings;

	/** Contains all {@link IndexFinding}s that have been deleted in this change. */
	@JsonProperty
	private final @Nullable List<IndexFinding> deletedFindings;

	/**
	 * Constructor that sets the {@link #deletedFindings} list to an empty list.
	 */
	public ExternalAnalysisResultFindings(List<IndexFinding> findings) {
		// Delegates with an empty list, so deletedFindings is never null after construction.
		this(findings, Collections.emptyList());
	}

	@JsonCreator
	public ExternalAnalysisResultFindings(@JsonProperty List<IndexFinding> findings,
			@JsonProperty @Nullable List<IndexFinding> deletedFindings) {
		// Copied and sorted with the stable comparator so equal sets of findings compare and hash
		// equal regardless of input order.
		this.findings = new ArrayList<>(findings);
		this.findings.sort(IndexFinding.STABLE_INDEX_FINDING_COMPARATOR);
		if (deletedFindings != null) {
			this.deletedFindings = new ArrayList<>(deletedFindings);
			this.deletedFindings.sort(IndexFinding.STABLE_INDEX_FINDING_COMPARATOR);
		} else {
			// A null list from JSON is replaced by an empty one, so getDeletedFindings never needs
			// its null branch for instances built here.
			this.deletedFindings = new ArrayList<>();
		}
	}

	@Override
	public List<IndexFinding> getData() {
		return CollectionUtils.asUnmodifiable(findings);
	}

	/** Removes all {@link IndexFinding}s from this {@link ExternalAnalysisResultFindings} that satisfy the given
	 * filter. */
	public void removeIf(Predicate<? super IndexFinding> filter) {
		// Mutates the sorted copy in place; removal keeps the existing order, so the list stays
		// sorted.
		findings.removeIf(filter);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o instanceof ExternalAnalysisResultFindings that) {
			return Objects.equals(findings, that.findings) && Objects.equals(deletedFindings, that.deletedFindings);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(findings, deletedFindings);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/** If the {@link #deletedFindings} list is not null, returns an unmodifiable view of that list. Otherwise, an
	 * empty list is returned. */
	public UnmodifiableList<IndexFinding> getDeletedFindings() {
		if (deletedFindings == null) {
			return CollectionUtils.emptyList();
		}

		return CollectionUtils.asUnmodifiable(deletedFindings);
	}
}

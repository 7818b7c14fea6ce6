/*
 * Collects added findings, findings to delete and, optionally, the file content the findings were
 * reported against, all for one uniform path. The added-findings list changes in place through
 * adjustFindings, retainMatching, mergeFindings and addFinding, while getData and
 * getDeletedFindings hand out unmodifiable views. A result comes only from the content-adjusting
 * path. There, a LocationAdjuster built from the imported content and the final file text is given
 * to a factory-made finding adjuster, which converts both lists. Calling createAnalysisResult
 * directly always throws.
 */
package com.melnevo.index.external.input.info;


import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.findings.ILineAdjuster;
import com.melnevo.core.findings.LocationAdjuster;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResultFindings;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultFindingsProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Import info for findings. The findings have to be adjusted to the content of the actual source file before an
 * analysis result can be created, so only {@link #createAdjustedAnalysisResult} produces a result.
 */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisImportInfoFindings extends ExternalAnalysisImportInfo<List<DetachedFinding>>
		implements IContentAdjustable {

	private static final long serialVersionUID = 1L;

	/** List containing newly added or modified findings. */
	@JsonProperty
	private final List<DetachedFinding> findings;

	/** The content of the file original to finding. */
	@JsonProperty
	private final @Nullable String content;

	/** List containing findings which are going to be deleted. */
	@JsonProperty
	private final @Nullable List<DetachedFinding> deletedFindings;

	/**
	 * The convenience constructors fill in an empty deleted list and, unless content is given, a
	 * null content. Null content later makes createAdjustedAnalysisResult use the final file text
	 * as the imported content.
	 */
	public ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings) {
		this(uniformPath, findings, Collections.emptyList());
	}

	public ExternalAnalysisImportInfoFindings(String uniformPath, List<? extends DetachedFinding> findings,
			List<? extends DetachedFinding> deletedFindings) {
		this(uniformPath, findings, deletedFindings, null);
	}

	public ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings, String content) {
		this(uniformPath, findings, Collections.emptyList(), content);
	}

	@JsonCreator
	@VisibleForTesting
	ExternalAnalysisImportInfoFindings(@JsonProperty String uniformPath,
	                                   @JsonProperty @Nullable List<? extends DetachedFinding> findings,
									   @JsonProperty @Nullable List<? extends DetachedFinding> deletedFindings,
									   @JsonProperty @Nullable String content) {
		// Each list passes through emptyIfNull and is copied into a new ArrayList. Later in-place
		// edits here therefore never touch the caller's lists.
		super(uniformPath);
		this.findings = new ArrayList<>(CollectionUtils.emptyIfNull(findings));
		this.content = content;
		this.deletedFindings = new ArrayList<>(CollectionUtils.emptyIfNull(deletedFindings));
	}

	/**
	 * Adjusts the locations of all produced findings using the given adjuster.
	 */
	public synchronized void adjustFindings(ILineAdjuster adjuster) {
		// The list is copied and cleared so findings can be re-added in their original order. A
		// finding whose adjusted location is null is dropped. For example, three findings where
		// only the middle one maps to null leave the first and third. Only this mutator is
		// synchronized.
		List<DetachedFinding> copiedFindings = new ArrayList<>(findings);
		findings.clear();
		for (DetachedFinding finding : copiedFindings) {
			ElementLocation newLocation = adjuster.adjustLocation(finding.getLocation());
			if (newLocation != null) {
				// The location is replaced on the same finding object, so anyone else holding that
				// object sees the new location.
				finding.setLocation(newLocation);
				findings.add(finding);
			}
		}
	}


	/**
	 * Retains only the findings matching the given predicate.
	 */
	public void retainMatching(Predicate<? super DetachedFinding> keepPredicate) {
		// Filters into a new list before clearing, since clearing first would leave nothing to
		// filter. The findings list object itself is kept.
		List<DetachedFinding> findingsToKeep = new ArrayList<>(CollectionUtils.filter(findings, keepPredicate));
		findings.clear();
		findings.addAll(findingsToKeep);
	}

	@Override
	public List<DetachedFinding> getData() {
		return CollectionUtils.asUnmodifiable(findings);
	}

	/** Merges the given import info into {@code this}. */
	public void mergeFindings(ExternalAnalysisImportInfoFindings other) {
		// Only added findings are taken over, and duplicates are kept. The other import's deleted
		// findings and content are not merged.
		this.findings.addAll(other.findings);
	}

	@Override
	public ExternalAnalysisResultFindings createAnalysisResult() {
		// Thrown on every call. The base class's final adjusted path never reaches this method,
		// because this class is content adjustable.
		throw new UnsupportedOperationException(
				"Findings always need to be adjusted before creating an analysis result. " +
						"Please call createAdjustedAnalysisResult instead.");
	}

	@Override
	public ExternalAnalysisResult<?> createAdjustedAnalysisResult(
			BasicTokenElementInfo content, String uniformPath, CodeScopeName codeScopeName,
			IFindingAdjuster.IFactory findingsAdjusterFactory,
			IDependencyAdjuster.Factory dependencyAdjusterFactory) throws SolmeRioException {
		String importedContent = this.content;
		// A null or empty imported content falls back to the final text, so both texts given to
		// the location adjuster are then the same.
		if (StringUtils.isEmpty(importedContent)) {
			importedContent = content.getText();
		}
		LocationAdjuster locationAdjuster = new LocationAdjuster(importedContent, content.getText(), uniformPath);
		// The finding adjuster receives the imported content, not the final text. One adjuster
		// instance converts both the added and the deleted findings.
		IFindingAdjuster findingAdjuster = findingsAdjusterFactory.produce(importedContent, codeScopeName, locationAdjuster);
		return new ExternalAnalysisResultFindings(findingAdjuster.adjust(findings),
				findingAdjuster.adjust(getDeletedFindings()));
	}

	/** Adds a finding. */
	public void addFinding(DetachedFinding finding) {
		findings.add(finding);
	}

	/** Returns a stream of all new and updated findings. */
	public Stream<DetachedFinding> streamAddedFindings() {
		return findings.stream();
	}

	/** Returns a stream of all findings to be removed. */
	public Stream<DetachedFinding> streamDeletedFindings() {
		return getDeletedFindings().stream();
	}

	/**
	 * Gets deletedFindings
	 */
	public List<DetachedFinding> getDeletedFindings() {
		return CollectionUtils.asUnmodifiable(CollectionUtils.emptyIfNull(deletedFindings));
	}

	@Override
	public boolean isPartOfPartialReport() {
		// getPartition throws if no partition was set, so this may only be called after
		// setPartition.
		return ExternalAnalysisResultFindingsProcessor.isReviewFindingPartition(getPartition());
	}

	@Override
	public boolean equals(@Nullable Object o) {
		// Compares added findings, deleted findings (both in order), content and the base fields.
		// hashCode uses the same values.
		return o instanceof ExternalAnalysisImportInfoFindings
				&& super.equals(o) &&
				Objects.equals(this.findings, ((ExternalAnalysisImportInfoFindings) o).findings)
				&& Objects.equals(this.deletedFindings, ((ExternalAnalysisImportInfoFindings) o).deletedFindings)
				&& Objects.equals(this.content, ((ExternalAnalysisImportInfoFindings) o).content);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), findings, deletedFindings, content);
	}

	@Override
	public EExternalAnalysisImportInfoType getImportInfoType() {
		return EExternalAnalysisImportInfoType.FINDINGS;
	}
}

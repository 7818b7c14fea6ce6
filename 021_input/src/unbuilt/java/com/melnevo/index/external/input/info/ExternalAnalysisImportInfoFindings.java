/*
 * Holds the findings, deleted findings and optional stored file content imported for one uniform
 * path, serialized by Jackson. Findings can be changed in place first, by adjustFindings,
 * retainMatching, mergeFindings and addFinding, all working on the same list.
 * createAdjustedAnalysisResult then maps them onto the current file text and builds an
 * ExternalAnalysisResultFindings. createAnalysisResult always throws, so callers must go through
 * the adjusted path.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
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
import org.solmerio.engine.commons.findings.location.ILineAdjuster;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Result for an external file analysis.
 */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisImportInfoFindings extends ExternalAnalysisImportInfo<List<DetachedFinding>>
		implements IContentAdjustable {

	/** Serialization ID. */
	private static final long serialVersionUID = 1;

	/** Path based uniform findings. */
	@JsonProperty
	private final List<DetachedFinding> findings;

	/**
	 * Content. It might be that no content is stored. Hence, this is declared {@link Nullable}. Read out via
	 * {@link #createAdjustedAnalysisResult(BasicTokenElementInfo, String, CodeScopeName, IFindingAdjuster.IFactory, IDependencyAdjuster.Factory)}.
	 */
	@JsonProperty
	private final @Nullable String content;

	/** List of findings which might have been deleted. */
	@JsonProperty
	private final @Nullable List<DetachedFinding> deletedFindings;

	/** Constructor */
	public ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings) {
		// No deleted findings and no stored content.
		this(uniformPath, findings, Collections.emptyList());
	}

	/** Constructor */
	public ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings,
											  List<DetachedFinding> deletedFindings) {
		this(uniformPath, findings, deletedFindings, null);
	}

	/** Constructor */
	public ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings, String content) {
		this(uniformPath, findings, Collections.emptyList(), content);
	}

	/** Constructor used by {@link JsonCreator}. */
	@JsonCreator
	private ExternalAnalysisImportInfoFindings(@JsonProperty String uniformPath,
											   @JsonProperty @Nullable List<DetachedFinding> findings,
											   @JsonProperty @Nullable List<DetachedFinding> deletedFindings,
											   @JsonProperty @Nullable String content) {
		super(uniformPath);
		// Null lists, for example ones missing from JSON, become empty lists, so findings is never
		// null after construction. Copying into a new ArrayList keeps later in-place edits off the
		// caller's list.
		this.findings = new ArrayList<>(CollectionUtils.emptyIfNull(findings));
		this.content = content;
		this.deletedFindings = new ArrayList<>(CollectionUtils.emptyIfNull(deletedFindings));
	}

	/**
	 * Adjusts the locations of all findings.
	 *
	 * @param adjuster The line adjuster that will be applied to the location.
	 */
	public synchronized void adjustFindings(ILineAdjuster adjuster) {
		// The copy is needed because findings is cleared and refilled while looping. Iterating the
		// live list while adding to it would fail. Findings whose adjusted location is null are
		// dropped, and kept findings are changed in place. Example: three findings where the
		// adjuster returns null for one leave two.
		List<DetachedFinding> copiedFindings = new ArrayList<>(findings);
		findings.clear();
		for (DetachedFinding finding : copiedFindings) {
			ElementLocation newLocation = adjuster.adjustLocation(finding.getLocation());
			if (newLocation != null) {
				finding.setLocation(newLocation);
				findings.add(finding);
			}
		}
	}

	/**
	 * Keeps only those findings that match the given predicate.
	 *
	 * @param keepPredicate returns true if the finding should be retained.
	 */
	public void retainMatching(Predicate<? super DetachedFinding> keepPredicate) {
		// The kept findings are gathered before clearing, keeping their order. findings stays the
		// same list object.
		List<DetachedFinding> findingsToKeep = new ArrayList<>(CollectionUtils.filter(findings, keepPredicate));
		findings.clear();
		findings.addAll(findingsToKeep);
	}

	/** {@inheritDoc} */
	@Override
	public List<DetachedFinding> getData() {
		// Callers get an unmodifiable list; changes go through the methods of this class.
		return CollectionUtils.asUnmodifiable(findings);
	}

	/**
	 * Merges additional findings into this instance. The deleted findings will not be merged.
	 */
	public void mergeFindings(ExternalAnalysisImportInfoFindings other) {
		// Only the other instance's added findings are appended, with no duplicate check, and the
		// other instance is left unchanged.
		findings.addAll(other.findings);
	}

	@Override
	public ExternalAnalysisResultFindings createAnalysisResult() {
		// Always throws, because findings need the current file content to be adjusted.
		throw new UnsupportedOperationException("Findings always need to be adjusted before creating an analysis result. Please call createAdjustedAnalysisResult instead.");
	}

	@Override
	public ExternalAnalysisResult<?> createAdjustedAnalysisResult(BasicTokenElementInfo content, String uniformPath,
																  CodeScopeName codeScopeName,
																  IFindingAdjuster.IFactory findingsAdjusterFactory,
																  IDependencyAdjuster.Factory dependencyAdjusterFactory)
			throws SolmeRioException {
		String importedContent = this.content;
		// With no stored content (null or empty), the current text is used, so the location
		// adjuster compares a text with itself.
		if (StringUtils.isEmpty(importedContent)) {
			importedContent = content.getText();
		}
		// Maps locations from the content the findings were reported on to the current content of
		// the file.
		LocationAdjuster locationAdjuster = new LocationAdjuster(importedContent, content.getText(), uniformPath);
		IFindingAdjuster findingAdjuster =
				findingsAdjusterFactory.produce(importedContent, codeScopeName, locationAdjuster);
		// Added and deleted findings pass through the same adjuster, so both end up with locations
		// in the same content.
		return new ExternalAnalysisResultFindings(findingAdjuster.adjust(findings),
				findingAdjuster.adjust(getDeletedFindings()));
	}

	/**
	 * Adds the given finding to this import info.
	 */
	public void addFinding(DetachedFinding finding) {
		findings.add(finding);
	}

	@TestOnly
	public Stream<DetachedFinding> streamAddedFindings() {
		return findings.stream();
	}

	@TestOnly
	public Stream<DetachedFinding> streamDeletedFindings() {
		return getDeletedFindings().stream();
	}

	/**
	 * Getter for deleted findings.
	 */
	public List<DetachedFinding> getDeletedFindings() {
		// Returns an empty list when deletedFindings is null, even though the constructor never
		// stores null.
		return CollectionUtils.asUnmodifiable(CollectionUtils.emptyIfNull(deletedFindings));
	}

	/** {@inheritDoc} */
	@Override
	public boolean isPartOfPartialReport() {
		// Whether the findings count as a partial report depends only on this info's partition.
		return ExternalAnalysisResultFindingsProcessor.isReviewFindingPartition(getPartition());
	}

	@Override
	public boolean equals(@Nullable Object o) {
		// Content and deleted findings take part in equality, so two infos with the same findings
		// but different stored content are not equal.
		return o instanceof ExternalAnalysisImportInfoFindings that && (super.equals(that) &&
				Objects.equals(findings, that.findings) &&
				Objects.equals(deletedFindings, that.deletedFindings) &&
				Objects.equals(content, that.content));
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, keeping the two consistent.
		return Objects.hash(super.hashCode(), findings, deletedFindings, content);
	}

	@Override
	public EExternalAnalysisImportInfoType getImportInfoType() {
		return EExternalAnalysisImportInfoType.FINDINGS;
	}

}

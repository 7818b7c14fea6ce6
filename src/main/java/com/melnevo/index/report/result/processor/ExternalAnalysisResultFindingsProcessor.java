/*
 * Buffers externally uploaded findings per path during extract and writes them to the findings
 * index in persist. extract filters each path's findings against the element's deletions, moves
 * them onto the uploaded path, stamps them with the results commit timestamp and adds a Code
 * Inspector rule id. It files them under an "external:"-prefixed partition and also records the
 * findings declared as deleted for that path. persist first merges stored review findings into the
 * review partition, minus the explicitly deleted ones. Then, per partition, it re-adds earlier
 * extended check results where a failed check is reported, stores by code scope and warns about
 * dropped findings. reset clears both buffers between runs.
 */
package com.melnevo.index.report.result.processor;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.findings.FindingsDeletionFilterUtils;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.findings.FindingsSchema;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.index.configuration.CodeScopeUtils;
import com.melnevo.index.external.result.ExternalAnalysisResultFindings;
import com.melnevo.index.findings.IntegratedToolUtils;
import com.melnevo.index.gitbridge.abap.code_inspector.CodeInspectorGitUtils;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NonNull;

/**
 * Processor for external analysis findings.
 */
public class ExternalAnalysisResultFindingsProcessor
		extends ExternalAnalysisResultProcessorBase<ExternalAnalysisResultFindings> {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String CODE_INSPECTOR_TYPE_ID_PREFIX = "Code Inspector/";
	/**
	 * Extended check type ids have the form this prefix plus a message code plus "]", which is how
	 * FAILED_EXTENDED_CHECK_TYPE_IDS is built and what isExtendedCheckResult matches on.
	 */
	private static final String EXTENDED_CHECK_TYPE_ID_PREFIX = CODE_INSPECTOR_TYPE_ID_PREFIX + "EXTENDED_CHECK[";

	/**
	 * The Code Inspector type ids of those ABAP extended checks that failed with an
	 * exception.
	 */
	private static final Set<String> FAILED_EXTENDED_CHECK_TYPE_IDS = CodeInspectorGitUtils.FAILED_EXTENDED_CHECK_MESSAGE_CODES
			.stream().map(messageCode -> EXTENDED_CHECK_TYPE_ID_PREFIX + messageCode + "]")
			.collect(Collectors.toUnmodifiableSet());

	/** Prefixes partitions used for external findings. */
	public static final String EXTERNAL_FINDINGS_PARTITION_PREFIX = "external:";

	/** The index used to store findings. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	/**
	 * Provides {@link FindingsSchema} instances for existing code scope names.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex findingsSchemaIndex;

	/**
	 * Provides {@link BasicTokenElementInfo} for files that exist in Melnevo.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex contentIndex;

	/**
	 * Maps a partition to a map from uniform path to the findings for that path
	 * (which are to be stored via the {@link #findingsIndex}).
	 */
	private final Map<String, ListMap<String, IndexFinding>> findingsWithPartition = new HashMap<>();

	/**
	 * Maps a uniform path to the findings declared as deleted (by
	 * {@link ExternalAnalysisResultFindings#getDeletedFindings()}).
	 */
	private final Map<String, ArrayList<IndexFinding>> explicitlyDeletedReviewFindings = new HashMap<>();

	/** Creates a new processor that can be used for actual index operations. */
	public ExternalAnalysisResultFindingsProcessor() {
		/* Nothing to do. */
	}

	/** Creates a new processor with given index. */
	@TestOnly
	/* package */ ExternalAnalysisResultFindingsProcessor(FindingsIndex findingsIndex,
			FindingsSchemaIndex findingsSchemaIndex, BasicTokenElementIndex contentIndex) {
		this.findingsIndex = findingsIndex;
		this.findingsSchemaIndex = findingsSchemaIndex;
		this.contentIndex = contentIndex;
	}

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		// Only paths reporting isCodePath are processed; other paths are not handed to extract.
		return uniformPath.isCodePath();
	}

	@Override
	public Class<ExternalAnalysisResultFindings> getResultClass() {
		return ExternalAnalysisResultFindings.class;
	}

	/** Determines whether the given partition is the review findings partition. */
	public static boolean isReviewFindingPartition(String partition) {
		// This is the raw partition name; its findings are buffered and stored under
		// "external:code-review-findings".
		return "code-review-findings".equals(partition);
	}

	@Override
	public boolean isPartOfPartialReport(String partition, ExternalAnalysisResultFindings result) {
		// Only the review findings partition counts as a partial report; the result itself is not
		// inspected.
		return ExternalAnalysisResultFindingsProcessor.isReviewFindingPartition(partition);
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath, ExternalAnalysisResultFindings analysisResult,
						   CommitDescriptor resultsCommit, CommitDescriptor resultsForCommit, BasicTokenElementInfo element) {
		// The element must be non-null here, because its filter deletions and text length are read
		// to drop findings in deleted regions.
		List<IndexFinding> filteredFindings = FindingsDeletionFilterUtils.filterFindings(analysisResult.getData(), element.getFilterDeletions(), element.getText().length());
		// Findings are appended rather than replaced, so several extract calls for the same
		// partition and path accumulate in one list.
		findingsWithPartition
				.computeIfAbsent(makeExternalFindingsPartition(partition), x -> new ListMap<>())
				.addAll(uniformPath.toString(), fixFinding(uniformPath.toString(), new ArrayList<>(filteredFindings), resultsCommit));
		// Deleted findings are keyed by path only, not partition, and an entry is created on every
		// extract, so appendExistingReviewFindingsForPath always finds a non-null list for a path
		// that passed through here.
		explicitlyDeletedReviewFindings
				.computeIfAbsent(uniformPath.toString(), x -> new ArrayList<>())
				.addAll(analysisResult.getDeletedFindings());
		// Always reports the result as extracted.
		return true;
	}


	/**
	 * True if any finding in the list has the same message and location string as the reference.
	 */
	private static boolean containsEqualReviewFinding(List<IndexFinding> findings, IndexFinding referenceFinding) {
		return findings
				.stream()
				.anyMatch(f -> areReviewFindingsEquals(f, referenceFinding));
	}

	/**
	 * Review findings match on message and location string alone; type id and properties are
	 * ignored.
	 */
	private static boolean areReviewFindingsEquals(DetachedFinding finding1, DetachedFinding finding2) {
		return finding1.getMessage().equals(finding2.getMessage())
				&& finding1.getLocationString().equals(finding2.getLocationString());
	}

	/** Returns the partition in which external findings of the given partition are stored. */
	public static String makeExternalFindingsPartition(String partition) {
		// For example, "code-review-findings" becomes "external:code-review-findings".
		return EXTERNAL_FINDINGS_PARTITION_PREFIX + partition;
	}

	/**
	 * Mutates each finding in place and returns the same list. The timestamp is taken from the
	 * commit the results are stored with.
	 */
	private static ArrayList<IndexFinding> fixFinding(String uniformPath, ArrayList<IndexFinding> findings,
			CommitDescriptor commit) {
		for (IndexFinding finding : findings) {
			if (!uniformPath.equals(finding.getLocation().getUniformPath())) {
				finding.setLocation(fixFindingLocation(finding.getLocation(), uniformPath));
			}
			finding.setAnalysisTimestamp(commit.getTimestamp());
			addCodeInspectorRuleId(finding);
		}
		return findings;
	}

	private static ElementLocation fixFindingLocation(ElementLocation location, String adjustedUniformPath) {
		// Rebuilds the location on the uploaded path, keeping the raw offsets and lines or the
		// qualified name. Any other location type is reduced to a plain ElementLocation on that
		// path.
		if (location instanceof TextRegionLocation) {
			TextRegionLocation textRegionLocation = (TextRegionLocation) location;
			return new TextRegionLocation(adjustedUniformPath, textRegionLocation.getRawStartOffset(),
					textRegionLocation.getRawEndOffset(), textRegionLocation.getRawStartLine(),
					textRegionLocation.getRawEndLine());
		} else if (location instanceof QualifiedNameLocation) {
			return new QualifiedNameLocation(((QualifiedNameLocation) location).getQualifiedName(),
					adjustedUniformPath);
		} else {
			return new ElementLocation(adjustedUniformPath);
		}
	}

	private static void addCodeInspectorRuleId(IndexFinding finding) {
		// Only Code Inspector findings get a rule id, and a Rule ID property that is already
		// present is kept.
		if (!finding.getTypeId().startsWith(CODE_INSPECTOR_TYPE_ID_PREFIX)) {
			return;
		}
		if (finding.getProperties().containsKey("Rule ID")) {
			return;
		}
		// For example, type id "Code Inspector/EXTENDED_CHECK[X]" yields Rule ID
		// "EXTENDED_CHECK[X]".
		String ruleId = StringUtils.stripPrefix(finding.getTypeId(), CODE_INSPECTOR_TYPE_ID_PREFIX);
		finding.setProperty("Rule ID", ruleId);
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		ListMap<String, IndexFinding> reviewFindings = findingsWithPartition
				.get(makeExternalFindingsPartition("code-review-findings"));
		// The review merge runs before the storage loop so that the stored review lists already
		// contain the surviving earlier findings.
		if (reviewFindings != null && !reviewFindings.isEmpty()) {
			appendExistingReviewFindings(reviewFindings);
		}

		for (Map.Entry<String, ListMap<String, IndexFinding>> entry : findingsWithPartition.entrySet()) {
			String partition = entry.getKey();
			ListMap<String, IndexFinding> findings = entry.getValue();
			// This runs before the token elements are fetched; it only adds findings to paths that
			// are already keys, so the key set used below is unchanged.
			retainResultsOfFailedExtendedCheck(partition, findings);
			// Paths unknown to the content index have no token element, so they receive no code
			// scope mapping below.
			List<BasicTokenElementInfo> tokenElements = getTokenElementInfos(contentIndex,
					new ArrayList<String>(findings.getKeys()));
			CodeScopeAware<ListMap<String, IndexFinding>> findingsByCodeScope = IntegratedToolUtils
					.splitFindingsByCodeScope(tokenElements, findings);

			// setFindings returns, per code scope, counts of dropped findings by type, which feed
			// the warnings below.
			CodeScopeAware<CounterSet<String>> droppedFindingsByCodeScope = storeFindings(partition,
					findingsByCodeScope, tokenElements, findings);
			for (CodeScopeName codeScopeName : droppedFindingsByCodeScope.getCodeScopeNames()) {
				CounterSet<String> droppedFindings = droppedFindingsByCodeScope.getValue(codeScopeName);
				if (!droppedFindings.isEmpty()) {
					warnAboutDroppedFindings(droppedFindings, codeScopeName);
				}
			}
		}
	}

	/**
	 * For paths on which a failed extended ABAP check is reported, re-adds the
	 * extended check results stored in the findings index, except those that are
	 * already reported in the current upload.
	 */
	private void retainResultsOfFailedExtendedCheck(String partition, ListMap<String, IndexFinding> findings)
			throws StorageException {
		// A path qualifies when any of its current findings has a type id in
		// FAILED_EXTENDED_CHECK_TYPE_IDS.
		List<String> pathsWithFailedCheck = findings.getKeys().stream()
				.filter(path -> reportsFailedExtendedCheck(findings.getCollection(path))).toList();
		if (pathsWithFailedCheck.isEmpty()) {
			return;
		}

		// The stored findings come back as a list parallel to pathsWithFailedCheck; null entries
		// are treated as empty.
		List<ArrayList<IndexFinding>> previousFindings = findingsIndex.getFindings(partition, pathsWithFailedCheck);
		CollectionUtils.forEach(pathsWithFailedCheck, previousFindings, (path, previousFindingsForPath) -> {
			retainExtendedCheckResultsForPath(findings, path, CollectionUtils.emptyIfNull(previousFindingsForPath));
		});
	}

	private static void retainExtendedCheckResultsForPath(ListMap<String, IndexFinding> findings, String path,
			List<IndexFinding> previousFindingsForPath) {
		// Findings are compared by their identify string, so a stored finding counts as already
		// reported only if type id, location string and message all match.
		Set<String> reportedFindings = findings.getCollection(path).stream()
				.map(ExternalAnalysisResultFindingsProcessor::identify).collect(Collectors.toSet());
		// Only real extended check results are re-added, never the failure markers. For example,
		// if A and B were stored and the upload reports A plus a failed check, B is appended to
		// the path.
		findings.addAll(path, CollectionUtils.filter(previousFindingsForPath, finding -> isExtendedCheckResult(finding)
				&& !reportedFindings.contains(identify(finding))));
	}

	private static boolean reportsFailedExtendedCheck(Collection<IndexFinding> findings) {
		return findings.stream().anyMatch(finding -> FAILED_EXTENDED_CHECK_TYPE_IDS.contains(finding.getTypeId()));
	}

	private static boolean isExtendedCheckResult(IndexFinding finding) {
		return finding.getTypeId().startsWith(EXTENDED_CHECK_TYPE_ID_PREFIX)
				&& !FAILED_EXTENDED_CHECK_TYPE_IDS.contains(finding.getTypeId());
	}

	private static String identify(IndexFinding finding) {
		// Joins type id, location string and message with single spaces into the key used for
		// duplicate detection.
		return finding.getTypeId() + " " + finding.getLocationString() + " " + finding.getMessage();
	}

	private void warnAboutDroppedFindings(CounterSet<String> droppedFindings, CodeScopeName codeScopeName) {
		// Each pair is a finding type and its count. For example, ("T", 3) produces "Dropped 3
		// findings of type 'T' …". The message goes both to the upload status messages and to the
		// log.
		for (Pair<String, Integer> findingTypeAndCount : droppedFindings) {
			String warningMessage = "Dropped " + findingTypeAndCount.getSecond() + " findings of type '"
					+ findingTypeAndCount.getFirst() + "' in code scope '" + codeScopeName
					+ "' as the corresponding check is unknown or disabled in the analysis profile";
			addUploadStatusMessage(warningMessage);
			LOGGER.warn(warningMessage);
		}
	}

	/** Stores the findings for a set of partitions and paths. */
	private CodeScopeAware<CounterSet<String>> storeFindings(String partition,
			CodeScopeAware<ListMap<String, IndexFinding>> findingsByCodeScope,
			List<BasicTokenElementInfo> tokenElements,
			ListMap<String, IndexFinding> findings) throws StorageException {
		// Looks up one findings schema per code scope that occurs among the findings, to pass
		// along to setFindings.
		CodeScopeAware<FindingsSchema> codeScopeToFindingsSchemaMapping = CodeScopeAware.empty();
		for (CodeScopeName codeScopeName : findingsByCodeScope.getCodeScopeNames()) {
			codeScopeToFindingsSchemaMapping.setValue(codeScopeName,
					findingsSchemaIndex.getFindingsSchema(codeScopeName));
		}

		Map<String, CodeScopeName> uniformPathToCodeScopeMapping = CodeScopeUtils.mapUniformPathToCodeScope(tokenElements);

		PairList<String, List<IndexFinding>> findingsPairList = new PairList<>();
		for (String uniformPath : findings.getKeys()) {
			// Every buffered path is stored, including one without a code scope. In that case its
			// findings simply keep whatever scope they already had.
			List<IndexFinding> findingsForPath = findings.getCollectionOrEmpty(uniformPath);
			CodeScopeName codeScopeName = uniformPathToCodeScopeMapping.get(uniformPath);
			if (codeScopeName != null) {
				CodeScopeUtils.assignCodeScope(findingsForPath, codeScopeName);
			}
			findingsPairList.add(uniformPath, findingsForPath);
		}

		return findingsIndex.setFindings(partition, findingsPairList, codeScopeToFindingsSchemaMapping,
				uniformPathToCodeScopeMapping);
	}

	/** Returns non-{@code null} token element info for all passed paths. */
	private static List<BasicTokenElementInfo> getTokenElementInfos(BasicTokenElementIndex contentIndex,
			List<String> processedPaths) throws StorageException {
		// The content index may return null for paths it does not know; those entries are removed,
		// so the result can be shorter than processedPaths.
		return CollectionUtils.filterNullEntries(contentIndex.getTokenElements(processedPaths));
	}

	private void appendExistingReviewFindings(ListMap<String, IndexFinding> reviewFindings) throws StorageException {
		List<String> uniformPaths = new ArrayList<>(reviewFindings.getKeys());
		// Reads the currently stored review findings for exactly the newly reported paths, as a
		// list parallel to uniformPaths; a null entry becomes an empty list.
		List<ArrayList<IndexFinding>> existingFindings = findingsIndex
				.getFindings(makeExternalFindingsPartition("code-review-findings"), uniformPaths);
		CollectionUtils.forEach(uniformPaths, existingFindings, (uniformPath, existingFindingsForPath) -> {
			appendExistingReviewFindingsForPath(reviewFindings, uniformPath,
					Optional.ofNullable(existingFindingsForPath).orElseGet(ArrayList::new));
		});
	}

	/**
	 * Appends the existing findings on a path to the newly reported findings.
	 */
	private void appendExistingReviewFindingsForPath(ListMap<String, IndexFinding> reviewFindings, String uniformPath, ArrayList<IndexFinding> existingFindingsForPath) {
		var deletedFindings = explicitlyDeletedReviewFindings.get(uniformPath);
		// Drops stored findings that match an explicitly deleted one by message and location.
		existingFindingsForPath.removeIf(finding -> containsEqualReviewFinding(deletedFindings, finding));

		List<IndexFinding> newFindings = reviewFindings.getCollectionOrEmpty(uniformPath);
		// After a deletion, the remaining stored findings are renumbered 0 to n-1. Without
		// deletions they keep their stored Rule IDs.
		if (!deletedFindings.isEmpty()) {
			for (int i = 0; i < existingFindingsForPath.size(); i++) {
				IndexFinding existingFinding = existingFindingsForPath.get(i);
				setReviewFindingRuleIdProperty(existingFinding, i);
			}
		}

		if (!newFindings.isEmpty()) {
			for (IndexFinding newFinding : newFindings) {
				// Each new finding is numbered with the count of remaining stored findings. For
				// example, with 3 stored and 1 deleted, the stored ones become review-comment-0
				// and review-comment-1, and a new one becomes review-comment-2.
				setReviewFindingRuleIdProperty(newFinding, existingFindingsForPath.size());
			}
		}

		// Append the existing findings to the reported ones
		newFindings.addAll(existingFindingsForPath);
	}

	/**
	 * Sets the rule id property of a review finding.
	 *
	 * @param reviewFinding       Review finding for which a property should be set
	 * @param reviewCommentNumber The number which is used to create the
	 *                            rule id
	 */
	private static void setReviewFindingRuleIdProperty(IndexFinding reviewFinding, int reviewCommentNumber) {
		// Overwrites any existing Rule ID, unlike addCodeInspectorRuleId. For example, 2 gives
		// "review-comment-2".
		reviewFinding.setProperty("Rule ID", "review-comment-" + reviewCommentNumber);
	}

	@Override
	public void processDeleted(List<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException {
		// Deletions arrive with raw partition names and are mapped to the "external:"-prefixed
		// partitions where the findings were stored.
		List<PartitionAndPath> externalFindingsPartitionAndPath = CollectionUtils.map(deletedPartitionAndPaths,
				ExternalAnalysisResultFindingsProcessor::makeExternalFindingsPartitionAndPath);
		findingsIndex.removeFindingsForPartitionsAndPaths(externalFindingsPartitionAndPath);
	}

	private static @NonNull PartitionAndPath makeExternalFindingsPartitionAndPath(PartitionAndPath partitionAndPath) {
		return new PartitionAndPath(makeExternalFindingsPartition(partitionAndPath.getPartition()),
				partitionAndPath.getUniformPath());
	}

	@Override
	public void reset() {
		// Both buffers must be cleared together, because the deleted-findings map is read by path
		// during persist.
		findingsWithPartition.clear();
		explicitlyDeletedReviewFindings.clear();
	}
}

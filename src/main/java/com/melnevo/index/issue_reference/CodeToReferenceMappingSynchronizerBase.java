package com.melnevo.index.issue_reference;

import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.IConnectorSpecificAnalysisStep;
import org.solmerio.engine.text.comments.Comment;
import com.melnevo.index.comment_analysis.CommentExtractor;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.index.issue_reference.EIssueReferenceType;
import com.melnevo.index.resource.issue_reference.IssueReference;
import com.melnevo.wia.MelnevoIssueId;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.region.SimpleRegion;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base implementation for all code linking synchronizers.
 */
public abstract class CodeToReferenceMappingSynchronizerBase extends ChangeProcessorAnalysisStep
		implements IConnectorSpecificAnalysisStep {

	/** ID of connector that provided input. Do not set manually. */
	public static final String CONNECTOR_ID_PARAMETER = "connector-id";

	/** Delta on content index. */
	@DeltaSource.Named(index = TokenElementIndex.class, name = "content")
	protected KeyDelta contentDelta;

	/** Content store indexes */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	protected TokenElementIndex tokenElementIndex;

	/** Index for storing issue references in Melnevo. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected IssueReferenceIndex issueReferenceIndex;

	/** ID of the connector this analysis was executed for */
	@StepParameter(CONNECTOR_ID_PARAMETER)
	protected String connectorId;

	/**
	 * Maps the uniform path of the file and the reference ID to the {@link IssueReference}.
	 */
	private final TwoDimHashMap<String, String, IssueReference> issueReferencesById = new TwoDimHashMap<>();

	/**
	 * Holds those file paths (and only those!) that do not have any issue reference at the end of the analysis.
	 */
	private final List<String> pathsInAddedOrChangedFilesWithNoReferences = new ArrayList<>();

	/**
	 * Get the uniform paths and issue references for all added or changed files.
	 */
	protected PairList<String, ArrayList<IssueReference>> getUniformPathsIssueReferences(Pattern issueIdPattern)
			throws SolmeRioException {
		// The flag passed as true asks the index for the token elements of all added or changed
		// keys in one call.
		List<TokenElementInfo> tokenElementInfos = tokenElementIndex
				.getTokenElements(contentDelta.getAddedOrChangedKeysAsStrings(), true);
		PairList<String, ArrayList<IssueReference>> uniformPathsWithIssueReferences = new PairList<>();
		for (TokenElementInfo tokenElementInfo : tokenElementInfos) {
			// Files in languages the shallow parser cannot handle are skipped entirely, so their
			// old references are neither replaced nor removed.
			if (!ShallowParserFactory.supportsLanguage(tokenElementInfo.getLanguage())) {
				continue;
			}

			addIssueReferencesIntoMap(issueIdPattern, tokenElementInfo);
			// A path with no second-level map found no references in any comment; it is recorded
			// so storing can later drop its stale entries.
			if (issueReferencesById.getSecondMap(tokenElementInfo.getUniformPath()) == null) {
				pathsInAddedOrChangedFilesWithNoReferences.add(tokenElementInfo.getUniformPath());
			} else {
				// Copies the values into a fresh list so the stored list does not share state with
				// the map.
				ArrayList<IssueReference> issueReferences = new ArrayList<>(
						issueReferencesById.getValuesByFirstKey(tokenElementInfo.getUniformPath()));
				uniformPathsWithIssueReferences.add(tokenElementInfo.getUniformPath(), issueReferences);
			}
		}
		return uniformPathsWithIssueReferences;
	}

	/**
	 * Add the references from one file into the map.
	 */
	private void addIssueReferencesIntoMap(Pattern issueIdPattern, TokenElementInfo tokenElementInfo)
			throws SolmeRioException {
		List<IToken> tokens = tokenElementInfo.getTokens();
		List<ShallowEntity> entities = tokenElementInfo.getShallowEntitiesWithPreprocessorTokens();
		List<ShallowEntity> nonPreprocessedEntities = tokenElementInfo.getRawShallowEntities();
		String uniformPath = tokenElementInfo.getUniformPath();
		// Each comment is matched separately, so region offsets are relative to the comment's raw
		// text, not to the file.
		for (Comment comment : CommentExtractor.extractComments(tokens, tokenElementInfo, false)) {
			Map<String, List<OffsetBasedRegion>> regionsByReferenceId = getIssueReferenceRegions(comment,
					issueIdPattern);
			for (String issueReferenceId : regionsByReferenceId.keySet()) {
				createIssueReferenceForIssueReferenceIdInComment(issueReferenceId, uniformPath, regionsByReferenceId,
						comment, entities, nonPreprocessedEntities);
			}
		}
	}

	/**
	 * Given a {@link Comment} and a pattern of how reference IDs are represented, return the regions that match the
	 * reference ID pattern.
	 */
	private static Map<String, List<OffsetBasedRegion>> getIssueReferenceRegions(Comment comment, Pattern issueIdPattern)
			throws SolmeRioException {
		Matcher matcher = issueIdPattern.matcher(comment.getRawCommentText());
		// Converts the SimpleRegion sets into lists of OffsetBasedRegion with the same start and
		// end, keyed by the matched reference ID.
		return getGroupMatches(matcher).entrySet().stream().collect(
				Collectors.toMap(Map.Entry::getKey,
						e -> e.getValue().stream().map(region -> new OffsetBasedRegion(region.getStart(), region.getEnd()))
								.toList()));
	}

	/** Return a map using the non-empty group matches as keys to the regions of the whole matches. */
	public static Map<String, Set<SimpleRegion>> getGroupMatches(Matcher matcher) throws SolmeRioException {
		// Without a capturing group no reference ID could be taken from a match, so the pattern is
		// rejected up front.
		if (matcher.groupCount() == 0) {
			throw new SolmeRioException(
					"Expected regular expression \"%s\" to contain at least one capturing group".formatted(matcher.pattern()));
		}
		Map<String, Set<SimpleRegion>> result = new HashMap<>();

		while (matcher.find()) {
			// The region covers the whole match, not just the group, so for "see ABC-12" matched
			// by "see (\w+-\d+)" the key "ABC-12" maps to the span of all of "see ABC-12".
			SimpleRegion region = new SimpleRegion(matcher.start(), matcher.end());
			addMatch(matcher, result, region);
		}
		return result;
	}

	/** Add all matches of the matcher to the result map. */
	private static void addMatch(Matcher matcher, Map<String, Set<SimpleRegion>> result, SimpleRegion region) {
		// Every non-empty group becomes its own key, so one match with two filled groups records
		// the same region under both IDs.
		for (int i = 1; i <= matcher.groupCount(); i++) {
			String match = matcher.group(i);
			if (!StringUtils.isEmpty(match)) {
				// Sets collapse duplicate regions, so a repeated group value within one match is
				// stored once.
				result.computeIfAbsent(match, s -> new HashSet<>()).add(region);
			}
		}
	}

	/** Process a reference that was found in a comment */
	protected abstract void createIssueReferenceForIssueReferenceIdInComment(String referenceId, String uniformPath,
																			 Map<String, List<OffsetBasedRegion>> regionsByReferenceId, Comment comment, List<ShallowEntity> entities,
																			 List<ShallowEntity> nonPreprocessedEntities);

	/**
	 * Create an {@link IssueReference} from a reference ID that was found in a comment
	 */
	protected void createIssueReference(String referenceId, String uniformPath,
										Map<String, List<OffsetBasedRegion>> regionsByReferenceId, int commentOffset) {
		// The same ID can occur in several comments of one file; only the first creates the
		// reference, later ones add their regions to it.
		if (!issueReferencesById.containsKey(uniformPath, referenceId)) {
			issueReferencesById.putValue(uniformPath, referenceId,
					new IssueReference(new MelnevoIssueId(connectorId, referenceId), getIssueReferenceType(),
							uniformPath));
		}
		IssueReference issueReference = issueReferencesById.getValue(uniformPath, referenceId);
		// Regions are relative to the comment, so each is stored together with the comment's
		// offset in the file.
		for (OffsetBasedRegion region : regionsByReferenceId.get(referenceId)) {
			issueReference.addRegion(commentOffset, region);
		}
	}

	/**
	 * Stores the issue references in the index. The issue references for the given uniform paths are overridden with the
	 * given ones unless the entries were created by another synchronizer or provided by another connector.
	 */
	protected void storeIssueReferences(PairList<String, ArrayList<IssueReference>> uniformPathsWithIssueReferences)
			throws StorageException {
		// Only paths whose stored references all come from this synchronizer are removed; paths
		// that also hold references of other types or connectors keep only those references.
		Set<String> keysToRemove = new HashSet<>();
		PairList<String, ArrayList<IssueReference>> updatedValues = new PairList<>();
		// The returned list is read by position and assumed to line up with the path list; a null
		// entry means nothing is stored for that path.
		List<ArrayList<IssueReference>> references = issueReferenceIndex
				.getIssueReferences(pathsInAddedOrChangedFilesWithNoReferences);
		for (int i = 0; i < references.size(); i++) {
			if (references.get(i) != null) {
				boolean refsOfOtherTypesAbsent = references.get(i).stream().allMatch(this::referenceIsFromThisSynchronizer);
				if (refsOfOtherTypesAbsent) {
					keysToRemove.add(pathsInAddedOrChangedFilesWithNoReferences.get(i));
				} else {
					ArrayList<IssueReference> remainingReferences = references.get(i).stream()
							.filter(Predicate.not(this::referenceIsFromThisSynchronizer))
							.collect(Collectors.toCollection(ArrayList::new));
					if (remainingReferences.size() < references.get(i).size()) {
						updatedValues.add(pathsInAddedOrChangedFilesWithNoReferences.get(i), remainingReferences);
					}
				}
			}
		}

		// Merging keeps entries from other synchronizers or connectors and replaces only this
		// synchronizer's own ones with the new findings.
		issueReferenceIndex.setOrMergeIssueReferences(uniformPathsWithIssueReferences, (existing, replacement) -> {
			List<IssueReference> existingIssues = existing.stream()
					.filter(Predicate.not(this::referenceIsFromThisSynchronizer)).toList();
			ArrayList<IssueReference> issueReferences = new ArrayList<>();
			issueReferences.addAll(existingIssues);
			issueReferences.addAll(replacement);
			return issueReferences;
		});

		// Runs after the merge; it only touches paths that had no new references, which the merge
		// call does not include.
		issueReferenceIndex.setIssueReferences(updatedValues);
		issueReferenceIndex.removeIssueReferences(keysToRemove);
	}

	/**
	 * Returns the type of this Synchronizer.
	 */
	protected abstract EIssueReferenceType getIssueReferenceType();

	/**
	 * Returns whether the given issue reference comes from this synchronizer.
	 *
	 * An {@link IssueReference} is considered to be from this synchronizer if it is the reference type provided by
	 * {@link #getIssueReferenceType()} and it was provided by the same connector (the {@link #connectorId} is the
	 * same).
	 */
	protected boolean referenceIsFromThisSynchronizer(IssueReference reference) {
		// Both type and connector must match, so one synchronizer never removes references written
		// by another connector of the same type.
		return reference.getType() == getIssueReferenceType() && connectorId.equals(reference.getId().getConnectorId());
	}

	/**
	 * Process deleted content elements, removing relevant values from the issue reference index.
	 */
	protected void removeValuesFromIssueReferenceIndex() throws StorageException {
		// References are looked up once for all deleted keys, and the results are paired with
		// those keys by position.
		List<ArrayList<IssueReference>> issueReferences = issueReferenceIndex
				.getIssueReferences(contentDelta.getDeletedKeysAsStrings());
		PairList<String, ArrayList<IssueReference>> updatedValues = new PairList<>(issueReferences.size());
		List<String> valuesToDelete = new ArrayList<>(issueReferences.size());

		CollectionUtils.forEach(contentDelta.getDeletedKeysAsStrings(), issueReferences,
				(key, existingReferences) -> processDeletedPath(key, existingReferences, updatedValues, valuesToDelete));

		issueReferenceIndex.setIssueReferences(updatedValues);
		issueReferenceIndex.removeIssueReferences(valuesToDelete);
	}

	/**
	 * Processes a single deleted path from an {@link ChangeProcessorAnalysisStep}. In particular, takes the current
	 * references, removes the references that belong to this synchronizer and either stores the remaining values into
	 * updatedValues or adds the key for removal.
	 */
	private void processDeletedPath(String key, ArrayList<IssueReference> existingReferences,
									PairList<String, ArrayList<IssueReference>> updatedValues, List<String> valuesToDelete) {
		// Deleted files that had no stored references need no update.
		if (existingReferences == null) {
			return;
		}

		ArrayList<IssueReference> remainingReferences = existingReferences.stream()
				.filter(Predicate.not(this::referenceIsFromThisSynchronizer))
				.collect(Collectors.toCollection(ArrayList::new));
		// If nothing but this synchronizer's references was stored, the whole entry is removed
		// rather than kept as an empty list.
		if (remainingReferences.isEmpty()) {
			valuesToDelete.add(key);
		} else {
			updatedValues.add(key, remainingReferences);
		}
	}

}

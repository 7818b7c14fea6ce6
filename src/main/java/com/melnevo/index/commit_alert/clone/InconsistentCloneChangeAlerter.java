package com.melnevo.index.commit_alert.clone;

import com.melnevo.core.analysis.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.findings.LocationAdjuster;
import com.melnevo.index.commit_alert.CommitAlert;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.utils.DiffUtils;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.algorithm.UpdateableTokenListLookahead;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import eu.galriro.check.framework.core.QualityModel;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IStatementOracle;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageProperties;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Registers commit alerts for inconsistent clone changes.
 * <p>
 * An inconsistent clone change is one where a clone was changed slightly while its sibling remained unchanged.
 * <p>
 * For removed clone findings and for clone findings in changed code, we fetch the previous and current code, predict
 * the current locations of the clone and its sibling and compare the statements of the clone. If the clone changed
 * by a few statements but the sibling did not change, we store a commit alert.
 * <p>
 * If all siblings of a changed clone were changed as well, the clone is not checked.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class InconsistentCloneChangeAlerter extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final Set<ETokenType.ETokenClass> IGNORED_TOKEN_CLASSES = EnumSet.of(ETokenType.ETokenClass.COMMENT,
			ETokenType.ETokenClass.SYNTHETIC);

	/**
	 * Maximum size of differences allowed on a sibling change
	 */
	private static final int MAX_ABSOLUTE_STATEMENT_CHANGE_SIZE = 5;

	/**
	 * Maximum size of differences allowed on a sibling change relative to the number
	 * of statements in the sibling fragments.
	 */
	private static final double MAX_RELATIVE_STATEMENT_CHANGE_SIZE = 0.5;

	/**
	 * Minimum age of a clone finding before it is checked.
	 */
	private static final Duration AGE_THRESHOLD = Duration.ofDays(7);

	/**
	 * Check name used for tracking executed checks.
	 */
	private static final String CHECK_NAME = "clone change";
	/**
	 * Finding type IDs used for clone findings
	 */
	private static final Set<String> CLONE_TYPE_IDS = Set.of(
			getCloneFindingTypeId("Clones"),
			getCloneFindingTypeId("Cross Component Clones"),
			getCloneFindingTypeId("Intra Component Clones")
	);

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	private TokenElementIndex contentIndex;

	@IndexAccess.Named(mode = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY, name = "content")
	private TokenElementIndex prevContentIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CommitAlertIndex commitAlertIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingChurnListIndex findingChurnListIndex;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private TrackedFindingsByIdIndex previousTrackedFindingsByIdIndex;

	@DeltaSource(FindingChurnListIndex.class)
	private KeyDelta unusedFindingChurnListDelta;

	private TokenElementIndexCache previousCache;
	private TokenElementIndexCache currentCache;
	private final Map<String, LocationAdjuster> locationAdjusters = new HashMap<>();

	@Override
	public void execute()
			throws StorageException {
		// The entry may already exist from an earlier run or another check at this commit, so it
		// is loaded and extended rather than replaced.
		CommitAlerts commitAlerts = commitAlertIndex.getEntry(getSchedulingCommit());
		if (commitAlerts == null) {
			commitAlerts = new CommitAlerts(getSchedulingCommit());
		}

		// A check runs at most once per commit; without this guard a repeated run would add the
		// same alerts twice.
		if (commitAlerts.hasBeenExecuted(CHECK_NAME)) {
			return;
		}
		// Marked before running, and stored even when no alert is found, so an empty result also
		// counts as executed.
		commitAlerts.setExecuted(CHECK_NAME);

		runAnalysis(commitAlerts);
		commitAlertIndex.setEntry(commitAlerts);
	}

	private void runAnalysis(CommitAlerts commitAlerts)
			throws StorageException {
		// Fetch the initial finding churn list and prepare the caches
		FindingChurnList findingChurnList = findingChurnListIndex.getEntry(getSchedulingCommit());
		// Without a churn list there is nothing to compare, and the entry is still stored with the
		// check marked executed.
		if (findingChurnList == null) {
			return;
		}

		prepareCaches(findingChurnList);

		// Check removed clone findings for inconsistent changes
		for (TrackedFinding finding : getCloneFindings(findingChurnList.getRemovedFindings())) {
			checkForInconsistentClone(finding, commitAlerts);
		}

		Collection<TrackedFinding> changedCloneFindings = getCloneFindings(findingChurnList.getFindingsInChangedCode());
		Set<String> changedFindingsLocations = CollectionUtils.mapToSet(changedCloneFindings,
				finding -> finding.getLocation().toLocationString());

		for (TrackedFinding changedFinding : changedCloneFindings) {
			// A clone is only checked when at least one sibling location is missing from the
			// changed set; siblings that changed as well make the change consistent.
			if (!allSiblingsChanged(changedFinding, changedFindingsLocations)) {
				// If all siblings were changed, we don't need to check the clone
				TrackedFinding old = previousTrackedFindingsByIdIndex.getFinding(changedFinding.getId());
				checkForInconsistentClone(old, commitAlerts);
			}
		}
	}

	/**
	 * Siblings are matched by their location string, so a sibling counts as changed only if its
	 * exact location string appears among the changed clone findings.
	 */
	private static boolean allSiblingsChanged(TrackedFinding changedCloneFinding, Set<String> changedFindingsByLocation) {
		return changedCloneFinding.getSiblingLocations().stream()
				.allMatch(sibling -> changedFindingsByLocation.contains(sibling.toLocationString()));
	}

	private static Collection<TrackedFinding> getCloneFindings(Collection<TrackedFinding> removedFindings) {
		return CollectionUtils.filter(removedFindings, InconsistentCloneChangeAlerter::isCloneFinding);
	}

	private static boolean isCloneFinding(TrackedFinding finding) {
		return CLONE_TYPE_IDS.contains(finding.getTypeId());
	}

	private void prepareCaches(FindingChurnList changeList)
			throws StorageException {
		// Fetch the elements we need to load
		Set<String> locationsInRemovedCode = new HashSet<>();
		for (TrackedFinding finding : changeList.getRemovedFindings()) {
			if (!isCloneFinding(finding)) {
				continue;
			}

			// Only files of removed clone findings are preloaded; other paths are fetched by the
			// cache on demand.
			locationsInRemovedCode.add(finding.getLocation().getUniformPath());
		}

		List<UniformPath> elementsInRemovedCode = UniformPathCompatibilityUtil.convertCollection(locationsInRemovedCode);

		// Initialize the cache
		previousCache = new TokenElementIndexCache(prevContentIndex, elementsInRemovedCode);
		currentCache = new TokenElementIndexCache(contentIndex, elementsInRemovedCode);
	}

	private void checkForInconsistentClone(@Nullable TrackedFinding cloneFinding, CommitAlerts commitAlerts)
			throws StorageException {
		// Clones with other location types have no offsets to predict or diff, so they are
		// skipped.
		if (cloneFinding == null || !hasTextRegionLocation(cloneFinding)) {
			return;
		}

		if (isStillYoung(cloneFinding)) {
			// Recently introduced clones are not checked
			return;
		}

		TextRegionLocation cloneLocation = CCSMAssert.checkedCast(cloneFinding.getLocation(),
				TextRegionLocation.class);

		String uniformPath = cloneLocation.getUniformPath();
		TokenElementInfo currentCloneElement = currentCache.getValue(uniformPath);
		// A file deleted in this commit has no current content, so there is no changed clone to
		// compare.
		if (currentCloneElement == null) {
			// If the current element is not there, we don't need to check
			return;
		}
		TokenElementInfo previousCloneElement = getPreviousElementForLocation(uniformPath);

		TextRegionLocation predictedLocation = getAdjustedLocation(cloneLocation, previousCloneElement, currentCloneElement);
		if (predictedLocation == null) {
			return;
		}

		if (isInconsistentChange(cloneLocation, previousCloneElement, currentCloneElement, predictedLocation)) {
			createAlert(commitAlerts, cloneFinding, cloneLocation, predictedLocation);
		}
	}

	private TokenElementInfo getPreviousElementForLocation(String uniformPath)
			throws StorageException {
		TokenElementInfo previousCloneElement = previousCache.getValue(uniformPath);
		// A finding from the previous revision must refer to a file that existed then, so a
		// missing element breaks that rule and fails the assertion.
		CCSMAssert.isTrue(previousCloneElement != null, "Expect element'" + uniformPath + "' to exist in previous version.");
		return previousCloneElement;
	}

	private TextRegionLocation getAdjustedLocation(TextRegionLocation cloneLocation, TokenElementInfo previousCloneElement, TokenElementInfo currentCloneElement) {
		// One adjuster per file is kept because clone and sibling in the same file share the same
		// old and new text; keying by path assumes a path always pairs with the same texts within
		// one run.
		return locationAdjusters
				.computeIfAbsent(
						previousCloneElement.getUniformPath(),
						p -> new LocationAdjuster(previousCloneElement.getText(), currentCloneElement.getText())
				)
				.adjustLocation(cloneLocation);
	}

	private static boolean hasTextRegionLocation(TrackedFinding cloneFinding) {
		return cloneFinding.getLocation() instanceof TextRegionLocation;
	}

	/** Creates an {@link CommitAlert} entry. */
	private void createAlert(CommitAlerts alerts, TrackedFinding cloneFinding, TextRegionLocation oldCloneLocation, @NonNull TextRegionLocation expectedCloneLocation)
			throws StorageException {
		// Only the first sibling is compared; the alert is raised when that one sibling stayed
		// unchanged.
		CCSMAssert.isFalse(cloneFinding.getSiblingLocations().isEmpty(), "Expect clone to have siblings!");
		TextRegionLocation siblingLocation = CCSMAssert.checkedCast(cloneFinding.getSiblingLocations().get(0),
				TextRegionLocation.class);

		String uniformPath = siblingLocation.getUniformPath();
		TokenElementInfo currentSiblingElement = currentCache.getValue(uniformPath);
		// If the sibling's file was deleted, no alert is created.
		if (currentSiblingElement == null) {
			return;
		}
		TokenElementInfo previousSiblingElement = getPreviousElementForLocation(uniformPath);
		TextRegionLocation predictedSiblingLocation = getAdjustedLocation(siblingLocation, previousSiblingElement, currentSiblingElement);
		try {
			// A null predicted location means the sibling could not be mapped into the new text,
			// so no alert is created.
			if (predictedSiblingLocation != null && !DiffUtils.isChanged(predictedSiblingLocation, previousSiblingElement, currentSiblingElement)) {
				String message = "Found potential inconsistent clone change in "
						+ UniformPathUtils.getElementName(oldCloneLocation.getUniformPath());
				alerts.addAlert(new CommitAlert(
						message,
						new InconsistentCloneChangeContext(cloneFinding.getId(), oldCloneLocation, expectedCloneLocation, predictedSiblingLocation)
				));
			}
		} catch (DiffUtils.DiffComputationLanguageException e) {
			LOGGER.warn("Unable to determine if clone sibling changed: " + e.getMessage(), e);
		} catch (DiffUtils.DiffComputationException e) {
			LOGGER.error("Unable to determine if clone sibling changed: " + e.getMessage(), e);
		}
	}

	/**
	 * Determines whether the clone at the old location and at the current location differ by a small, non-zero
	 * number of statements.
	 */
	private static boolean isInconsistentChange(TextRegionLocation oldLocation, TokenElementInfo previousElement,
												TokenElementInfo currentElement, TextRegionLocation currentCloneLocation) {
		List<String> previousStatements = extractCloneStatements(previousElement, oldLocation,
				"old");
		List<String> currentStatements = extractCloneStatements(currentElement, currentCloneLocation,
				"new");

		// An empty list comes from invalid offsets or text with no complete statement, which
		// cannot be compared.
		if (previousStatements.isEmpty() || currentStatements.isEmpty()) {
			return false;
		}

		// The difference in statement count is a cheap lower bound on the edit size; for example
		// 10 old and 13 new statements give 3.
		int absoluteChangeSize = Math.abs(previousStatements.size() - currentStatements.size());

		// The relative change size filters out large changes, for example reformats
		// where lines are wrapped.
		double relativeChangeSize =
				(double) absoluteChangeSize
						/
						Math.min(previousStatements.size(), currentStatements.size());

		if (relativeChangeSize > MAX_RELATIVE_STATEMENT_CHANGE_SIZE) {
			return false;
		}

		if (absoluteChangeSize > MAX_ABSOLUTE_STATEMENT_CHANGE_SIZE) {
			return false;
		}

		// The real edit distance can exceed the count difference, for example when statements are
		// replaced, so it is checked again; zero means the clone did not change at all.
		int changeSize = Diff.computeDelta(previousStatements, currentStatements).getSize();
		return changeSize != 0 && changeSize <= MAX_ABSOLUTE_STATEMENT_CHANGE_SIZE;
	}

	/** Checks whether the clone is younger than the age threshold */
	private boolean isStillYoung(TrackedFinding cloneFinding) {
		// Age is the gap between commit timestamps in milliseconds; a clone born 3 days before the
		// scheduling commit is skipped, one born 8 days before is checked.
		long timestamp = getSchedulingCommit().getTimestamp();
		long birthCommitTimestamp = cloneFinding.getBirthCommit().getTimestamp();
		long age = timestamp - birthCommitTimestamp;
		return age < AGE_THRESHOLD.toMillis();
	}

	/**
	 * Returns the statements belonging to the clone defined by the location. We use
	 * a diff algorithm to compare two clone fragments, which is the sequence of
	 * statements, without the file context since that would affect the result of the
	 * diff.
	 */
	private static List<String> extractCloneStatements(TokenElementInfo element,
													  TextRegionLocation location, String description) {
		int startOffset = location.getRawStartOffset();
		// The raw end offset is inclusive, so one is added to get an exclusive substring end.
		int endOffset = location.getRawEndOffset() + 1;
		String elementText = element.getText();

		// Offsets beyond the text can come from a stale or badly predicted location; returning
		// empty makes the caller treat the clone as not inconsistent.
		if (endOffset <= startOffset || endOffset > elementText.length()) {
			LOGGER.warn(
					"Received invalid offsets [" + startOffset + "-" + endOffset + "] for " + description + " element "
							+ element.getUniformPath() + ", which has length " + elementText.length()
			);
			return Collections.emptyList();
		}

		String textContent = elementText.substring(startOffset, endOffset);
		List<IToken> tokens = ScannerUtils.getTokens(textContent, element.getLanguage(),
				element.getUniformPath());
		IStatementOracle statementOracle = LanguageProperties.of(element.getLanguage()).getStatementOracle();
		return getCloneStatementFromTokens(tokens, statementOracle);
	}

	/** Returns the statements from the given tokens. */
	private static List<String> getCloneStatementFromTokens(List<IToken> tokens,
															IStatementOracle statementOracle) {
		List<String> result = new ArrayList<>();
		StringBuilder currentStatement = new StringBuilder();
		UpdateableTokenListLookahead lookahead = new UpdateableTokenListLookahead(tokens, 0);

		for (int idx = 0; idx < tokens.size(); idx++) {
			IToken token = tokens.get(idx);
			ETokenType.ETokenClass tokenClass = token.getType().getTokenClass();
			// Comments and synthetic tokens are dropped so that changes to them alone do not count
			// as statement changes.
			if (IGNORED_TOKEN_CLASSES.contains(tokenClass)) {
				continue;
			}

			// The oracle may look at tokens following the current index, so the lookahead is moved
			// to the current token before each query.
			lookahead.setCurrentIndex(idx);
			if (statementOracle.isEndOfStatementToken(token.getType(), lookahead)) {
				// Consecutive terminators would give empty statements; they are skipped so they do
				// not affect the diff.
				if (currentStatement.length() > 0) {
					result.add(currentStatement.toString());
					currentStatement.setLength(0);
				}
			} else {
				currentStatement.append(token.getText());
			}
		}
		// Tokens after the last terminator are dropped, so a trailing statement without a
		// terminator is not counted.
		return result;
	}

	/** Util function. See {@link #CLONE_TYPE_IDS} */
	private static String getCloneFindingTypeId(String findingGroup) {
		// Builds IDs of the form category name, a slash, then the finding group.
		return QualityModel.ECategory.REDUNDANCY.getName() + "/" + findingGroup;
	}

}

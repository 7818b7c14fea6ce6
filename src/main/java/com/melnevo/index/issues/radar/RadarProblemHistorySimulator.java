package com.melnevo.index.issues.radar;

import com.melnevo.index.issues.radar.model.RadarProblem;
import com.melnevo.index.issues.radar.model.RadarRelatedProblem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Creates a reconstructed history of a {@link RadarProblem}.
 */
@NullMarked
public class RadarProblemHistorySimulator {

	/** Constant for Additional Field name used for Radar Component. */
	private static final String COMPONENT_ADDITIONAL_FIELD_NAME = "Component";

	/** Constant for Additional Field name used for Radar Keywords. */
	private static final String KEYWORDS_ADDITIONAL_FIELD_NAME = "Keywords";

	/** Additional field names that are added to every issue version. */
	private static final List<String> ALWAYS_ADDED_ADDITIONAL_FIELD_NAMES = List
			.of(COMPONENT_ADDITIONAL_FIELD_NAME, KEYWORDS_ADDITIONAL_FIELD_NAME);

	private static final String RADAR_CLOSED_STATE_STRING = "Closed";

	private final long startTimestampInclusive;
	private final String connectorId;
	private final RadarProblem problem;
	private final boolean isNewProblem;
	private final List<String> additionalFieldNamesFromConnector;
	private final @Nullable MelnevoIssue existingIssue;

	/**
	 * The Radar API does not provide the full history. Only, a snapshot of the current state of a problem is returned,
	 * including a list of individual edits ("events"), but with no values.
	 * <p>
	 * This constructor initializes the simulator with a {@link RadarProblem} and pre-pulls all required additional
	 * fields for each event.
	 *
	 * @param startTimestampInclusive           Earliest date for which the issue data is returned.
	 * @param connectorId                      ID of the issue connector this history corresponds to.
	 * @param problem                           The {@link RadarProblem} to simulate the history for.
	 * @param isNewProblem                       Whether the problem was newly created on this sync run.
	 * @param existingIssue                      The most recent version of the same problem in Melnevo, if available.
	 * @param additionalFieldNamesFromConnector List of additional field names
	 */
	public RadarProblemHistorySimulator(long startTimestampInclusive, String connectorId, RadarProblem problem,
										boolean isNewProblem, @Nullable MelnevoIssue existingIssue,
										List<String> additionalFieldNamesFromConnector) {
		this.startTimestampInclusive = startTimestampInclusive;
		this.connectorId = connectorId;
		this.problem = problem;
		this.isNewProblem = isNewProblem;
		this.existingIssue = existingIssue;
		this.additionalFieldNamesFromConnector = additionalFieldNamesFromConnector;
	}

	/**
	 * Simulates the history of this problem as a list of {@link MelnevoIssue}s. The list is ordered by recency, with
	 * the most recent change at the end
	 */
	public List<MelnevoIssue> simulateIssueHistory() {
		// An issue unknown to Melnevo counts as having empty keywords, so any keywords on a new
		// problem differ from it.
		String existingKeywordsValue =
				Optional.ofNullable(existingIssue).map(issue -> issue.getAdditionalFieldValue(KEYWORDS_ADDITIONAL_FIELD_NAME)).orElse("");
		RadarProblemEditHistory radarProblemEditHistory = RadarProblemEditHistory.create(problem,
				startTimestampInclusive, existingKeywordsValue, isNewProblem);

		// Seeds the change check with the state before the window, so a first record equal to it
		// is not emitted again; null when no such state exists.
		RadarHistorySimulationStep previousIssueState =
				radarProblemEditHistory.getStateBeforeHistoryStart()
						.map(RadarProblemStateRecord::toHistorySimulationStep).orElse(null);
		List<RadarHistorySimulationStep> result = new ArrayList<>();
		for (RadarProblemStateRecord editRecord : radarProblemEditHistory.getRecords()) {
			// Records that change nothing relative to the last emitted step are skipped, so the
			// result holds only real transitions.
			if (!editRecord.hasChanged(previousIssueState)) {
				continue;
			}

			RadarHistorySimulationStep newState = editRecord.toHistorySimulationStep();
			result.add(newState);
			previousIssueState = newState;
		}

		// The last step is moved forward to the problem's own modification date when it lies
		// earlier, so the newest version carries the latest known timestamp; an empty result is
		// left as it is.
		if (!result.isEmpty()) {
			RadarHistorySimulationStep lastHistoryItem = result.getLast();
			if (lastHistoryItem.modificationDate().before(problem.getLastModificationDate())) {
				result.set(result.size() - 1,
						lastHistoryItem.withDate(problem.getLastModificationDate()));
			}
		}
		List<MelnevoIssue> melnevoIssues = convertToMelnevoIssues(result);

		// If the sync history is empty, i.e., we have no recent changes to synchronize, we might only have changed a
		// keyword. So let's double check for this case, but only if this problem is already known to Melnevo.
		if (melnevoIssues.isEmpty() && existingIssue != null) {
			// Only reached when no step changed and the problem is already known, so a
			// keywords-only edit still yields one version.
			return createIssueVersionIfKeywordsChanged(existingIssue, existingKeywordsValue);
		}

		return melnevoIssues;
	}

	/**
	 * This method checks whether the keywords on a Radar issue have changed since our last synchronization. If so, we
	 * create a new version of the issue giving Melnevo an up to date state.
	 * <p>
	 * This method assumes that Melnevo already knows about the issue and has a previous version of it, so the current
	 * keywords need to be compared with whatever is in the previous version.
	 *
	 * @param existingIssue       The most recent version of the same problem in Melnevo.
	 * @param existingKeywordsValue The existing keywords. Passed in because we have already needed them to determine whether
	 *                       to sync the issue and can save the additional call this way. May be empty.
	 */
	private List<MelnevoIssue> createIssueVersionIfKeywordsChanged(MelnevoIssue existingIssue,
																	 String existingKeywordsValue) {
		String currentKeywords = problem.getKeywordsAsString();

		// An exact string comparison; any reordering of the same keywords counts as a change.
		if (currentKeywords.equals(existingKeywordsValue)) {
			return List.of();
		}

		// The copy keeps every other field of the existing version; only the date and keywords are
		// replaced.
		MelnevoIssue newIssue = new MelnevoIssue(existingIssue);
		// The modification date must be updated so that the new version is picked up.
		newIssue.setUpdated(startTimestampInclusive);
		newIssue.setCustomField(KEYWORDS_ADDITIONAL_FIELD_NAME, currentKeywords);
		return Collections.singletonList(newIssue);
	}

	/** Converts non-redundant {@code records} into {@link MelnevoIssue}s. */
	private List<MelnevoIssue> convertToMelnevoIssues(
			List<RadarHistorySimulationStep> records) {
		// Values keep the order of the connector's field names, so names and values line up by
		// index; a field the problem lacks maps to whatever the map returns for a missing key.
		List<String> additionalFieldValuesFromConnector = CollectionUtils
				.map(additionalFieldNamesFromConnector, fieldName -> problem.getAdditionalFields().get(fieldName));
		// Related problems are grouped by relation type, giving one additional field per type
		// whose value is the comma-joined IDs, e.g. two duplicates 1 and 2 give a field named
		// after that type with value "1,2".
		Map<String, List<RadarRelatedProblem>> groupedRelatedProblems = problem.getRelatedProblems()
				.stream()
				.collect(Collectors.groupingBy(RadarRelatedProblem::relationType));

		List<String> additionalFieldNamesFromRelationships = new ArrayList<>(groupedRelatedProblems.size());
		List<String> additionalFieldValuesFromRelationships = new ArrayList<>(groupedRelatedProblems.size());

		// Names and values are appended in the same iteration so that their indices stay paired.
		groupedRelatedProblems.forEach((relation, relatedProblems) -> {
			additionalFieldNamesFromRelationships.add(relation);
			additionalFieldValuesFromRelationships.add(relatedProblems.stream()
					.map(relatedProblem -> relatedProblem.problem().getIdString())
					.collect(Collectors.joining(",")));
		});

		return buildMelnevoIssues(records, additionalFieldNamesFromRelationships, additionalFieldValuesFromConnector,
				additionalFieldValuesFromRelationships);
	}

	/** Builds {@link MelnevoIssue}s using the passed data. */
	@SuppressWarnings("deprecation")
	private List<MelnevoIssue> buildMelnevoIssues(List<RadarHistorySimulationStep> records,
													  List<String> additionalFieldNamesFromRelationships, List<String> additionalFieldValuesFromConnector,
													  List<String> additionalFieldValuesFromRelationships) {
		String radarURI = "rdar://%s".formatted(problem.getIdString());
		return records.stream()
				.map(historyStep -> {
					MelnevoIssueId issueId = new MelnevoIssueId(connectorId, problem.getIdString());
					String assignee = historyStep.assignee();
					String description = historyStep.description();
					long modificationDate = historyStep.modificationDate().getTime();
					String state = historyStep.state();
					String componentName = historyStep.component();
					String keywordsString = historyStep.keywords();
					List<String> alwaysAddedAdditionalFieldValues = List.of(componentName, keywordsString);

					// Names and values are concatenated in the same order (always-added,
					// connector, relationships), which keeps each name at the index of its value.
					List<String> additionalFieldNames =
							CollectionUtils.concatenateLists(ALWAYS_ADDED_ADDITIONAL_FIELD_NAMES,
									additionalFieldNamesFromConnector, additionalFieldNamesFromRelationships);
					List<String> additionalFieldValues =
							CollectionUtils.concatenateLists(alwaysAddedAdditionalFieldValues,
									additionalFieldValuesFromConnector, additionalFieldValuesFromRelationships);
					// Title, originator and creation date come from the current problem for every
					// step; only assignee, description, date, state, component and keywords vary
					// per step. The closed flag is an exact match on the state string.
					return new MelnevoIssue(issueId, problem.getTitle(), assignee, problem.getOriginator().email(), description,
							problem.getCreationDate().getTime(), modificationDate, state, Objects.equals(state,
							RADAR_CLOSED_STATE_STRING), radarURI, additionalFieldNames, additionalFieldValues, null);
				}).toList();
	}

}

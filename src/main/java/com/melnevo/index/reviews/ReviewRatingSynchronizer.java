package com.melnevo.index.reviews;

import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.AnalysisStep;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.resource.element_details.CodeScopeDetail;

/**
 * Computes the review rating metric of the files whose content or review status changed, and of all files when the
 * code review baseline changed (see {@link CodeReviewBaselineOption#CHANGE_ELEMENT}): green for files accepted
 * after their last change, yellow for files that need rework, red for files not reviewed since their last change.
 * Reviews up to the project's code review baseline count as absent, as in the review status.
 * Only files in code scopes with the rating metric enabled are rated.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ReviewRatingSynchronizer extends ChangeProcessorAnalysisStep {

	/** The metric partition of the rating. */
	private static final String RATING_PARTITION = "rating";

	/** The code scopes with the rating metric enabled. */
	@StepParameter("enabledCodeScopes")
	private List<CodeScopeName> enabledCodeScopes;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ElementReviewStatusIndex reviewStatusIndex;

	@DeltaSource(ElementReviewStatusIndex.class)
	private KeyDelta reviewStatusDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex contentIndex;

	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta contentDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ElementHistoryIndex historyIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectOptionIndex projectOptionIndex;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "metrics")
	private MetricsIndex metricsIndex;

	@Override
	public void execute() throws StorageException {
		metricsIndex.removeEntries(contentDelta.getDeletedKeysAsStrings(), RATING_PARTITION);

		Set<String> filesToRate = new LinkedHashSet<>(contentDelta.getAddedOrChangedKeysAsStrings());
		for (String reviewedPath : reviewStatusDelta.getAddedOrChangedKeysAsStrings()) {
			// a reviewed folder affects all files below it, a changed baseline all files
			filesToRate.addAll(contentIndex.getKeysStartingWith(
					CodeReviewBaselineOption.CHANGE_ELEMENT.equals(reviewedPath) ? "" : reviewedPath));
		}

		List<UniformPath> paths = filesToRate.stream().map(UniformPath::parse).toList();
		// the code scope comes from the file itself: the code scopes mapping is written from the metrics (a cycle)
		Map<String, BasicTokenElementInfo> elements = contentIndex.getTokenElementsByPath(filesToRate);
		PairList<String, Assessment> ratings = new PairList<>();
		long baseline = CodeReviewBaselineOption.getBaselineOption(projectOptionIndex);
		for (UniformPath path : paths) {
			BasicTokenElementInfo element = elements.get(path.toString());
			if (element == null
					|| !enabledCodeScopes.contains(CodeScopeDetail.getCodeScopeNameFromTokenElement(element))) {
				continue;
			}
			ratings.add(path.toString(), new Assessment(rate(reviewStatusIndex.getReviewStatus(path),
					historyIndex.getHistoryEntry(path.toString()), baseline)));
		}
		metricsIndex.setMetricValues(ratings, RATING_PARTITION);
	}

	/** Rates a file by its review status, ignored if not after the baseline, and its last change. */
	private static ETrafficLightColor rate(@Nullable ElementReviewStatus status,
			@Nullable ElementHistoryEntry lastChange, long baseline) {
		if (status == null || status.getTimestamp() <= baseline
				|| (lastChange != null && lastChange.getTimestamp() > status.getTimestamp())) {
			return ETrafficLightColor.RED;
		}
		return switch (status.getStatus()) {
			case REVIEWED -> ETrafficLightColor.GREEN;
			case REWORK -> ETrafficLightColor.YELLOW;
			case NONE, UNREVIEWED_CHANGES -> ETrafficLightColor.RED;
		};
	}
}

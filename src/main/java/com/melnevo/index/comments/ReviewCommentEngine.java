package com.melnevo.index.comments;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.comments.comments.TestGapReviewComment;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.commit_alert.CommitAlert;
import com.melnevo.index.commit_alert.CommitAlerts;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.repository.RepositoryOriginalPathIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * The automatic review comment engine. Generates an {@link IReviewComment} for
 * the given findings.
 */
public class ReviewCommentEngine {

	/** Parameters that the ReviewCommentEngine and its factories require. */
	private final CommentProviderFactoryParameters parameters;

	private final IFindingClusterStrategy findingClusterStrategy;

	/**
	 * ReviewComment constructor.
	 * 
	 * @param parameters Required to get the {@link IReviewComment} objects for the
	 *                   {@link FindingsForReviewComment}.
	 * 
	 */
	private ReviewCommentEngine(CommentProviderFactoryParameters parameters,
			IFindingClusterStrategy findingClusterStrategy) {
		this.parameters = parameters;
		this.findingClusterStrategy = findingClusterStrategy;
	}

	/**
	 * Retrieves the findings clusters for the relevant findings for the given
	 * commit and generates the review comments.
	 */
	public List<IReviewComment> getReviewComments(List<TrackedFinding> findings) throws StorageException {

		// The mapper is filled only with the paths of the selected findings.
		RepositoryPathMapper repositoryPathMapper = new RepositoryPathMapper(parameters.originalPathView,
				findings.stream().map(finding -> finding.getLocation().getUniformPath()).collect(Collectors.toSet()));

		// Remove all findings with unknown paths because Review UIs can't show them.
		findings = repositoryPathMapper.removeFindingsWithUnknownPaths(findings);

		// Clustering runs after the filtering above, so the clusters only see findings whose paths
		// are known.
		List<FindingsForReviewComment> findingsForReviewComments = getFindingsForReviewComments(findings);

		// Generate simple review comments ...
		List<IReviewComment> reviewComments = new ArrayList<>();
		for (FindingsForReviewComment findingsForReviewComment : findingsForReviewComments) {
			ICommentProviderFactory commentProviderFactory = findingsForReviewComment.getFindingClusterType()
					.createCommentProviderFactory();
			reviewComments.add(commentProviderFactory.create(findingsForReviewComment, parameters));
		}

		// ... and then convert them to repository review comments
		return repositoryPathMapper.mapCommentsToRepositoryPaths(reviewComments);
	}

	/** Converts the untested methods of a merge request to review comments at their repository paths. */
	public List<IReviewComment> getReviewCommentsForTestGaps(List<AssessedTgaData.AssessedMethodData> untestedMethods,
			MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		List<IReviewComment> reviewComments = new ArrayList<>();
		for (AssessedTgaData.AssessedMethodData method : untestedMethods) {
			reviewComments.add(new TestGapReviewComment(method, parameters.linkProvider, mergeRequestIdentifier));
		}
		RepositoryPathMapper repositoryPathMapper = new RepositoryPathMapper(parameters.originalPathView,
				reviewComments.stream().map(comment -> comment.getLocation().getUniformPath())
						.collect(Collectors.toSet()));
		return repositoryPathMapper.mapCommentsToRepositoryPaths(reviewComments);
	}

	/**
	 * Converts commit alerts to review comments.
	 */
	public List<IReviewComment> getReviewCommentsForAlerts(CommitAlerts commitAlerts) throws StorageException {
		// Every alert carries an inconsistent clone change context.
		RepositoryPathMapper repositoryPathMapper = new RepositoryPathMapper(parameters.originalPathView,
				commitAlerts.getCommitAlerts().stream()
						.map(alert -> alert.getContext().getExpectedCloneLocation()
								.getUniformPath())
						.collect(Collectors.toSet()));

		// Remove all alerts with unknown paths because Review UIs can't show them
		List<CommitAlert> alerts = repositoryPathMapper.removeAlertsWithUnknownPaths(commitAlerts.getCommitAlerts());

		// Generate simple review comments ...
		List<IReviewComment> reviewComments = new ArrayList<>();
		for (CommitAlert alert : alerts) {
			reviewComments.add(
					new CommitAlertCommentProvider(alert, parameters.commentedCommit, commitAlerts.getCommit(), parameters.linkProvider));
		}
		// ... and then convert them to repository review comments
		return repositoryPathMapper.mapCommentsToRepositoryPaths(reviewComments);
	}

	/**
	 * Returns the selected findings grouped by clusters with the overlapping
	 * findings that can be displayed as "related findings".
	 * <p>
	 * Note that there can be multiple clusters with the same set of selected
	 * findings (with different "related findings" per cluster) as well as multiple
	 * clusters with the same set of overlapping findings (with different selected
	 * findings per cluster).
	 * 
	 * @param findings Findings selected for review.
	 */
	private List<FindingsForReviewComment> getFindingsForReviewComments(List<TrackedFinding> findings)
			throws StorageException {

		List<UniformPath> uniformPaths = getDistinctPathsWithFindings(findings);
		// The result is matched position by position with uniformPaths, so both lists must keep
		// the same order.
		List<ArrayList<TrackedFinding>> findingsForPaths = parameters.trackedFindingsIndex.getFindings(uniformPaths);

		List<FindingsForReviewComment> findingClustersForPaths = new ArrayList<>();
		CollectionUtils.forEachWithException(uniformPaths, findingsForPaths, (uniformPath, findingsForPath) -> {

			if (findingsForPath == null) {
				// Should never happen, as the findings are supposed to come from the
				// tracked findings index.
				return;
			}

			List<FindingCluster> findingClusters = findingClusterStrategy.getFindingClusters(uniformPath,
					findingsForPath);

			for (FindingCluster findingCluster : findingClusters) {
				Set<TrackedFinding> findingsFromCluster = findingCluster.getFindings();
				// A cluster gives a comment only if it holds at least one selected finding. Its
				// other findings are attached as related findings, so a cluster of {A, B, C} with
				// A selected gives matched {A} and related {B, C}.
				Set<TrackedFinding> matchedFindings = CollectionUtils.intersectionSet(findingsFromCluster, findings);
				if (matchedFindings.isEmpty()) {
					continue;
				}
				Set<TrackedFinding> relatedFindings = CollectionUtils.differenceSet(findingsFromCluster,
						matchedFindings);

				FindingsForReviewComment findingsForReviewComment = new FindingsForReviewComment(
						findingCluster.getFindingClusterType(), new ArrayList<>(matchedFindings),
						new ArrayList<>(relatedFindings));
				findingClustersForPaths.add(findingsForReviewComment);
			}
		});

		return findingClustersForPaths;
	}

	/** Extracts all distinct paths from the given findings. */
	private static List<UniformPath> getDistinctPathsWithFindings(List<TrackedFinding> findings) {
		// Paths are deduplicated so that each file is loaded and clustered only once.
		return findings.stream().map(finding -> UniformPathCompatibilityUtil.convert(finding.getLocation().getUniformPath())).distinct()
				.collect(Collectors.toList());
	}

	/**
	 * Creates a new review comment engine for the specified commit.
	 * 
	 * @param reviewCommentTriggerParameters the parameters used to create the review comment engine
	 */
	public static ReviewCommentEngine create(ReviewCommentTriggerParameters reviewCommentTriggerParameters, IFindingClusterStrategy findingClusterStrategy,
			RepositoryOriginalPathIndex.RepositoryOriginalPathView originalPathView, CommitDescriptor commentedCommit,
			MelnevoCommitLinkProvider linkProvider) {
		CommentProviderFactoryParameters parameters = new CommentProviderFactoryParameters(commentedCommit,
				reviewCommentTriggerParameters.trackedFindingsByIdIndex, reviewCommentTriggerParameters.trackedFindingsIndex, reviewCommentTriggerParameters.methodInfoIndex,
				originalPathView, linkProvider);
		return new ReviewCommentEngine(parameters, findingClusterStrategy);
	}
}

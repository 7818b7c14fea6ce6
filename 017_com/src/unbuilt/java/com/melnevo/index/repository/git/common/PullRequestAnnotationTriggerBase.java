/*
 * For a revision that has merge request info, this finds the latest analyzed commits of the source
 * and target branches and computes the finding delta between them via their merge base. It drops
 * blacklisted findings from that delta, then hands the results to subclasses to publish a commit
 * status and inline review comments. openIndexes must run before performVoting or
 * isRelevantLogEntry, because both read mergeRequestIndex, which is only assigned there. Static
 * helpers build a Markdown findings badge, splice badges between markers in a pull request
 * description, and prefix inline comments with emoji markers that isMelnevoComment later
 * recognizes.
 */
package com.melnevo.index.repository.git.common;

import com.melnevo.index.merge_request.MergeRequestIndex;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.commons.links.MelnevoProjectLinkProvider;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.comments.FindingClustersByPathIndex;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.comments.ReviewCommentEngine;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.MergeBaseResolver;
import com.melnevo.index.merge_request.MergeRequestFindingChurnCalculator;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import com.melnevo.index.findings.calculation.FindingDelta;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Comments on findings found within pull requests via Markdown inside the code review tool. This also publishes
 * statuses on commits under review.
 */
public abstract class PullRequestAnnotationTriggerBase extends CommitVotingTriggerBase {
	/** Marks if a melnevo comment is about a warning/yellow finding */
	protected static final String YELLOW_FINDING_EMOJI = ":warning: ";

	/**
	 * Prefix for every inline comment whose assessment is not YELLOW; together with the yellow
	 * prefix it is the marker that isMelnevoComment looks for.
	 */
	protected static final String RED_FINDING_EMOJI = ":no_entry: ";

	/**
	 * Null until openIndexes runs; read by performVoting and isRelevantLogEntry.
	 */
	private MergeRequestIndex mergeRequestIndex;

	private CommitDescriptorIndex commitDescriptorIndex;

	@Override
	protected void openIndexes(CommitDescriptor schedulingCommit) throws StorageException {
		// The base indexes are opened first, then the two project indexes this class reads.
		super.openIndexes(schedulingCommit);

		mergeRequestIndex = openIndexInProject(MergeRequestIndex.class);
		commitDescriptorIndex = openIndexInProject(CommitDescriptorIndex.class);
	}

	@Override
	protected void performVoting(CommitDescriptor schedulingCommit, CommitDescriptor analysisCommit,
								 RepositoryLogEntry repositoryLogEntry, ConnectorConfiguration connector,
								 MelnevoCommitLinkProvider linkProvider) throws StorageException {
		// get() throws NoSuchElementException if no merge request is recorded for this revision;
		// isRelevantLogEntry tests exactly this condition.
		MergeRequestIndex.MergeRequestInfo mergeRequestInfo =
				mergeRequestIndex.getMergeRequestInfo(repositoryLogEntry.getRevision()).get();

		// Both sides use the latest analyzed commit of their branch, not analysisCommit itself, so
		// the delta reflects the newest state of each branch.
		Optional<ParentedCommitDescriptor> targetCommit =
				commitDescriptorIndex.getLatestCommitForBranch(mergeRequestInfo.getTargetBranch());
		Optional<ParentedCommitDescriptor> sourceCommit =
				commitDescriptorIndex.getLatestCommitForBranch(analysisCommit.getBranchName());

		// If either branch has no analyzed commit, nothing is voted or commented and only the
		// missing side or sides are logged.
		if (targetCommit.isPresent() && sourceCommit.isPresent()) {
			try {
				// Each of the three lists is filtered against the blacklist separately, so the
				// counts passed to the vote are post-blacklist sizes.
				FindingDelta findingDelta = determineFindingDelta(sourceCommit.get(), targetCommit.get());
				List<TrackedFinding> addedFindings =
						applyBlacklisting(sourceCommit.get(), findingDelta.getAddedFindings());
				List<TrackedFinding> inChangedCodeFindings =
						applyBlacklisting(sourceCommit.get(), findingDelta.getFindingsInChangedCode());
				List<TrackedFinding> removedFindings =
						applyBlacklisting(sourceCommit.get(), findingDelta.getRemovedFindings());

				// This list may drop yellow findings, while the added count passed next still uses
				// the full addedFindings size; for example, [RED, YELLOW, RED] gives 2 findings
				// for voting but an added count of 3.
				List<TrackedFinding> addedFindingsForVoting = getAddedFindingsForVoting(connector, addedFindings);

				addVoteToPullRequest(addedFindingsForVoting, addedFindings.size(), inChangedCodeFindings.size(),
						removedFindings.size(), sourceCommit.get(), targetCommit.get(), mergeRequestInfo,
						repositoryLogEntry, connector, linkProvider);

				// Runs only if the vote did not throw, because both calls share one try block. It
				// receives all non-blacklisted added findings and applies its own yellow filter.
				annotatePullRequestWithComments(connector, addedFindings, mergeRequestInfo, sourceCommit.get(),
						linkProvider);
			} catch (ServiceException | ServiceCallException | IOException e) {
				getLogger().error("Error voting for commit " + analysisCommit + " via connector " +
						connector.getIdentifier() + ": " + e.getMessage(), e);
			}
		} else {
			logNonExistentCommit(targetCommit.orElse(null), mergeRequestInfo.getTargetBranch(), "target");
			logNonExistentCommit(sourceCommit.orElse(null), analysisCommit.getBranchName(), "source");
		}
	}

	/**
	 * Logs only when the given commit is absent. It is called once per side, so two lines are
	 * logged when both branches are unanalyzed.
	 */
	private void logNonExistentCommit(ParentedCommitDescriptor targetCommit, String branchName, String branchType) {
		if (targetCommit == null) {
			getLogger().info("Didn't vote because " + branchType + " branch " + branchName + " is not analyzed!");
		}
	}

	private FindingDelta determineFindingDelta(CommitDescriptor sourceCommit, CommitDescriptor targetCommit)
			throws StorageException, ServiceException {
		String projectName = jobDescriptor.getProjectName();
		SchemaAwareStorageSystem projectStorageSystem =
				storageLayer.openProjectStorageSystem(jobDescriptor.getProjectName());
		FindingsCalculationInfo calculationInfo =
				new FindingsCalculationInfo(projectName, projectStorageSystem, storageLayer);
		CommitDescriptorIndex commitIndex =
				projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		// The merge base defines which findings count as added or removed relative to the target.
		Optional<MergeBaseInfo> resolvedMergeParentInfo =
				MergeBaseResolver.computeMergeBaseInfo(sourceCommit, targetCommit, commitIndex);
		// BadRequestException is a ServiceException, so performVoting catches it and logs it
		// instead of failing.
		if (resolvedMergeParentInfo.isEmpty()) {
			throw new BadRequestException(
					"Could not find a common ancestor commit for " + sourceCommit + " and " + targetCommit + ". " +
							"Maybe the analyzed history is too short?");
		}
		// Default filter settings are used, so no connector-specific finding filters apply to the
		// delta.
		return MergeRequestFindingChurnCalculator.getFindingDeltaForMerge(sourceCommit, targetCommit,
				new BasicFindingsFilterSettings(), calculationInfo, resolvedMergeParentInfo.get());
	}

	private List<TrackedFinding> applyBlacklisting(CommitDescriptor analysisCommit,
												   List<TrackedFinding> findings) throws StorageException {
		// The blacklist is read at the head of the source branch rather than at the commit
		// timestamp, so the current blacklist state applies.
		FindingBlacklistIndex blacklistIndex = openIndexInProject(FindingBlacklistIndex.class,
				HistoryAccessOption.readHead(analysisCommit.getBranchName()));

		// Entries may be null for findings without a blacklist record; those are skipped before
		// the ids are collected.
		List<FindingBlacklistInfo> blacklistInfos =
				blacklistIndex.getValues(CollectionUtils.map(findings, TrackedFinding::getId));
		Set<String> blacklistedIds = new HashSet<>(
				CollectionUtils.filterAndMap(blacklistInfos, Objects::nonNull, FindingBlacklistInfo::getFindingId));

		// Order is kept: for findings A, B, C where only B is blacklisted, the result is A, C. An
		// empty input yields an empty list.
		return CollectionUtils.filter(findings, finding -> !blacklistedIds.contains(finding.getId()));
	}

	private static List<TrackedFinding> getAddedFindingsForVoting(ConnectorConfiguration connector,
																  List<TrackedFinding> addedFindings) {
		// With the ignore-yellow option on, only RED findings remain; otherwise the input list is
		// returned unchanged.
		return isIgnoreYellowFindingsForVotesEnabled(connector) ? CollectionUtils.filter(addedFindings,
				finding -> finding.getAssessment() ==
						ETrafficLightColor.RED) : addedFindings;
	}

	private void addVoteToPullRequest(List<TrackedFinding> addedFindingsForVoting, int addedFindings,
									  int inChangedCodeFindings, int removedFindings,
									  CommitDescriptor sourceCommit, CommitDescriptor targetCommit,
									  MergeRequestIndex.MergeRequestInfo mergeRequestInfo,
									  RepositoryLogEntry repositoryLogEntry, ConnectorConfiguration connector,
									  MelnevoCommitLinkProvider linkProvider)
			throws ServiceCallException, StorageException, IOException {
		// Subclasses may override shouldVoteOnPullRequest to add conditions; by default only the
		// connector's voting option decides.
		if (!shouldVoteOnPullRequest(connector)) {
			return;
		}
		createCommitStatus(addedFindingsForVoting, addedFindings, inChangedCodeFindings, removedFindings,
				sourceCommit, targetCommit, mergeRequestInfo, repositoryLogEntry, connector, linkProvider);
	}

	protected boolean shouldVoteOnPullRequest(ConnectorConfiguration connector) {
		return isVotingEnabled(connector);
	}


	protected void annotatePullRequestWithComments(ConnectorConfiguration connector,
												   List<TrackedFinding> addedFindings,
												   MergeRequestIndex.MergeRequestInfo mergeRequestInfo,
												   CommitDescriptor analysisCommit,
												   MelnevoCommitLinkProvider linkProvider)
			throws StorageException, ServiceCallException {
		// Line comments are skipped entirely unless the connector enables detailed line comments.
		if (!isDetailedLineCommentsEnabled(connector)) {
			return;
		}

		// This yellow filter uses a separate option from the voting filter, so comments and votes
		// can treat yellow findings differently.
		if (isIgnoreYellowFindingsForCommentsEnabled(connector)) {
			addedFindings =
					CollectionUtils.filter(addedFindings, finding -> finding.getAssessment() == ETrafficLightColor.RED);
		}

		// Both indexes are read at the analyzed commit's timestamp, so clusters and tracked
		// findings match the state the delta was computed on.
		HistoryAccessOption historyAccessOption =
				HistoryAccessOption.readTimestamp(analysisCommit.getBranchName(), analysisCommit.getTimestamp());
		TrackedFindingsByIdIndex trackedFindingsByIdIndex =
				openIndexInProject(TrackedFindingsByIdIndex.class, historyAccessOption);
		FindingClustersByPathIndex findingClustersByPathIndex =
				openIndexInProject(FindingClustersByPathIndex.class, historyAccessOption);
		List<IReviewComment> reviewComments =
				ReviewCommentEngine.create(analysisCommit, trackedFindingsByIdIndex, findingClustersByPathIndex,
						linkProvider).getReviewComments(addedFindings);

		addInlineComments(connector, reviewComments, mergeRequestInfo, analysisCommit);
	}

	protected abstract void addInlineComments(ConnectorConfiguration connector, List<IReviewComment> reviewComments,
											  MergeRequestIndex.MergeRequestInfo mergeRequestInfo,
											  CommitDescriptor analysisCommit) throws StorageException, ServiceCallException;

	/** Returns the connector of this trigger's repository type with the given repository identifier */
	@Override
	protected ConnectorConfiguration getConnector(String repositoryIdentifier) throws StorageException {
		// Picks the connector of this trigger's type whose identifier matches. get() throws
		// NoSuchElementException when none matches, and findAny() returns an arbitrary one if
		// several match.
		return metaIndex.getValue(ProjectConfiguration.class)
				.getConnectorsByName(getRepositoryConnector().getReadableName()).stream()
				.filter(connector -> connector.getIdentifier().equals(repositoryIdentifier))
				.findAny()
				.get();
	}

	@Override
	protected void logMissingConnector(CommitDescriptor commit) {
		// Intentionally does not log.
	}

	@Override
	protected boolean isRelevantLogEntry(RepositoryLogEntry repositoryLogEntry) throws StorageException {
		// Only revisions recorded in the merge request index are treated as relevant.
		return mergeRequestIndex.getMergeRequestInfo(repositoryLogEntry.getRevision()).isPresent();
	}

	protected abstract ERepositoryConnector getRepositoryConnector();

	protected abstract void createCommitStatus(List<TrackedFinding> addedFindingsForVoting, int addedFindings,
											   int inChangedCodeFindings, int removedFindings,
											   CommitDescriptor sourceCommit, CommitDescriptor targetCommit,
											   MergeRequestIndex.MergeRequestInfo mergeRequestInfo,
											   RepositoryLogEntry repositoryLogEntry,
											   ConnectorConfiguration connector, MelnevoCommitLinkProvider linkProvider)
			throws StorageException, ServiceCallException, IOException;

	/** Returns the configured repository name of the given connector */
	public static String getRepositoryName(ConnectorConfiguration connectorConfiguration) {
		// Reads the connector option stored under this exact key; the result is whatever
		// getOptionValue returns for it.
		return connectorConfiguration.getOptionValue("Repository name");
	}

	/**
	 * Updates the description of the pull request or merge request with the given melnevo badges between the start
	 * and end markers. If there is already a section between the start and end markers, that section will be replaced.
	 * <p>
	 * The update action is only executed if the description changed.
	 */
	protected static void updateDescription(String oldDescription, String melnevoBadges, String startMarker,
											String endMarker, boolean badgeAtTopPosition,
											CollectionUtils.ConsumerWithException<String, ServiceCallException>
													updateDescription) throws ServiceCallException {
		// A null description is treated as empty, so the badge block simply becomes the whole
		// description.
		if (oldDescription == null) {
			oldDescription = "";
		}

		// The greedy .* with DOTALL removes everything from the first start marker to the last end
		// marker, plus trailing whitespace. For example, "intro\nS old E\n\nmore" becomes
		// "intro\nmore", and text between two separate badge sections is removed as well. Markers
		// are trimmed and quoted so they match literally.
		String oldDescriptionWithRemovedBadge = Pattern.compile(
						Pattern.quote(startMarker.trim()) + ".*" + Pattern.quote(endMarker.trim()) + "\\s*",
						Pattern.DOTALL)
				.matcher(oldDescription)
				.replaceAll("");

		// The new block places a blank line between each marker and the badges, and the remaining
		// text is trimmed before the block is joined to it.
		String newDescription = getPullRequestDescriptionWithBadge(oldDescriptionWithRemovedBadge.trim(),
				startMarker + "\n\n" + melnevoBadges + "\n\n" + endMarker, badgeAtTopPosition);

		// Comparing trimmed strings means that re-running with the same badges in the same
		// position makes no update call; whitespace-only differences at the ends never trigger
		// one.
		if (!newDescription.trim().equals(oldDescription.trim())) {
			updateDescription.accept(newDescription);
		}
	}

	private static String getPullRequestDescriptionWithBadge(String pullRequestDescription,
															 String melnevoBadgesWithMarkers,
															 boolean badgeAtTopPosition) {
		// A blank line always separates the badge block from the text, even when the remaining
		// description is empty.
		if (badgeAtTopPosition) {
			return melnevoBadgesWithMarkers + "\n\n" + pullRequestDescription;
		} else {
			return pullRequestDescription + "\n\n" + melnevoBadgesWithMarkers;
		}
	}

	protected static String buildPullRequestFindingsBadgeAsMarkdown(MelnevoProjectLinkProvider linkProvider,
																	int addedFindings, int inChangedCodeFindings,
																	int removedFindings, CommitDescriptor analysisCommit,
																	CommitDescriptor targetCommit) {
		// Produces a linked image: [Melnevo findings: ![alt](badgeUrl)](deltaLink). Clicking the
		// badge opens the delta view between the analysis commit and the target commit.
		return "[Melnevo findings: ![" + getAltText(addedFindings, inChangedCodeFindings, removedFindings) + "](" +
				linkProvider.createStaticFindingsBadgeUrl(addedFindings, inChangedCodeFindings, removedFindings) + ")](" +
				linkProvider.createDeltaPerspectiveLink(analysisCommit, targetCommit, true) + ")";
	}

	private static String getAltText(int addedFindings, int inChangedCodeFindings, int removedFindings) {
		// For example, counts 3, 1 and 2 give "3 added, 1 in changed code, 2 removed".
		return String.format("%d added, %d in changed code, %d removed", addedFindings, inChangedCodeFindings,
				removedFindings);
	}

	/**
	 * Creates the markdown content of the given review comments, each prefixed with a Melnevo marker which allows
	 * to identify the note as having been generated by Melnevo.
	 */
	public static String createInlineCommentMarkdownContent(List<IReviewComment> reviewComments) {
		StringBuilder builder = new StringBuilder();
		// An empty list yields an empty string.
		for (IReviewComment reviewComment : reviewComments) {
			// Every assessment other than YELLOW gets the red marker, so each comment starts with
			// one of the two prefixes that isMelnevoComment detects.
			if (reviewComment.getAssessment() == ETrafficLightColor.YELLOW) {
				builder.append(YELLOW_FINDING_EMOJI);
			} else {
				builder.append(RED_FINDING_EMOJI);
			}
			// Two trailing spaces before the newline form a Markdown hard line break, so each
			// finding renders on its own line.
			builder.append(reviewComment.getMarkdownText()).append("  \n");
		}
		return builder.toString();
	}

	/**
	 * Determines if the given comment is a melnevo comment by detecting the melnevo marker.
	 */
	public static boolean isMelnevoComment(String commentText) {
		// Detection relies only on these prefixes. Changing either emoji constant stops older
		// comments from being recognized as Melnevo comments.
		return StringUtils.startsWithOneOf(commentText, RED_FINDING_EMOJI, YELLOW_FINDING_EMOJI);
	}
}

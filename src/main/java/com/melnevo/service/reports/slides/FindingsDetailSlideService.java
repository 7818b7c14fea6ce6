/*
 * Serves a report's finding detail slide: a GET returns a slide with default values, and a POST
 * renders it for the project branch named in the request. Rendering resolves the branch head
 * commit, reads the tracked finding at that point in history, and loads the finding's formatted
 * code and the log entry of its birth commit. It then builds at most one diff: either against a
 * sibling finding read at the same point, or from the parent of the finding's birth or death
 * commit to that commit. Each diff side carries its content and a user-resolved log entry, and
 * slide comments are computed through the base class.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.DiffInfo;
import com.melnevo.index.quality_report.slides.FindingDetailSlide;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.quality_report.slides.SelfContainedFinding;
import com.melnevo.index.quality_report.slides.SlideCommentRenderData;
import com.melnevo.index.quality_report.slides.WrappedLogEntry;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.core.IStorageInfo;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.EExtendedResourceType;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import com.melnevo.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.repository.RepositoryLastChangeServiceUtils;
import org.solmerio.engine.service.resource.TokenElementServiceUtils;
import com.melnevo.service.user.UserResolvedRepositoryLogEntry;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserResolveUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.diff.DiffDescription;
import org.solmerio.lib.commons.diff.LineBasedDiffer;
import org.solmerio.lib.commons.diff.RegionDiffer;

/**
 * Provides the findings detail slide.
 */
@Path("api/reports/{reportId}/slides/")
public class FindingsDetailSlideService extends SlideServiceBase {

	/**
	 * Create a finding detail slide with default values.
	 */
	@GET
	@Path("finding-detail-slide")
	@RequiresNoPermission
	@Operation(summary = "Returns a metric bar chart slide", tags = { "Slides", "Reporting" })
	public FindingDetailSlide getFindingDetailSlide() {
		// Builds the slide from its no-argument constructor; no project or report data is read.
		return new FindingDetailSlide();
	}

	/**
	 * Renders the finding detail slide.
	 */
	@POST
	@Path("finding-detail-slide")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "reportId", permissions = EBasicPermission.EDIT)
	@Operation(summary = "Returns a FindingDetailSlideResult based on the parameters of the request", tags = { "Slides", "Reporting" })
	public FindingDetailSlide.FindingDetailSlideResult createFindingDetailResult(
			SlideRenderRequestContent<FindingDetailSlide.FindingDetailSlideParameters> requestContent)
			throws StorageException {
		// Only callers with edit permission on the report named by the reportId path parameter
		// reach this, and any StorageException from loading passes straight through.
		return loadRenderData(requestContent);
	}

	/**
	 * Loads the rendering data .
	 */
	private FindingDetailSlide.FindingDetailSlideResult loadRenderData(
			SlideRenderRequestContent<FindingDetailSlide.FindingDetailSlideParameters> request) throws StorageException {

		// The project branch path picks both the project storage and the branch whose head the
		// slide shows.
		ProjectBranchPath projectBranchPath = request.getParameters().getProjectBranchPath();
		IStorageInfo projectStorageInfo = resolveProjectAndReturnLocalStorageInfo(projectBranchPath);

		// Pairs the branch with the current time, so resolving it through the commit index yields
		// the latest commit on that branch.
		UnresolvedCommitDescriptor unresolvedCommit = ReportUtils.buildCommit(projectBranchPath.getBranch(),
				DateTimeUtils.millisNow());

		// The commit index is opened with a null access option rather than at a point in history,
		// and it is reused later to find parent commits.
		CommitDescriptorIndex commitDescriptorIndex = projectStorageInfo.getProjectStorageSystem()
				.openProjectIndex(
						CommitDescriptorIndex.class,
						null);
		CommitDescriptor commitOnBranchAtHead = UnresolvedCommitDescriptorUtils.resolve(unresolvedCommit,
				() -> commitDescriptorIndex);

		// The finding index and, below, the code loads go through this option, which fixes the
		// view at the head commit's timestamp.
		HistoryAccessOption accessAtBranchHead = HistoryAccessOption
				.readTimestamp(commitOnBranchAtHead.getBranchName(), commitOnBranchAtHead.getTimestamp());

		TrackedFindingsByIdIndex findingsIndex = projectStorageInfo.getProjectStorageSystem()
				.openProjectIndex(TrackedFindingsByIdIndex.class, accessAtBranchHead);
		// Returns null for an id that is not in the index at that timestamp; that case is handled
		// right below.
		TrackedFinding trackedFinding = findingsIndex.getFinding(request.getParameters().getFindingId());

		// Comments are computed before the null check so that both result forms carry them.
		List<SlideCommentRenderData> comments = calculateCommentRenderData(request.getParameters().getComments(),
				projectBranchPath, request.getReportProfile(), projectStorageInfo);
		// An unknown finding id still yields a result with an empty code range, carrying only the
		// head commit and the comments, so the slide renders without failing.
		if (trackedFinding == null) {
			return new FindingDetailSlide.FindingDetailSlideResult(null, null,
					commitOnBranchAtHead, null,
					new FindingDetailSlide.CodeRange("", ""),
					null, comments);
		}

		// as we always display the HEAD commit, we need to go to the parent if it's already dead
		if (!trackedFinding.isAlive()) {
			// For example, a finding whose death commit is C has its code read at C's parent
			// instead of at the head.
			CommitDescriptor previousCommit = UnresolvedCommitDescriptorUtils
					.resolveParent(trackedFinding.getDeathCommit(),
							commitDescriptorIndex);
			accessAtBranchHead = HistoryAccessOption
					.readTimestamp(previousCommit.getBranchName(), previousCommit.getTimestamp());
		}

		// May be null when no token element exists at the finding's path at that point;
		// SelfContainedFinding.from then receives null.
		FormattedTokenElementInfo formattedContent = loadCodeForUniformPath(
				trackedFinding.getLocation().getUniformPath(),
				projectStorageInfo, accessAtBranchHead);

		// This log entry belongs to the finding's birth commit, not to the head commit shown on
		// the slide.
		UserResolvedRepositoryLogEntry logEntry = loadIntroductionCommitLogEntry(projectStorageInfo,
				trackedFinding);
		SelfContainedFinding selfContainedFinding = SelfContainedFinding.from(trackedFinding, formattedContent);

		DiffInfo diffInfo = null;
		// A non-empty sibling id selects the clone comparison and takes precedence over the
		// introduction or removal diff.
		String siblingId = request.getParameters().getSiblingId();
		if (siblingId != null && !siblingId.isEmpty()) {
			// The sibling is looked up in the same head-timestamp index as the finding; a null
			// result leaves its content null, so no diff is shown.
			TrackedFinding trackedSiblingFinding = findingsIndex.getFinding(request.getParameters().getSiblingId());
			// The sibling's code is read with the same access option as the finding's, which for a
			// dead finding is the parent of its death commit.
			FormattedTokenElementInfo siblingFormattedContent = trackedSiblingFinding == null ? null
					: loadCodeForUniformPath(trackedSiblingFinding.getLocation().getUniformPath(),
							projectStorageInfo, accessAtBranchHead);

			// Both diff sides are labelled with one commit built from the access option's branch
			// and timestamp.
			diffInfo = loadCloneComparisonDiffInfo(trackedFinding, formattedContent, trackedSiblingFinding,
					siblingFormattedContent,
					new CommitDescriptor(accessAtBranchHead.getBranchName(), accessAtBranchHead.getTimestamp()),
					projectStorageInfo);
		} else if (request.getParameters().showIntroOrRemovalDiff()) {
			// Runs only when there is no sibling id and the parameters ask for it; otherwise
			// diffInfo stays null.
			diffInfo = loadFindingIntroductionOrRemovalDiffInfo(trackedFinding, projectStorageInfo
					, commitDescriptorIndex);
		}

		// Unlike the unknown-finding case, the code range here comes from the request parameters,
		// and the sibling id is echoed back even when it is null.
		return new FindingDetailSlide.FindingDetailSlideResult(selfContainedFinding,
				logEntry == null ? null : new WrappedLogEntry(logEntry, logEntry.getResolvedAuthor()),
				commitOnBranchAtHead, siblingId, request.getParameters().getCodeRange(), diffInfo, comments);
	}

	/**
	 * Diffs two clone regions taken at the same commit, and gives null if either side has no
	 * loaded code.
	 */
	private DiffInfo loadCloneComparisonDiffInfo(TrackedFinding trackedFinding,
			FormattedTokenElementInfo cloneFormattedContent, TrackedFinding trackedSiblingFinding,
			FormattedTokenElementInfo siblingFormattedContent, CommitDescriptor commit,
			IStorageInfo projectStorageInfo) throws StorageException {
		if(cloneFormattedContent == null || siblingFormattedContent == null) {
			return null;
		}

		// Both findings' line spans go to the RegionDiffer as one string, built below.
		String regionDescription = getRegionDescriptionForFinding(trackedFinding, trackedSiblingFinding);
		DiffDescription diffs = new RegionDiffer(regionDescription)
				.performDiff(cloneFormattedContent.getText(), siblingFormattedContent.getText());

		// The same commit is passed for both sides, so both log entries are looked up at one point
		// in history.
		return computeDiffInfo(diffs,
				trackedFinding.getLocation().getUniformPath(), trackedSiblingFinding.getLocation().getUniformPath(),
				commit, commit,
				cloneFormattedContent, siblingFormattedContent, projectStorageInfo);
	}

	private static String getRegionDescriptionForFinding(TrackedFinding trackedFinding,
			TrackedFinding siblingFinding) {
		int leftStart = ((TextRegionLocation) trackedFinding.getLocation()).getRawStartLine();
		int leftEnd = ((TextRegionLocation) trackedFinding.getLocation()).getRawEndLine();
		int rightStart = ((TextRegionLocation) siblingFinding.getLocation()).getRawStartLine();
		int rightEnd = ((TextRegionLocation) siblingFinding.getLocation()).getRawEndLine();
		return leftStart + "-" + leftEnd + ":" + rightStart + "-" + rightEnd;
	}

	/**
	 * A null death commit selects the diff at the birth commit; any other death commit selects the
	 * diff at the removal.
	 */
	private @Nullable DiffInfo loadFindingIntroductionOrRemovalDiffInfo(TrackedFinding finding,
			IStorageInfo projectStorageInfo, CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		if (finding.getDeathCommit() == null) {
			return createIntroductionDiffInfo(finding, projectStorageInfo, commitDescriptorIndex);
		} else {
			return createRemovalDiffInfo(finding, projectStorageInfo, commitDescriptorIndex);
		}
	}

	/**
	 * Create a {@link DiffInfo} for the removal of the given {@code finding}
	 */
	private @Nullable DiffInfo createRemovalDiffInfo(TrackedFinding finding, IStorageInfo projectStorageInfo,
			CommitDescriptorIndex commitDescriptorIndex) throws StorageException {

		CommitDescriptor commitAtFindingRemoval = finding.getDeathCommit(); // == toCommit

		// The diff runs from the parent of the death commit to the death commit itself.
		return createDiffFromParentCommitTo(commitAtFindingRemoval, finding.getLocation().getUniformPath(),
				projectStorageInfo
				,
				commitDescriptorIndex);
	}

	/**
	 * Create a {@link DiffInfo} for the introduction of the given {@code finding}.
	 */
	private @Nullable DiffInfo createIntroductionDiffInfo(TrackedFinding finding, IStorageInfo projectStorageInfo,
			CommitDescriptorIndex commitDescriptorIndex) throws StorageException {

		CommitDescriptor findingBirthCommit = finding.getBirthCommit(); // == toCommit
		// The diff runs from the parent of the birth commit to the birth commit itself.
		return createDiffFromParentCommitTo(findingBirthCommit, finding.getLocation().getUniformPath(),
				projectStorageInfo
				,
				commitDescriptorIndex);
	}

	/**
	 * Builds a line diff of one file between the parent of toCommit and toCommit. A missing
	 * parent, a missing history entry at the parent, or missing code on either side gives null
	 * instead of a diff.
	 */
	private @Nullable DiffInfo createDiffFromParentCommitTo(CommitDescriptor toCommit,
			String uniformPath, IStorageInfo projectStorageInfo, CommitDescriptorIndex commitDescriptorIndex) throws StorageException {

		CommitDescriptor previousCommit = UnresolvedCommitDescriptorUtils.resolveParent(toCommit,
				commitDescriptorIndex);

		// A null parent leaves nothing to compare against.
		if (previousCommit == null) {
			return null;
		}

		ElementHistoryEntry historyElementAtToCommit = getElementHistoryEntry(projectStorageInfo, toCommit,
				uniformPath);

		// When the history entry at toCommit records an origin path, the left side is read from
		// that path, so a file whose path changed is compared with its earlier path.
		String uniformPathAtPreviousCommit = uniformPath;
		if (historyElementAtToCommit != null && historyElementAtToCommit.getOriginPath() != null) {
			uniformPathAtPreviousCommit = historyElementAtToCommit.getOriginPath();
		}

		ElementHistoryEntry historyElementAtPreviousCommit = getElementHistoryEntry(projectStorageInfo,
				previousCommit, uniformPathAtPreviousCommit);
		// With no history entry for the path at the parent commit, no diff is built.
		if (historyElementAtPreviousCommit == null) {
			return null;
		}
		// use the commit descriptor of the history element for loading the code and the log entry
		previousCommit = historyElementAtPreviousCommit.getCommit();

		FormattedTokenElementInfo codeAtPreviousCommit = loadCodeForUniformPath(uniformPathAtPreviousCommit,
				projectStorageInfo,
				HistoryAccessOption.readTimestamp(previousCommit.getBranchName(), previousCommit.getTimestamp()));
		// The right side always uses the given path at toCommit itself.
		FormattedTokenElementInfo codeAtToCommit = loadCodeForUniformPath(uniformPath, projectStorageInfo,
				HistoryAccessOption.readTimestamp(toCommit.getBranchName(), toCommit.getTimestamp()));

		if(codeAtPreviousCommit == null || codeAtToCommit == null) {
			return null;
		}

		// Compares the two full file texts line by line, unlike the clone diff, which goes through
		// RegionDiffer.
		DiffDescription diffs = new LineBasedDiffer(false)
				.performDiff(codeAtPreviousCommit.getText(), codeAtToCommit.getText());

		return computeDiffInfo(diffs, uniformPathAtPreviousCommit, uniformPath, previousCommit, toCommit,
				codeAtPreviousCommit, codeAtToCommit, projectStorageInfo);
	}

	/**
	 * Wraps one diff with both sides' content and, for each side, the log entry of the last change
	 * to its path at its commit. A side with no recorded change gets a null log entry.
	 */
	private DiffInfo computeDiffInfo(DiffDescription diffs,
			String leftUniformPath, String rightUniformPath,
			CommitDescriptor leftCommit, CommitDescriptor rightCommit,
			FormattedTokenElementInfo leftContent, FormattedTokenElementInfo rightContent,
			IStorageInfo projectStorageInfo) throws StorageException {
		// One alias lookup and one log index serve both sides.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());

		RepositoryLogIndex repositoryLogIndex = projectStorageInfo.getProjectStorageSystem()
				.openProjectIndex(
						RepositoryLogIndex.class,
						null);
		WrappedLogEntry logEntryOfDiffCommitLeft = getLogEntryAtCommit(leftUniformPath, leftCommit, userAliasLookup,
				repositoryLogIndex,
				projectStorageInfo.getProjectStorageSystem());
		WrappedLogEntry logEntryOfDiffCommitRight = getLogEntryAtCommit(rightUniformPath, rightCommit, userAliasLookup,
				repositoryLogIndex,
				projectStorageInfo.getProjectStorageSystem());
		return new DiffInfo(
				new SelfContainedFinding.FindingContent(leftContent),
				new SelfContainedFinding.FindingContent(rightContent),
				Collections.singletonList(diffs), logEntryOfDiffCommitLeft,
				logEntryOfDiffCommitRight);
	}

	/**
	 * Finds the last change to the path at the commit, then resolves that change's users through
	 * the alias lookup.
	 */
	private static @Nullable WrappedLogEntry getLogEntryAtCommit(
			String uniformPath,
			CommitDescriptor commit, UserAliasLookup userAliasLookup, RepositoryLogIndex repositoryLogIndex,
			ProjectStorageSystem projectStorageInfo)
			throws StorageException {

		// A path with no recorded change yields no log entry.
		RepositoryLogEntryAggregate logEntry = RepositoryLastChangeServiceUtils
				.findLastChangeForElementExcludingExternalUploads(uniformPath, commit,
						repositoryLogIndex, projectStorageInfo, LogManager.getLogger())
				.orElse(null);
		if (logEntry == null) {
			return null;
		}
		// User resolution works on lists, so the entry and its commit go in as single-element
		// lists and the one result is taken at index 0.
		UserResolvedRepositoryLogEntry resolvedEntry = UserResolveUtils.resolveRepositoryLogEntryUsers(
				Collections.singletonList(logEntry.toAggregateLogEntryWithPrimaryConnector()),
				Collections.singletonList(projectStorageInfo.openProjectIndex(CommitDescriptorIndex.class, null)
						.getCommit(logEntry.getCommit())),
				userAliasLookup).get(0);
		return new WrappedLogEntry(resolvedEntry, resolvedEntry.getResolvedAuthor());
	}

	/**
	 * Reads a path's history entry as of the commit's branch and timestamp, or null when the index
	 * holds no value for that path.
	 */
	private static @Nullable ElementHistoryEntry getElementHistoryEntry(IStorageInfo projectStorageInfo,
			CommitDescriptor commit, String uniformPath) throws StorageException {
		HistoryAccessOption commitTimestampHistoryAccessOption = HistoryAccessOption.readTimestamp(commit
				.getBranchName(), commit.getTimestamp());
		ElementHistoryIndex historyIndex = projectStorageInfo.getProjectStorageSystem()
				.openProjectIndex(
						ElementHistoryIndex.class,
						commitTimestampHistoryAccessOption);

		return historyIndex
				.getValue(uniformPath);
	}

	/**
	 * Loads a path's formatted code from the token element index at the given point in history, or
	 * null when there is no token element there; callers turn that null into a missing diff side.
	 */
	private static FormattedTokenElementInfo loadCodeForUniformPath(String uniformPath,
			IStorageInfo projectStorageInfo,
			HistoryAccessOption historyAccessOption)
			throws StorageException {
		TokenElementIndex index = projectStorageInfo.getProjectStorageSystem()
				.openProjectIndex(
				TokenElementIndex.class, "content", historyAccessOption);
		TokenElementInfo content = index.getTokenElement(uniformPath);
		if (content == null) {
			return null;
		}

		ExtendedResourceTypeIndex extendedResourceTypeIndex = projectStorageInfo.getProjectStorageSystem()
				.openProjectIndex(
				ExtendedResourceTypeIndex.class, historyAccessOption);
		// The path's resource types are read at the same point in history and passed on to the
		// formatter.
		EnumSet<EExtendedResourceType> extendedResourceTypes = extendedResourceTypeIndex
				.getResourceTypes(uniformPath);
		return TokenElementServiceUtils.createFormattedElementInfo(content, historyAccessOption,
				projectStorageInfo.getProjectStorageSystem(), extendedResourceTypes);
	}

	/**
	 * Returns null when the finding is null or when the log index has no entry for the finding's
	 * birth commit.
	 */
	private UserResolvedRepositoryLogEntry loadIntroductionCommitLogEntry(IStorageInfo projectStorageInfo,
			TrackedFinding finding) throws StorageException {
		if (finding == null) {
			return null;
		}
		RepositoryLogIndex repoLogIndex = projectStorageInfo.getProjectStorageSystem()
				.openProjectIndex(RepositoryLogIndex.class, null);

		// A missing entry maps to null, which userResolveEntry hands straight back.
		return userResolveEntry(Optional.ofNullable(repoLogIndex.getEntry(finding.getBirthCommit()))
				.map(RepositoryLogEntryAggregate::toAggregateLogEntryWithPrimaryConnector).orElse(null), projectStorageInfo);
	}

	/** Maps the given entry to its user-resolved variants. */
	private UserResolvedRepositoryLogEntry userResolveEntry(RepositoryLogEntry entry, IStorageInfo projectStorageInfo)
			throws StorageException {
		// A null input gives null, so callers need no check of their own.
		if (entry == null) {
			return null;
		}
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		List<UserResolvedRepositoryLogEntry> args = UserResolveUtils
				.resolveRepositoryLogEntryUsers(Collections.singletonList(entry), Collections.singletonList(projectStorageInfo
						.getProjectStorageSystem().openProjectIndex(CommitDescriptorIndex.class, null)
						.getCommit(entry.getCommit())), userAliasLookup);
		// The input list holds one entry, so index 0 is its resolved form.
		return args.get(0);
	}
}

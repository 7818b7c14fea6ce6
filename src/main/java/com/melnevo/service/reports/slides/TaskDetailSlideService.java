/*
 * Builds a task detail slide, which shows a task's findings as code snippets. The POST endpoint
 * renders the user comments and looks up the task by its numeric id. If there is no such task, it
 * returns the user's title with no snippets. Otherwise the title defaults to the task number and
 * subject. Snippets come from the task's manually added code snippets, each read at its own
 * commit. When there are none, snippets are built from the task's findings, each read at the last
 * change of its file before the report end. Both paths cap lines per snippet and per slide, and
 * they stop at the first snippet that would exceed the slide limit.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.quality_report.slides.SelfContainedFinding;
import com.melnevo.index.quality_report.QualityArtifactProfile;
import com.melnevo.index.quality_report.slides.ISlideComment;
import com.melnevo.index.quality_report.slides.SlideCommentRenderData;
import com.melnevo.index.quality_report.slides.TaskDetailSlide;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import eu.galriro.check.framework.scanner.IToken;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.repository.RepositoryLastChangeServiceUtils;
import com.melnevo.index.task.CodeSnippet;
import com.melnevo.index.task.Task;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Report Slide endpoint related to findings of a single Task
 */
@Path("api/reports/{reportId}/slides/")
public class TaskDetailSlideService extends SlideServiceBase {

	/**
	 * Upper bound on the lines counted for one snippet. It is also the most any single snippet
	 * adds to the slide total.
	 */
	private static final int MAX_LINE_COUNT_PER_SNIPPET = 6;
	/**
	 * Upper bound on the summed snippet lines of one slide. With the per-snippet cap of 6, at most
	 * three full-size snippets fit.
	 */
	private static final int MAX_LINE_COUNT_PER_SLIDE = 18;
	/** Maximum number of lines before and after finding that should be shown in code snippet */
	private static final int LINES_COUNT_AROUND_FINDING_SNIPPET = 10;

	/** Returns an empty task detail slide */
	@GET
	@Path("task-detail-slide")
	@RequiresNoPermission
	@Operation(summary = "Returns an empty task detail slide", tags = { "Reporting", "Slides" })
	public TaskDetailSlide getTaskDetailSlide() {
		return new TaskDetailSlide();
	}

	/** Returns rendering data for a Task Detail Slide */
	@POST
	@Path("task-detail-slide")
	@Operation(summary = "Returns rendering data for task detail slide based on request parameters", tags = { "Reporting", "Slides" })
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "reportId", permissions = {
			EBasicPermission.EDIT })
	public TaskDetailSlide.TaskDetailSlideResult createTaskDetailSlideResult(
			@RequestBody SlideRenderRequestContent<TaskDetailSlide.TaskDetailSlideParameters> requestContent)
			throws StorageException {

		ProjectBranchPath projectBranchPath = requestContent.getParameters().getProjectBranchPath();
		String taskId = requestContent.getParameters().getTaskId();
		String userSlideTitle = requestContent.getParameters().getSlideTitle();
		List<ISlideComment> comments = requestContent.getParameters().getComments();

		return getSlideResult(projectBranchPath, taskId, userSlideTitle, comments,
				requestContent.getReportProfile());
	}

	private TaskDetailSlide.TaskDetailSlideResult getSlideResult(
			ProjectBranchPath projectBranchPath, String taskId, String userSlideTitle, List<ISlideComment> comments,
			QualityArtifactProfile reportProfile) throws StorageException {
		// Project storage is resolved before anything else. Comment rendering, the task lookup and
		// snippet loading all read from it.
		IStorageInfo projectStorageInfo = resolveProjectAndReturnLocalStorageInfo(
				projectBranchPath);
		List<SlideCommentRenderData> userComments = calculateCommentRenderData(comments, projectBranchPath,
				reportProfile, projectStorageInfo);
		TaskIndex taskIndex = projectStorageInfo.getProjectStorageSystem().openProjectIndex(TaskIndex.class, null);
		// Task ids are numbers; any other id names no task.
		Task task = null;
		// The pattern allows one to nine digits, so parseInt cannot overflow: 999999999 is below
		// Integer.MAX_VALUE. An id such as "12a", or one with ten digits, names no task.
		if (taskId != null && taskId.matches("\\d{1,9}")) {
			task = taskIndex.getTask(Integer.parseInt(taskId));
		}
		if (task == null) {
			// A missing task still yields a slide: it has the user's title as given, which may be
			// empty, no snippets, and the rendered comments.
			return new TaskDetailSlide.TaskDetailSlideResult(userSlideTitle, Collections.emptyList(), userComments);
		}
		String slideTitle = userSlideTitle;
		if (StringUtils.isEmpty(userSlideTitle)) {
			// For taskId "42" and subject "Fix parser", this gives "Task #42: Fix parser". The id
			// is passed as a String, so MessageFormat applies no number grouping.
			slideTitle = MessageFormat.format("Task #{0}: {1}", taskId, task.getSubject());
		}
		return new TaskDetailSlide.TaskDetailSlideResult(slideTitle,
				getCodeSnippets(projectBranchPath, reportProfile.getEndWithType().getTimestamp(), projectStorageInfo,
						task),
				userComments);
	}

	private static List<TaskDetailSlide.TaskDetailSlideCodeSnippet> getCodeSnippets(
			ProjectBranchPath projectBranchPath, long reportProfileEndTimestamp, IStorageInfo projectStorageInfo, Task task) throws StorageException {
		// The report end commit is resolved on the branch at the profile's end timestamp. The
		// findings index is then opened at exactly that point in history.
		UnresolvedCommitDescriptor unresolvedCommit = ReportUtils.buildCommit(projectBranchPath.getBranch(), reportProfileEndTimestamp);
		CommitDescriptor reportEndCommit = UnresolvedCommitDescriptorUtils.resolve(unresolvedCommit,
				() -> projectStorageInfo.getProjectStorageSystem()
						.openProjectIndex(CommitDescriptorIndex.class, null));
		HistoryAccessOption accessAtReportEnd = HistoryAccessOption
				.readTimestamp(reportEndCommit.getBranchName(), reportEndCommit.getTimestamp());
		TrackedFindingsByIdIndex findingsIndex = projectStorageInfo.getProjectStorageSystem()
				.openProjectIndex(TrackedFindingsByIdIndex.class, accessAtReportEnd);
		List<TaskDetailSlide.TaskDetailSlideCodeSnippet> codeSnippets = getManuallyAddedCodeSnippets(findingsIndex,
				projectStorageInfo, task);
		// Each manual snippet counts at most 6 lines, so the first one always fits within 18. The
		// findings fallback therefore runs only when the task has no manually added snippets.
		if (codeSnippets.isEmpty()) {
			codeSnippets = getCodeSnippetsFromFindings(findingsIndex, reportEndCommit, projectStorageInfo, task);
		}
		return codeSnippets;
	}

	private static List<TaskDetailSlide.TaskDetailSlideCodeSnippet> getManuallyAddedCodeSnippets(
			TrackedFindingsByIdIndex findingsIndex, IStorageInfo projectStorageInfo, Task task)
			throws StorageException {
		List<TaskDetailSlide.TaskDetailSlideCodeSnippet> taskDetailSlideCodeSnippets = new ArrayList<>();
		// Snippets flagged to render from a finding are skipped here, because the findings path
		// rebuilds such snippets itself.
		List<CodeSnippet> codeSnippets = task.getCodeSnippets().stream()
				.filter(codeSnippet -> (!codeSnippet.shouldRenderFromFinding()))
				.collect(Collectors.toList());
		int countOfCodeLines = 0;
		for (CodeSnippet codeSnippet : codeSnippets) {
			CommitDescriptor commitDescriptor = codeSnippet.getCommit();
			// Each manual snippet is read at the commit stored with it, not at the report end
			// commit.
			HistoryAccessOption historyAccessOption = HistoryAccessOption
					.readTimestamp(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp());
			int numberOfCodeSnippetLines = codeSnippet.getLocation().getRawEndLine()
					- codeSnippet.getLocation().getRawStartLine() + 1;
			if (numberOfCodeSnippetLines > MAX_LINE_COUNT_PER_SNIPPET) {
				numberOfCodeSnippetLines = MAX_LINE_COUNT_PER_SNIPPET;
			}
			countOfCodeLines += numberOfCodeSnippetLines;
			// The total includes the current snippet before it is added. For example, after three
			// 6-line snippets the total is 18; a fourth brings it to 24, so the loop stops and no
			// later snippet is considered, however small.
			if (countOfCodeLines > MAX_LINE_COUNT_PER_SLIDE) {
				break;
			}
			taskDetailSlideCodeSnippets.add(createTaskSlideCodeSnippet(findingsIndex, projectStorageInfo, codeSnippet,
					historyAccessOption));
		}

		return taskDetailSlideCodeSnippets;
	}

	private static TaskDetailSlide.TaskDetailSlideCodeSnippet createTaskSlideCodeSnippet(
			TrackedFindingsByIdIndex findingsIndex, IStorageInfo projectStorageInfo, CodeSnippet codeSnippet,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Source code is loaded at the snippet's commit, while the finding details come from the
		// index opened at the report end.
		FormattedTokenElementInfo tokenElementInfo = ReportUtils.loadSourceCodeForPath(
				codeSnippet.getLocation().getUniformPath(), projectStorageInfo, historyAccessOption);
		TaskDetailSlide.TaskDetailSlideCodeSnippet taskDetailSlideCodeSnippet = new TaskDetailSlide.TaskDetailSlideCodeSnippet(
				codeSnippet.getLocation(), codeSnippet.getCommit(), codeSnippet.getFindingIds(),
				codeSnippet.getTimeCreated(), codeSnippet.shouldRenderFromFinding(),
				new SelfContainedFinding.FindingContent(tokenElementInfo));
		for (String findingId : codeSnippet.getFindingIds()) {
			TrackedFinding trackedFinding = findingsIndex.getFinding(findingId);
			// Finding ids that are absent from the index at the report end are skipped silently,
			// so a snippet may end up with fewer findings than ids.
			if (trackedFinding != null) {
				SelfContainedFinding finding = SelfContainedFinding.from(trackedFinding, tokenElementInfo);
				taskDetailSlideCodeSnippet.addFinding(finding);
			}
		}
		return taskDetailSlideCodeSnippet;
	}

	private static List<TaskDetailSlide.TaskDetailSlideCodeSnippet> getCodeSnippetsFromFindings(
			TrackedFindingsByIdIndex findingsIndex, CommitDescriptor reportEndCommit, IStorageInfo projectStorageInfo, Task task)
			throws StorageException {
		List<TaskDetailSlide.TaskDetailSlideCodeSnippet> taskDetailSlideCodeSnippets = new ArrayList<>();
		// Creation times start at the current time and advance only after a snippet has been
		// attempted. Ids missing from the index do not advance them.
		long snippetCreationTime = System.currentTimeMillis();
		int countOfCodeLines = 0;
		for (String findingId : task.getFindingIds()) {
			TrackedFinding trackedFinding = findingsIndex.getFinding(findingId);
			if (trackedFinding == null) {
				continue;
			}
			String uniformPath = trackedFinding.getLocation().getUniformPath();
			// Finds the last change of the finding's file up to the report end commit. Its commit
			// decides which version of the source the snippet shows.
			Optional<RepositoryLogEntryAggregate> lastRepositoryChange = RepositoryLastChangeServiceUtils
					.findLastChangeForElement(uniformPath, reportEndCommit, true,
							projectStorageInfo.getProjectStorageSystem(), LogManager.getLogger());
			CommitDescriptor commitDescriptor;
			if (lastRepositoryChange.isPresent()) {
				commitDescriptor = lastRepositoryChange.get().getCommit();
			} else {
				// Without a last change the finding is expected to be dead; use the commit just before its death
				CommitDescriptor deathCommit = trackedFinding.getDeathCommit();
				CCSMAssert.isNotNull(deathCommit,
						"Expecting finding with id:" + findingId + " to be dead");
				// One millisecond before the death timestamp gives the state just before the
				// finding disappeared, when its code still existed.
				commitDescriptor = new CommitDescriptor(Objects.requireNonNull(deathCommit).getBranchName(),
						deathCommit.getTimestamp() - 1);
			}
			// The helper returns the updated line total. If that total is over 18, the helper did
			// not add the snippet, and the loop ends here.
			countOfCodeLines = addTaskSlideCodeSnippetsFromFindings(projectStorageInfo,
					taskDetailSlideCodeSnippets,
					trackedFinding, uniformPath, commitDescriptor, snippetCreationTime, countOfCodeLines);
			if (countOfCodeLines > MAX_LINE_COUNT_PER_SLIDE) {
				break;
			}
			// Keep creation times of consecutive snippets more than one second apart
			snippetCreationTime += 1001;
		}
		return taskDetailSlideCodeSnippets;
	}

	private static int addTaskSlideCodeSnippetsFromFindings(IStorageInfo projectStorageInfo,
			List<TaskDetailSlide.TaskDetailSlideCodeSnippet> taskDetailSlideCodeSnippets,
			TrackedFinding trackedFinding, String uniformPath,
			CommitDescriptor commitDescriptor, long snippetCreationTime, int countOfCodeLines)
			throws StorageException {
		// Source code and finding positions are both read at the chosen commit, so the snippet
		// lines match the file version being shown.
		HistoryAccessOption historyAccessOption = HistoryAccessOption
				.readTimestamp(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp());
		FormattedTokenElementInfo tokenElementInfo = ReportUtils
				.loadSourceCodeForPath(uniformPath, projectStorageInfo,
						historyAccessOption);
		SelfContainedFinding selfContainedFinding = SelfContainedFinding
				.from(trackedFinding, tokenElementInfo);
		int findingStartLine = determineFindingStartLine(selfContainedFinding);
		int findingEndLine = determineFindingEndLine(selfContainedFinding, tokenElementInfo);
		countOfCodeLines += getCountOfSnippetLinesToDisplay(findingStartLine, findingEndLine,
				tokenElementInfo.getTokens());
		// Checked before the snippet is created, so a snippet that would overflow the slide is
		// dropped entirely rather than truncated.
		if (countOfCodeLines > MAX_LINE_COUNT_PER_SLIDE) {
			return countOfCodeLines;
		}
		// The location carries only lines; the offsets are -1.
		TextRegionLocation location = new TextRegionLocation(trackedFinding.getLocation().getUniformPath(),
				-1, -1, findingStartLine, findingEndLine);
		TaskDetailSlide.TaskDetailSlideCodeSnippet taskDetailSlideCodeSnippet = new TaskDetailSlide.TaskDetailSlideCodeSnippet(
				location, commitDescriptor,
				Collections.singletonList(trackedFinding.getId()), snippetCreationTime, true,
				new SelfContainedFinding.FindingContent(tokenElementInfo));
		taskDetailSlideCodeSnippet.addFinding(selfContainedFinding);
		taskDetailSlideCodeSnippets.add(taskDetailSlideCodeSnippet);
		return countOfCodeLines;
	}

	/**
	 * Returns the finding's raw start line, or 1 when it has none.
	 */
	private static int determineFindingStartLine(SelfContainedFinding selfContainedFinding) {
		if (selfContainedFinding.getRawStartLine() != null) {
			return selfContainedFinding.getRawStartLine();
		}
		return 1;
	}

	/**
	 * Returns the raw end line only when both raw lines exist. Otherwise it returns the file's
	 * line count, capped at 18.
	 */
	private static int determineFindingEndLine(SelfContainedFinding selfContainedFinding, FormattedTokenElementInfo tokenElementInfo) {
		if (selfContainedFinding.getRawEndLine() == null || selfContainedFinding.getRawStartLine() == null) {
			return Math.min(MAX_LINE_COUNT_PER_SLIDE, tokenElementInfo.calculateNumberOfLines());
		}
		return selfContainedFinding.getRawEndLine();
	}

	private static int getCountOfSnippetLinesToDisplay(int findingStartLine, int findingEndLine, List<IToken> tokens) {
		int linesBeforeFinding = Math.min(findingStartLine - 1, LINES_COUNT_AROUND_FINDING_SNIPPET);
		int findingLines = findingEndLine - findingStartLine + 1;
		int codeFirstLine = 0;
		int codeLastLine = 0;
		if (!tokens.isEmpty()) {
			codeFirstLine = tokens.get(0).getLineNumber();
			codeLastLine = Objects.requireNonNull(CollectionUtils.getLast(tokens)).getLineNumber();
		}
		// The lines after the finding are measured as the token line span minus the finding's end
		// line, capped at 10.
		int linesAfterFinding = Math.min(codeLastLine - codeFirstLine + 1 - findingEndLine,
				LINES_COUNT_AROUND_FINDING_SNIPPET);
		int totalSnippetLines = linesBeforeFinding + findingLines + linesAfterFinding;
		// Capping the result at 6 keeps each findings snippet's share of the 18-line slide budget
		// equal to that of a manual snippet.
		return Math.min(totalSnippetLines, MAX_LINE_COUNT_PER_SNIPPET);
	}
}

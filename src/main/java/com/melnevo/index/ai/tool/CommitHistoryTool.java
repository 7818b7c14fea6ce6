package com.melnevo.index.ai.tool;

import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.utils.HistoryUtils;
import com.melnevo.index.ai.merge_request.diff_formatting.UnifiedFormatFileDiffFormatter;
import com.melnevo.index.merge_request.diff.FileDiffResult;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.shared.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;

import dev.langchain4j.agent.tool.P;
import dev.langchain4j.agent.tool.Tool;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.diff.DiffDescription;
import org.solmerio.lib.commons.diff.LineBasedDiffer;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Tool by which an agent inspects a file's commit history, one instance per analyzed commit, the state under review.
 * All operations are scoped to a single file: project-wide commit search and whole-directory history walks are not
 * supported.
 */
@NullMarked
public class CommitHistoryTool {

	public static final String USAGE_INSTRUCTION = """
			The commit-history tools (%s, %s, %s, %s) let you trace why existing code looks \
			the way it does -- the ticket behind a change, or what a past commit changed.""".formatted(
			"getFileHistory", "searchCommits", "readFileAtRevision", "diffFileBetweenRevisions");

	private static final int DEFAULT_MAX_COMMITS = 30;

	/**
	 * Number of unchanged context lines included around each change in a unified diff.
	 */
	private static final int UNIFIED_DIFF_CONTEXT_LINES = 3;

	private static final int MAX_DIFF_CHARS = 60_000;

	private final ProjectStorageSystem projectStorageSystem;

	private final CommitDescriptor commit;

	private CommitHistoryTool(
							  ProjectStorageSystem projectStorageSystem,
							  CommitDescriptor commit
	) {
		this.projectStorageSystem = projectStorageSystem;
		this.commit = commit;
	}

	/**
	 * Creates a {@code CommitHistoryTool} for the given repository and state under review. The history walks run
	 * backwards from there.
	 */
	public static CommitHistoryTool forCommit(
			ProjectStorageSystem projectStorageSystem,
			CommitDescriptor commit
	) {
		return new CommitHistoryTool(projectStorageSystem, commit);
	}

	/**
	 * Returns the commits in which the given file was changed, newest first.
	 */
	@Tool("List the commits in which a file was changed, newest first, with each commit's message, author, and any associated issue/ticket ids. Use this for a specific file whose history bears on your review -- e.g. to find the ticket behind a risky-looking change, or to locate the commit a diff comment refers to so you can verify a claim it makes about how the file used to behave. Always bound the result with maxCommits and/or sinceTimestampMillis; do not call this for every changed file.")
	public List<CommitInfo> getFileHistory(
										   @P(
												   "Path of the file whose change history to list."
										   )
					   String path,
										   @P(
												   "Maximum number of commits to return (newest first). 0 or negative uses a sensible default."
										   )
					   int maxCommits,
										   @P(
												   "Only include commits at or after this timestamp (epoch millis). 0 for no lower bound."
										   )
					   long sinceTimestampMillis
	) throws StorageException {
		requireFilePath(path);
		// Negative timestamps are clamped to 0, meaning no lower bound; the limit is applied after
		// loading, so the full file history up to the bound is still walked.
		List<CommitDescriptor> commits = CollectionUtils.limitList(effectiveLimit(maxCommits), loadFileChangeCommits(path, Math.max(0, sinceTimestampMillis)));
		List<@Nullable RepositoryLogEntryAggregate> logEntries = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null)
				.getEntries(commits);
		return buildCommitInfos(commits, logEntries);
	}

	/**
	 * Returns the commits on the file whose message matches the given regex, newest first.
	 */
	@Tool("Search the commit history of a single file for commits whose message matches a regular expression, newest first. Use this to find a file's commits related to a topic, ticket, or keyword (e.g. 'NPE', 'revert', 'TS-12345'). A file path is required -- directory and project-wide searches are not supported. Bound the result with maxCommits and/or sinceTimestampMillis.")
	public List<CommitInfo> searchCommits(
									@P(
												  "Java regular expression to match against the commit message."
									  )
						  String pattern,
									@P(
												  "Path of the file whose commits to search. Required; directories and project-wide search are not supported."
									  )
						  String path,
									@P(
												  "If true, match case-insensitively."
									  )
						  boolean caseInsensitive,
									@P(
												  "Maximum number of commits to return (newest first). 0 or negative uses a sensible default."
									  )
						  int maxCommits,
									@P(
												  "Only include commits at or after this timestamp (epoch millis). 0 for no lower bound."
									  )
						  long sinceTimestampMillis
	) throws StorageException {
		requireFilePath(path);
		Pattern regex = ToolPatternUtils.compileRegex(pattern, caseInsensitive);
		int limit = effectiveLimit(maxCommits);
		List<CommitDescriptor> candidates = loadFileChangeCommits(path, Math.max(0, sinceTimestampMillis));
		List<@Nullable RepositoryLogEntryAggregate> entries = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null)
				.getEntries(candidates);
		List<CommitDescriptor> matchingCommits = new ArrayList<>();
		List<@Nullable RepositoryLogEntryAggregate> matchingLogEntries = new ArrayList<>();
		// Collect matches newest first until the effective result limit is reached.
		for (int i = 0; i < candidates.size() && matchingCommits.size() < limit; i++) {
			// The entries list is index-aligned with candidates; a null entry means no log data
			// and never matches.
			RepositoryLogEntryAggregate entry = entries.get(i);
			if (messageMatches(regex, entry)) {
				matchingCommits.add(candidates.get(i));
				matchingLogEntries.add(entry);
			}
		}
		return buildCommitInfos(matchingCommits, matchingLogEntries);
	}

	/**
	 * Reads a file's content as of a past revision, using the same line-numbered, paginated format as
	 * {@link FileSearchTool#read}.
	 */
	@Tool("Read the textual content of a file as of a specific historic commit. Returns content with 1-based line numbers prefixed (use offset/limit to page through large files). Pass a revision id from getFileHistory.")
	public FileContent readFileAtRevision(
										  @P(
												  "Path of the file."
										  )
							   String path,
										  @P(
												  "VCS revision id (e.g. a git SHA) of the commit to read, as returned in the 'revision' field by getFileHistory."
										  )
							   String revision,
										  @P(
												  "1-based line number to start at. 0 or negative means start from line 1."
										  )
							   int offset,
										  @P(
												  "Maximum number of lines to return. 0 or negative means use the default (e.g. 2000)."
										  )
							   int limit
	) throws StorageException {
		// Reading is delegated to a FileSearchTool bound to the resolved commit, so offset and
		// limit follow its paging rules.
		return FileSearchTool.forCommit(projectStorageSystem, resolveRevision(revision))
				.read(path, offset, limit);
	}

	/**
	 * Diffs a text resource between two commits, as a unified diff. A resource that does not exist as a text file at
	 * a commit contributes empty content, so additions and deletions diff naturally and two missing contents yield the
	 * empty diff.
	 */
	@Tool("Compute the diff of a single file between two commits, as a unified diff (like 'git diff'). Use this to see exactly what a past commit changed in a file you are reviewing, e.g. to understand a regression or to check whether a past change really did what a diff comment or commit message claims it did. Pass revision ids from getFileHistory.")
	public FileDiff diffFileBetweenRevisions(
											 @P(
													 "Path of the file."
											 )
								  String path,
											 @P(
													 "The older revision (the 'before' side): a VCS revision id (e.g. a git SHA) as returned in the 'revision' field by getFileHistory."
											 )
								  String oldRevision,
											 @P(
													 "The newer revision (the 'after' side): a VCS revision id (e.g. a git SHA) as returned in the 'revision' field by getFileHistory."
											 )
								  String newRevision
	) throws StorageException {
		String oldContent = readContentOrEmpty(path, resolveRevision(oldRevision));
		String newContent = readContentOrEmpty(path, resolveRevision(newRevision));
		return buildFileDiff(path, oldRevision, newRevision, oldContent, newContent);
	}

	private List<CommitDescriptor> loadFileChangeCommits(
														 String path,
														 long lowestTimestampBoundary
	) throws StorageException {
		// If the given boundary is above the current commit, we should not traverse the history as no commits can match.
		if (lowestTimestampBoundary > commit.getTimestamp()) {
			return List.of();
		}
		IBranchingLayer elementHistoryLayer = projectStorageSystem.openBranchingLayer("elementhistory", ElementHistoryIndex.class);
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		// The history's boundary is exclusive, so one less keeps commits at the boundary itself ("at or after").
		long exclusiveBoundary = Math.max(0, lowestTimestampBoundary - 1);
		List<ElementHistoryEntry> history = HistoryUtils.getEntryHistory(path, commit, exclusiveBoundary, commitDescriptorIndex, elementHistoryLayer);
		return CollectionUtils.map(history, CommitAssociatedObjectBase::getCommit);
	}

	private List<CommitInfo> buildCommitInfos(
											  List<CommitDescriptor> commits,
											  List<@Nullable RepositoryLogEntryAggregate> logEntries
	) throws StorageException {
		if (commits.isEmpty()) {
			return List.of();
		}
		// The mapping index stores the issue ids in their internal string form (see MelnevoIssueId).
		List<List<String>> issuesPerCommit = projectStorageSystem
				.openProjectIndex(RepositoryCommitIssueMappingIndex.class, null)
				.getIssuesForCommits(commits);
		List<CommitInfo> result = new ArrayList<>();
		for (int i = 0; i < commits.size(); i++) {
			// The three lists are parallel and matched by position, so the issue mapping must
			// return one list per commit in the same order.
			result.add(toCommitInfo(commits.get(i), logEntries.get(i), issuesPerCommit.get(i)));
		}
		return result;
	}

	private static boolean messageMatches(
										  Pattern regex,
										  @Nullable RepositoryLogEntryAggregate entry
	) {
		if (entry == null) {
			return false;
		}
		String message = entry.getMessage();
		return message != null && regex.matcher(message).find();
	}

	private static void requireFilePath(String path) {
		if (StringUtils.isEmpty(path)) {
			throw new IllegalArgumentException("A single file path is required; directory and project-wide history is not supported.");
		}
	}

	private static int effectiveLimit(int maxCommits) {
		// Zero or negative requests fall back to 30 commits, so the model cannot ask for an
		// unbounded list.
		return maxCommits > 0 ? maxCommits : DEFAULT_MAX_COMMITS;
	}

	private static CommitInfo toCommitInfo(
										   CommitDescriptor commit,
										   @Nullable RepositoryLogEntryAggregate logEntry,
										   @Nullable List<String> issues
	) {
		// Missing log data yields empty strings rather than nulls, so the record fields are always
		// non-null as @NullMarked requires.
		String revision = logEntry != null ? logEntry.getRevision() : "";
		String author = logEntry != null ? logEntry.getAuthor() : "";
		String message = logEntry != null ? StringUtils.emptyIfNull(logEntry.getMessage()) : "";
		// A null issue list for a commit becomes an empty list, keeping issueIds non-null.
		List<String> issueIds = issues == null ? List.of() : List.copyOf(issues);
		return new CommitInfo(revision, commit.getTimestamp(), author, message, issueIds);
	}

	/**
	 * Reads a file at a commit. A resource that has no text content at that commit contributes no lines.
	 */
	private String readContentOrEmpty(
									  String path,
									  CommitDescriptor commit
	) throws StorageException {
		BasicTokenElementInfo info = projectStorageSystem.openProjectIndex(BasicTokenElementIndex.class, HistoryAccessOption.readCommit(commit))
				.getValue(path);
		// A file that is absent or has no text at that commit reads as empty, so a diff against it
		// shows the whole file as added or deleted.
		if (info == null) {
			return "";
		}
		return info.getText();
	}

	/**
	 * Renders the line diff between the two contents as a unified diff via the shared {@link FileDiffResult}
	 * rendering. Diffs longer than {@link #MAX_DIFF_CHARS} characters are truncated.
	 */
	@VisibleForTesting
	static FileDiff buildFileDiff(
								  String path,
								  String oldRevision,
								  String newRevision,
								  String oldContent,
								  String newContent
	) {
		// The line diff is computed on the full contents; size is capped only after formatting, so
		// large files are still diffed completely.
		DiffDescription diff = new LineBasedDiffer(false).performDiff(oldContent, newContent);
		FileDiffResult diffResult = new FileDiffResult(
				path,
				path,
				StringUtils.splitLinesAsList(oldContent),
				StringUtils.splitLinesAsList(newContent),
				EElementHistoryChangeType.EDIT,
				diff
		);
		String unifiedDiff = new UnifiedFormatFileDiffFormatter().formatDiff(diffResult, UNIFIED_DIFF_CONTEXT_LINES);
		// With a 60,000-character cap, a 75,000-character diff keeps its first 60,000 characters
		// and is flagged as truncated, possibly in mid-line.
		if (unifiedDiff.length() <= MAX_DIFF_CHARS) {
			return new FileDiff(path, oldRevision, newRevision, unifiedDiff, false);
		}
		return new FileDiff(
				path,
				oldRevision,
				newRevision,
				unifiedDiff.substring(0, MAX_DIFF_CHARS),
				true
		);
	}

	/**
	 * Resolves a model-supplied VCS revision to the first processed commit for it. An unknown revision is a bad
	 * parameter.
	 */
	private CommitDescriptor resolveRevision(String revision) throws StorageException {
		Optional<CommitDescriptor> resolved = projectStorageSystem
				.openProjectIndex(RepositoryRevisionIndex.class, null)
				.getFirstProcessedCommit(revision);
		if (resolved.isPresent()) {
			return resolved.get();
		}
		throw new IllegalArgumentException(
				"Could not resolve revision '" + revision
						+ "'. Pass a VCS revision id (the 'revision' field) as returned by getFileHistory."
		);
	}

	/**
	 * A commit touching the reviewed file.
	 */
	@NullMarked
	public record CommitInfo(
		String revision,
		long timestampMillis,
		String author,
		String message,
		List<String> issueIds
	) {
	}

	/**
	 * The unified diff of one file between two revisions. When the rendered diff exceeds the size cap, it is truncated
	 * and {@code truncated} is set so the model knows the view is partial.
	 */
	@NullMarked
	public record FileDiff(String path, String oldRevision, String newRevision, String unifiedDiff, boolean truncated) {
	}
}

package com.melnevo.index.ai.tool;

import org.solmerio.engine.index.resource.BasicTokenElementIndex;

import dev.langchain4j.agent.tool.P;
import dev.langchain4j.agent.tool.Tool;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A Melnevo-specific agent tool: discover paths in an index, search their contents, and read a file as plain text,
 * all without materializing a checkout. It does not run ripgrep or a system grep; it rides on Melnevo's stored index
 * data (the paths and plain-text contents of every file Melnevo has analyzed at the snapshot) instead.
 *
 * <p>
 * Paths are identified by <b>uniform paths</b> -- forward-slash, project-relative strings such as
 * {@code webapp/src/foo/Bar.tsx}. All path arguments and results use that form. The index only covers files Melnevo
 * has analyzed, so the tool answers "what code in the analyzed project matches" rather than "is this path in the
 * repository".
 */
@NullMarked
public class FileSearchTool {

	public static final String USAGE_INSTRUCTION =
		"""
				The source code that Melnevo analyzed at the merge request's source commit is available through the provided search tools (glob, grep, read). \
				When the diff alone is not enough to judge a change -- for example a called method, type, or constant is not shown -- \
				use them to inspect the surrounding code before drawing a conclusion.

				The file paths you are given -- in the diff headers, and in a finding you are asked to check -- are already the complete paths that read accepts. \
				Pass such a path to read unchanged. Do NOT call glob to locate a file whose path you already have; glob is only for discovering files you were given no path for.""";

	/**
	 * Number of candidate paths scanned per grep batch, and thus per bulk
	 * {@link BasicTokenElementIndex#getValuesByKeys} call. Applies to every output mode; a scan that hits its
	 * limit cancels the batches that are still queued.
	 */
	private static final int GREP_BATCH_SIZE = 1000;

	/**
	 * How many grep batches scan in parallel. Each running batch holds its files' contents in memory, so the cap bounds
	 * peak memory while still overlapping index reads and regex scanning across cores.
	 */
	private static final int GREP_SCAN_THREADS = Math.clamp(Runtime.getRuntime().availableProcessors(), 2, 8);

	/**
	 * Daemon threads keep this static pool from blocking JVM shutdown; it is never shut down
	 * explicitly.
	 */
	private static final ExecutorService GREP_EXECUTOR = Executors.newFixedThreadPool(GREP_SCAN_THREADS, runnable -> {
		Thread thread = new Thread(runnable, "file-search-grep");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Maximum number of lines {@link #read} returns when the caller gives no explicit limit. The cap bounds the result
	 * for very large files. Truncation is reported, never silent: the result carries the end line and a truncation
	 * flag, and a caller may page on with {@code offset}.
	 */
	private static final int DEFAULT_READ_LIMIT_LINES = 2000;

	private final BasicTokenElementIndex tokenElementIndex;

	public FileSearchTool(BasicTokenElementIndex tokenElementIndex) {
		this.tokenElementIndex = tokenElementIndex;
	}

	/**
	 * Opens a {@link FileSearchTool} backed by the {@link BasicTokenElementIndex} at the given commit.
	 */
	public static FileSearchTool forCommit(ProjectStorageSystem projectStorageSystem, CommitDescriptor commit)
		throws StorageException {

		return new FileSearchTool(projectStorageSystem.openProjectIndex(BasicTokenElementIndex.class,
			HistoryAccessOption.readCommit(commit)));
	}

	@Tool("Discover files you have no path for, by matching their path against a glob pattern, without listing entire "
		+ "directory trees. Patterns are ant-style: '**' matches any number of directories, '*' matches anything "
		+ "except '/'. Examples: '**/*Service.java', 'src/**/test/**/*.kt', '**/README*'. When you know roughly where "
		+ "a file lives but not its exact directory, end the pattern in '**', as in 'webapp/src/components/Input**'. "
		+ "An empty result means no indexed path matched, and the index holds analyzed source only, so it is not proof "
		+ "the file is absent from the repository.")
	public List<String> glob(
		@P("Glob pattern to match against uniform paths.") String pattern,
		@P("Uniform path of a directory to restrict the search to. Empty string to search the whole index.") String path)
		throws StorageException {

		return findMatchingPaths(pattern, path);
	}

	/**
	 * Returns the indexed paths under {@code path} whose path relative to it matches an ant-style {@code pattern}. Lists
	 * the candidates via {@link #listCandidatePaths} and filters them in memory. Used by {@link #glob} and for grep's
	 * include pattern.
	 */
	private List<String> findMatchingPaths(String pattern, String path) throws StorageException {

		Pattern compiledPattern = compileAntPattern(pattern);
		// Ensure the prefix ends with "/" so it matches only on full directory names, not partial ones:
		// "my_doc/" must not match "my_document.txt".
		String prefix = path.isEmpty() ? "" : StringUtils.ensureEndsWith(path, "/");

		List<String> candidates = listCandidatePaths(prefix);
		List<String> matches = new ArrayList<>();
		for (String candidate : candidates) {
			if (matchesRelativeTo(compiledPattern, candidate, prefix)) {
				matches.add(candidate);
			}
		}
		return matches;
	}

	@Tool("Search file contents in the project for a regular expression. Use this to find where a symbol, string, "
		+ "or pattern occurs. Prefer this over reading files when you don't yet know which files are relevant. "
		+ "An empty result means no indexed file matched, and the index holds analyzed source only, so it is not "
		+ "proof the code is absent from the repository.")
	public GrepResult grep(
		@P("Java regular expression to search for.") String pattern,
		@P("Glob restricting which files are searched. It is matched against the whole path, so it "
			+ "needs a leading '**/' as in '**/*.java'. Empty to search all files.") String include,
		@P("Output mode: 'FILES_WITH_MATCHES' returns only paths; 'CONTENT' returns matching lines with line numbers; "
			+ "'COUNT' returns per-file match counts.") EGrepOutputMode outputMode,
		@P("If true, match case-insensitively.") boolean caseInsensitive,
		@P("Number of context lines around each match (0 for none). Only used when outputMode='CONTENT'.") int contextLines,
		@P("Maximum number of results to return. Must be greater than 0.") int limit)
		throws StorageException {

		// A non-positive limit would make every scan report a truncated, empty result. Fail fast instead.
		if (limit <= 0) {
			// A limit of 0 would otherwise report every scan as truncated and empty, since the
			// first hit already exceeds it.
			throw new IllegalArgumentException("limit must be positive, was " + limit);
		}
		// Reject a negative context count explicitly rather than silently treating it as no context.
		if (contextLines < 0) {
			throw new IllegalArgumentException("contextLines must be non-negative, was " + contextLines);
		}
		Pattern regex = ToolPatternUtils.compileRegex(pattern, caseInsensitive);
		List<String> candidates = resolveGrepCandidates(include);

		return scanCandidates(candidates, regex, outputMode, contextLines, limit);
	}

	@Tool("Read the textual content of a file, addressed by its full uniform path. There is no lookup step: "
		+ "a path you already know can be read directly. Returns content with 1-based line numbers prefixed. "
		+ "Reads the whole file unless you page through it with offset and limit.")
	public FileContent read(
		@P("Full uniform path of the file.") String path,
		@P(value = "1-based line number to start at. Omit to start from line 1.", required = false) @Nullable Integer offset,
		@P(value = "Maximum number of lines to return. Omit to read up to 2000 lines, "
			+ "which is enough for almost every file. Only provide it when a file is too "
			+ "large to read at once.", required = false) @Nullable Integer limit)
		throws StorageException {

		BasicTokenElementInfo info = tokenElementIndex.getValue(path);
		if (info == null) {
			throw new IllegalArgumentException("File not found in index: " + path + ". The index holds analyzed "
				+ "source only, so the file may exist in the repository without being readable here.");
		}

		// A missing offset, 0 and negative values all start at line 1.
		int startLine = offset != null && offset > 0 ? offset : 1;
		List<String> lines = StringUtils.splitLinesAsList(info.getText());
		int totalLines = lines.size();

		// Reading past the end returns empty content with endLine one below startLine, so the
		// range is empty rather than an error.
		if (startLine > totalLines) {
			return new FileContent(path, "", startLine, startLine - 1, totalLines, false);
		}

		int pageSize = limit != null && limit > 0 ? limit : DEFAULT_READ_LIMIT_LINES;
		// Inclusive end: startLine 10 with pageSize 2000 ends at line 2009, or earlier at the last
		// line of the file.
		int endLine = Math.min(totalLines, startLine + pageSize - 1);

		String content = formatLineRange(lines, startLine, endLine);
		return new FileContent(path, content, startLine, endLine, totalLines, endLine < totalLines);
	}

	/**
	 * Formats lines {@code startLine..endLine} (1-based, inclusive) with right-aligned, tab-separated line numbers.
	 */
	private static String formatLineRange(List<String> lines, int startLine, int endLine) {
		// Pre-size the buffer with an estimate of 80 characters per line.
		StringBuilder sb = new StringBuilder((endLine - startLine + 1) * 80);
		for (int lineNumber = startLine; lineNumber <= endLine; lineNumber++) {
			// Six-digit right-aligned numbers keep columns aligned up to line 999999; longer
			// numbers just widen.
			sb.append(String.format("%6d\t", lineNumber)).append(lines.get(lineNumber - 1)).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Scans {@code candidatePaths} for {@code regex} in {@code GREP_BATCH_SIZE}-sized batches, each loaded with a
	 * single bulk index lookup and scanned on the shared grep executor. At most {@code GREP_SCAN_THREADS} batches run
	 * at once. Batch results are merged in order; as soon as {@code limit} results are reached, the remaining batches
	 * are cancelled and the result is marked truncated if more could have followed.
	 */
	private GrepResult scanCandidates(List<String> candidatePaths, Pattern regex, EGrepOutputMode outputMode,
									  int contextLines, int limit) throws StorageException {

		// Ceiling division: 2500 candidates give 3 batches, and 0 candidates give 0, which returns
		// an empty, untruncated result.
		int batchCount = (candidatePaths.size() + GREP_BATCH_SIZE - 1) / GREP_BATCH_SIZE;
		List<GrepHit> mergedHits = new ArrayList<>();
		boolean truncated = false;

		Deque<Future<BatchResult>> runningGreps = new ArrayDeque<>();
		int nextBatch = 0;
		try {
			// At most GREP_SCAN_THREADS batches are in flight; each completed batch frees one
			// slot, which bounds memory held by loaded contents.
			while (nextBatch < batchCount && runningGreps.size() < GREP_SCAN_THREADS) {
				// Every batch receives the full limit because it cannot know how many hits earlier
				// batches produced; the merge reconciles this.
				runningGreps.add(submitBatch(candidatePaths, nextBatch++, regex, outputMode, contextLines, limit));
			}

			while (!runningGreps.isEmpty()) {
				// Futures are taken in submission order, so hits stay in candidate order even
				// though batches finish out of order.
				BatchResult result = runningGreps.poll().get();
				mergedHits.addAll(result.hits());
				// A capped batch or an overshoot means at least one hit was dropped, so truncation
				// is certain; nothing further is scanned.
				if (result.capped() || mergedHits.size() > limit) {
					truncated = true;
					cancelAll(runningGreps);
					break;
				}
				// Reaching the limit exactly is truncated only if unscanned batches remain; those
				// may still hold no hits, so the flag can be set with nothing more to find.
				if (mergedHits.size() == limit) {
					truncated = nextBatch < batchCount || !runningGreps.isEmpty();
					cancelAll(runningGreps);
					break;
				}
				if (nextBatch < batchCount) {
					runningGreps.add(submitBatch(candidatePaths, nextBatch++, regex, outputMode, contextLines, limit));
				}
			}
		} catch (ExecutionException e) {
			// A batch failed: stop the other batches and rethrow storage failures unchanged, so a broken index is not
			// mistaken for "no match".
			cancelAll(runningGreps);
			// Storage failures keep their type so callers can tell a broken index from an empty
			// match.
			if (e.getCause() instanceof StorageException storageException) {
				throw storageException;
			}
			throw new IllegalStateException("Failed to scan files for grep.", e.getCause());
		} catch (InterruptedException e) {
			cancelAll(runningGreps);
			// Restores the interrupt flag that catching InterruptedException cleared, so callers
			// further up still see the interruption.
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while scanning files for grep.", e);
		}

		// Several batches together may yield more than limit hits; cut the merged result back to limit.
		if (mergedHits.size() > limit) {
			mergedHits = new ArrayList<>(mergedHits.subList(0, limit));
		}
		return new GrepResult(mergedHits, truncated);
	}

	private Future<BatchResult> submitBatch(List<String> candidatePaths, int batchIndex, Pattern regex,
											EGrepOutputMode outputMode, int contextLines, int limit) {

		int from = batchIndex * GREP_BATCH_SIZE;
		int to = Math.min(from + GREP_BATCH_SIZE, candidatePaths.size());
		List<String> batch = candidatePaths.subList(from, to);
		// The batch is a sublist view of candidatePaths; the caller must leave that list
		// unmodified while batches run.
		return GREP_EXECUTOR.submit(() -> scanBatch(batch, regex, outputMode, contextLines, limit));
	}

	/**
	 * Loads one grep batch of at most {@code GREP_BATCH_SIZE} paths in a single bulk call and scans its files until
	 * {@link #scanFile} reports that the limit is exceeded, which flags the batch as capped. Paths without token data
	 * are skipped.
	 */
	private BatchResult scanBatch(List<String> uniformPathsBatch, Pattern regex, EGrepOutputMode outputMode,
								  int contextLines, int limit) throws StorageException {

		Map<String, BasicTokenElementInfo> batchInfos = tokenElementIndex.getValuesByKeys(uniformPathsBatch);
		List<GrepHit> hits = new ArrayList<>();
		boolean capped = false;
		for (String path : uniformPathsBatch) {
			BasicTokenElementInfo info = batchInfos.get(path);
			if (info == null) {
				continue;
			}
			if (scanFile(path, info.getText(), regex, outputMode, contextLines, limit, hits)) {
				capped = true;
				break;
			}
		}
		return new BatchResult(hits, capped);
	}

	private static void cancelAll(Deque<Future<BatchResult>> inFlight) {
		for (Future<BatchResult> future : inFlight) {
			future.cancel(true);
		}
		inFlight.clear();
	}

	/**
	 * One batch's matching hits plus whether its scan exceeded the limit and stopped.
	 */
	private record BatchResult(List<GrepHit> hits, boolean capped) {
	}

	/**
	 * Appends this file's hits into {@code hits}, up to {@code limit}. Returns {@code true} if the limit was exceeded
	 * and {@code hits} was trimmed back to it.
	 */
	private static boolean scanFile(String path, String text, Pattern regex, EGrepOutputMode outputMode,
									int contextLines, int limit, List<GrepHit> hits) {

		List<String> lines = StringUtils.splitLinesAsList(text);
		// Exhaustive on the enum, so a new EGrepOutputMode value fails to compile here rather than silently
		// falling through to CONTENT behavior.
		return switch (outputMode) {
			case FILES_WITH_MATCHES -> scanForFileMatch(path, lines, regex, limit, hits);
			case COUNT -> scanForCount(path, lines, regex, limit, hits);
			case CONTENT -> scanForContent(path, lines, regex, contextLines, limit, hits);
		};
	}

	/**
	 * Adds one hit for the file if any of its lines matches. Returns {@code true} once the hits exceed {@code limit},
	 * after trimming them back to it.
	 */
	private static boolean scanForFileMatch(String path, List<String> lines, Pattern regex, int limit,
											List<GrepHit> hits) {
		for (String line : lines) {
			if (regex.matcher(line).find()) {
				hits.add(GrepHit.fileMatch(path));
				// Only one hit per file, so the scan stops at the first matching line.
				return hits.size() > limit && trimToLimit(hits, limit);
			}
		}
		return false;
	}

	/**
	 * Records one count hit for the file, but only when at least one match was found. Returns {@code true} once the
	 * hits exceed {@code limit}, after trimming them back to it.
	 */
	private static boolean scanForCount(String path, List<String> lines, Pattern regex, int limit,
										List<GrepHit> hits) {
		int matchCount = 0;
		for (String line : lines) {
			Matcher matcher = regex.matcher(line);
			while (matcher.find()) {
				matchCount++;
			}
		}
		if (matchCount == 0) {
			return false;
		}
		hits.add(GrepHit.count(path, matchCount));
		// A file counts as a single hit regardless of its number of matches, so the limit caps
		// files, not matches.
		return hits.size() > limit && trimToLimit(hits, limit);
	}

	/**
	 * Adds one hit with its context lines for every matching line of the file. Returns {@code true} as soon as the hits
	 * exceed {@code limit}, after trimming them back to it, so the rest of the file is not scanned.
	 */
	private static boolean scanForContent(String path, List<String> lines, Pattern regex, int contextLines, int limit,
										  List<GrepHit> hits) {
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			if (regex.matcher(line).find()) {
				// Line numbers are 1-based, matching what read returns, so a hit can be passed
				// straight to read as an offset.
				hits.add(GrepHit.content(path, i + 1, line, contextBefore(lines, i, contextLines),
					contextAfter(lines, i, contextLines)));
				if (hits.size() > limit && trimToLimit(hits, limit)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Cuts {@code hits} back to exactly {@code limit} entries and reports the scan as full.
	 */
	private static boolean trimToLimit(List<GrepHit> hits, int limit) {
		// Each file adds at most one hit per check, so this normally removes a single entry.
		while (hits.size() > limit) {
			hits.removeLast();
		}
		return true;
	}

	/**
	 * The lines directly before match {@code matchIndex}, at most {@code contextLines} of them, as a detached snapshot
	 * so the file's line list can be dropped. A non-positive count yields the shared immutable empty list, so the
	 * common no-context case allocates nothing.
	 */
	private static List<String> contextBefore(List<String> lines, int matchIndex, int contextLines) {
		if (contextLines <= 0) {
			return List.of();
		}
		// Near the start of the file fewer lines are returned: a match at index 1 with 3 context
		// lines yields just line index 0.
		return List.copyOf(lines.subList(Math.max(0, matchIndex - contextLines), matchIndex));
	}

	/**
	 * The lines directly after match {@code matchIndex}, at most {@code contextLines} of them; see {@link
	 * #contextBefore}.
	 */
	private static List<String> contextAfter(List<String> lines, int matchIndex, int contextLines) {
		if (contextLines <= 0) {
			return List.of();
		}
		// Clamped to the end of the file, so a match on the last line returns no after-context.
		return List.copyOf(lines.subList(
				matchIndex + 1, Math.min(lines.size(), matchIndex + 1 + contextLines)));
	}

	private List<String> resolveGrepCandidates(String include) throws StorageException {
		if (StringUtils.isEmpty(include)) {
			return tokenElementIndex.getAllKeys();
		}
		return findMatchingPaths(include, "");
	}

	/**
	 * Lists the indexed paths starting with {@code prefix} via a single prefix scan, or every path if {@code prefix} is
	 * empty.
	 */
	private List<String> listCandidatePaths(String prefix) throws StorageException {
		if (prefix.isEmpty()) {
			return tokenElementIndex.getAllKeys();
		}
		return tokenElementIndex.getKeysStartingWith(prefix);
	}

	/**
	 * Returns {@code true} if a glob pattern matches the text of a candidate path relative to {@code prefix}.
	 */
	private static boolean matchesRelativeTo(Pattern compiledPattern, String fullPath, String prefix) {
		// Callers pass only paths that start with prefix, so the prefix can be cut off without
		// checking; with an empty prefix the whole path is matched.
		String relative = fullPath.substring(prefix.length());
		return compiledPattern.matcher(relative).matches();
	}

	/**
	 * Compiles an ant-style glob pattern. A malformed pattern is a model error, not an empty result, so it is rejected.
	 *
	 * <p>
	 * The returned pattern is {@linkplain Pattern#matches matched} against forward-slash uniform paths. Call this once
	 * and reuse the result across many paths to avoid redundant compilation.
	 */
	private static Pattern compileAntPattern(String pattern) {
		try {
			return AntPatternUtils.convertPattern(pattern, true);
		} catch (PatternSyntaxException e) {
			throw new IllegalArgumentException("Invalid glob pattern '" + pattern + "': " + e.getDescription(), e);
		}
	}
}

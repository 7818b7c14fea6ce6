package com.melnevo.service.precommit.filters;

import com.melnevo.index.precommit.PreCommitLimitsOption;
import com.melnevo.index.precommit.RepositoryConnectorShallowConfig;

import eu.galriro.check.framework.scanner.ELanguage;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.PreCommit3Result.PreCommit3ErrorDetail;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Chain of {@link IPreCommitUploadDataFilter}s which can be used to apply arbitrary filters to a pre-commit upload
 * in a specified order.
 */
public class PreCommitUploadDataFilteringChain {

	private final List<IPreCommitUploadDataFilter> filters;
	/**
	 * Grows across every call to filter, so errors from earlier calls are kept. An instance is
	 * meant for one upload.
	 */
	private final List<PreCommit3ErrorDetail> accumulatedErrors = new ArrayList<>();

	@VisibleForTesting
	PreCommitUploadDataFilteringChain(IPreCommitUploadDataFilter... filters) {
		this.filters = List.of(filters);
	}

	/**
	 * Returns the {@link PreCommitUploadDataFilteringChain} representing the default filters we configure for
	 * each project.
	 */
	public static PreCommitUploadDataFilteringChain defaultFilterChain(Instant lastUpload, Instant currentUpload,
																	   PreCommitLimitsOption preCommitLimits,
																	   List<RepositoryConnectorShallowConfig> connectorConfigs, Set<ELanguage> configuredLanguages) {
		// Order matters: the rate limit comes first so that a rejected upload stops before any
		// content is inspected. Include and exclude filters run before the count and size limits,
		// so excluded files do not count against them.
		return new PreCommitUploadDataFilteringChain(
				new RateLimitFilter(lastUpload, currentUpload, Duration.of(preCommitLimits.timeLimit, ChronoUnit.SECONDS)),
				// we include the files we can analyse ourselves
				new SnippetAnalysisOverrideFilter(connectorConfigs, configuredLanguages,
						new PathIncludesExcludesFilter(connectorConfigs)),
				// exclude files by their content
				new SnippetAnalysisOverrideFilter(connectorConfigs, configuredLanguages,
						new ContentExcludesFilter(connectorConfigs)),
				new FileCountLimitFilter(preCommitLimits.fileCount),
				// when looking at file content size, representing the size of a character using UTF-8 encoding makes the most
				// sense - since we do not know the content encoding of the file within the repo, we assume UTF-8
				new FileSizeLimitFilter(FileSystemUtils.parseDataSize(preCommitLimits.fileSize))
		);
	}

	/**
	 * Applies all filters in this chain to a copy of the given upload data. The given {@code uploadData} is not
	 * changed.
	 *
	 * @return The {@code uploadData} as limited by this filter chain, i.e. without any {@link CodeUniformPath} that
	 * was filtered by a filter in this chain.
	 */
	public <T extends @Nullable String> Map<CodeUniformPath, T> filter(Map<CodeUniformPath, T> uploadData) {
		// Works on a copy because filters remove entries, which leaves the caller's map unchanged.
		Map<CodeUniformPath, T> retainedUploadData = new HashMap<>(uploadData);
		for (IPreCommitUploadDataFilter filter : filters) {
			List<PreCommit3ErrorDetail> errorsForFilter = filter.check(retainedUploadData);
			accumulatedErrors.addAll(errorsForFilter);
			for (PreCommit3ErrorDetail error : errorsForFilter) {
				// Errors that do not invalidate the result are still recorded but leave the data
				// untouched.
				if (!error.resultsInvalid) {
					continue;
				}

				// A file-specific error drops only that path. An error without a path drops
				// everything.
				if (error.affectedUniformPath != null) {
					retainedUploadData.remove(error.affectedUniformPath);
				} else {
					retainedUploadData.clear();
				}
			}

			// Later filters are skipped once nothing is left, so their errors never appear.
			if (retainedUploadData.isEmpty()) {
				break;
			}
		}
		return retainedUploadData;
	}

	/**
	 * Returns all errors that occurred with any {@link IPreCommitUploadDataFilter} when calling {@link #filter(Map)}.
	 * Note that the order in which the errors are returned is the order in which the errors occurred during the calls to
	 * {@link #filter(Map)}.
	 */
	public List<PreCommit3ErrorDetail> getAccumulatedErrors() {
		// Returns a snapshot so that callers cannot change the internal list.
		return List.copyOf(accumulatedErrors);
	}
}

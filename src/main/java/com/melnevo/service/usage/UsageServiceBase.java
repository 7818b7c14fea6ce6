package com.melnevo.service.usage;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.abap.UsageInfo;
import com.melnevo.index.usage.MethodUsageCountIndex;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Contains methods shared by the usage services, e.g. {@link UsageCsvDownloadService}.
 */
public abstract class UsageServiceBase extends ApiBase {

	/** The logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Computes usage information for all methods starting with the {@code uniformPath} at the {@code end} commit.
	 * The execution count of each method is the difference between its usage count at the {@code end} commit and at
	 * the {@code baseline} commit.
	 */
	protected List<UsageInfo> createRelevantUsageInfos(UniformPath uniformPath, CommitDescriptor baseline,
			CommitDescriptor end) throws StorageException {
		// Only plain file and directory prefixes can be matched against method infos and usage
		// counts, so architecture paths are rejected with a 400.
		if (uniformPath.isArchitecturePath()) {
			throw new BadRequestException("Architecture paths are not supported yet.");
		}
		List<UsageInfo> usageInfos = new ArrayList<>();
		// Both count maps are keyed by method id. A method missing from a map counts as 0, so
		// methods added after the baseline get their full end count.
		Map<String, Long> startCounts = getUsageCounts(uniformPath.toString(), baseline);
		Map<String, Long> endCounts = getUsageCounts(uniformPath.toString(), end);

		// The methods come from the end commit only. Methods deleted before the end commit are
		// never reported, even if they have baseline counts.
		List<AssociatedMethodInfo> methodInfos = loadMethodInfos(uniformPath, end);
		for (AssociatedMethodInfo methodInfo : methodInfos) {
			String methodId = methodInfo.getKey();
			long endCount = endCounts.getOrDefault(methodId, 0L);
			long startCount = startCounts.getOrDefault(methodId, 0L);
			// A negative count is only logged. The row is still emitted, and the fallback below
			// keeps the result non-negative.
			if (startCount < 0) {
				LOGGER.error("Unexpected negative method usage count " + startCount + " at baseline commit " //$NON-NLS-1$ //$NON-NLS-2$
						+ baseline + " for method: " + methodInfo); //$NON-NLS-1$
			}
			if (endCount < 0) {
				LOGGER.error("Unexpected negative method usage count " + endCount + " at end commit " //$NON-NLS-1$ //$NON-NLS-2$
						+ end + " for method: " + methodInfo); //$NON-NLS-1$
			}

			// Example: a baseline of 5 and an end of 12 give 7 executions. A baseline of 12 and an
			// end of 5 would give -7, so 5 is used instead.
			long executions = endCount - startCount;
			if (executions < 0) {
				// Negative difference: fall back to the (non-negative) end count.
				executions = Math.max(endCount, 0);
			}
			usageInfos.add(new UsageInfo(methodInfo.getUniformPath().toStringAsMigrationFrontier(),
					methodInfo.getAssociatedRegion(), executions, methodInfo));
		}
		return usageInfos;
	}

	private List<AssociatedMethodInfo> loadMethodInfos(UniformPath uniformPath, CommitDescriptor end)
			throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(end);
		MethodInfoIndex infoIndex = openProjectIndex(MethodInfoIndex.class, historyAccessOption);
		return infoIndex.getMethodInfosForPathPrefix(uniformPath);
	}

	/**
	 * Returns the usage counts by method id for all methods under the given path prefix, as of the
	 * given commit.
	 */
	private Map<String, Long> getUsageCounts(String uniformPath, CommitDescriptor commit) throws StorageException {
		MethodUsageCountIndex countIndex = openProjectIndex(MethodUsageCountIndex.class,
				HistoryAccessOption.readCommit(commit));

		return countIndex.getMethodUsageCounts(uniformPath).toMap();
	}

}

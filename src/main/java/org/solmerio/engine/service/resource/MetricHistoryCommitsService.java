/*
 * Maps each timestamp of a metric history trend to a commit descriptor that carries a branch name.
 * It resolves the trend's end commit from the query options, reads the first-parent history from
 * the actual commit at or before that end, and reverses it into ascending time order. Each
 * requested timestamp is then binary-searched in that list. An exact match returns the stored
 * commit, a timestamp between commits takes the branch of the nearest earlier commit, and a
 * timestamp before all commits takes the default branch.
 */
package org.solmerio.engine.service.resource;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.ReadCacheEnabled;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Service to get full commits (with branch name) for timestamps.
 */
@ReadCacheEnabled
@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
@Path ("api/projects/{project}/metrics/history/commits")
public class MetricHistoryCommitsService extends ApiBase {

	/** Returns the full commits (with branch name) for points in time of a metric history trend */
	@GET
	@Operation(summary = "Get metric history commits", description = "Returns the full commits (with branch name) for points in time of a metric history trend", tags = "Metrics", responses = {
			@ApiResponse(responseCode = "400", description = "Invalid timestamp provided.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<CommitDescriptor> getMetricHistoryCommits(@BeanParam
			MetricHistoryServiceQueryOptions parameters, @Parameter(description = "The timestamps to look up.") @QueryParam("timestamp")
			List<Long> timestamps) throws StorageException {
		// The current time is passed to getEndCommit, which uses it when resolving the end of the
		// trend.
		CommitDescriptor endCommit = MetricHistoryService.getEndCommit(parameters, getProjectStorageSystem(),
				DateTimeUtils.millisNow());

		CommitDescriptorIndex commitDescriptorIndex = openCommitDescriptorIndex();
		// Falls back to the unresolved end commit when the index finds no actual commit at or
		// before it.
		CommitDescriptor realEnd = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(endCommit,
				0L).orElse(endCommit);
		List<ParentedCommitDescriptor> relevantCommits = commitDescriptorIndex
				.getCommitHistoryWithFirstParentCommits(realEnd, 0L);
		// Collections.binarySearch in lookupTimestampForTrend needs this list in ascending
		// timestamp order.
		Collections.reverse(relevantCommits);

		String defaultBranchName = commitDescriptorIndex.getDefaultBranchName();

		List<CommitDescriptor> result = new ArrayList<>();
		for (long timestamp : timestamps) {
			try {
				result.add(lookupTimestampForTrend(timestamp, relevantCommits, defaultBranchName));
			} catch (NumberFormatException e) {
				throw new BadRequestException("Not a valid timestamp: " + timestamp);
			}
		}
		return result;
	}

	/** Finds the commit and branch name for the given timestamp. */
	private static CommitDescriptor lookupTimestampForTrend(long timestamp,
			List<ParentedCommitDescriptor> commits, String defaultBranchName) {
		// Only timestamps are compared, so the probe's lack of a branch does not matter. If
		// several commits share the timestamp, any one of them may be found.
		int index = Collections.binarySearch(commits, CommitDescriptor.createUnbranchedDescriptor(timestamp),
				Comparator.comparingLong(CommitDescriptor::getTimestamp));
		// An exact hit returns the stored commit with its own branch and timestamp.
		if (index >= 0) {
			return commits.get(index);
		}

		// timestamp lies before all known commits, so the default branch is used
		index = -index - 1;
		if (index == 0) {
			// The returned descriptor carries the requested timestamp, not the timestamp of a real
			// commit.
			return new CommitDescriptor(defaultBranchName, timestamp);
		}

		// For commits at 100, 200 and 300 and timestamp 250, binarySearch returns -3, giving an
		// insertion point of 2. The branch is then taken from commits[1], the commit at 200, and
		// the result keeps the timestamp 250.
		String branchName = commits.get(index - 1).getBranchName();
		return new CommitDescriptor(branchName, timestamp);
	}

}

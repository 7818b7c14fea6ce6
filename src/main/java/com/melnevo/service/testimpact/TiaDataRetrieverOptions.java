package com.melnevo.service.testimpact;

import com.melnevo.core.user.User;
import com.melnevo.index.repository.RevisionResolver;
import com.melnevo.index.testimpact.CommitAndRevision;
import com.melnevo.index.testimpact.TiaPartitionsQueryParams;
import com.melnevo.index.testimpact.TiaRequestOptions;
import com.melnevo.index.tests.TestExecutionIndex;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The {@link TiaRequestOptions} of a test impact request together with the values resolved from them: the end commit,
 * the timestamp of the baseline and the test partitions to consider.
 *
 * @param tiaRequestOptions
 *            the original request options.
 * @param endCommit
 *            the resolved end commit (inclusive).
 * @param resolvedBaselineTimestamp
 *            the timestamp of the resolved baseline commit (exclusive). Changes after this timestamp are relevant.
 * @param partitions
 *            the test partitions to consider. If the request asks for all partitions (or names none), these are all
 *            partitions with test executions at the end commit.
 */
public record TiaDataRetrieverOptions(TiaRequestOptions tiaRequestOptions, CommitDescriptor endCommit,
		long resolvedBaselineTimestamp, Set<String> partitions) {

	/** The baseline timestamp used if the request specifies no baseline, i.e. all changes are relevant. */
	private static final long DEFAULT_BASELINE_TIMESTAMP = 1;

	/**
	 * Resolves the commits (or revisions) and partitions of the given request options in the given project. Without an
	 * end commit or revision, the end is the head of the default branch.
	 *
	 * @throws jakarta.ws.rs.NotFoundException
	 *             if a given revision cannot be resolved.
	 */
	public static TiaDataRetrieverOptions create(TiaRequestOptions tiaRequestOptions, InternalProjectId projectId,
			User user, IndexLayer indexLayer) throws StorageException {
		CommitDescriptor endCommit = resolve(tiaRequestOptions.getEndDescriptor(), projectId, user, indexLayer);

		long baselineTimestamp = DEFAULT_BASELINE_TIMESTAMP;
		CommitAndRevision baselineDescriptor = tiaRequestOptions.getBaselineDescriptor();
		if (baselineDescriptor.commit() != null || !StringUtils.isEmpty(baselineDescriptor.revision())) {
			baselineTimestamp = resolve(baselineDescriptor, projectId, user, indexLayer).getTimestamp();
		}

		Set<String> partitions = resolvePartitions(tiaRequestOptions.getPartitionInfo(), projectId, endCommit,
				indexLayer);
		return new TiaDataRetrieverOptions(tiaRequestOptions, endCommit, baselineTimestamp, partitions);
	}

	private static CommitDescriptor resolve(CommitAndRevision descriptor, InternalProjectId projectId, User user,
			IndexLayer indexLayer) throws StorageException {
		return RevisionResolver.resolveRevisionOrCommit(descriptor.commit(), descriptor.revision(),
				descriptor.repository(), user.getUsername(), projectId, indexLayer);
	}

	/**
	 * Returns the partitions requested by the given parameters. If all partitions are requested or no partitions are
	 * given, these are the partitions with test executions at the end commit.
	 */
	private static Set<String> resolvePartitions(TiaPartitionsQueryParams partitionInfo, InternalProjectId projectId,
			CommitDescriptor endCommit, IndexLayer indexLayer) throws StorageException {
		if (partitionInfo != null && !partitionInfo.isAllPartitions() && partitionInfo.getPartitions() != null
				&& !partitionInfo.getPartitions().isEmpty()) {
			return Collections.unmodifiableSet(new HashSet<>(partitionInfo.getPartitions()));
		}
		TestExecutionIndex testExecutionIndex = indexLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(TestExecutionIndex.class, HistoryAccessOption.readCommit(endCommit));
		return Collections.unmodifiableSet(new TreeSet<>(testExecutionIndex.getPartitions()));
	}

	/** Returns the resolved end commit. */
	public CommitDescriptor getEndCommit() {
		return endCommit;
	}

	/** Returns the timestamp of the resolved baseline. */
	public long getResolvedBaselineTimestamp() {
		return resolvedBaselineTimestamp;
	}

	/** Returns the partitions to consider. */
	public Set<String> getPartitions() {
		return partitions;
	}
}

package com.melnevo.index.external;

import com.google.common.collect.Lists;
import com.melnevo.core.index.ICommitDescriptorSerializer;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.result.ExternalAnalysisResults;
import com.melnevo.index.external.status.EExternalAnalysisResultType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Gatherers;

import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.stream.IStreamSource;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.engine.persistence.store.util.ValueDeduplicatingStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jspecify.annotations.Nullable;

/**
 * Index of commits that have not been uploaded as full Melnevo commits. This includes a list of known commits
 * (including time and uploaded files) as well as individual results for each file.
 */
@Index(name = ExternalAnalysisUploadIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK,
		EStorageOption.COMMIT_ISOLATED,
		EStorageOption.BACKUP}, valueClasses = {ExternalAnalysisCommitInfo.class,
		ExternalAnalysisResults.class})
public class ExternalAnalysisUploadIndex implements IProjectIndex {

	public static final String INDEX_NAME = "external-analysis-uploads";

	/** Name used to lock the index. */
	private static final String LOCK_SUFFIX = "update";

	// Upper bound on how many commit infos are read from the store in one batch, used by both
	// merging and streaming.
	private static final int MAX_COMMIT_INFO_LOADING_COUNT = 100;

	/**
	 * Mapping from commit to commit info. Using this, we can directly see that we already wrote results for a
	 * particular commit, what was uploaded and by whom, and what results were uploaded.
	 */
	private final SimpleCrudIndex<CommitDescriptor, ExternalAnalysisCommitInfo> commitDelegate;

	/**
	 * Mapping from commit and path to results. A separate results index is created per commit on demand.
	 */
	private final ResultsDelegateFactory resultsDelegate;

	/** Constructor */
	public ExternalAnalysisUploadIndex(IStore store) {
		// The same serializer is used for the commit keys and for the per-commit result
		// partitions, so a commit's info and its results resolve to matching keys.
		ICommitDescriptorSerializer commitDescriptorSerializer = ICommitDescriptorSerializer.BranchTimestamp.COMPACT;
		// The commit info object contains the set of all uploaded file paths. Depending on the CI pipeline layout, this
		// list can get gigantic and dominate storage size. Although this affects every index access, we so far keep this,
		// since we also use it to ensure that results are only added for existing commits.
		commitDelegate = new SimpleCrudIndex<>(new ValueDeduplicatingStore(new DelegatingPartitionStore(store, "d")),
				commitDescriptorSerializer,
				ISerializer.forSerializable());
		// Results live in their own "r" partition, separate from the "d" partition for commit
		// infos, so clearing one commit's results leaves the commit infos untouched.
		resultsDelegate = new ResultsDelegateFactory(
				new ValueDeduplicatingStore(new DelegatingPartitionStore(store, "r")),
				commitDescriptorSerializer);
	}

	/**
	 * Locks the index for writing and calls the given {@link SupplierWithException}
	 */
	public <R, E extends Exception> R computeLocked(SupplierWithException<R, E> lockedComputation) throws E {
		// All locked writers share the single LOCK_SUFFIX name, so every caller of this method is
		// serialized against every other caller on this index.
		return commitDelegate.computeLocked(LOCK_SUFFIX, lockedComputation);
	}

	/**
	 * Merges the given external upload {@link IStore} to another external upload {@link IStore} by adding all commits
	 * from the first into the second one. Commits that already exist in the second index are skipped.
	 */
	public static void mergeInto(IStore from, IStore into, ICancelable cancelable)
			throws StorageException, ExecutionCanceledException {
		var input = new ExternalAnalysisUploadIndex(from);
		var output = new ExternalAnalysisUploadIndex(into);
		// The key set is copied into a list because Lists.partition needs random access; each
		// batch holds at most 100 commits, e.g. 250 commits become batches of 100, 100 and 50.
		for (var batch : Lists.partition(new ArrayList<>(input.getCommits()), MAX_COMMIT_INFO_LOADING_COUNT)) {
			cancelable.verifyNotCanceled();
			// Looking up the whole batch in one call returns one entry per commit in the same
			// order, with null for commits missing in the target.
			var existing = output.getCommitInfos(batch);
			CollectionUtils.forEachWithException(batch, existing, (commit, commitInfo) -> {
				if (commitInfo != null) {
					// The commit is already present in the target, so there is nothing to copy.
					return;
				}
				// Only commits absent from the target are copied, so running the merge again skips
				// everything already merged.
				output.copyCommit(commit, input);
			});
		}
	}

	/** Copies the commit info and results from commit from source into target. */
	void copyCommit(CommitDescriptor commit, ExternalAnalysisUploadIndex source) throws StorageException {
		// The source must hold the commit; a missing one ends the merge with
		// IllegalStateException.
		ExternalAnalysisCommitInfo commitInfo =
				source.getCommitInfo(commit).orElseThrow(() -> new IllegalStateException(
						"Commit %s does not exist in source index".formatted(commit)));
		// The existence check is repeated inside compute, so a commit inserted concurrently is
		// rejected rather than overwritten.
		commitDelegate.compute(commit, (k1, v1) -> {
			if (v1 != null) {
				throw new IllegalStateException("Commit %s already exists".formatted(commit));
			}
			return commitInfo;
		});

		// Raw byte indexes copy the stored values unchanged, without deserializing them into
		// ExternalAnalysisResults and serializing them again.
		SimpleCrudIndex<String, byte[]> commitSpecificTarget = resultsDelegate.getRaw(commit);
		SimpleCrudIndex<String, byte[]> commitSpecificSource = source.resultsDelegate.getRaw(commit);

		// Only the paths recorded in the commit info are copied, 1000 per batch; results stored
		// under paths that are not listed are not copied.
		for (var batch :
				Lists.partition(new ArrayList<>(commitInfo.getContainedFilePaths()), 1000)) {
			commitSpecificTarget.put(PairList.zip(batch, commitSpecificSource.get(batch)));
		}
	}

	/**
	 * Finds the results index for the given commit info, or throws if the commit is not yet contained in the index.
	 */
	private SimpleCrudIndex<String, ExternalAnalysisResults> getResultIndex(ExternalAnalysisCommitInfo commit)
			throws StorageException {
		// A results index can be created for any commit, so this check is what ensures results are
		// only read or written for registered commits.
		if (commitDelegate.get(commit.getCommit()).isEmpty()) {
			throw new IllegalStateException("Commit %s does not exist".formatted(commit));
		}
		return resultsDelegate.get(commit.getCommit());
	}

	/** Returns all known commits. */
	public Set<CommitDescriptor> getCommits() throws StorageException {
		return new HashSet<>(commitDelegate.getKeys());
	}

	/** Returns a stream to all commit infos with known commits. */
	public IStreamWithException<ExternalAnalysisCommitInfo, StorageException> streamCommitInfos() {
		// The key iterable is obtained lazily, once the stream is consumed, and keys are then
		// loaded in windows of MAX_COMMIT_INFO_LOADING_COUNT.
		return IStreamWithException.of(IStreamSource.lazySource(() -> {
					return IStreamSource.ofIterable(commitDelegate.getKeys(), StorageException.class);
				}, StorageException.class, 0x101, -1L, null))
				.gather(Gatherers.windowFixed(MAX_COMMIT_INFO_LOADING_COUNT))
				.map(commitDelegate::get)
				.flatMapStream(List::stream)
				.filter(Objects::nonNull);
	}

	/** Loads commit infos for given commit descriptors */
	public List<@Nullable ExternalAnalysisCommitInfo> getCommitInfos(Collection<CommitDescriptor> commits)
			throws StorageException {
		return commitDelegate.get(commits);
	}

	/** Loads commit info for the given commit descriptor */
	public Optional<ExternalAnalysisCommitInfo> getCommitInfo(CommitDescriptor commit)
			throws StorageException {
		return commitDelegate.get(commit);
	}

	/**
	 * Registers that commit with the given user at the given time. Throws if the commit is already registered.
	 */
	public ExternalAnalysisCommitInfo registerCommit(CommitDescriptor commit, ExternalAnalysisSessionInfo session)
			throws StorageException {
		return registerCommit(commit, session.getUsername(), session.getMessageWithPartition(), session.getPartition(),
				session.getSessionId(), session.getUploadTimestamp());
	}

	/** Internal version of {@link #registerCommit(CommitDescriptor, ExternalAnalysisSessionInfo)}. */
	public ExternalAnalysisCommitInfo registerCommit(CommitDescriptor commit, String username, String message,
													 String partition, String sessionId, long uploadTimestamp)
			throws StorageException {
		// The check and the put are two separate steps, so concurrent registration of the same
		// commit is only excluded when the caller holds the index lock.
		if (commitDelegate.get(commit).isPresent()) {
			throw new IllegalStateException("Commit %s already exists".formatted(commit));
		}
		// A new commit starts with no file paths and no result types; setAnalysisResults fills
		// both later.
		ExternalAnalysisCommitInfo commitInfo = new ExternalAnalysisCommitInfo(commit, username, message, partition,
				sessionId, Collections.emptySet(),
				uploadTimestamp, Collections.emptySet());
		commitDelegate.put(commit, commitInfo);
		return commitInfo;
	}

	/**
	 * Removes the given commits from the index. This deletes both the commit info as well as the corresponding
	 * results.
	 */
	public void removeCommits(Collection<CommitDescriptor> commits) throws StorageException {
		// Commit infos are removed before their results, so no remaining commit info ever points
		// to results that were already cleared.
		commitDelegate.remove(commits);
		for (var commit : commits) {
			resultsDelegate.get(commit).clear();
		}
	}

	/**
	 * Returns the analysis result for the given commit. Note that the result returned may be {@code null} if no
	 * result is
	 * present.
	 */
	public List<@Nullable ExternalAnalysisResults> getAnalysisResults(ExternalAnalysisCommitInfo commit,
																	  Collection<String> paths)
			throws StorageException {
		return getResultIndex(commit).get(paths);
	}

	/**
	 * Returns the analysis result for the given commit. The returned optional is empty if no result is present.
	 */
	public Optional<ExternalAnalysisResults> getAnalysisResults(ExternalAnalysisCommitInfo commit, String path)
			throws StorageException {
		return getResultIndex(commit).get(path);
	}

	/**
	 * Returns a map of all individual results for a given commit.
	 */
	public PairList<String, ExternalAnalysisResults> getAllAnalysisResults(
			CommitDescriptor commit) throws StorageException {
		Optional<ExternalAnalysisCommitInfo> commitInfo = getCommitInfo(commit);
		if (commitInfo.isEmpty()) {
			// An unknown commit yields an empty list here, whereas the other result getters throw.
			return PairList.emptyPairList();
		}
		return getResultIndex(commitInfo.get()).getEntries();
	}

	/**
	 * Adds/updates the analysis results for a given commit. Including the file and project results to merge them
	 * with the existing ones (if any) of the commit.
	 */
	public void setAnalysisResults(ExternalAnalysisCommitInfo commit,
								   PairList<String, ExternalAnalysisResults> pathToResultValues) throws StorageException {
		// Results are written before the commit info is updated; the paths are recorded only after
		// their results exist.
		getResultIndex(commit).put(pathToResultValues);

		// The commit must exist, because getResultIndex above has already checked it.
		commitDelegate.compute(commit.getCommit(), (k, commitInfo) -> {
			Set<String> paths = new HashSet<>(commitInfo.getContainedFilePaths());
			Set<EExternalAnalysisResultType> types =
					CollectionUtils.safeCopyOf(commitInfo.getTypes(), EExternalAnalysisResultType.class);

			boolean changed = false;

			// We can just always add all paths of this commit - we do not want to remove all results after any
			// delete, and we do not anticipate partial deletes of results. Hence we simply add stuff.
			changed |= paths.addAll(pathToResultValues.getFirstList());
			changed |= types.addAll(pathToResultValues.getSecondList().stream()
					.flatMap(ExternalAnalysisResults::getContainedTypes)
					.distinct()
					.map(EExternalAnalysisResultType::forResultClass)
					.toList());

			// When nothing new was added, the existing object is returned, so no new commit info
			// is written.
			if (changed) {
				return new ExternalAnalysisCommitInfo(commitInfo.getCommit(), commitInfo.getUsername(),
						commitInfo.getMessage(),
						commitInfo.getPartition(), commitInfo.getSessionId(), paths,
						commitInfo.getUploadTimestamp(), types);
			} else {
				return commitInfo;
			}
		});
	}

	// Creates a results index per commit, each in its own partition keyed by the serialized commit
	// and keyed within it by path.
	private static class ResultsDelegateFactory {
		private final IStore rootStore;
		private final ICommitDescriptorSerializer commitDescriptorSerializer;

		public ResultsDelegateFactory(IStore rootStore,
									  ICommitDescriptorSerializer commitDescriptorSerializer) {
			this.rootStore = rootStore;
			this.commitDescriptorSerializer = commitDescriptorSerializer;
		}

		/**
		 * Reads the same partition as get, but as raw bytes.
		 */
		public SimpleCrudIndex<String, byte[]> getRaw(CommitDescriptor commit) {
			return get(commit, ISerializer.identity());
		}

		public SimpleCrudIndex<String, ExternalAnalysisResults> get(CommitDescriptor key) {
			return get(key, ISerializer.forSerializable());
		}

		private <T> SimpleCrudIndex<String, T> get(CommitDescriptor key, ISerializer<T, byte[]> valueSerializer) {
			IStore commitSpecificResultsStore =
					new DelegatingPartitionStore(rootStore, commitDescriptorSerializer.serialize(key),
							key.toString());
			return new SimpleCrudIndex<>(commitSpecificResultsStore, ISerializer.forString(), valueSerializer);
		}
	}
}

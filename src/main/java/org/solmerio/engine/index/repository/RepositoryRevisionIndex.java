package org.solmerio.engine.index.repository;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Storage for revision and corresponding {@link CommitDescriptor}.
 * 
 * This index stores the corresponding commit descriptor (branch name and
 * timestamp) for a revision value coming from one repository identified by an
 * identifier.
 */
@Index(name = RepositoryRevisionIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK })
public class RepositoryRevisionIndex extends IndexBase implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "revisions";

	/** Separator between revision and repository in composed key. */
	private static final String REVISION_REPOSITORY_SEPARATOR = "~";

	/** Constructor. */
	public RepositoryRevisionIndex(IStore store) {
		super(store);
	}

	/** Adds values to the store. */
	public void addValues(PairList<RevisionAndRepository, CommitDescriptor> values) throws StorageException {
		PairList<String, byte[]> valuesToStore = new PairList<>();
		for (int i = 0; i < values.size(); i++) {
			// Key form is revision + "~" + identifier, e.g. "abc~repo1". The same revision from
			// several repositories gives one key per repository.
			String key = values.getFirst(i).revision + REVISION_REPOSITORY_SEPARATOR
					+ values.getFirst(i).repositoryIdentifier;
			valuesToStore.add(key, StorageUtils.serialize(values.getSecond(i)));
		}
		store.putWithStrings(valuesToStore);
	}

	/**
	 * Returns the commit descriptors associated with the revision. As the same
	 * revision is used in all repositories, the repository identifier is returned
	 * as well. If the provided revision has a length of 8, it is used as a prefix
	 * of the searched keys. Otherwise the search key is the provided revision +
	 * {@link #REVISION_REPOSITORY_SEPARATOR}
	 */
	public PairList<CommitDescriptor, String> getCommits(String revision) throws StorageException {
		PairList<CommitDescriptor, String> result = new PairList<CommitDescriptor, String>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				String keyAsString = StringUtils.bytesToString(key);
				// The split uses limit 2 at the first "~", so a revision must not contain "~". The
				// identifier may.
				String repositoryIdentifier = keyAsString.split(REVISION_REPOSITORY_SEPARATOR, 2)[1];
				CommitDescriptor commit = StorageUtils.deserialize(value);
				result.add(commit, repositoryIdentifier);
			}
		};

		// An 8-character revision is treated as a shortened one and matches any full revision with
		// that start. Other lengths add "~" so "abc" cannot match "abcd~repo1".
		if (revision.length() == 8) {
			store.scan(revision, callback);
		} else {
			store.scan(revision + REVISION_REPOSITORY_SEPARATOR, callback);
		}

		// Exceptions raised inside the callback are held until the scan ends and are rethrown
		// here.
		callback.throwCaughtException();
		return result;
	}

	/**
	 * Similar to {@link #getCommits} but returns the oldest commit only.
	 */
	public Optional<CommitDescriptor> getFirstCommit(String revision) throws StorageException {
		// Uses the natural order of CommitDescriptor. An unknown revision gives an empty Optional.
		return getCommits(revision).extractFirstList().stream().sorted().findFirst();
	}

	/**
	 * Returns all revision values found in the index.
	 */
	public Set<String> getAllRevisions() throws StorageException {
		Set<String> revisions = new HashSet<>();
		// The empty prefix scans every key. The values are not used.
		store.scanKeys(new byte[0], (key, value) -> {
			String keyAsString = StringUtils.bytesToString(key);
			String revision = keyAsString.split(REVISION_REPOSITORY_SEPARATOR, 2)[0];
			// The set is a plain HashSet written from the scan callback, so every write is
			// guarded.
			synchronized (revisions) {
				revisions.add(revision);
			}
		});
		return revisions;
	}

	/**
	 * Container for a revision and a repository identifier.
	 */
	public static class RevisionAndRepository {
		/** Revision value */
		private final String revision;

		/** Repository identifier */
		private final String repositoryIdentifier;

		/** Constructor */
		public RevisionAndRepository(String revision, String repositoryIdentifier) {
			this.revision = revision;
			this.repositoryIdentifier = repositoryIdentifier;
		}

		/** Returns the revision part of the object. */
		public String getRevision() {
			return revision;
		}

		/** Returns the repository identifier part of the object. */
		public String getRepositoryIdentifier() {
			return repositoryIdentifier;
		}

	}
}

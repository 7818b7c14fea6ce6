package com.melnevo.index.user;

import java.util.List;
import java.util.OptionalLong;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IChangeTrackingIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.user.User;
import com.melnevo.core.utils.TimestampedInteraction;

/** The commits each committer of a project recently made, most recent first, by committer name. */
@Index(name = "user-recently-committed-commits", valueClasses = TimestampedInteraction.class,
		options = EStorageOption.NO_ROLLBACK)
public class UserRecentlyCommittedCommitsIndex implements IProjectIndex, IChangeTrackingIndex {

	private final UserRecentInteractionIndex<CommitDescriptor> delegate;

	/** Constructor. */
	public UserRecentlyCommittedCommitsIndex(IStore store) {
		delegate = new UserRecentInteractionIndex<>(store);
	}

	/** Returns the recent commits of the user (under any of the user's names), most recent first. */
	public List<TimestampedInteraction<CommitDescriptor>> getRecentCommits(User user) throws StorageException {
		return delegate.getRecentRelatedItems(user);
	}

	/** Registers the commit of the committer with the given name, at the time of the commit. */
	public void registerCommit(String committer, CommitDescriptor commit) throws StorageException {
		delegate.registerItemInteraction(committer, new TimestampedInteraction<>(commit.getTimestamp(), commit));
	}

	@Override
	public OptionalLong getLastChangeTimestamp() throws StorageException {
		return delegate.getLastChangeTimestamp();
	}
}

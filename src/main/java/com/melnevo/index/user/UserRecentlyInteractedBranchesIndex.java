package com.melnevo.index.user;

import java.util.LinkedList;
import java.util.List;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.user.User;
import com.melnevo.core.utils.TimestampedInteraction;

/**
 * The branches of a project each user recently interacted with (viewed or committed to), most recent first. The
 * entries are the per-user lists of {@link UserRecentInteractionIndex}; this index tracks the time of its last change.
 */
@Index(name = UserRecentlyInteractedBranchesIndex.INDEX_NAME, valueClasses = TimestampedInteraction.class,
		options = EStorageOption.NO_ROLLBACK)
public class UserRecentlyInteractedBranchesIndex
		extends ChangeTrackingValueIndexBase<LinkedList<TimestampedInteraction<String>>> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "user-recently-interacted-branches";

	/** Keeps the lists of recent branches in the same store. */
	private final UserRecentInteractionIndex<String> delegate;

	/** Constructor. */
	public UserRecentlyInteractedBranchesIndex(IStore store) {
		super(store);
		delegate = new UserRecentInteractionIndex<>(store);
	}

	/** Returns the branches the user (under any of the user's names) recently interacted with, most recent first. */
	public List<String> getRecentlyInteractedBranches(User user) throws StorageException {
		return delegate.getRecentRelatedItems(user).stream().map(TimestampedInteraction::identifier).distinct()
				.toList();
	}

	/** Registers an interaction of the user with the branch at the given time (ms since 1970). */
	public void registerInteractedBranch(User user, String branchName, long timestamp) throws StorageException {
		registerInteractedBranch(user.getUsername(), branchName, timestamp);
	}

	/** Registers an interaction of the user (or committer) with the given name with the branch at the given time. */
	public void registerInteractedBranch(String username, String branchName, long timestamp) throws StorageException {
		delegate.registerItemInteraction(username, new TimestampedInteraction<>(timestamp, branchName));
	}
}

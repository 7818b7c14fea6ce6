package com.melnevo.index.user;

import com.melnevo.core.user.User;
import com.melnevo.core.utils.TimestampedInteraction;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.MergeRequestUser;

import java.util.List;
import java.util.OptionalLong;

import org.solmerio.engine.persistence.index.IChangeTrackingIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Tracks recent interactions between users and merge requests. */
@Index(name = "user-recent-merge-requests", valueClasses = { TimestampedInteraction.class }, options = {
		EStorageOption.NO_ROLLBACK })
public class UserRecentMergeRequestsIndex implements IProjectIndex, IChangeTrackingIndex {

	// All storage and lookup is delegated; this class only maps merge-request users to the keys
	// the delegate uses.
	private final UserRecentInteractionIndex<MergeRequestIdentifier> delegate;

	/** Constructor. */
	public UserRecentMergeRequestsIndex(IStore store) {
		delegate = new UserRecentInteractionIndex<>(store);
	}

	/** Returns the merge requests that the given user has recently interacted with. */
	public List<TimestampedInteraction<MergeRequestIdentifier>> getRecentMergeRequests(User user)
			throws StorageException {
		return delegate.getRecentRelatedItems(user);
	}

	/** Registers the given merge request as seen in the given UNIX timestamp for the given user. */
	public void registerMergeRequest(MergeRequestUser mergeRequestUser, MergeRequestIdentifier mergeRequestIdentifier,
			long timestamp) throws StorageException {
		// The same interaction is stored under each non-empty identity of the user (username,
		// email, display name), so a lookup by any one of them finds it. A user with all three
		// empty is not recorded at all.
		if (!StringUtils.isEmpty(mergeRequestUser.username())) {
			delegate.registerItemInteraction(mergeRequestUser.username(),
					new TimestampedInteraction<>(timestamp, mergeRequestIdentifier));
		}
		if (!StringUtils.isEmpty(mergeRequestUser.email())) {
			delegate.registerItemInteraction(mergeRequestUser.email(),
					new TimestampedInteraction<>(timestamp, mergeRequestIdentifier));
		}
		if (!StringUtils.isEmpty(mergeRequestUser.displayName())) {
			delegate.registerItemInteraction(mergeRequestUser.displayName(),
					new TimestampedInteraction<>(timestamp, mergeRequestIdentifier));
		}
	}

	/** Removes the given merge request from the list of all merge requests. */
	public void removeMergeRequest(MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		// Removes the merge request for every user key at once, including all three identity keys
		// written on registration.
		delegate.removeAllItemInteractions(mergeRequestIdentifier);
	}

	@Override
	public OptionalLong getLastChangeTimestamp() throws StorageException {
		// Change tracking reflects the delegate's store, so any registration or removal counts as
		// a change.
		return delegate.getLastChangeTimestamp();
	}
}

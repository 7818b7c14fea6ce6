package org.solmerio.engine.service.resource;

import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.service.permissions.PermissionFilterUtils;

import jakarta.ws.rs.BadRequestException;

import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;

/** Base class for all resource services which consider a single time range. */
public abstract class TimeRangeResourceServiceBase extends ApiBase {

	/** The minimum required number of users in a group. */
	protected static final int MINIMUM_REQUIRED_GROUP_SIZE = 3;

	/** Creates a time range by resolving the given parameters. */
	protected TimeRange createTimeRange(TimeRangeResourceServiceQueryOptions parameters) throws StorageException {
		// The commit index is opened lazily only through this call, so no resolution happens
		// before the range parameters are known.
		TimeRange range = TimeRange.resolveTimeRange(parameters.getStart(), parameters.getEnd(),
				parameters.getLength(), getDefaultBranchName(), openProjectIndex(CommitDescriptorIndex.class, null));

		// Equal timestamps are allowed and give an empty range; only a strictly earlier end is
		// rejected with a 400.
		if (range.getEnd().getTimestamp() < range.getStart().getTimestamp()) {
			throw new BadRequestException("t2 (" + range.getEnd().getTimestamp()
					+ ") must be greater or equal than t1(" + range.getStart().getTimestamp() + ").");
		}

		return range;
	}



	/** Validates the given user group name. */
	protected Optional<UserGroup> getValidatedUserGroup(@Nullable String userGroupName) throws StorageException {
		// A missing group name means no group filter, not an error.
		if (userGroupName == null) {
			return Optional.empty();
		}
		UserGroup userGroup = openGlobalIndex(UserGroupIndex.class).getUserGroup(userGroupName);
		// Groups that exist but are not visible to the caller get the same message as unknown
		// groups, so the response does not reveal which hidden groups exist.
		if (userGroup == null || !isUserVisibleGroup(userGroupName)) {
			throw new BadRequestException("The group '" + userGroupName + "' does not exist.");
		}
		// Groups smaller than MINIMUM_REQUIRED_GROUP_SIZE are rejected, so with the value 3 a
		// group of two users fails with a 400.
		if (userGroup.getUserNames().size() < MINIMUM_REQUIRED_GROUP_SIZE) {
			throw new BadRequestException(
					"The group '" + userGroupName + "' has less than " + MINIMUM_REQUIRED_GROUP_SIZE + " users");
		}
		return Optional.of(userGroup);
	}

	/** Checks whether the user group name is displayed in the user-group page. */
	private boolean isUserVisibleGroup(String userGroupName) throws StorageException {
		// Visibility is computed from the caller's permissions over the whole group index, so the
		// check costs a full visible-group listing per call.
		List<UserGroup> userVisibleGroups = PermissionFilterUtils.getVisibleGroups(getPermissions(),
				openGlobalIndex(UserGroupIndex.class));
		return userVisibleGroups.stream()
				.anyMatch(groupName -> groupName.getName().equals(userGroupName));
	}

	/** A {@link TimeRange} bounded by two commit descriptors. */
	protected static class TimeRange extends com.melnevo.service.base.TimeRange {

		/** The start commit. */
		private final CommitDescriptor start;

		/** The end commit. */
		private final CommitDescriptor end;

		/** Constructor. */
		public TimeRange(CommitDescriptor start, CommitDescriptor end) {
			super(start, end);
			this.start = start;
			this.end = end;
		}

		/**
		 * Resolves a {@link TimeRange} from the given set of parameters.
		 *
		 * @param start                 The start timestamp is used to determine the start of the {@link TimeRange}. If this is
		 *                              empty, the {@code length} parameter must not be empty.
		 * @param end                   The end timestamp is used to determine the end of the {@link TimeRange}. If this is
		 *                              empty, the current timestamp is used.
		 * @param maxMillis             The length is used to determine the start timestamp of the {@link TimeRange}. If this
		 *                              is empty, the start timestamp must not be empty.
		 * @param defaultBranchName     The default branch name used in the current request, if no branch information is
		 *                              found in the request.
		 * @param commitDescriptorIndex The index from which to resolve the input {@code UnresolvedCommitDescriptors}.
		 */
		private static TimeRange resolveTimeRange(UnresolvedCommitDescriptor start, UnresolvedCommitDescriptor end,
				long maxMillis, String defaultBranchName, CommitDescriptorIndex commitDescriptorIndex)
				throws StorageException {
			CommitDescriptor startCommit;
			CommitDescriptor endCommit;
			// Without t1 the start is derived from the end minus maxMillis; the default of -1
			// marks maxMillis as absent, while 0 is accepted and gives a start equal to the end.
			if (start == null) {
				if (maxMillis < 0) {
					throw new BadRequestException("Either t1 or max-milliseconds must be given.");
				}
				if (end != null) {
					endCommit = UnresolvedCommitDescriptorUtils.resolve(end, () -> commitDescriptorIndex);
				} else {
					// Without t2 the end is the current time on the default branch, so the derived
					// start also lands on that branch.
					endCommit = new CommitDescriptor(defaultBranchName, System.currentTimeMillis());
				}
				// The derived start stays on the end commit's branch; for example an end at 10000
				// with maxMillis 3000 gives a start at 7000 on the same branch.
				startCommit = new CommitDescriptor(endCommit.getBranchName(), endCommit.getTimestamp() - maxMillis);
			} else {
				// When t1 is given, maxMillis is ignored entirely.
				startCommit = UnresolvedCommitDescriptorUtils.resolve(start, () -> commitDescriptorIndex);
				if (end != null) {
					endCommit = UnresolvedCommitDescriptorUtils.resolve(end, () -> commitDescriptorIndex);
				} else {
					// The end lies on the branch of the resolved start (the one named in t1, else
					// the default branch), so both ends share it.
					endCommit = new CommitDescriptor(startCommit.getBranchName(), System.currentTimeMillis());
				}
			}
			return new TimeRange(startCommit, endCommit);
		}

		/** Returns the start commit. */
		public CommitDescriptor getStart() {
			return start;
		}

		/** Returns the end commit. */
		public CommitDescriptor getEnd() {
			return end;
		}
	}

}

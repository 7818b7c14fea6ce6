/*
 * Pairs a finding blacklist info with the resolved user info of its author, the approver when the
 * approval state is resolved, the update type and a removal-locked flag, for JSON output. Because
 * of @JsonUnwrapped, the info's own properties appear in the same JSON object. The main
 * constructor resolves both users through UserAliasLookup. The test constructors leave the users
 * null, the update type ADD and removalLocked false.
 */
package com.melnevo.index.blacklisting;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.melnevo.core.user.UserInfo;
import com.melnevo.index.user.UserAliasLookup;

import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

public class UserResolvedFindingBlacklistInfo {

	@JsonUnwrapped
	private FindingBlacklistInfo info;

	@JsonProperty
	private UserInfo resolvedUser;

	@JsonProperty
	private @Nullable UserInfo resolvedApprover;

	@JsonProperty
	private EFindingBlacklistUpdateType updateType = EFindingBlacklistUpdateType.ADD;

	@JsonProperty
	private boolean removalLocked = false;

	public UserResolvedFindingBlacklistInfo(FindingBlacklistInfo info, EFindingBlacklistUpdateType updateType,
											UserAliasLookup userAliasLookup) {
		this.info = info;
		this.resolvedUser = userAliasLookup.resolveUserInfo(info.getUser());
		this.resolvedApprover = getResolvedApprover(info, userAliasLookup);
		this.updateType = updateType;
	}

	private static @Nullable UserInfo getResolvedApprover(FindingBlacklistInfo info, UserAliasLookup userAliasLookup) {
		// Only a resolved approval state carries an approver; every other state yields null.
		if (info.getApprovalState() instanceof FindingBlacklistInfo.IApprovalState.IResolvedState resolvedState) {
			return userAliasLookup.resolveUserInfo(resolvedState.by());
		}
		return null;
	}

	@VisibleForTesting
	public UserResolvedFindingBlacklistInfo() {
	}

	@VisibleForTesting
	public UserResolvedFindingBlacklistInfo(FindingBlacklistInfo info) {
		this.info = info;
	}

	public UserInfo getResolvedUser() {
		return resolvedUser;
	}

	public FindingBlacklistInfo getInfo() {
		return info;
	}

	public boolean isRemovalLocked() {
		return removalLocked;
	}

	/**
	 * Changes this object and returns it rather than a copy, so a chained call alters the same
	 * instance.
	 */
	public UserResolvedFindingBlacklistInfo withRemovalLocked(boolean removalLocked) {
		this.removalLocked = removalLocked;
		return this;
	}
}

/*
 * Copies a blacklist entry and adds the user found by looking up the entry's user alias, which is
 * serialized as resolvedUser.
 */
package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.user.User;

import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import org.solmerio.engine.service.user.UserAliasLookup;

/** Variant of {@link FindingBlacklistInfo} that provides a resolved user alias. */
public class UserResolvedFindingBlacklistInfo extends FindingBlacklistInfo {

	private static final long serialVersionUID = 1L;

	@JsonProperty("resolvedUser")
	private final User resolvedUser;

	public UserResolvedFindingBlacklistInfo(FindingBlacklistInfo info, UserAliasLookup userAliasLookup) {
		super(info);
		// The lookup runs once, here, on the copied info's user, so later changes in the alias
		// lookup do not reach this instance.
		this.resolvedUser = userAliasLookup.resolveUserAndSanitize(getUser());
	}

}

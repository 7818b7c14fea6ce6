package com.melnevo.index.merge_request;

import com.melnevo.core.user.UserInfo;
import com.melnevo.index.user.UserAliasLookup;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

public final class MergeRequestUserResolver {

    private MergeRequestUserResolver() {
        throw new UtilsInstantiationNotSupportedException();
    }

    /**
     * Tries to resolve all users for the given merge request to UserInfos.
     * <p>
     * The function attempts to find the user in several ways:
     * <p>
     * First, it tries to resolve the user by email.
     * <p>
     * If this does not find a result, it tries to resolve the user by username.
     * <p>
     * Finally, it tries to resolve the user by display name.
     * <p>
     * If the user needs to be resolved, but none of the criteria produces a result, the function returns an
     * unresolved UserInfo.
     */
    public static MergeRequestUserResolution resolveAllUsers(
        final MergeRequest mergeRequest, final UserAliasLookup userAliasLookup
    ) {
        return new MergeRequestUserResolution(
            resolveUser(mergeRequest.author, userAliasLookup),
            resolveUsers(mergeRequest.assignees, userAliasLookup),
            resolveUsers(mergeRequest.reviewers, userAliasLookup)
        );
    }

    /**
     * Lookups run in order: email, then username, then display name. The first hit wins.
     */
    private static UserInfo resolveUser(final MergeRequestUser user, final UserAliasLookup userAliasLookup) {
        return userAliasLookup.resolveUser(user.email())
            .or(() -> userAliasLookup.resolveUser(user.username()))
            .or(() -> userAliasLookup.resolveUser(user.displayName()))
            .map(UserInfo::forUser)
            .orElseGet(() -> UserInfo.unresolved(StringUtils.isEmptyOrElse(user.displayName(), user.username())));
    }

    /**
     * Null or empty input yields an empty list. Otherwise the order of the input users is kept.
     */
    private static List<UserInfo> resolveUsers(
        final @Nullable List<MergeRequestUser> mergeRequestUsers, final UserAliasLookup userAliasLookup
    ) {
        if (mergeRequestUsers == null || mergeRequestUsers.isEmpty()) {
            return CollectionUtils.emptyList();
        }

        return mergeRequestUsers.stream()
            .map(user -> resolveUser(user, userAliasLookup))
            .toList();
    }
}

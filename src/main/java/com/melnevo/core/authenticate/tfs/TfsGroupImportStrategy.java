/*
 * Imports the members of a TFS group by querying TfsAuthorizationUtils with the external
 * credentials supplied at construction. findGroup resolves a group by name and fails when none
 * matches. getUsersInGroup files every member under the single server this strategy was built for.
 * updateOrImportUser never produces a user, so this strategy yields group membership without
 * creating individual users.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.GroupImportStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;

import java.util.Optional;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserIndex;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * The {@link TfsGroupImportStrategy} implements the import of users into a
 * {@link org.solmerio.engine.service.shared.data.UserGroup} via the TFS Authorization Service
 */
public class TfsGroupImportStrategy extends GroupImportStrategyBase<TfsAuthorizationServerDescription> {

    /**
     * The caller supplies these credentials, rather than the server description. They are used for
     * both the group lookup and the member lookup.
     */
    private final ExternalCredentials externalCredentials;

    /** Instantiates the class */
    public TfsGroupImportStrategy(NamedServer<TfsAuthorizationServerDescription> server,
            ExternalCredentials externalCredentials) {
        super(server);
        this.externalCredentials = externalCredentials;
    }

    @Override
    protected UserGroup findGroup(String groupName) throws AuthenticationToolServiceException {
        // An empty lookup becomes an exception that names the group; for example, groupName "Dev"
        // gives "TFS Group 'Dev' does not exist." The server name is passed to the lookup, but the
        // description is not.
        return TfsAuthorizationUtils.findGroupByName(externalCredentials, getServer().getName(), groupName)
                .orElseThrow(() -> new AuthenticationToolServiceException(
                        "TFS Group '" + groupName + "' does not exist."));
    }

    /**
     * Every call returns an empty Optional, whatever the arguments, including the server passed
     * in.
     */
    @Override
    protected Optional<User> updateOrImportUser(String userName,
            NamedServer<TfsAuthorizationServerDescription> server, UserIndex userIndex, ServerOptionIndex optionIndex,
            IMessageBroker messageBroker) {
        // The TFS Authorization server does not have a separate service for importing users
        return Optional.empty();
    }

    @Override
    protected ListMap<NamedServer<TfsAuthorizationServerDescription>, String> getUsersInGroup(UserGroup group,
            ServerOptionIndex optionIndex)
            throws AuthenticationToolServiceException {
        // Builds the map with getServer() as its only key, so every member is attributed to this
        // strategy's server. The description's userLoginName is passed to the member lookup along
        // with the group.
        return ListMap.of(getServer(), TfsAuthorizationUtils
                .getUsersForGroup(externalCredentials, group, getServer().getDescription().userLoginName));
    }
}

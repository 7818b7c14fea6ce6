package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserSynchronizeStrategyBase;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.unboundid.ldap.sdk.LDAPException;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;

/** Synchronizes ldap users within Melnevo. */
public class LDAPUserSynchronizeStrategy extends UserSynchronizeStrategyBase<LDAPServerDescription> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Constructor. */
	public LDAPUserSynchronizeStrategy(NamedServer<LDAPServerDescription> server) {
		super(server);
	}

	@Override
	public Optional<String> synchronizeUser(ServerOptionIndex optionIndex, UserIndex userIndex, User user,
			IMessageBroker messageBroker) throws StorageException, AuthenticationToolException {
		try {
			// The stored user is first resolved to a distinguished name; a null result ends the
			// sync with an empty result instead of an exception.
			String uid = LDAPUtils.getUserDN(getServer().getDescription(), user, getServer().getName(), optionIndex);
			if (uid == null) {
				LOGGER.warn("LDAP: Error retrieving dn for: " + user.getUsername());
				return Optional.empty();
			}

			Optional<User> ldapUser = LDAPUtils.updateOrImportUser(uid, getServer().getDescription(),
					getServer().getName(), userIndex, optionIndex, messageBroker);

			// If the user cannot be retrieved via the dn, the user might have been deleted or his dn changed.
			// Therefore, we perform a fallback and try to retrieve him via a query by its username. This should ensure
			// that users are still found, even if their user accounts were deleted and recreated later.
			if (ldapUser.isEmpty()) {
				LOGGER.warn(
						String.format(
								"Could not find user '%s' under cached dn: '%s'. Falling back on search by username.",
								user.getUsername(), uid));
				// Retries with the plain username so a user whose entry was deleted and recreated
				// under a new dn is still found and updated.
				ldapUser = LDAPUtils.updateOrImportUser(user.getUsername(), getServer().getDescription(),
						getServer().getName(), userIndex, optionIndex, messageBroker);
			}

			// Empty after both lookups means the user no longer exists in LDAP; an empty result is
			// returned instead of an error.
			if (ldapUser.isEmpty()) {
				LOGGER.warn("LDAP: Trying to synchronize non-existing LDAP user: " + user.getUsername());
				return Optional.empty();
			}

			// The result is the stored username, even when the fallback lookup found the account.
			return Optional.of(user.getUsername());
		} catch (LDAPException e) {
			// LDAP SDK failures are wrapped so callers only handle AuthenticationToolException.
			throw new AuthenticationToolException("Synchronizing users failed: ", e);
		}
	}

	@Override
	protected String getAuthenticatorIdentifier() {
		return LDAPAuthenticator.IDENTIFIER;
	}
}

package com.melnevo.core.user;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.cache.StorageCacheBase;

/** Stores a mapping between LDAP usernames and their respective Apple Directory Services IDs. */
public class LdapUsernameForAppleDirectoryServicesIDCache extends StorageCacheBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Key of the additional user field that holds the DSID, not the DSID value itself.
	 */
	public static final String APPLE_DIRECTORY_SERVICES_ID_FIELD = "ldap.user.apple.dsid.field";

	/**
	 * Keyed by the DSID read from the user's additional field; a later user with the same DSID
	 * replaces the earlier username.
	 */
	private final Map<String, String> usernamesByUidNumbers = new HashMap<>();

	/** Retrieves the username for which this {@code uidNumber} was registered earlier. */
	Optional<String> getUsernameForUidNumber(String uidNumber) {
		LOGGER.traceEntry(uidNumber);
		// Empty when the DSID was never registered or the cache was cleared since.
		return LOGGER.traceExit(Optional.ofNullable(usernamesByUidNumbers.get(uidNumber)));
	}

	/**
	 * Registers the {@code user} in the cache, mapping its Apple Directory Services ID to its username.
	 */
	void setMapping(User user) {
		// A null DSID means the field is absent for this user, so nothing is stored and the user
		// cannot be found by DSID.
		String uidNumber = user.getAdditionalField(APPLE_DIRECTORY_SERVICES_ID_FIELD);

		if (uidNumber != null) {
			LOGGER.debug("Mapping DSID for user '{}' to '{}", () -> uidNumber, user::getUsername);
			usernamesByUidNumbers.put(uidNumber, user.getUsername());
		} else {
			LOGGER.info("User '{}' is missing DSID.", user::getUsername);
		}
	}

	/** Checks if the cache is empty. */
	boolean isEmpty() {
		return usernamesByUidNumbers.isEmpty();
	}

	/** Clears the cache. */
	@Override
	public synchronized void invalidateThreadSafe() {
		LOGGER.debug("Invalidating LDAP username for Directory Services ID cache.");
		// Only this method is synchronized; the other accessors do not lock the map.
		usernamesByUidNumbers.clear();
	}

}

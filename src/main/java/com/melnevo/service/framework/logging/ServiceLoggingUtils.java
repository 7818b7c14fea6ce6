/*
 * Turns a possibly null user name into the string written to logs: the name itself, a salted MD5
 * pseudonym that is also registered as a deanonymization hint in the audit logs, or a fixed
 * fallback.
 */
package com.melnevo.service.framework.logging;

import com.melnevo.core.log.AuditLogs;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class ServiceLoggingUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Determines how to display the username in log files. Either the plain name or an anonymized version.
	 */
	public static @NonNull String determineLoggedUserName(boolean includeUsername, @Nullable String username,
			MetaIndex metaIndex) {
		String loggedUserName = null;
		if (username != null) {
			if (includeUsername) {
				// human-readable version
				loggedUserName = username;
			} else {
				try {
					// The salt is appended before hashing, so for a given salt the same name
					// always yields the same pseudonym: "anon-" followed by 32 hex digits.
					loggedUserName = "anon-" + DigestUtils.md5Hex(username + metaIndex.getUserPseudonymizationSalt());
					AuditLogs.registerDeanonymizationHint(loggedUserName, username);
				} catch (StorageException e) {
					LOGGER.error("Unexpected error occurred while determining username.", e);
				}
			}
		}
		// Still null when the username was null or a StorageException struck before the pseudonym
		// was assigned, so the returned value is never null.
		if (loggedUserName == null) {
			loggedUserName = "anonymous";
		}
		return loggedUserName;
	}

	private ServiceLoggingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}

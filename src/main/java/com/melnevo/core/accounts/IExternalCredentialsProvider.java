package com.melnevo.core.accounts;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

/** Provides external credentials by their name (older form of {@link IExternalAccountProvider}). */
@FunctionalInterface
public interface IExternalCredentialsProvider {

	/** Returns the credentials with the given name, or {@code null} if this provider does not know them. */
	@Nullable
	ExternalCredentials getExternalCredentials(String credentialsName) throws StorageException;
}

package com.melnevo.service.accounts;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.IExternalCredentialsProvider;

/**
 * Provides the credentials of a delegate provider, except for the credentials of one name, which are replaced by
 * given credentials (e.g. the changed credentials before they are stored, to validate the connectors using them).
 */
public class ReplacingExternalCredentialsProvider implements IExternalCredentialsProvider {

	private final IExternalCredentialsProvider delegate;

	/** The name of the replaced credentials. */
	private final String replacedCredentialsName;

	/** The credentials provided under the replaced name. */
	private final ExternalCredentials replacement;

	/** Constructor. */
	public ReplacingExternalCredentialsProvider(IExternalCredentialsProvider delegate, String replacedCredentialsName,
			ExternalCredentials replacement) {
		this.delegate = delegate;
		this.replacedCredentialsName = replacedCredentialsName;
		this.replacement = replacement;
	}

	@Override
	public @Nullable ExternalCredentials getExternalCredentials(String credentialsName) throws StorageException {
		if (replacedCredentialsName.equals(credentialsName)) {
			return replacement;
		}
		return delegate.getExternalCredentials(credentialsName);
	}
}

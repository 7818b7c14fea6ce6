/*
 * Resolves the credentials of the account named by the optional "account-identifier" step
 * parameter from a read-only global credentials index, for repository connectors that log in with
 * an external account. The instance method delegates to the static lookup, which turns a null
 * result from the index into an empty Optional. The instance method then raises a
 * RepositoryException for that empty result and also wraps any StorageException in one, so callers
 * handle a single exception type.
 */
package org.solmerio.engine.index.repository.base;

import java.util.Optional;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

public abstract class AccountBasedRepositoryConnectorBase extends RepositoryConnectorBase {

	@StepParameter(value = "account-identifier", optional = true)
	protected String accountIdentifier;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	public ExternalCredentialsIndex externalCredentialsIndex;

	/**
	 * Returns the credentials of the configured account.
	 *
	 * @throws RepositoryException if the account doesn't exist or can't be read.
	 */
	public ExternalCredentials getExternalCredentials() throws RepositoryException {
		try {
			Optional<ExternalCredentials> externalCredentials = getExternalCredentials(accountIdentifier,
					externalCredentialsIndex);
			return externalCredentials.orElseThrow(
					() -> new RepositoryException("Account doesn't exist: " + accountIdentifier));
		} catch (StorageException e) {
			throw new RepositoryException("Failed to read external credentials: " + accountIdentifier, e);
		}
	}

	/**
	 * Looks up the credentials for the given account in the given index.
	 */
	public static Optional<ExternalCredentials> getExternalCredentials(String accountIdentifier,
																	   ExternalCredentialsIndex externalCredentialsIndex)
			throws StorageException {
		// Being static, this lookup can be used without a connector instance, against any
		// credentials index the caller supplies.
		return Optional.ofNullable(externalCredentialsIndex.getExternalCredentials(accountIdentifier));
	}

}

/*
 * Looks up the external account that a connector should connect with, taking its identifier from
 * an optional step parameter and reading it from a read-only global account index. Both a missing
 * account and a storage failure surface as RepositoryException, so subclasses deal with a single
 * exception type.
 */
package com.melnevo.index.repository.base;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IRepositoryConnection;

import org.solmerio.engine.persistence.store.StorageException;

/** Base class for connectors that require an external account. */
public abstract class AccountBasedRepositoryConnectorBase<C extends IRepositoryConnection>
		extends RepositoryConnectorBase<C> {

	/** The unique identifier of the external account to connect with. */
	@StepParameter(value = "account-identifier", optional = true)
	protected String accountIdentifier;

	/** Index for the external accounts. */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	public ExternalAccountIndex externalAccountIndex;

	/**
	 * Returns the account stored under accountIdentifier and fails if there is none.
	 */
	public ExternalAccount getExternalAccount() throws RepositoryException {
		try {
			// The RepositoryException raised by orElseThrow is not a StorageException, so the
			// catch below passes it on unchanged.
			return externalAccountIndex
					.getExternalAccount(accountIdentifier)
					.orElseThrow(() -> new RepositoryException("Account doesn't exist: " + accountIdentifier));
		} catch (StorageException e) {
			// Wraps read failures with the original cause kept.
			throw new RepositoryException("Failed to read external accounts: " + accountIdentifier, e);
		}
	}
}

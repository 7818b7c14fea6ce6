package com.melnevo.core.tfs;

import com.melnevo.core.accounts.ExternalAccount;

import java.util.Objects;

/** Creates connections to TFS / Azure DevOps collections. */
@FunctionalInterface
public interface ITfsConnectionFactory {

	/** Creates a connection to the collection at the URI of the account, authenticating with its credentials. */
	ITfsConnection createWithExternalAccount(ExternalAccount account) throws TfsException;

	/** Returns the factory in use (by default the one creating {@link TfsConnection}s). */
	static ITfsConnectionFactory getInstance() {
		return TfsConnection.getFactory();
	}

	/** Replaces the factory in use (e.g. for tests). */
	static void setInstance(ITfsConnectionFactory factory) {
		TfsConnection.setFactory(Objects.requireNonNull(factory));
	}
}

package com.melnevo.core.accounts;

import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

/** Provides external accounts by their name (and, as {@link IExternalCredentialsProvider}, the same as credentials). */
@FunctionalInterface
public interface IExternalAccountProvider extends IExternalCredentialsProvider {

	/** Returns the account with the given name, or an empty optional if this provider does not know it. */
	Optional<ExternalAccount> getExternalAccount(String accountName) throws StorageException;

	@Override
	default @Nullable ExternalCredentials getExternalCredentials(String credentialsName) throws StorageException {
		return getExternalAccount(credentialsName).orElse(null);
	}

	/** Returns a provider that knows no account. */
	static IExternalAccountProvider provideNone() {
		return accountName -> Optional.empty();
	}

	/** Returns a provider that knows exactly the given account (under its name). */
	static IExternalAccountProvider provideExactly(ExternalAccount account) {
		return accountName -> account.accountName.equals(accountName) ? Optional.of(account) : Optional.empty();
	}
}

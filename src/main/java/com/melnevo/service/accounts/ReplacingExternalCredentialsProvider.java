package com.melnevo.service.accounts;

import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.accounts.IExternalCredentialsProvider;

/**
 * Provides the accounts (credentials) of a delegate provider, except for the account of one name, which is replaced by
 * given credentials (e.g. the changed credentials before they are stored, to validate the connectors using them). As
 * when they are stored, masked secrets of the replacement keep the stored values (see
 * {@link ReplacingExternalAccountProvider}).
 */
public class ReplacingExternalCredentialsProvider implements IExternalAccountProvider {

	/** Provides the delegate's accounts with the replaced one. */
	private final IExternalAccountProvider accountProvider;

	/** Constructor. */
	public ReplacingExternalCredentialsProvider(IExternalCredentialsProvider delegate, String replacedCredentialsName,
			ExternalCredentials replacement) {
		accountProvider = new ReplacingExternalAccountProvider(accountName -> Optional
				.ofNullable(delegate.getExternalCredentials(accountName)).map(ExternalAccount::of),
				replacedCredentialsName, ExternalAccount.of(replacement));
	}

	@Override
	public Optional<ExternalAccount> getExternalAccount(String accountName) throws StorageException {
		return accountProvider.getExternalAccount(accountName);
	}
}

package com.melnevo.core.accounts;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Global index of the accounts at external systems, keyed by account name. The values are stored encrypted.
 * <p>
 * Accounts given by the providers of the {@link ExternalAccountProviderRegistry} and the
 * {@link ExternalCredentialsProviderRegistry} take precedence over stored ones. {@link ExternalCredentialsIndex} is
 * the older name of this index and works on the same store.
 */
@Index(name = ExternalAccountIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.ENCRYPTED })
public class ExternalAccountIndex implements IGlobalIndex, IExternalAccountProvider, IExternalCredentialsProvider {

	/** The index name. */
	public static final String INDEX_NAME = "external-credentials";

	/** The stored credentials by name. */
	private final ValueIndex<ExternalCredentials> delegate;

	/** Constructor. */
	public ExternalAccountIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	@Override
	public Optional<ExternalAccount> getExternalAccount(String accountName) throws StorageException {
		return Optional.ofNullable(getExternalCredentials(accountName)).map(ExternalAccount::of);
	}

	@Override
	public @Nullable ExternalCredentials getExternalCredentials(String credentialsName) throws StorageException {
		for (IExternalAccountProvider provider : ExternalAccountProviderRegistry.getInstance().getProviders()) {
			Optional<ExternalAccount> account = provider.getExternalAccount(credentialsName);
			if (account.isPresent()) {
				return account.get();
			}
		}
		for (IExternalCredentialsProvider provider : ExternalCredentialsProviderRegistry.getInstance()
				.getProviders()) {
			ExternalCredentials credentials = provider.getExternalCredentials(credentialsName);
			if (credentials != null) {
				return credentials;
			}
		}
		return delegate.getValue(credentialsName);
	}

	/** Stores the account under its name, replacing an account of the same name. */
	public void setExternalAccount(ExternalAccount account) throws StorageException {
		setExternalCredentials(account);
	}

	/** Stores the credentials under their name, replacing credentials of the same name. */
	public void setExternalCredentials(ExternalCredentials credentials) throws StorageException {
		delegate.setValue(credentials.credentialsName, credentials);
	}

	/** Removes the stored account of the given name. */
	public void removeExternalAccount(String accountName) throws StorageException {
		delegate.removeValue(accountName);
	}

	/** Removes the stored credentials (only their name is used). */
	public void deleteExternalCredentials(ExternalCredentials credentials) throws StorageException {
		removeExternalAccount(credentials.credentialsName);
	}

	/** Returns all stored credentials (not those of registered providers). */
	public List<ExternalCredentials> getAllExternalCredentials() throws StorageException {
		return delegate.getAllEntries().extractSecondList();
	}

	/** Returns all stored accounts (not those of registered providers). */
	public List<ExternalAccount> getAllExternalAccounts() throws StorageException {
		return getAllExternalCredentials().stream().map(ExternalAccount::of).toList();
	}
}

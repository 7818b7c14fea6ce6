package com.melnevo.core.accounts;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.core.optional.OptionalWithException;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Index for storing external credentials.
 */
@Index(name = ExternalCredentialsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.ENCRYPTED })
public class ExternalCredentialsIndex implements IGlobalIndex, IExternalCredentialsProvider {

	/** The index name. */
	public static final String INDEX_NAME = "external-credentials";

	/** The actual index. */
	private final ValueIndex<ExternalCredentials> delegate;

	/** Constructor. */
	public ExternalCredentialsIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Sets external credentials in the index under the given name. */
	public void setExternalCredentials(ExternalCredentials externalCredentials) throws StorageException {
		// Credentials are keyed by their name, so storing credentials with an existing name
		// replaces the earlier entry.
		delegate.setValue(externalCredentials.credentialsName, externalCredentials);
	}

	@Override
	public @Nullable ExternalCredentials getExternalCredentials(String credentialsName) throws StorageException {
		// Registered providers take precedence: credentials stored in this index under the same
		// name are read only when no provider returns a non-null value, and a provider's
		// StorageException propagates without falling back.
		return OptionalWithException.wrap(readCredentialsFromRegisteredProviders(credentialsName)).orElseGet(
				() -> delegate.getValue(credentialsName));
	}

	/**
	 * Returns credentials with the given name from any of the registered providers, or an empty optional if no
	 * provider knows them.
	 */
	private static Optional<ExternalCredentials> readCredentialsFromRegisteredProviders(String credentialsName)
			throws StorageException {
		// If several providers know the name, findAny gives no guarantee which one's credentials
		// are returned; an empty registry always yields an empty optional.
		return IStreamWithException.wrap(ExternalCredentialsProviderRegistry.getInstance().getProviders().stream())
				.withException(StorageException.class)
				.map(provider -> provider.getExternalCredentials(credentialsName))
				.filter(Objects::nonNull).findAny();
	}

	/** Removes external credentials from the index. */
	public void deleteExternalCredentials(ExternalCredentials externalCredentials) throws StorageException {
		// Only the name is used for removal; other fields of the argument are ignored.
		delegate.removeValue(externalCredentials.credentialsName);
	}

	/** Returns a list of all existing external credentials. */
	public List<ExternalCredentials> getAllExternalCredentials() throws StorageException {
		// Only returns entries stored in this index, never credentials supplied by registered
		// providers.
		return delegate.getAllEntries().extractSecondList();
	}
}

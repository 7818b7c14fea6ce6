package com.melnevo.core.accounts;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of additional {@link IExternalCredentialsProvider}s. The {@link ExternalAccountIndex} asks them (after those
 * of the {@link ExternalAccountProviderRegistry}) before its stored credentials.
 */
public final class ExternalCredentialsProviderRegistry {

	private static final ExternalCredentialsProviderRegistry INSTANCE = new ExternalCredentialsProviderRegistry();

	private final List<IExternalCredentialsProvider> providers = new CopyOnWriteArrayList<>();

	private ExternalCredentialsProviderRegistry() {
		// singleton
	}

	/** Returns the single instance. */
	public static ExternalCredentialsProviderRegistry getInstance() {
		return INSTANCE;
	}

	/** Registers a provider. */
	public void registerProvider(IExternalCredentialsProvider provider) {
		providers.add(provider);
	}

	/** Returns the registered providers in registration order. */
	public List<IExternalCredentialsProvider> getProviders() {
		return List.copyOf(providers);
	}
}

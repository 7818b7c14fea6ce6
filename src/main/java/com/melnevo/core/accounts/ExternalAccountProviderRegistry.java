package com.melnevo.core.accounts;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of additional {@link IExternalAccountProvider}s (e.g. accounts given by system properties). The
 * {@link ExternalAccountIndex} asks them before its stored accounts.
 */
public final class ExternalAccountProviderRegistry {

	private static final ExternalAccountProviderRegistry INSTANCE = new ExternalAccountProviderRegistry();

	private final List<IExternalAccountProvider> providers = new CopyOnWriteArrayList<>();

	private ExternalAccountProviderRegistry() {
		// singleton
	}

	/** Returns the single instance. */
	public static ExternalAccountProviderRegistry getInstance() {
		return INSTANCE;
	}

	/** Registers a provider. */
	public void registerProvider(IExternalAccountProvider provider) {
		providers.add(provider);
	}

	/** Returns the registered providers in registration order. */
	public List<IExternalAccountProvider> getProviders() {
		return List.copyOf(providers);
	}
}

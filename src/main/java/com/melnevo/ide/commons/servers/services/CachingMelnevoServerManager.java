package com.melnevo.ide.commons.servers.services;

import com.google.common.collect.ImmutableMap;
import com.melnevo.ide.commons.servers.NamedServerDetails;

import java.util.Collection;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Provides default caching of the set of known Melnevo servers that is invalidated automatically when
 * {@link #setServers(Collection)} is called and persisted through the given delegate.
 */
public class CachingMelnevoServerManager extends MelnevoServerManagerBase {

	/** The current cache snapshot. */
	private ImmutableMap<String, NamedServerDetails> currentSnapshot = null;

	/** The delegate that provides the persistence. */
	private final IMelnevoServerManager delegate;

	/** Constructor. */
	public CachingMelnevoServerManager(IMelnevoServerManager delegate) {
		this.delegate = delegate;
	}

	@Override
	public Collection<NamedServerDetails> getServers() {
		return getCache().values();
	}

	@Override
	public Collection<String> getServerNames() {
		return getCache().keySet();
	}

	@Override
	public boolean hasServers() {
		return !getCache().isEmpty();
	}

	@Override
	public @Nullable NamedServerDetails getServer(String serverName) {
		return getCache().get(serverName);
	}

	/** Returns the cache, building it first if it has been invalidated. */
	private synchronized Map<String, NamedServerDetails> getCache() {
		if (currentSnapshot == null) {
			// Built lazily from the delegate on first access after an invalidation, then reused
			// until the next setServers.
			currentSnapshot = buildSnapshot(delegate.getServers());
		}
		return currentSnapshot;
	}

	@Override
	protected boolean doSetServers(Collection<NamedServerDetails> servers) {
		// Persist first. The snapshot is dropped even when the delegate reports failure, so the
		// next read reloads whatever the delegate now holds.
		boolean persisted = delegate.setServers(servers);

		// The cache is only invalidated after the servers have been
		// persisted.
		synchronized (this) {
			currentSnapshot = null;
		}

		return persisted;
	}

	/** Builds a new cache snapshot from the given servers. */
	private ImmutableMap<String, NamedServerDetails> buildSnapshot(Collection<NamedServerDetails> servers) {
		// ImmutableMap keeps the delegate's order. build() throws IllegalArgumentException on a
		// repeated symbolic name coming from the delegate.
		ImmutableMap.Builder<String, NamedServerDetails> builder = ImmutableMap.builder();
		for (NamedServerDetails server : servers) {
			builder.put(server.getSymbolicName(), server);
		}

		return builder.build();
	}

}

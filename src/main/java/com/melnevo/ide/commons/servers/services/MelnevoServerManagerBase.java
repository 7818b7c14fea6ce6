/*
 * Derives name listing, emptiness checks and name lookup from a subclass's getServers. Every
 * change goes through setServers, which rejects duplicate names before it hands the list to
 * doSetServers.
 */
package com.melnevo.ide.commons.servers.services;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.servers.NamedServerDetails;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;

public abstract class MelnevoServerManagerBase implements IMelnevoServerManager {

	@Override
	public Collection<String> getServerNames() {
		// Collecting to a set folds repeated names into one.
		return getServers().stream().map(NamedServerDetails::getSymbolicName).collect(Collectors.toSet());
	}

	@Override
	public boolean hasServers() {
		return !getServers().isEmpty();
	}

	@Override
	public @Nullable NamedServerDetails getServer(String serverName) {
		return getServers().stream().filter(s -> serverName.equals(s.getSymbolicName())).findFirst().orElse(null);
	}

	/**
	 * Swaps by symbolic name and keeps the list order. An unknown old name leaves the list
	 * unchanged but still writes it back, and a new name equal to another entry's name makes
	 * setServers throw.
	 */
	@Override
	public final void replaceServer(String oldServerName, NamedServerDetails newServer) {
		List<NamedServerDetails> updatedServers = getServers().stream().map(s -> {
			if (s.getSymbolicName().equals(oldServerName)) {
				return newServer;
			}
			return s;
		}).collect(Collectors.toList());
		setServers(updatedServers);
	}

	@Override
	public final void removeServer(String serverName) {
		setServers(getServers().stream().filter(s -> !serverName.equals(s.getSymbolicName()))
				.collect(Collectors.toList()));
	}

	@Override
	public final boolean setServers(Collection<NamedServerDetails> servers) {
		List<String> serverNameList = servers.stream().map(NamedServerDetails::getSymbolicName)
				.collect(Collectors.toList());
		// Guava's checkArgument throws IllegalArgumentException, so a name list such as a, b, a
		// never reaches doSetServers.
		Preconditions.checkArgument(CollectionUtils.getDuplicates(serverNameList).isEmpty(),
				"Cannot update server list with duplicate server names.");
		return doSetServers(servers);
	}

	/**
	 * Does the actual work of {@link #setServers(Collection)}.
	 */
	protected abstract boolean doSetServers(Collection<NamedServerDetails> servers);
}

package com.melnevo.ide.commons.servers.services;

import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.util.UriUtils;

import java.net.URI;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Provides access to the set of known Melnevo servers.
 */
public interface IMelnevoServerManager extends IServerCredentialsManager {

	/**
	 * Returns a collection containing all available servers.
	 */
	Collection<NamedServerDetails> getServers();

	/**
	 * Returns the unique names of all available servers.
	 */
	Collection<String> getServerNames();

	/**
	 * Indicates whether any server entries are available.
	 */
	boolean hasServers();

	/**
	 * Returns the server with the given name, otherwise <code>null</code> if no such server is available.
	 */
	@Nullable
	NamedServerDetails getServer(String serverName);

	@Override
	default Optional<NamedServerDetails> getServer(URI serverUrl) {
		// Two passes: an exact string match wins over a match that ignores a trailing slash.
		Predicate<NamedServerDetails> urlMatchesExactly = server -> serverUrl.toString().equals(server.getUrl());
		Optional<NamedServerDetails> exactMatch = getServers().stream().filter(urlMatchesExactly).findFirst();
		if (exactMatch.isPresent()) {
			return exactMatch;
		}

		// Both sides get a trailing slash, so a stored URL without one matches a query with one,
		// and the other way round.
		Predicate<NamedServerDetails> urlMatchesUpToTrailingSlash =
				server -> UriUtils.ensurePathHasTrailingSlash(serverUrl).toString()
						.equals(ensureEndsWith(server.getUrl(), "/"));
		// On several matches, the first in getServers order is returned.
		return getServers().stream().filter(urlMatchesUpToTrailingSlash).findFirst();
	}

	/** Ensures that a string ends with a certain string. */
	static String ensureEndsWith(String string, String suffix) {
		// For example ("x", "/") gives "x/", while "x/" is returned unchanged.
		if (string.endsWith(suffix)) {
			return string;
		}
		return string + suffix;
	}

	/**
	 * Replaces the server with the given name with the given replacement.
	 */
	void replaceServer(String oldServerName, NamedServerDetails newServer);

	/**
	 * Removes the server with the given name from the list of servers.
	 */
	void removeServer(String serverName);

	/**
	 * Replaces the servers with the given servers.
	 */
	boolean setServers(Collection<NamedServerDetails> servers);

}

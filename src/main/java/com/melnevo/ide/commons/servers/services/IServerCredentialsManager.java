package com.melnevo.ide.commons.servers.services;

import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.servers.NamedServerDetails;

import java.net.URI;
import java.util.Optional;

/**
 * Allows storage and retrieval of {@link NamedServerDetails}.
 */
public interface IServerCredentialsManager extends IPluginService {

	/**
	 * Tries to return the {@link NamedServerDetails} for the given url. Returns Optional.empty if no matching server
	 * was configured.
	 */
	Optional<NamedServerDetails> getServer(URI serverUrl);

}

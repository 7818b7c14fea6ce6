package com.melnevo.ide.commons.servers.services;

import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.util.IEventListenable;

import java.util.Optional;

/** Interface for a broadcasting service for changes in the {@link EMelnevoServerState}. */
public interface IServerStateBroadcastService
		extends IEventListenable<IServerStateChangeListener>, IPluginService {

	/**
	 * Notifies all listeners about a change in the {@link EMelnevoServerState} of the passed
	 * {@link NamedServerDetails}.
	 */
	void updateServerState(NamedServerDetails server, EMelnevoServerState state);

	/** Attempts to get the current {@link EMelnevoServerState} for the passed {@link NamedServerDetails}. */
	Optional<EMelnevoServerState> getServerState(NamedServerDetails server);
}

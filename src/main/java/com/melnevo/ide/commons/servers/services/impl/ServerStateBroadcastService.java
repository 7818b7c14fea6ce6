package com.melnevo.ide.commons.servers.services.impl;

import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.IServerStateChangeListener;
import com.melnevo.ide.commons.util.EventListenableBase;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** Allows tracking server state e.g. to be notified when the server is back up again. */
public class ServerStateBroadcastService extends EventListenableBase<IServerStateChangeListener>
		implements IServerStateBroadcastService {

	/**
	 * Keyed by NamedServerDetails, whose equality uses only the symbolic name, so entries with the
	 * same name share one state slot.
	 */
	private final ConcurrentMap<NamedServerDetails, EMelnevoServerState> serverStateMap = new ConcurrentHashMap<>();

	@Override
	public void updateServerState(NamedServerDetails serverDetails, EMelnevoServerState state) {
		// A null state fails here with a NullPointerException before the map or any listener is
		// touched.
		EMelnevoServerState nonNullState = Objects.requireNonNull(state);
		serverStateMap.put(serverDetails, nonNullState);
		// The state is stored before listeners run, so a listener that calls getServerState during
		// this call sees the new value. Listeners are notified even when the state is unchanged.
		notifyListeners(serverStateChangeListener -> serverStateChangeListener
				.stateChanged(serverDetails, nonNullState));
	}

	@Override
	public Optional<EMelnevoServerState> getServerState(NamedServerDetails serverDetails) {
		return Optional.ofNullable(serverStateMap.get(serverDetails));
	}
}

package com.melnevo.ide.commons.servers.services;

import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;

/** Is told when the state of a server was updated. */
public interface IServerStateChangeListener {

	/** The state of the server was updated (it may be the same as before). */
	void stateChanged(NamedServerDetails server, EMelnevoServerState state);
}

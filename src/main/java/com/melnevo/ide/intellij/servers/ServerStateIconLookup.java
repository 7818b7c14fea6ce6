package com.melnevo.ide.intellij.servers;

import com.melnevo.ide.commons.servers.EMelnevoServerState;

import icons.MelnevoIcons;

import javax.swing.Icon;

/**
 * Static class that provides the Melnevo server state -&gt; icon mapping for
 * IntelliJ.
 */
public class ServerStateIconLookup {

	/** Returns the icon for a server state. */
	public static Icon lookupIcon(EMelnevoServerState state) {
		// A null state fails on the switch itself, so callers must map null first, as the server
		// list renderer does.
		switch (state) {
			case REACHABLE:
				return MelnevoIcons.ServerStates.REACHABLE;
			// This state must no longer reach the UI, so it fails loudly.
			case DISABLED_FOR_PROJECT:
				throw new IllegalStateException("Obsoleted by .melnevo.toml support");
			case NOT_CONFIGURED:
				return MelnevoIcons.ServerStates.NOT_CONFIGURED;
			case LICENSE_INVALID:
				return MelnevoIcons.ServerStates.LICENSE_INVALID;
			// Authentication and API version problems deliberately share the unreachable icon.
			case NOT_AUTHENTICATED:
			case API_VERSION_MISMATCH:
			case UNREACHABLE:
				return MelnevoIcons.ServerStates.UNREACHABLE;
			default:
				throw new IllegalArgumentException("Unknown server state: " + state);
		}
	}
}

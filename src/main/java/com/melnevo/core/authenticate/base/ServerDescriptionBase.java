package com.melnevo.core.authenticate.base;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.option.IOption;

import org.solmerio.lib.commons.collections.PairList;

/** Base class of the server options of authentication tools from which users and groups are imported. */
public abstract class ServerDescriptionBase implements IOption {

	private static final long serialVersionUID = 1L;

	/** Returns the tool of the server. */
	public abstract EAuthenticationTool getAuthenticationTool();

	/**
	 * Returns the servers from which the members of imported groups are imported instead of from this server; by
	 * default none.
	 */
	public PairList<EAuthenticationTool, String> getUserDelegateServers() {
		return new PairList<>();
	}
}

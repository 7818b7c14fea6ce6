package com.melnevo.index.issues;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.issues.model.ExternalToolLinkRole;

import java.util.List;

/**
 * A connector that can list the link roles (kinds of links between work items) its tool defines.
 */
public interface IExternalToolLinkRoleResolverProvider {

	/** Returns the resolver that loads the link roles from the tool. */
	ILinkRoleResolver getLinkRoleResolver();

	/**
	 * Loads the link roles of a tool.
	 */
	@FunctionalInterface
	interface ILinkRoleResolver {

		/** Returns the link roles the tool defines. */
		List<ExternalToolLinkRole> loadLinkRoles() throws ServiceCallException;
	}
}

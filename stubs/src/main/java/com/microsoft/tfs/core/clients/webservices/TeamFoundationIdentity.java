// Stand-in for the identity management types of Microsoft's TFS SDK for Java (com.microsoft.tfs.*), which no
// registry serves: only the members com.melnevo.core.tfs.TfsIdentityClient uses. The service itself is implemented
// over the Azure DevOps / TFS REST API by com.melnevo.core.tfs.RestIdentityManagementService.
package com.microsoft.tfs.core.clients.webservices;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in: a user or group of a collection. */
public class TeamFoundationIdentity {

	private final IdentityDescriptor descriptor;

	private final String displayName;

	private final String uniqueName;

	private final boolean container;

	private final IdentityDescriptor[] members;

	private final IdentityDescriptor[] memberOf;

	private final Map<String, Object> properties;

	/** Constructor. */
	public TeamFoundationIdentity(IdentityDescriptor descriptor, String displayName, String uniqueName,
			boolean container, IdentityDescriptor[] members, IdentityDescriptor[] memberOf,
			Map<String, Object> properties) {
		this.descriptor = descriptor;
		this.displayName = displayName;
		this.uniqueName = uniqueName;
		this.container = container;
		this.members = members;
		this.memberOf = memberOf;
		this.properties = new LinkedHashMap<>(properties);
	}

	/** Returns the descriptor. */
	public IdentityDescriptor getDescriptor() {
		return descriptor;
	}

	/** Returns the display name. */
	public String getDisplayName() {
		return displayName;
	}

	/** Returns the unique name (account name). */
	public String getUniqueName() {
		return uniqueName;
	}

	/** Whether the identity is a group. */
	public boolean isContainer() {
		return container;
	}

	/** Returns the members (if read with a membership query). */
	public IdentityDescriptor[] getMembers() {
		return members;
	}

	/** Returns the groups of the identity (if read with a membership query). */
	public IdentityDescriptor[] getMemberOf() {
		return memberOf;
	}

	/** Returns the property of the given name, or null. */
	public Object getProperty(String name) {
		return properties.get(name);
	}

	/** Returns the properties. */
	public Iterable<Map.Entry<String, Object>> getProperties() {
		return properties.entrySet();
	}
}

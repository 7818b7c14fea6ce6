// Stand-in for the identity management types of Microsoft's TFS SDK for Java (com.microsoft.tfs.*), which no
// registry serves: only the members com.melnevo.core.tfs.TfsIdentityClient uses. The service itself is implemented
// over the Azure DevOps / TFS REST API by com.melnevo.core.tfs.RestIdentityManagementService.
package com.microsoft.tfs.core.clients.webservices;

import java.util.Objects;

/** Stand-in: identifies an identity by its type and identifier. */
public class IdentityDescriptor {

	private final String identityType;

	private final String identifier;

	/** Constructor. */
	public IdentityDescriptor(String identityType, String identifier) {
		this.identityType = identityType;
		this.identifier = identifier;
	}

	/** Returns the type, e.g. Microsoft.TeamFoundation.Identity or System.Security.Principal.WindowsIdentity. */
	public String getIdentityType() {
		return identityType;
	}

	/** Returns the identifier (e.g. the security identifier). */
	public String getIdentifier() {
		return identifier;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof IdentityDescriptor descriptor && identityType.equalsIgnoreCase(descriptor.identityType)
				&& identifier.equalsIgnoreCase(descriptor.identifier);
	}

	@Override
	public int hashCode() {
		return Objects.hash(identityType.toLowerCase(), identifier.toLowerCase());
	}

	@Override
	public String toString() {
		return identityType + ";" + identifier;
	}
}

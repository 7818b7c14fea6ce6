// Stand-in for the identity management types of Microsoft's TFS SDK for Java (com.microsoft.tfs.*), which no
// registry serves: only the members com.melnevo.core.tfs.TfsIdentityClient uses. The service itself is implemented
// over the Azure DevOps / TFS REST API by com.melnevo.core.tfs.RestIdentityManagementService.
package com.microsoft.tfs.core.clients.webservices;

/** Stand-in: which memberships are read with identities. */
public enum MembershipQuery {

	/** No memberships. */
	NONE,

	/** Direct members and groups. */
	DIRECT,

	/** All (transitive) members and groups. */
	EXPANDED
}

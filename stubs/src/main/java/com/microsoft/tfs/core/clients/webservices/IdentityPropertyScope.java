// Stand-in for the identity management types of Microsoft's TFS SDK for Java (com.microsoft.tfs.*), which no
// registry serves: only the members com.melnevo.core.tfs.TfsIdentityClient uses. The service itself is implemented
// over the Azure DevOps / TFS REST API by com.melnevo.core.tfs.RestIdentityManagementService.
package com.microsoft.tfs.core.clients.webservices;

/** Stand-in: the scope of the properties read with identities. */
public enum IdentityPropertyScope {

	/** No properties. */
	NONE,

	/** Global properties. */
	GLOBAL,

	/** Properties local to the collection. */
	LOCAL,

	/** Both. */
	BOTH
}

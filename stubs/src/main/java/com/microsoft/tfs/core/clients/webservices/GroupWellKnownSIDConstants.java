// Stand-in for the identity management types of Microsoft's TFS SDK for Java (com.microsoft.tfs.*), which no
// registry serves: only the members com.melnevo.core.tfs.TfsIdentityClient uses. The service itself is implemented
// over the Azure DevOps / TFS REST API by com.melnevo.core.tfs.RestIdentityManagementService.
package com.microsoft.tfs.core.clients.webservices;

/** Stand-in: well-known security identifiers of groups. */
public final class GroupWellKnownSIDConstants {

	/**
	 * Stands for the group of all valid users of a collection ("Project Collection Valid Users"); the identity
	 * service resolves it to the actual group of the collection.
	 */
	public static final String EVERYONE_GROUP_SID = "well-known:project-collection-valid-users";

	private GroupWellKnownSIDConstants() {
		// constants
	}
}

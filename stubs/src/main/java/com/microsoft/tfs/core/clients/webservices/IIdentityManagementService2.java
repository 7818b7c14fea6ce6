// Stand-in for the identity management types of Microsoft's TFS SDK for Java (com.microsoft.tfs.*), which no
// registry serves: only the members com.melnevo.core.tfs.TfsIdentityClient uses. The service itself is implemented
// over the Azure DevOps / TFS REST API by com.melnevo.core.tfs.RestIdentityManagementService.
package com.microsoft.tfs.core.clients.webservices;

/** Stand-in: reads identities of a collection. */
public interface IIdentityManagementService2 {

	/** Returns, for each value, the identities whose property of the search factor has the value. */
	TeamFoundationIdentity[][] readIdentities(IdentitySearchFactor searchFactor, String[] searchFactorValues,
			MembershipQuery queryMembership, ReadIdentityOptions readOptions);

	/** Returns the identity whose property of the search factor has the value, or null. */
	TeamFoundationIdentity readIdentity(IdentitySearchFactor searchFactor, String searchFactorValue,
			MembershipQuery queryMembership, ReadIdentityOptions readOptions);

	/** Returns the identities of the descriptors (unknown ones are left out). */
	TeamFoundationIdentity[] readIdentities(IdentityDescriptor[] descriptors, MembershipQuery queryMembership,
			ReadIdentityOptions readOptions, String[] propertyNameFilters, IdentityPropertyScope propertyScope);
}

/*
 * Plugs the per-user recently viewed branches index into IndexLastChangeContributor by opening it
 * from the project storage system. The base class decides how that index's change tracking is
 * used.
 */
package org.solmerio.engine.service.repository;

import com.melnevo.index.user.UserRecentlyViewedBranchesIndex;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.service.api.cache.etag.contributor.IndexLastChangeContributor;
import com.melnevo.service.framework.IMelnevoServiceInfo;

/**
 * {@link IndexLastChangeContributor} for the user's recently viewed branches.
 */
public class UserRecentlyViewedBranchesAnalysisStateContributor extends IndexLastChangeContributor {

	/**
	 * Ignores the request context and opens the index through the service's project storage
	 * system, passing null as the second argument.
	 */
	@Override
	protected ChangeTrackingValueIndexBase<?> openIndex(IMelnevoServiceInfo serviceInfo,
			ContainerRequestContext requestContext) throws Exception {
		return serviceInfo.getProjectStorageSystem().openProjectIndex(UserRecentlyViewedBranchesIndex.class, null);
	}

}

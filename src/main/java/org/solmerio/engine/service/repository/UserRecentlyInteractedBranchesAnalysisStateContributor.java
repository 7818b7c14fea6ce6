package org.solmerio.engine.service.repository;

import com.melnevo.index.user.UserRecentlyInteractedBranchesIndex;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.service.api.cache.etag.contributor.IndexLastChangeContributor;

/**
 * An analysis state contributor that tracks the revision of {@link UserRecentlyInteractedBranchesIndex}.
 * This means new branches a user interacted with or existing ones with updated last updated timestamp can be
 * automatically reflected in the frontend.
 */
public class UserRecentlyInteractedBranchesAnalysisStateContributor extends IndexLastChangeContributor {

	/**
	 * The frontend is notified through this index's change revision whenever a user's recently
	 * used branches change.
	 */
	@Override
	protected ChangeTrackingValueIndexBase<?> openIndex(IMelnevoServiceInfo serviceInfo,
			ContainerRequestContext requestContext) throws Exception {
		return serviceInfo.getProjectStorageSystem().openProjectIndex(UserRecentlyInteractedBranchesIndex.class, null);
	}

}

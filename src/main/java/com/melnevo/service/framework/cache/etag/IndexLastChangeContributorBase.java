package com.melnevo.service.framework.cache.etag;

import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.IChangeTrackingIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * An abstract etag contributor to be used from the {@link com.melnevo.service.framework.cache.Cache} annotation to
 * set the etag to the last change timestamp of an index. By this, requests are only recalculated on changes. Thus,
 * caching can be enabled and only if a calculation is started and modifies the index, cache details are recalculated.
 */
public abstract class IndexLastChangeContributorBase implements IETagContributor {

	/**
	 * Returns the {@link IChangeTrackingIndex} that is used to fetch the last change timestamp from
	 */
	protected abstract IChangeTrackingIndex openIndex(IMelnevoServiceInfo serviceInfo,
			ContainerRequestContext requestContext) throws Exception;

	/**
	 * The ETag stays the same until the index records a new change, so unchanged data keeps
	 * matching cached responses.
	 */
	@Override
	public String generateETagFragment(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo)
			throws Exception {
		// Subclasses decide which index and which history view to open, often by using
		// determineHistoryOption.
		IChangeTrackingIndex index = openIndex(serviceInfo, requestContext);
		// An index that never recorded a change yields "-1", which stays stable until the first
		// change.
		return String.valueOf(index.getLastChangeTimestamp().orElse(-1L));
	}

	/**
	 * Derives a {@link HistoryAccessOption} based on a commit parameter.
	 */
	protected static HistoryAccessOption determineHistoryOption(IMelnevoServiceInfo serviceInfo,
			ContainerRequestContext requestContext) throws StorageException {
		// Only the first "t" value is used. Any further values are ignored.
		String timestamp = requestContext.getUriInfo().getQueryParameters().getFirst("t");
		UnresolvedCommitDescriptor unresolvedCommit;
		try {
			// A parse failure comes from the client's input, so it becomes HTTP 400 and not a
			// server error.
			unresolvedCommit = UnresolvedCommitDescriptorUtils.parseCommit(timestamp);
		} catch (IllegalArgumentException e) {
			throw new BadRequestException("Invalid commit " + timestamp + ": " + e.getMessage(), e);
		}
		// The commit must resolve exactly in project storage. A StorageException from that step is
		// passed on unchanged.
		return HistoryAccessOption.readCommit(UnresolvedCommitDescriptorUtils.resolveExact(unresolvedCommit,
				serviceInfo.getProjectStorageSystem()));
	}

}

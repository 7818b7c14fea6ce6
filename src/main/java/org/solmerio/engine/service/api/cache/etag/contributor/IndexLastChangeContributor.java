package org.solmerio.engine.service.api.cache.etag.contributor;

import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.cache.etag.IETagContributor;

import jakarta.ws.rs.container.ContainerRequestContext;

import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.persistence.index.IChangeTrackingIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.service.base.ApiBase;

/**
 * {@link IETagContributor} that contributes the last change timestamp of a
 * {@link IChangeTrackingIndex} to the ETag.
 */
public abstract class IndexLastChangeContributor implements IETagContributor {

	@Override
	public String generateETagFragment(ContainerRequestContext requestContext,
			IMelnevoServiceInfo serviceInfo) throws Exception {
		IChangeTrackingIndex index = openIndex(serviceInfo, requestContext);
		// An index with no recorded change contributes "-1", so the fragment is never empty and
		// stays stable until the first change is recorded.
		return String.valueOf(index.getLastChangeTimestamp().orElse(-1L));
	}

	/**
	 * Returns the index to which the last change timestamp should be contributed to
	 * the ETag.
	 */
	protected abstract IChangeTrackingIndex openIndex(IMelnevoServiceInfo serviceInfo,
			ContainerRequestContext requestContext) throws Exception;

	/**
	 * Determines the {@link HistoryAccessOption} from the "t" query parameter, or
	 * reads the head of the default branch if the parameter is missing.
	 */
	protected static HistoryAccessOption determineHistoryOption(IMelnevoServiceInfo serviceInfo,
			ContainerRequestContext requestContext) throws StorageException {
		// Only the first "t" value counts; further values of the parameter are ignored.
		String timestamp = requestContext.getUriInfo().getQueryParameters().getFirst("t");
		if (timestamp != null) {
			return IndexUtils
					.createReadHistoryAccessOption(parseCommit(serviceInfo, timestamp));
		}
		// Without "t" the fragment tracks the default branch head, so a request with no timestamp
		// still gets an ETag that moves with new commits.
		return readDefaultBranchHead(serviceInfo);
	}

	/** Parses the commit and resolves it. */
	private static CommitDescriptor parseCommit(IMelnevoServiceInfo serviceInfo, String commitString)
			throws StorageException {
		// The commit index is passed as a supplier, so it is opened only if resolving the parsed
		// commit needs it.
		return UnresolvedCommitDescriptorUtils.parseAndResolveCommit(commitString,
				() -> serviceInfo.getProjectStorageSystem()
						.openProjectIndex(CommitDescriptorIndex.class, null));
	}

	/**
	 * Returns the option for reading the head of the default branch, or the
	 * unbranched head if there is no default branch.
	 */
	private static HistoryAccessOption readDefaultBranchHead(IMelnevoServiceInfo serviceInfo)
			throws StorageException {
		String defaultBranchName = ApiBase.getDefaultBranchName(serviceInfo.getProjectStorageSystem());
		if (defaultBranchName != null) {
			return HistoryAccessOption.readHead(defaultBranchName);
		}
		// Projects without a default branch fall back to the unbranched head instead of failing.
		return HistoryAccessOption.readHeadUnbranched();
	}
}

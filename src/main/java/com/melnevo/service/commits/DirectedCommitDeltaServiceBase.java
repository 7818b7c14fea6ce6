package com.melnevo.service.commits;

import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.merge_request.MergeBaseCacheIndex;
import com.melnevo.index.repository.CommitResolutionException;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.MergeBaseResolver;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.BadRequestException;

/**
 * Base class of services about the changes between a source and a target commit (e.g. of a merge request), which
 * need the merge base of the two commits.
 */
public abstract class DirectedCommitDeltaServiceBase extends ApiBase {

	/**
	 * Returns the merge base info of the source and target commit: the one cached under the given key (as returned by
	 * the merge request parent info service) if there is one, else it is computed from the commit history.
	 *
	 * @throws BadRequestException if the commits have no common ancestor in the analyzed history or can't be
	 *                             resolved.
	 */
	protected MergeBaseInfo getMergeBaseInfo(CommitDescriptor sourceCommit, CommitDescriptor targetCommit,
			@Nullable String cacheKey) throws StorageException {
		if (cacheKey != null && !cacheKey.isEmpty()) {
			Optional<MergeBaseInfo> cached = openProjectIndex(MergeBaseCacheIndex.class, null)
					.getMergeParentInfo(cacheKey);
			if (cached.isPresent()) {
				return cached.get();
			}
		}
		try {
			return MergeBaseResolver.computeMergeBaseInfo(sourceCommit, targetCommit, openCommitDescriptorIndex())
					.orElseThrow(() -> new BadRequestException("Could not find a common ancestor commit for "
							+ sourceCommit + " and " + targetCommit + ". Maybe the analyzed history is too short?"));
		} catch (CommitResolutionException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}
}

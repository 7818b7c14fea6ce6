package com.melnevo.service.issues;

import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.cache.etag.IETagContributor;

import jakarta.ws.rs.container.ContainerRequestContext;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * ETag contributor whose fragment is the time of the last change of a work item index, read with each of the history
 * access options the subclass gives (e.g. once per connector branch), so cached responses become stale when any of
 * the read work items change.
 */
public abstract class IssueIndexBaseLastUpdatedContributor<T extends IssueIndexBase<?>> implements IETagContributor {

	private final Class<T> indexClass;

	/** Constructor. */
	protected IssueIndexBaseLastUpdatedContributor(Class<T> indexClass) {
		this.indexClass = indexClass;
	}

	@Override
	public String generateETagFragment(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo)
			throws Exception {
		List<String> fragments = new ArrayList<>();
		for (HistoryAccessOption option : getHistoryAccessOptions(serviceInfo)) {
			T index = serviceInfo.getProjectStorageSystem().openProjectIndex(indexClass, option);
			fragments.add(String.valueOf(index.getLastChangeTimestamp().orElse(-1L)));
		}
		return String.join(",", fragments);
	}

	/** Returns the history access options to read the index with ({@code null} for the plain index). */
	protected abstract List<@Nullable HistoryAccessOption> getHistoryAccessOptions(IMelnevoServiceInfo serviceInfo)
			throws StorageException;
}

package org.solmerio.engine.service.resource;

import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Util functions to get start and end commits to retrieve changes within a time interval.
 */
public class TimeIntervalBasedServiceUtils {
	/** Query parameter for the start commit. */
	private static final String START_COMMIT_PARAMETER = "baseline";
	/** Query parameter for the end commit. */
	private static final String END_COMMIT_PARAMETER = "end";

	/**
	 * Parses the end commit descriptor from the query.
	 */
	public static CommitDescriptor getEndCommit(HttpQuery query,
			IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory)
			throws StorageException, ServiceException {
		// The end parameter is mandatory; when it is absent, requireParameter is relied on to
		// reject the request before any parsing happens.
		query.requireParameter(END_COMMIT_PARAMETER);
		// The raw parameter string is parsed and resolved against the commit descriptor index
		// created by the given factory.
		return UnresolvedCommitDescriptorUtils
				.parseAndResolveCommit(query.getStringParameter(END_COMMIT_PARAMETER), commitDescriptorIndexFactory);
	}

	/**
	 * Parses the baseline commit descriptor from the query.
	 */
	public static CommitDescriptor getBaselineCommit(HttpQuery query,
			IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory)
			throws StorageException, ServiceException {
		// The start commit is read from the "baseline" query parameter, which is also mandatory
		// and is resolved the same way as the end commit.
		query.requireParameter(START_COMMIT_PARAMETER);
		return UnresolvedCommitDescriptorUtils
				.parseAndResolveCommit(query.getStringParameter(START_COMMIT_PARAMETER), commitDescriptorIndexFactory);
	}
}

package com.melnevo.service.commits;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.base.ICommitAssociationIndex;
import com.melnevo.core.index.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.core.rest.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A service to query commit association indices.
 * <p>
 * <b>Note:</b> {@link ICommitAssociationIndex} instances do not track evolution over time, so no history coordinates
 * have to be passed when opening to the index.
 * 
 * @param <T>
 *            The value type of the index to query
 * 
 * @see #getResults(List)
 */
@ASolmeRioServiceDoc(description = "This service allows to retrieve a given number of entries for a list of commits.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A list of entries sorted by commit timestamp (increasing)", description = "The commits to retrieve entries for are comma separated in the query target following the slash after the service resource."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "A list of entries sorted by commit timestamp (increasing)", description = "The commits to retrieve entries for are comma separated in the post request content.") })
public abstract class CommitAssociationIndexQueryServiceBase<T extends CommitAssociatedObjectBase>
		extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();
		query.checkMethod(EHttpMethod.POST, EHttpMethod.GET);

		List<CommitDescriptor> commits = parseCommits(getCommitStringsFromQuery(query));
		return serializeObjectToHttp(getResults(commits), query);
	}

	/** Returns the commits from a query as strings */
	public static List<String> getCommitStringsFromQuery(HttpQuery query) throws ServiceException {
		String[] commitStrings;
		if (query.getMethod() == EHttpMethod.GET) {
			String queryTarget = StringUtils.stripSuffix(query.getTarget(), "/");
			if (StringUtils.isEmpty(queryTarget)) {
				return Collections.emptyList();
			}
			commitStrings = queryTarget.split(",");
		} else {
			commitStrings = parseObjectFromHttp(query, String[].class);
		}
		return Arrays.asList(commitStrings);
	}

	/**
	 * Subclasses need to implement this method to get the index instance to query (index instances should be created
	 * for the current service line).
	 */
	protected abstract ICommitAssociationIndex<T> getIndex() throws StorageException;

	/** Return the entries for the given commit descriptors. */
	protected List<T> getResults(List<CommitDescriptor> commits) throws StorageException {
		return getIndex().getEntries(commits);
	}
}

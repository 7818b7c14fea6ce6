/*
 * Answers clone queries for one element or, when recursive is set, for a whole sub-tree, reading
 * clone lists from the project's clone list index at the requested history point. The target path
 * is cleaned and stripped of a trailing slash before lookup. Both branches serialise a list, so
 * the client receives an empty list rather than nothing when no clones are stored.
 */
package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.melnevo.index.code_clones.CloneListIndex;
import com.melnevo.index.code_clones.CloneInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.core.rest.EHttpMethod;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns a list of clones for an element or sub-tree. The element is given as
 * the target of the query.
 */
@ASolmeRioService(id = "clones", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the list of clones for an element or a resource sub-tree.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<CloneInfo>", description = "Returns the clones "
		+ "for the element provided after the slash. For recursive queries, these are "
		+ "all clones found in the sub-tree.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "recursive", description = "If this parameter is set to 'true', the query is recursive and results for all elements in the sub-tree are returned."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") })
public class ElementClonesService extends AnalysisAwareQueryBasedCachingService {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Read permission is checked first, so a caller without access fails before any index is
		// opened.
		getPermissions().checkReadCurrentProject();

		// Stripping the trailing slash makes "a/b/" and "a/b" the same key. It also keeps the
		// later uniformPath + "/" test from becoming "a/b//".
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");

		CloneListIndex index = openProjectIndex(CloneListIndex.class, determineHistoryOption(query));

		boolean recursive = query.getBooleanParameter("recursive");
		// In the single-element branch a missing entry (null) becomes a new empty ArrayList before
		// serialisation.
		if (!recursive) {
			return serializeObjectToHttp(Optional.ofNullable(index.getValue(uniformPath)).orElseGet(ArrayList::new),
					query);
		}

		// A prefix query: returns every stored element at or below uniformPath, including that
		// element itself; a sibling sharing the prefix (e.g. "a/bc" for "a/b") is skipped.
		PairList<String, ArrayList<CloneInfo>> classes = index.getEntriesStartingWith(uniformPath);
		List<CloneInfo> result = new ArrayList<>();
		for (int i = 0; i < classes.size(); ++i) {
			String path = classes.getFirst(i);
			// An empty uniformPath, meaning the root target, accepts every entry. Without that
			// case, startsWith("/") would reject a path such as "a/b" because it has no leading
			// slash.
			if (uniformPath.isEmpty() || path.equals(uniformPath) || path.startsWith(uniformPath + "/")) {
				// Lists are appended in index order with no deduplication, so a clone stored under
				// several matching paths appears once per path.
				result.addAll(classes.getSecond(i));
			}
		}
		return serializeObjectToHttp(result, query);
	}
}

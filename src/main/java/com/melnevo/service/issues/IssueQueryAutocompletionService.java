/*
 * Answers GET requests for query autocompletion in a project. It first checks read permission, the
 * HTTP method and that the token parameter is present. It then opens the project's issue history
 * index and asks an IndexAutocompleter for suggestions on the token. The autocompleter also gets a
 * fixed map of values per field, so assignee and author can be completed with currentUser(). The
 * resulting AutocompletionResult is serialized as the response.
 */
package com.melnevo.service.issues;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.melnevo.index.issues.IssueHistoryIndex;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.AutocompletionResult;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.IndexAutocompleter;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.core.rest.EHttpMethod;

/** Service providing autocompletions for queries */
@ASolmeRioService(id = "issue-query-ac", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Suggests autocompletion values for queries")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<String>", description =
		"Returns a list of autocompletion values for queries.")
public class IssueQueryAutocompletionService extends SolmeRioServiceBase {

	/** {@link HttpQuery} parameter name for the query term to complete. */
	private static final String QUERY_TERM_PARAMETER_NAME = "token";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// The checks run in this order, so a caller without read access to the project is rejected
		// before the method or parameters are looked at.
		getPermissions().checkReadCurrentProject();
		query.checkMethod(EHttpMethod.GET);
		query.requireParameter(QUERY_TERM_PARAMETER_NAME);

		String queryTerm = query.getStringParameter(QUERY_TERM_PARAMETER_NAME);
		IssueHistoryIndex historyIndex = openProjectIndex(IssueHistoryIndex.class, null);

		// Fixed values per field name, handed to the autocompleter together with the index;
		// another field with fixed values is added here as another map entry.
		Map<String, List<String>> suggestions = new HashMap<>();
		suggestions.put("assignee", Collections.singletonList("currentUser()"));
		suggestions.put("author", Collections.singletonList("currentUser()"));
		AutocompletionResult completions = new IndexAutocompleter(historyIndex,
				suggestions, 10)
				.getSuggestions(queryTerm);
		return serializeObjectToHttp(completions, query);
	}
}

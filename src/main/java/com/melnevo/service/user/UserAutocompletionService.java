/*
 * Builds user autocompletion suggestions from the global user index. getResults supplies the
 * candidate users, and filterByQuerySearchTerm narrows them with the query predicate, orders them
 * by full name, caps the count and renders each as its web UI string.
 */
package com.melnevo.service.user;

import com.melnevo.service.permissions.PermissionFilterUtils;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;

/** Autocompletion service for Melnevo users. */
@ASolmeRioService(id = "user-search-autocomplete", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for retrieving user information.")
@ASolmeRioServiceMethodDoc(description = "Returns auto completion suggestions for Melnevo users. The users are formatet as Firstname Lastname [username].", method = EHttpMethod.GET, returnValue = "List<String>")
public class UserAutocompletionService extends AutocompletionServiceBase<User> {

	@Override
	protected List<String> filterByQuerySearchTerm(Predicate<User> filter, List<User> users, int maxResults) {
		// Filtering comes before sorting and limiting, so maxResults counts only matching users:
		// five matches with maxResults 3 give the first three by full name. A negative maxResults
		// makes limit throw IllegalArgumentException.
		return users.stream().filter(filter).sorted(Comparator.comparing(User::getFullName)).limit(maxResults)
				.map(User::toWebUIString).collect(Collectors.toList());
	}

	@Override
	protected List<User> getResults() throws StorageException {
		// Permission filtering happens here, before any query predicate, so suggestions are drawn
		// only from users that getVisibleUsers returns for the current permissions.
		return PermissionFilterUtils.getVisibleUsers(getPermissions(), openGlobalIndex(UserIndex.class, null));
	}
}

/*
 * Serves autocompletion of user group names at api/user-groups/find without requiring a
 * permission. It first returns nothing for an empty search token. Otherwise it loads the groups
 * from the global user group index and keeps only those the requester's permissions let them see.
 * A name-based entity filter then matches the token, honouring the regex flag, sorts by name and
 * caps the result at max_matches, 50 by default. Only the group names are returned.
 */
package com.melnevo.service.user;

import com.melnevo.service.autocomplete.EntityFilterHelper;
import com.melnevo.service.autocomplete.IAutocompletionService;
import com.melnevo.service.permissions.PermissionFilterUtils;

import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides APIs for dynamic autocompletion of user groups.
 */
@Path("api/user-groups")
public class UserGroupAutocompletionService extends ApiBase implements IAutocompletionService<String> {

	/** {@inheritDoc} */
	@Override
	@GET
	@Path("find")
	@Tag(name = "Users")
	@ServiceType(EServiceType.WEB_UI)
	@RequiresNoPermission
	public Collection<String> findWithAutocompletion(@QueryParam("token") String searchQuery,
			@QueryParam("regex") boolean regex, @QueryParam("max_matches") @DefaultValue("50") int maxResults)
			throws StorageException {
		// An empty token returns an empty list without touching the index.
		if (StringUtils.isEmpty(searchQuery)) {
			return Collections.emptyList();
		}

		// Permission filtering runs before matching, so groups the requester cannot see never
		// appear in suggestions.
		List<UserGroup> visibleUserGroups = getVisibleUserGroups();
		Comparator<UserGroup> comparator = Comparator.comparing(UserGroup::getName);
		return new EntityFilterHelper<>(UserGroup::getName)
				.filter(visibleUserGroups, searchQuery, regex, maxResults, comparator).map(UserGroup::getName)
				.collect(Collectors.toList());
	}

	/**
	 * Returns the user groups that the user making the request has access to.
	 */
	private List<UserGroup> getVisibleUserGroups() throws StorageException {
		return PermissionFilterUtils.getVisibleGroups(getPermissions(), openGlobalIndex(UserGroupIndex.class, null));
	}

}

package com.melnevo.service.issues;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.issues.IssueQueryIndex;
import com.melnevo.index.query.StoredQueryDescriptor;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ValueIndexListServiceBase;

/**
 * Service managing the stored issue queries of a project.
 */
@Path("api/projects/{project}/issue-queries")
public class IssueQueriesService extends ValueIndexListServiceBase<StoredQueryDescriptor> {

	/** Saves the issue query, replacing a stored query of the same name. */
	@PUT
	@Operation(summary = "Save issue query", description = "Saves an issue query descriptor in the system.", tags = {
			"Issues" })
	@RequiresProjectPermission(EProjectPermission.EDIT_ISSUE_QUERIES)
	public void saveIssueQueryDescriptor(@RequestBody(required = true) StoredQueryDescriptor issueQueryDescriptor)
			throws StorageException {
		StoredQueryDescriptor existing = getElement(getElementKey(issueQueryDescriptor));
		if (existing == null) {
			createElementAndPermissions(issueQueryDescriptor);
		} else {
			updateElement(existing, issueQueryDescriptor);
		}
	}

	@Override
	protected ValueIndexBase<StoredQueryDescriptor> getIndex() throws StorageException {
		return openProjectIndex(IssueQueryIndex.class, null);
	}

	@Override
	protected String getElementKey(StoredQueryDescriptor element) {
		return element.getName();
	}

	/** Stored issue queries carry no permissions of their own. */
	@Override
	protected void createPermissions(StoredQueryDescriptor newElement) {
		// no permissions are kept per issue query
	}

	/** Stored issue queries carry no permissions of their own. */
	@Override
	protected void deletePermissions(StoredQueryDescriptor deletedElement) {
		// no permissions are kept per issue query
	}
}

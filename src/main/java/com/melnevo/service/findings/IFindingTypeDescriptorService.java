/*
 * Declares two POST operations that turn finding type IDs into user-readable names and
 * descriptions. One takes a flat list of IDs; the other takes IDs grouped by code scope and
 * answers per scope. Neither method adds a path, and both require view permission on the project.
 */
package com.melnevo.service.findings;

import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.POST;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service for retrieving finding type descriptions.
 * A finding type description contains the user readable name of a finding type.
 */
public interface IFindingTypeDescriptorService {

	/**
	 * This flat variant resolves a type that is registered in several code scopes to a single
	 * value, as its description explains. It is deprecated at the same version constant that the
	 * per-scope variant below starts at.
	 */
	@Operation(summary = "Get finding descriptions", description = """
			Returns user readable finding names and descriptions for given finding type IDs.
			If the project uses multiple code scopes, the values of the default code scope take precedence.
			If values are registered for multiple other code-scopes (and none for the default code scope), the value is randomly chosen from one of the other code-scopes.
			""")
	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_6_5_0, deprecatedSince = EMelnevoVersion.VERSION_2025_5_0)
	List<FindingTypeDescription> getFindingTypeDescriptions(@RequestBody(required = true) List<String> findingTypeIds) throws StorageException;

	/**
	 * The result keeps the request's grouping: it maps each code scope to its own map from finding
	 * type ID to description, so no choice is made between scopes.
	 */
	@Operation(summary = "Get finding descriptions", description = """
			Returns user readable finding names and descriptions for given finding type IDs per code scope""")
	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_2025_5_0)
	Map<CodeScopeName, Map<String, FindingTypeDescription>> getFindingTypeDescriptions(@RequestBody(required = true) Map<CodeScopeName, Set<String>> findingTypeIdsPerCodeScope) throws StorageException;
}

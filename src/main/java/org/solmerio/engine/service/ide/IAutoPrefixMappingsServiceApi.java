package org.solmerio.engine.service.ide;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.ide.ProjectMapping;

/**
 * For all stripped prefixes in all file paths checks if they exist in that path in another project. Which is then
 * added as a suggestion by comparing the prefix suffixes. Used for  project mapping configuration.
 */
public interface IAutoPrefixMappingsServiceApi {

	/**
	 * The branch query parameter may be omitted; an empty or missing branch resolves to the
	 * project's default branch, or to unbranched head when none exists.
	 */
	@POST
	@Operation(summary = "Calculate project mappings", description = "Returns path prefix mappings to which the given paths could be mapped to.", tags = {
			"Pre-Commit"
	})
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<ProjectMapping> calculateProjectMappings(
			@QueryParam("branch") @Parameter(description = "Optional branch name, will use the default branch if not specified.") String branchName,
			@RequestBody(required = true) List<String> filePaths) throws StorageException;
}

package org.solmerio.engine.service.resource;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.POST;

import java.util.List;

import org.solmerio.engine.index.findings.FindingTypeDescription;
import org.solmerio.engine.persistence.store.StorageException;

/** Endpoint for retrieving finding type descriptions by a list of ids. */
public interface IFindingTypeDescriptorService {

	/** Returns user readable finding names and descriptions for given finding type IDs.
	 *
	 * @param findingTypeIds The finding type IDs.
	 * @return A list of descriptions with same size and same order as the request.
	 * */
	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_6_5_0)
	@Operation(summary = "Get finding descriptions", description = "Returns user readable finding names and descriptions for given finding type IDs")
	List<FindingTypeDescription> getFindingTypeDescriptions(
			@RequestBody(required = true) List<String> findingTypeIds)
			throws StorageException;

}

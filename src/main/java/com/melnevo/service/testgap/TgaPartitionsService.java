/*
 * Lists the coverage partitions known to MethodLastTestedIndex, read at the commit given by query
 * parameter t and sorted by name.
 */
package com.melnevo.service.testgap;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

@Path("api/projects/{project}/test-gaps/partitions")
public class TgaPartitionsService extends ApiBase {

	/**
	 * Returns the available TGA coverage partitions of the project. This includes
	 * partitions from which coverage has been merged.
	 */
	@GET
	@Operation(summary = "Get TGA coverage partitions",
			description = "Returns the available TGA coverage partitions of the project. This includes partitions from which coverage has been merged.",
			tags = { "Test Coverage" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<String> getTgaTestCoveragePartitions(
			@QueryParam("t") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor commit)
			throws StorageException {

		// The commit from t decides, through determineHistoryOption, which historical state of the
		// index is read, so partitions added after that commit are not listed.
		MethodLastTestedIndex methodLastTestedIndex = openProjectIndex(MethodLastTestedIndex.class,
				determineHistoryOption(commit));
		// Sorted so the response order does not depend on the order of the index's partition
		// collection.
		return CollectionUtils.sort(methodLastTestedIndex.getPartitions());
	}
}

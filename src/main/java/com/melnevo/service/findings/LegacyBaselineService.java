/*
 * Serves the baselines of one project under p/{project}/baselines: list, single lookup, create or
 * update, and delete. Every handler reads or writes the project's BaselineIndex through getIndex,
 * which opens the index again on each call instead of keeping it in a field. Reads need VIEW and
 * writes need EDIT_BASELINES. An unknown baseline name on lookup or delete ends in
 * BadRequestException (HTTP 400), except when the lookup is only asked whether the baseline
 * exists.
 */
package com.melnevo.service.findings;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.baseline.BaselineIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import com.melnevo.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Provides services for dealing with baselines.
 */
@Hidden
@LegacyApi
@Path("p/{project}/baselines")
public class LegacyBaselineService extends ApiBase {

	/**
	 * Returns all baseline names or with detail flag enabled, directly all
	 * baselines.
	 */
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@GET
	public Object getAllBaselines(@QueryParam("detail") @DefaultValue("false") boolean detail) throws StorageException {
		// With detail=true the full BaselineInfo objects are returned; the default false returns
		// only their names.
		if (detail) {
			return getIndex().getAllBaselines();
		}
		// Maps each baseline to its name, keeping the order in which getAllBaselines yields them.
		return getIndex().getAllBaselines().stream().map(BaselineInfo::getName).toList();
	}

	/**
	 * Returns the baseline information for the baseline with given name.
	 */
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("{baseline}")
	@GET
	public Object getBaseline(@PathParam("baseline") String baselineName, @QueryParam("exists") boolean exists)
			throws StorageException {
		BaselineInfo baseline = getIndex().getBaseline(baselineName);
		// The exists flag turns the call into a probe that answers true or false and never fails
		// for a missing name.
		if (exists) {
			return baseline != null;
		} else if (baseline == null) {
			// Without exists, a missing name is reported as a bad request rather than as an empty
			// result.
			throw new BadRequestException("Resource for " + baselineName + " doesn't exist.");
		}
		return baseline;
	}

	/**
	 * Creates or updates the baseline named in the payload with the payload as
	 * data.
	 */
	@RequiresProjectPermission(EProjectPermission.EDIT_BASELINES)
	@Path("{baseline}")
	@PUT
	public Response createOrUpdateBaseline(@RequestBody BaselineInfo newBaselineInfo) throws StorageException {
		// The key comes from the payload's name, not from the {baseline} path segment, so a PUT to
		// .../baselines/a whose body is named "b" writes "b" and leaves "a" untouched.
		getIndex().setBaseline(newBaselineInfo.getName(), newBaselineInfo);
		return LegacyApiUtils.plainTextSuccess();
	}

	/**
	 * Deletes the specified baseline.
	 */
	@RequiresProjectPermission(EProjectPermission.EDIT_BASELINES)
	@Path("{baseline}")
	@DELETE
	public Response deleteBaseline(@PathParam("baseline") String baseline) throws StorageException {
		// The lookup comes first so that deleting an unknown name fails with 400 instead of doing
		// nothing.
		BaselineInfo currentBaseline = getIndex().getBaseline(baseline);
		if (currentBaseline == null) {
			throw new BadRequestException("Element doesn't exist: " + baseline);
		}
		// Removes by the stored baseline's name; this opens the index a second time in the same
		// request.
		getIndex().removeBaseline(currentBaseline.getName());
		return LegacyApiUtils.plainTextSuccess();
	}

	/** Returns the baseline index for the current project. */
	protected BaselineIndex getIndex() throws StorageException {
		// Called by every handler, sometimes more than once per request; each call opens the index
		// anew for the current project.
		return openProjectIndex(BaselineIndex.class, null);
	}

}

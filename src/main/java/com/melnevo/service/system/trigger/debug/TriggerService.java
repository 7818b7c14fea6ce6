/*
 * REST endpoints for listing, reading, replacing and deleting the trigger descriptions held in a
 * project's TriggerIndex. Reads need the project VIEW permission, while writes and deletes need
 * the global administrative permission. Every method opens the index again through getIndex, so no
 * state is kept between requests. StorageException from the index passes straight to the caller.
 */
package com.melnevo.service.system.trigger.debug;

import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.parameter.TriggerIdDto;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.Collection;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Manages triggers */
@Path("api/projects/{project}/triggers/debug")
public class TriggerService extends ApiBase {

	/** Returns all trigger ids */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get triggers", description = "Returns the ids of all triggers configured for the project.", tags = "Debugging")
	public Collection<TriggerIdDto> getTriggers() throws StorageException {
		// Each trigger id from the index is wrapped in a TriggerIdDto, so the response holds ids
		// only, not the trigger contents.
		return CollectionUtils.map(getIndex().getAllTriggerIds(),
				TriggerIdDto::of);
	}

	/** Returns the trigger with the given id */
	@GET
	@Path("{triggerId}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get trigger", description = "Returns the string representation of the given trigger.", tags = "Debugging")
	public TriggerDescription getTrigger(
			@PathParam("triggerId") TriggerIdDto triggerId)
			throws StorageException {
		// The path id is converted to an AnalysisStepBase-typed id for the lookup, and an empty
		// Optional for an unknown id becomes a 404 NotFoundException.
		return getIndex().getTrigger(triggerId.getAs(AnalysisStepBase.class))
				.orElseThrow(NotFoundException::new);
	}

	/** Sets the trigger to the given value */
	@PUT
	@Path("{triggerId}")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Set trigger", description = "Sets the value of the trigger.", tags = "Debugging")
	public void updateTrigger(@PathParam("triggerId") TriggerIdDto triggerId,
			@RequestBody TriggerDescription triggerValue)
			throws StorageException {
		// The body carries its own trigger id, and a PUT on one path must not store a trigger
		// under a different id, so any mismatch is rejected with 400 before the index is touched.
		if (!triggerValue.getTriggerId().equals(triggerId.get())) {
			throw new BadRequestException();
		}
		// The description is stored under the id it carries, which the check above has tied to the
		// path id.
		getIndex().setTrigger(triggerValue);
	}

	/** Removes the trigger from the project */
	@DELETE
	@Path("{triggerId}")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Delete trigger", description = "Removes the trigger from the project.", tags = "Debugging")
	public void deleteTrigger(
			@PathParam("triggerId") TriggerIdDto triggerId)
			throws StorageException {
		// The path id is converted the same way as in getTrigger, but no existence check comes
		// first, so an unknown id produces no 404 here.
		getIndex().removeTrigger(triggerId.getAs(AnalysisStepBase.class));
	}

	/** Returns the trigger index. */
	private TriggerIndex getIndex() throws StorageException {
		// Opens the project-scoped TriggerIndex on every call, with null as the second argument.
		return openProjectIndex(TriggerIndex.class, null);
	}

}

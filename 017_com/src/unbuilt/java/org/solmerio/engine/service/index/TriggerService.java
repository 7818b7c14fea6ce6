package org.solmerio.engine.service.index;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;

/**
 * Services working on trigger resources.
 */
@Path("api/projects/{project}/debug/triggers")
public class TriggerService extends ApiBase {

	/**
	 * Get all trigger names.
	 * 
	 * @return all trigger names
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get triggers", description = "Returns the names of all triggers configured for the project.", tags = "Debugging")
	public List<String> getTriggers() throws StorageException {
		// Reading is allowed with project view permission, while writing and deleting below
		// require global administrative permission.
		return getIndex().getAllTriggerNames();
	}

	/**
	 * Retrieve debug information for a specific trigger.
	 * 
	 * @param triggerName
	 *            the name of the trigger
	 * @return a string representation of the trigger.
	 */

	@GET
	@Path("{triggerName}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get trigger", description = "Returns the string representation of the given trigger.", tags = "Debugging")
	public String getTrigger(@PathParam("triggerName") String triggerName) throws StorageException {
		// The trigger is returned in its stored string form without compiling it.
		return getIndex().getTrigger(triggerName);
	}

	/**
	 * Saves the trigger to the store.
	 * 
	 * @param triggerName
	 *            the name of the trigger to set.
	 * @param triggerValue
	 *            the value of the trigger.
	 */

	@PUT
	@Path("{triggerName}")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Set trigger", description = "Sets the value of the trigger.", tags = "Debugging")
	public void updateTrigger(@PathParam("triggerName") String triggerName,
			@RequestBody String triggerValue) throws StorageException {
		// The raw value is stored as given; it is only compiled when the trigger graph is built,
		// so an invalid definition shows up there as a compilation failure.
		getIndex().setTrigger(triggerName, triggerValue);
	}

	/**
	 * Removes the trigger specified by name
	 * 
	 * @param triggerName
	 *            the name of the trigger to be removed.
	 */

	@DELETE
	@Path("{triggerName}")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Delete trigger", description = "Removes the trigger from the project.", tags = "Debugging")
	public void updateTrigger(@PathParam("triggerName") String triggerName) throws StorageException {
		// This overload shares its Java name with the PUT handler; the two are told apart by
		// parameter count and by the HTTP method.
		getIndex().removeTrigger(triggerName);
	}

	/** Opens the project index. */
	private TriggerIndex getIndex() throws StorageException {
		// No extra argument is passed to the open call; the same call is used by the graph slice
		// service.
		return openProjectIndex(TriggerIndex.class, null);
	}
}

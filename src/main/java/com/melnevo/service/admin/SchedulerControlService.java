package com.melnevo.service.admin;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Allows to send a command to the scheduler control. */
@Path("api/scheduler")
public class SchedulerControlService extends ServerRenderedPageServiceBase {

	/**
	 * Exported to TypeScript so the client shares the command names; a new constant also needs a
	 * case in the switch below.
	 */
	@ExportToTypeScript
	public enum ESchedulerCommand {
		/**
		 * The only command currently accepted.
		 */
		RELOAD
	}

	/** Provides a UI to send a command to the scheduler control. */
	@GET
	@Operation(summary = "Open scheduler control page", description = "Provides a UI to send a command to the scheduler control.", tags = "System")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_HTML)
	public String getSchedulerControlPage() {
		// The page is rendered by the server-rendered base class and posts its form to the POST
		// endpoint of this service.
		return buildHttpFormPage();
	}

	/**
	 * Allows to pass a command to the scheduler. The command is appended to the URL
	 * and should be one of the values from {@link ESchedulerCommand}. Note that
	 * using this service may harm the stability and data integrity of your instance.
	 */
	@POST
	@Operation(summary = "Execute scheduler command", description = "Allows to pass a command to the scheduler. The command is appended to the URL and should be one of the values from ESchedulerCommand. Note that using this service may harm the stability and data integrity of your instance.", tags = "System")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public void executeSchedulerCommand(@FormParam("command") ESchedulerCommand command) throws StorageException {
		// A missing form field binds to null, so the switch handles null itself instead of
		// throwing a NullPointerException.
		switch (command) {
			// An absent command becomes a 400 response, not a server error.
			case null -> throw new BadRequestException("No command provided");
			// The reload goes out through the message broker; this call returns without waiting
			// for the scheduler to act.
			case RELOAD -> ISchedulerCommunicator.getInstance().sendReloadCommand(serviceInfo.getMessageBroker(), null);
		}
	}
}

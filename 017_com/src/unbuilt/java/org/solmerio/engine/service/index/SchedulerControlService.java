package org.solmerio.engine.service.index;

import com.melnevo.service.admin.AdminServiceBase;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import com.melnevo.service.admin.SchedulerControlService.ESchedulerCommand;
import org.solmerio.engine.index.shared.PublicProjectId;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.core.permissions.roles.EGlobalPermission;

/** Service that allows to control the scheduler. Executing this command may harm the stability and data integrity of your instance. */
@Path("api/scheduler")
public class SchedulerControlService extends AdminServiceBase {

	/** {@link ContainerRequestContext} to retrieve a CSRF token for this session. */
	@Context
	private ContainerRequestContext containerRequestContext;

	/**
	 * Provides a UI to send a command to the scheduler.
	 */
	@GET
	@Operation(summary = "Execute scheduler command",
			description = "Provides a UI to send a command to the scheduler control.",
			tags = { "System" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_HTML)
	public String getSchedulerControlPage() {
		// The CSRF token is embedded in the rendered form so that the form's POST to
		// executeCommand is accepted for this session.
		String sessionToken = serviceInfo.getAuthenticationRequestHandler().getCsrfToken(containerRequestContext);
		// No project applies to the scheduler, so null is passed as the project, and
		// appendUrlSuffix below ignores it.
		return buildHttpFormPage(serviceInfo.getServerConfiguration().getUrlPrefix(),
				"html_pages/SchedulerControlPage.soy", "ts.pages.SchedulerControlPage.schedulerControl", null,
				sessionToken);
	}

	/** This service allows to pass a command to the scheduler. The command is appended to the URL and should be one of the values from {@link ESchedulerCommand}.
	 * Note that using this service may harm the stability and data integrity of your instance. */
	@POST
	@Operation(summary = "Execute scheduler command",
			description = "Allows to pass a command to the scheduler. The command is appended to the URL and should be one of the values from ESchedulerCommand. "
					+ "Note that using this service may harm the stability and data integrity of your instance.", tags = { "System" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void executeCommand(@FormParam("command") ESchedulerCommand command) {
		// The command is sent through the message broker with a null third argument. Nothing here
		// checks its effect or waits for it to be applied.
		SchedulerCommunicator.sendSchedulerCommand(serviceInfo.getMessageBroker(),
				command, null);
	}

	@Override
	protected String appendUrlSuffix(StringBuilder urlBuilder, PublicProjectId project) {
		// This suffix must match the @Path of this class, because the form page posts its command
		// to this URL.
		return urlBuilder.append("/api/scheduler").toString();
	}
}

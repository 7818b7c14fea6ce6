package com.melnevo.service.dashboard;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.UUID;

import org.solmerio.engine.index.shared.PublicProjectId;

/** Query options for the dashboard import service. */
public class DashboardFromTemplateCreateServiceQueryOptions {

	/** Name for the new dashboard. */
	static final String DASHBOARD_NAME_PARAMETER = "dashboard-name";

	/** ID of the project to be used as datasource for the new dashboard. */
	static final String PROJECT_ID_PARAMETER = "project";

	/** ID of the dashboard to be used as template for the new dashboard. */
	static final String TEMPLATE_PARAMETER = "template";

	/** Path to be used within the project to be used as datasource for the new dashboard. */
	static final String PATH_PARAMETER = "path";

	/** Whether to give the project members of the referenced project view access to the dashboard */
	static final String SHARE_WITH_PROJECT_MEMBERS_PARAMETER = "share-with-project-members";

	/**
	 * Required only in the API docs; an absent value arrives as null and the template lookup then
	 * fails.
	 */
	@Parameter(description = "ID of the template to use as base for the new dashboard.", required = true)
	@QueryParam(TEMPLATE_PARAMETER)
	private UUID templateId;

	/**
	 * Needed to resolve the project name and to fill the "<PROJECT>" placeholder in the template.
	 */
	@Parameter(description = "ID of the project to use as datasource for the new dashboard.", required = true)
	@QueryParam(PROJECT_ID_PARAMETER)
	private PublicProjectId projectId;

	/**
	 * Used verbatim as the new dashboard's name; no check or escaping is done here.
	 */
	@Parameter(description = "Name of the new dashboard.", required = true)
	@QueryParam(DASHBOARD_NAME_PARAMETER)
	private String dashboardName;

	/**
	 * Optional; when omitted the "<PATH>" placeholder is replaced by an empty string.
	 */
	@Parameter(description = "Path within the project to use as datasource for the new dashboard.")
	@QueryParam(PATH_PARAMETER)
	private String path;

	/**
	 * Defaults to false, so the dashboard stays unshared unless the caller asks for sharing.
	 */
	@Parameter(description = "Give members of the referenced projects view access to the dashboard?")
	@QueryParam(SHARE_WITH_PROJECT_MEMBERS_PARAMETER)
	@DefaultValue("false")
	private boolean shareWithProjectMembers;

	public UUID getTemplateId() {
		return templateId;
	}

	public PublicProjectId getProjectId() {
		return projectId;
	}

	public String getDashboardName() {
		return dashboardName;
	}

	public String getPath() {
		return path;
	}

	public boolean isShareWithProjectMembers() {
		return shareWithProjectMembers;
	}
}

/*
 * Lists the permissions that apply inside a single project. Each constant carries a short display
 * name and a longer description, both stored in public final fields by the constructor. The enum
 * implements IPermission, so its values can be used wherever that interface is expected.
 */
package com.melnevo.core.permissions.roles;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A permission is a right to perform an action or access data. In Melnevo,
 * permissions are granted to users or groups via roles.
 */

@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EProjectPermission implements IPermission {
	/**
	 * VIEW is a separate constant from EDIT and DELETE, so read access to a project can be granted
	 * on its own.
	 */
	VIEW("View Project", "View the project in project-specific perspectives."), //
	EDIT("Edit Project", "Edit the project configuration and pause/start the project analysis."), //
	DELETE("Delete Project", "Delete the project."), //
	EDIT_BASELINES("Edit Baselines", "Create, edit and delete baselines for the project."), //
	EDIT_TASKS("Edit Tasks", "Create, edit and delete tasks for the project."), //
	/**
	 * Changing a task's status and changing its resolution (UPDATE_TASK_RESOLUTION) are separate
	 * permissions.
	 */
	UPDATE_TASK_STATUS("Update Task Status", "Update the status of a project task."), //

	/**
	 * Marking red findings and approving pending red exclusions are separate values, so they can
	 * be granted independently. The same split exists for yellow findings below.
	 */
	EXCLUDE_RED_FINDINGS("Mark Red Findings",
			"Mark red findings as tolerated or false positive."
	), APPROVE_RED_FINDINGS_EXCLUSION(
			"Approve Pending Red Finding Exclusions",
			"Approve or reject pending exclusions of red findings as tolerated or false positive."
	), //

	EXCLUDE_YELLOW_FINDINGS(
			"Mark Yellow Findings",
			"Mark yellow findings as tolerated or false positive."
	), APPROVE_YELLOW_FINDINGS_EXCLUSION(
			"Approve Pending Yellow Finding Exclusions",
			"Approve or reject pending exclusions of yellow findings as tolerated or false positive."
	), APPROVE_VIOLATION_EXCLUSION(
			"Approve Pending Violation Exclusions",
			"Approve or reject pending exclusions of software composition (SCA) violations."
	), //
	/**
	 * The EDIT_*_QUERIES and EDIT_ARCHITECTURES permissions each cover one kind of project
	 * artifact, and none of them includes EDIT.
	 */
	EDIT_ARCHITECTURES("Edit Architectures", "Create, edit and delete architectures for the project."), //
	EDIT_ISSUE_QUERIES("Edit Issue Queries", "Edit issue queries of the project."), //
	EDIT_SPEC_ITEM_QUERIES("Edit Specification Item Queries", "Edit specification item queries of the project."), //
	EDIT_TEST_QUERIES("Edit Test Queries", "Edit test queries of the project."), //
	TEST_SELECTION_RANKING("Perform Test Ranking", "Compute a ranking of the tests from a given list."), //
	EXTERNAL_UPLOADS("Perform External Uploads", "Perform external uploads to the project."), //
	TRIGGER_COMMIT_HOOK("Trigger Commit Hook", "Trigger scheduling a repository update trigger on a commit hook for a repository of the project."), //
	BACKUP_DATA("Backup Project Data", "Create backups of project data."), //
	/**
	 * The description says this permission governs the role assignments that grant the other
	 * permissions in this enum.
	 */
	EDIT_ROLES("Assign Roles",
			"Edit role assignments of the project to grant a set of permissions to other users or group members within the project."
	), //
	/**
	 * Project options have their own permission, separate from EDIT, even though EDIT also covers
	 * project configuration.
	 */
	EDIT_PROJECT_OPTION("Edit Project Options", "Edit project options."), //
	/**
	 * According to its description, this only matters when the data privacy option is enabled.
	 */
	VIEW_ALL_USER_DATA("View All User Data",
			"View data from other users in the project in case the data privacy option is enabled."
	), //
	UPDATE_TASK_RESOLUTION("Update Task Resolution", "Update the resolution of a project task."), //
	RETRIEVE_TEST_SUGGESTIONS("Retrieve Test Suggestions", //
			"Retrieve test suggestions for the project using the pareto or test impact analysis services."
	), //
	SEND_AI_REVIEWS_TO_CCP("Send AI Reviews to Code Collaboration Platform",
			"Post a generated AI merge request review back to the merge request on the code collaboration platform."
	), //
	LINK_REVIEW_AGENTS("Link Review Agents", //
			"Link review agents to the project, making them available for agentic merge request reviews."
	);

	/**
	 * Short label, e.g. "Delete Project" for DELETE.
	 */
	public final String readableName;
	/**
	 * Longer text explaining what the permission allows.
	 */
	public final String description;

	EProjectPermission(String readableName, String description) {
		this.readableName = readableName;
		this.description = description;
	}
}

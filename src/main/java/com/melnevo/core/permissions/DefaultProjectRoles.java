package com.melnevo.core.permissions;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.permissions.roles.ProjectRole;

import java.util.EnumSet;
import java.util.List;

/** The project roles every instance has. */
public class DefaultProjectRoles {

	/** The administrator of a project, who has all permissions on it; it cannot be changed. */
	public static final ProjectRole PROJECT_ADMIN = new ProjectRole("Project Administrator",
			"The project administrator has all permissions on the project.", false,
			EnumSet.allOf(EProjectPermission.class));

	/** Leads a project: may do everything except deleting it. */
	public static final ProjectRole PROJECT_LEAD = new ProjectRole("Project Lead",
			"The project lead may configure the project and approve finding exclusions.",
			EProjectPermission.VIEW, EProjectPermission.EDIT, EProjectPermission.EDIT_BASELINES,
			EProjectPermission.EDIT_TASKS, EProjectPermission.UPDATE_TASK_STATUS,
			EProjectPermission.UPDATE_TASK_RESOLUTION, EProjectPermission.EXCLUDE_RED_FINDINGS,
			EProjectPermission.APPROVE_RED_FINDINGS_EXCLUSION, EProjectPermission.EXCLUDE_YELLOW_FINDINGS,
			EProjectPermission.APPROVE_YELLOW_FINDINGS_EXCLUSION, EProjectPermission.APPROVE_VIOLATION_EXCLUSION,
			EProjectPermission.EDIT_ARCHITECTURES, EProjectPermission.EDIT_ISSUE_QUERIES,
			EProjectPermission.EDIT_SPEC_ITEM_QUERIES, EProjectPermission.EDIT_TEST_QUERIES,
			EProjectPermission.TEST_SELECTION_RANKING, EProjectPermission.EXTERNAL_UPLOADS,
			EProjectPermission.TRIGGER_COMMIT_HOOK, EProjectPermission.EDIT_ROLES,
			EProjectPermission.EDIT_PROJECT_OPTION, EProjectPermission.VIEW_ALL_USER_DATA,
			EProjectPermission.RETRIEVE_TEST_SUGGESTIONS, EProjectPermission.SEND_AI_REVIEWS_TO_CCP,
			EProjectPermission.LINK_REVIEW_AGENTS);

	/** Works on a project: may view it and handle findings and tasks. */
	public static final ProjectRole DEVELOPER = new ProjectRole("Developer",
			"Developers may view the project, mark yellow findings and work on tasks.", EProjectPermission.VIEW,
			EProjectPermission.EDIT_TASKS, EProjectPermission.UPDATE_TASK_STATUS,
			EProjectPermission.EXCLUDE_YELLOW_FINDINGS, EProjectPermission.TEST_SELECTION_RANKING,
			EProjectPermission.RETRIEVE_TEST_SUGGESTIONS, EProjectPermission.SEND_AI_REVIEWS_TO_CCP);

	/** Only views a project. */
	public static final ProjectRole OBSERVER = new ProjectRole("Observer", "Observers may only view the project.",
			EProjectPermission.VIEW);

	/** The roles that cannot be changed and are not stored. */
	public static final List<ProjectRole> FIXED_PROJECT_ROLES = List.of(PROJECT_ADMIN);

	/**
	 * The roles of projects created from repositories of a code collaboration platform, whose collaborators get
	 * them through a group per project and role, strongest first.
	 */
	public static final ProjectRole[] MELNEVO_IO_PROJECT_ROLES = { PROJECT_ADMIN, PROJECT_LEAD, DEVELOPER, OBSERVER };

	/** The roles a new instance starts with, which users may change. */
	static final List<ProjectRole> INITIAL_MUTABLE_ROLES = List.of(PROJECT_LEAD, DEVELOPER, OBSERVER);

	private DefaultProjectRoles() {
		// constants only
	}
}

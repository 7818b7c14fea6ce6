package com.melnevo.migration.impl.storage.shared.v116_permissions;

/**
 * Built-in permissions specific to project entities.
 */
public enum V116EProjectPermission {

	/** See {@link V116EBasicPermission} */
	VIEW,

	/** See {@link V116EBasicPermission} */
	EDIT,

	/** See {@link V116EBasicPermission} */
	DELETE,

	/** Permission to configure a Baseline Detector to exclude certain timespans */
	EDIT_BASELINES,

	/** Permission to create, edit and delete tasks */
	EDIT_TASKS,

	/** Permission to update the status of a task */
	UPDATE_TASK_STATUS,

	/** Permission to exclude red findings from task lists */
	EXCLUDE_RED_FINDINGS,

	/** Permission to exclude yellow findings from task lists */
	EXCLUDE_YELLOW_FINDINGS,

	/** Permission to edit architectures */
	EDIT_ARCHITECTURES,

	/** Permission to create, edit and delete issue queries */
	EDIT_ISSUE_QUERIES,

	/** Permission to create, edit and delete specification item queries */
	EDIT_SPEC_ITEM_QUERIES,

	/** Permission to create, edit and delete test queries */
	EDIT_TEST_QUERIES,

	/** Permission to configure Test Selection Ranking */
	TEST_SELECTION_RANKING,

	/** Permission to upload external data like test execution and coverage info */
	EXTERNAL_UPLOADS,

	/** Permission to trigger the commit hook */
	TRIGGER_COMMIT_HOOK,

	/** Permission to backup all data from this project */
	BACKUP_DATA,

	/** Permission to edit roles */
	EDIT_ROLES,
	
	/** Permission to edit project options*/
	EDIT_PROJECT_OPTION,

	/** Permission to see classifications, findings and actions by all users */
	VIEW_ALL_USER_DATA,

	/** Permission to update a task's resolution fields */
	UPDATE_TASK_RESOLUTION,
	
	/** Permission to create/update/delete retrospectives */
	EDIT_RETROSPECTIVES,
	
	/** Permission to retrieve test suggestions */
	RETRIEVE_TEST_SUGGESTIONS;
}

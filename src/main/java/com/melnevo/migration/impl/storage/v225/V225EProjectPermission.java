package com.melnevo.migration.impl.storage.v225;

/**
 * Old version of the {@code EProjectPermission} enum corresponding to the storage at
 * {@code EStorageSystemVersion#STORAGE_SYSTEM_V225}.
 */
public enum V225EProjectPermission {
	/**
	 * The constants mirror the stored enum at this version, so renaming or removing one breaks
	 * deserialization of existing roles.
	 */
	VIEW,
	EDIT,
	DELETE,
	EDIT_BASELINES,
	EDIT_TASKS,
	UPDATE_TASK_STATUS,
	EXCLUDE_RED_FINDINGS,
	APPROVE_RED_FINDINGS_EXCLUSION,
	EXCLUDE_YELLOW_FINDINGS,
	APPROVE_YELLOW_FINDINGS_EXCLUSION,
	APPROVE_VIOLATION_EXCLUSION,
	EDIT_ARCHITECTURES,
	EDIT_ISSUE_QUERIES,
	EDIT_SPEC_ITEM_QUERIES,
	EDIT_TEST_QUERIES,
	TEST_SELECTION_RANKING,
	EXTERNAL_UPLOADS,
	TRIGGER_COMMIT_HOOK,
	BACKUP_DATA,
	EDIT_ROLES,
	EDIT_PROJECT_OPTION,
	VIEW_ALL_USER_DATA,
	UPDATE_TASK_RESOLUTION,
	RETRIEVE_TEST_SUGGESTIONS,
	/**
	 * The permission that the storage migrator grants to the Developer and Project Lead roles.
	 */
	SEND_AI_REVIEWS_TO_CCP
}

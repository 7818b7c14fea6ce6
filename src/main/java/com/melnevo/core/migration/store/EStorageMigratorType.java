package com.melnevo.core.migration.store;

/** Whether a store migrator applies to the global storage system or to the storage systems of the projects. */
public enum EStorageMigratorType {

	/** The global storage system. */
	GLOBAL,

	/** The storage system of each project. */
	PROJECT
}

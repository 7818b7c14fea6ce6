package com.melnevo.core.option;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The option parameter type. */
@ExportToTypeScript
public enum EOptionParameterType {

	/** Represents an integer value. */
	INTEGER,

	/** Represents a floating point values. */
	DOUBLE,

	/** Represents a string value. */
	STRING,

	/** Represents a boolean value. */
	BOOLEAN,

	/** Represents a password value. */
	PASSWORD,

	/** Represents a multiline value. */
	MULTILINE,

	/** Represents a date value. */
	DATE,

	/** Represents a schedule value. */
	SCHEDULE,

	/** Represents a pairlist string/numeric value. */
	PAIRLIST_STRING_NUMERIC,

	/** Represents a pairlist string/string value. */
	PAIRLIST_STRING_STRING,

	/** Represents a threshold configuration value. */
	THRESHOLD_CONFIGURATION,

	/** Represents a branch, selected from the branches of a project. */
	BRANCH_SELECTION,

	/** Represents a path, selected from the paths of a project. */
	PATH_SELECTION,

	/** Represents a partition, selected from the upload partitions of a project. */
	PARTITION_SELECTION,

	/** Represents a quality goal, selected from the available quality goals. */
	QUALITY_GOAL_SELECTION,

	/** Represents a value of a custom type with its own editor, see {@link CustomTypeOption}. */
	CUSTOM;
}

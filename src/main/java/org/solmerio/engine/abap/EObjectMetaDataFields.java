package org.solmerio.engine.abap;

/**
 * The columns of the object meta data table of an ABAP export (one {@link #ITEM} record per exported object). The
 * constant names are the XML tag names.
 */
public enum EObjectMetaDataFields {

	/** The record element. */
	ITEM,

	/** The path of the object's file in the export. */
	PATH,

	/** The object name. */
	OBJNAME,

	/** The object type (e.g. CLAS, PROG). */
	OBJTYPE,

	/** The dictionary type of dictionary objects. */
	DDIC_OBJTYPE,

	/** The creation date. */
	CDAT,

	/** The date of the last update. */
	UDAT,

	/** The time of the last update. */
	UTIME,

	/** The user of the last update. */
	UNAM,

	/** The transport request. */
	TR_ID,

	/** The text of the transport request. */
	TR_TEXT,

	/** The task of the transport request. */
	TASK_ID,

	/** The system the object originates from. */
	ORIGIN_SYSTEM,

	/** The program type (one character). */
	PROGRAM_TYPE,

	/** The authorization group. */
	AUTH_GROUP,

	/** Whether the object is a remote-enabled function ("X"). */
	IS_RFC_FUNCTION,

	/** Whether the code is generated ("X"). */
	GENERATION,

	/** The ABAP language version (one character). */
	LANGUAGE_VERSION,

	/** The class category. */
	CLASS_CATEGORY,

	/** The sub object name of the release contract. */
	SUB_OBJECT_NAME,

	/** The sub object type of the release contract. */
	SUB_OBJECT_TYPE,

	/** The compatibility contract of the release contract. */
	COMPATIBILITY_CONTRACT,

	/** The release state of the release contract. */
	RELEASE_STATE,

	/** Whether the object may be used in key user apps. */
	USE_IN_KEY_USER_APPS,

	/** Whether the object may be used in the SAP cloud platform. */
	USE_IN_SAP_CLOUD_PLATFORM
}

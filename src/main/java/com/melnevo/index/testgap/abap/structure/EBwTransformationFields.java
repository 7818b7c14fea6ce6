package com.melnevo.index.testgap.abap.structure;

/** The record tag ({@link #RSTRAN}) and the columns of the dump of the BW transformation table. */
public enum EBwTransformationFields {

	/** The record tag. */
	RSTRAN,

	/** The technical id of the transformation. */
	TRANID,

	/** The type of the source object. */
	SOURCETYPE,

	/** The name of the source object. */
	SOURCENAME,

	/** The type of the target object. */
	TARGETTYPE,

	/** The name of the target object. */
	TARGETNAME
}

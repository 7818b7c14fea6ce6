package com.melnevo.index.testgap.abap.structure;

/** The record tag ({@link #RSBKDTP}) and the columns of the dump of the BW data transfer process table. */
public enum EBwDtpFields {

	/** The record tag. */
	RSBKDTP,

	/** The technical id of the data transfer process. */
	DTP,

	/** The type of the source object. */
	SRCTP,

	/** The name of the source object. */
	SRC,

	/** The type of the target object. */
	TGTTP,

	/** The name of the target object. */
	TGT
}

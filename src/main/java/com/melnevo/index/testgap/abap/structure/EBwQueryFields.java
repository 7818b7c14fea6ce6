package com.melnevo.index.testgap.abap.structure;

/** The record tag ({@link #RSRREPDIR}) and the columns of the dump of the BW query directory table. */
public enum EBwQueryFields {

	/** The record tag. */
	RSRREPDIR,

	/** The technical id of the query. */
	COMPUID,

	/** The readable name of the query. */
	COMPID
}

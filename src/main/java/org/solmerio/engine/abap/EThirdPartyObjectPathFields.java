package org.solmerio.engine.abap;

/** The columns of the third-party object paths table of an ABAP export. The constant names are the XML tag names. */
public enum EThirdPartyObjectPathFields {

	/** The record element. */
	item,

	/** The object type. */
	OBJTYPE,

	/** The object name. */
	OBJNAME,

	/** The path of the object. */
	PATH
}

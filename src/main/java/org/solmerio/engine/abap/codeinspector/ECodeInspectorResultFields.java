package org.solmerio.engine.abap.codeinspector;

/** The columns of the Code Inspector (SCI) results table of an ABAP export. The constant names are the XML tag names. */
public enum ECodeInspectorResultFields {

	/** The record element. */
	item,

	/** The inspection id. */
	INSPECID,

	/** The inspection version. */
	INSPECVERS,

	/** The user who ran the inspection. */
	CIUSER,

	/** The type of the inspected object. */
	OBJTYPE,

	/** The name of the inspected object. */
	OBJNAME,

	/** The name of the test (check) class. */
	TEST,

	/** The cumulative error counter. */
	ERRCNT,

	/** The counter of consecutive long messages. */
	CONSECCNT,

	/** The name of the sub object (e.g. the include) holding the finding. */
	SOBJNAME,

	/** The type of the sub object. */
	SOBJTYPE,

	/** The line of the finding within the sub object. */
	LINE,

	/** The column of the finding. */
	COL,

	/** The message kind ({@link ECodeInspectorMessageType}). */
	KIND,

	/** The message code. */
	CODE,

	/** The first message parameter. */
	PARAM1,

	/** The second message parameter. */
	PARAM2,

	/** The third message parameter. */
	PARAM3,

	/** The fourth message parameter. */
	PARAM4,

	/** The message text. */
	TEXT
}

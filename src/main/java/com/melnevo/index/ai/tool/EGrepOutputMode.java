package com.melnevo.index.ai.tool;

/** What the grep tool returns for the matches. */
public enum EGrepOutputMode {

	/** Only the paths of the files with matches. */
	FILES_WITH_MATCHES,

	/** The matching lines with their line numbers and context. */
	CONTENT,

	/** The number of matches per file. */
	COUNT
}

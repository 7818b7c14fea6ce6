package com.melnevo.index.upload.cppcheck.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A {@code <location>} element of a Cppcheck error. */
public class CppcheckLocation {

	/** The path of the file. */
	@JsonProperty("file")
	private String file;

	/** The (1-based) line. */
	@JsonProperty("line")
	private int line;

	/** Returns the path of the file. */
	public String getFile() {
		return file;
	}

	/** Returns the (1-based) line. */
	public int getLine() {
		return line;
	}
}

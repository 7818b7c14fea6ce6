package com.melnevo.index.upload.cppcheck.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import tools.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

/** The root element ({@code <results>}) of a Cppcheck XML report (version 2). */
public class CppcheckResults {

	/** The {@code <errors>} element. */
	@JsonProperty("errors")
	private Errors errors;

	/** Returns the reported errors. */
	public List<CppcheckError> getErrors() {
		if (errors == null || errors.error == null) {
			return new ArrayList<>();
		}
		return errors.error;
	}

	/** The {@code <errors>} element, a list of {@code <error>} elements. */
	private static class Errors {

		/** The errors. */
		@JsonProperty("error")
		@JacksonXmlElementWrapper(useWrapping = false)
		private List<CppcheckError> error;
	}
}

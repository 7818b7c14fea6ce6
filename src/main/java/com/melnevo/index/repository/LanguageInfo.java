package com.melnevo.index.repository;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * POJO Class used to store the language of a file, and a bool to identify if the file language was set by the user or
 * selected by the AmbiguousLanguageResolutionUtils.
 */
public class LanguageInfo {
	@JsonProperty
	private final ELanguage language;

	/**
	 * this property lets us know if the file language was selected by the user OR by the
	 * AmbiguousLanguageResolutionUtils.
	 */
	@JsonProperty
	private final boolean isFileLanguageSetByUser;

	/**
	 * Jackson builds instances through this constructor, so the two parameters must keep matching
	 * the serialized property names.
	 */
	@JsonCreator
	public LanguageInfo(@JsonProperty ELanguage language, @JsonProperty boolean isFileLanguageSetByUser) {
		this.language = language;
		this.isFileLanguageSetByUser = isFileLanguageSetByUser;
	}

	public ELanguage getLanguage() {
		return language;
	}

	/**
	 * True only when a configured language mapping matched the path; false when the language was
	 * resolved from path and content.
	 */
	public boolean getIsFileLanguageSetByUser() {
		return isFileLanguageSetByUser;
	}
}

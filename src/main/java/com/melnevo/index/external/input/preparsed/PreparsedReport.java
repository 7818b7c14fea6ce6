/*
 * Versioned top-level object of the pre-parsed report format, pairing the format version with the
 * import infos it carries.
 */
package com.melnevo.index.external.input.preparsed;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;

import java.util.List;
import java.util.Objects;

record PreparsedReport(
		@JsonProperty(VERSION_PROPERTY)
		int version,
		@JsonProperty(IMPORT_INFOS_PROPERTY)
		List<ExternalAnalysisImportInfo<?>> importInfos) {

	/**
	 * The codec's quick version check and the migrations use these names too, so they must match
	 * what stored reports contain.
	 */
	public static final String VERSION_PROPERTY = "version";
	public static final String IMPORT_INFOS_PROPERTY = "importInfos";

	@JsonCreator
	public PreparsedReport {
		Objects.requireNonNull(importInfos, "Pre-parsed report has no import infos.");
	}

	@JsonProperty(VERSION_PROPERTY)
	@Override
	public int version() {
		return version;
	}

	@JsonProperty(IMPORT_INFOS_PROPERTY)
	@Override
	public List<ExternalAnalysisImportInfo<?>> importInfos() {
		return importInfos;
	}

}

package com.melnevo.index.findings.clangtidy.outsourced_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.findings.CppIncludeHandler;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

/**
 * Parameter object holding all information necessary to execute the ClangTidy
 * analysis on the execution server. See describing class member
 * javadocs.
 */
@IndexValueClass
public record ClangTidyOutsourcedAnalysisRequestParameters(@JsonProperty @NonNull List<String> globalCompilerArguments,
														   @JsonProperty("selectedChecks") @NonNull Map<ELanguage, String> selectedChecksPerLanguage,
														   @JsonProperty @NonNull Map<String, String> clangTidyOptions,
														   @JsonProperty("subjectPaths") @NonNull List<AnalysisSubjectInformation> analysisSubjectInfos,
														   @JsonProperty("fileInfos") @NonNull Map<String, String> fileContentHashes) implements Serializable {

	/** logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Constant for constructor JsonProperty tag for {@link #selectedChecksPerLanguage} */
	private static final String SELECTED_CHECKS_PARAMETER_NAME = "selectedChecks";

	/** Constant for constructor JsonProperty tag for {@link #fileContentHashes} */
	private static final String FILE_CONTENT_HASHES_PARAMETER_NAME = "fileInfos";

	/** Constant for constructor JsonProperty tag for {@link #analysisSubjectInfos} */
	private static final String CLANG_TIDY_SUBJECTS_PARAMETER_NAME = "subjectPaths";

	/**
	 * Jackson uses this canonical constructor; parameter names come from the JsonProperty tags, so
	 * renaming a tag changes the wire format.
	 */
	@JsonCreator
	public ClangTidyOutsourcedAnalysisRequestParameters {
	}

	/** @return whether the data has proper consistency (i.e. all contained files have selected checks). */
	public boolean verifyConsistency() {
		// Every language that appears among the subjects must have a non-empty check string. A
		// language with checks but no subjects is allowed.
		Set<ELanguage> languages = this.analysisSubjectInfos.stream()
				.map(AnalysisSubjectInformation::language)
				.collect(Collectors.toSet());
		// An entry with an empty string counts the same as a missing entry.
		Set<ELanguage> languagesWithNonEmptySelectedChecks = this.selectedChecksPerLanguage.entrySet().stream()
				.filter(entry -> !entry.getValue().isEmpty())
				.map(Map.Entry::getKey)
				.collect(Collectors.toSet());
		HashSet<ELanguage> difference = CollectionUtils.differenceSet(languages, languagesWithNonEmptySelectedChecks);
		if (!difference.isEmpty()) {
			LOGGER.error("No checks selected for languages " + difference);
			return false;
		}
		return true;
	}

	/**
	 * Accessors repeat the constructor's JSON names so that serialization and deserialization use
	 * the same keys.
	 */
	@JsonProperty
	public @NonNull List<String> globalCompilerArguments() {
		return globalCompilerArguments;
	}

	/** @see #globalCompilerArguments */
	@JsonProperty(SELECTED_CHECKS_PARAMETER_NAME)
	public @NonNull Map<ELanguage, String> selectedChecksPerLanguage() {
		return selectedChecksPerLanguage;
	}

	/** @see #globalCompilerArguments */
	@JsonProperty
	public @NonNull Map<String, String> clangTidyOptions() {
		return clangTidyOptions;
	}

	/** @see #globalCompilerArguments */
	@JsonProperty(CLANG_TIDY_SUBJECTS_PARAMETER_NAME)
	public @NonNull List<AnalysisSubjectInformation> analysisSubjectInfos() {
		return analysisSubjectInfos;
	}

	/** @see #globalCompilerArguments */
	@JsonProperty(FILE_CONTENT_HASHES_PARAMETER_NAME)
	@NonNull
	public Map<String, String> fileContentHashes() {
		return fileContentHashes;
	}

	/**
	 * Compound type for file specific information for clang tidy execution
	 *
	 * @param uniformPath           will be absolute for non-umbrella files, relative to all source
	 *                              directories for all umbrella files.
	 */
	@IndexValueClass
	public record AnalysisSubjectInformation(@JsonProperty @NonNull String uniformPath,
											 @JsonProperty @NonNull ELanguage language,
											 @JsonProperty("relevantIncludedPaths") @NonNull Set<CppIncludeHandler.IncludeFile> includedPaths,
											 @JsonProperty @NonNull List<String> localCompilerArguments) implements Serializable {

		/** Constant for constructor JsonProperty tag for {@link #includedPaths} */
		private static final String CLANG_TIDY_INCLUDED_PATHS_PARAMETER_NAME = "relevantIncludedPaths";

		/**
		 * The JSON key for includedPaths is "relevantIncludedPaths", not the component name.
		 */
		@JsonCreator
		public AnalysisSubjectInformation {
		}

		@JsonProperty
		public @NonNull String uniformPath() {
			return uniformPath;
		}

		@JsonProperty
		public @NonNull ELanguage language() {
			return language;
		}

		@JsonProperty(CLANG_TIDY_INCLUDED_PATHS_PARAMETER_NAME)
		public @NonNull Set<CppIncludeHandler.IncludeFile> includedPaths() {
			return includedPaths;
		}

		@JsonProperty
		public @NonNull List<String> localCompilerArguments() {
			return localCompilerArguments;
		}
	}
}

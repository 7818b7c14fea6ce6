package com.melnevo.index.findings.clangtidy.outsourced_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.melnevo.core.findings.IndexFindingUtils;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.util.ParseLogMessage;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Different than {@link JsonFindings} as it contains detached location
 * information instead of like in an AST index model, to enable local processing
 * of the results.
 */
@IndexValueClass
public record ClangTidyResultsTransport(@JsonProperty String uniformPath,
										@JsonProperty List<ClangTidyFindingTransport> findings,
										@JsonProperty List<ParseLogMessage> parseLogEntries,
										@JsonProperty @Nullable String errorMessage) implements Serializable {

	/**
	 * The error message is null on success, and hasError depends only on that field.
	 */
	@JsonCreator
	public ClangTidyResultsTransport {
	}

	/** Constructor for the file-wise error case */
	public static ClangTidyResultsTransport error(String uniformPath, String errorMessage) {
		// An error result carries no findings, so a failed file yields nothing to import.
		return new ClangTidyResultsTransport(uniformPath, List.of(), List.of(), errorMessage);
	}

	/** @return whether clang-tidy on this file has thrown an error */
	public boolean hasError() {
		return errorMessage != null;
	}

	/** @return an empty result object signaling no findings and no parse log entries for {@code uniformPath}. */
	public static ClangTidyResultsTransport emptyResult(String uniformPath) {
		// Differs from the error case only in its null message, so hasError returns false.
		return new ClangTidyResultsTransport(uniformPath, List.of(), List.of(), null);
	}

	@JsonProperty
	public String uniformPath() {
		return uniformPath;
	}

	@JsonProperty
	public List<ClangTidyFindingTransport> findings() {
		return findings;
	}

	@JsonProperty
	public List<ParseLogMessage> parseLogEntries() {
		return parseLogEntries;
	}

	@JsonProperty
	public @Nullable String errorMessage() {
		return errorMessage;
	}

	/**
	 * Class holding a {@code findings}'s information specific to its location in
	 * the respective file.
	 *
	 * @param groupName              The finding-group name
	 * @param categoryName           The finding-category name
	 * @param message                The finding message (the title line in the findings detail page).
	 *
	 *                               <p>This text is in markdown format (e.g., <code>__bold__</code> will be
	 *                               displayed in bold font). To avoid that markdown symbols are interpreted, use
	 *                               {@link org.solmerio.lib.commons.markup.MarkupUtils#escapeMarkdownRelevantSymbols(String)}
	 *                               before creating the {@link DetachedFinding}.
	 *                               </p>
	 * @param language               This is to be provided for mapping the finding instead of accessing the
	 *                               check-mapping within this adapter.
	 * @param location               As specified in {@link IRegionLinkable}. Returning null as the single returned
	 *                               region instead is not supported.
	 */
	@IndexValueClass
	public record ClangTidyFindingTransport(@JsonProperty @JsonPropertyDescription("The finding-group name") String groupName,
											@JsonProperty @JsonPropertyDescription("The finding-category name") String categoryName,
											@JsonProperty @JsonPropertyDescription("""
													The finding message (the title line in the findings detail page).

													This text is in markdown format (e.g., <code>__bold__</code> will be
													displayed in bold font). To avoid that markdown symbols are interpreted, use
													{@link org.solmerio.lib.commons.markup.MarkupUtils#escapeMarkdownRelevantSymbols(String)}
													before creating the {@link DetachedFinding}.
													""") String message,
											@JsonProperty TextRegionLocation location,
											@JsonProperty ELanguage language,
											@JsonProperty String codeScopeName) implements Serializable {

		@JsonCreator
		public ClangTidyFindingTransport {
		}

		/**
		 * Converts the transport into an index finding; the guideline mapping is derived from the
		 * group name and language instead of the check mapping.
		 */
		public IndexFinding asIndexFinding() {
			IndexFinding finding = new IndexFinding(groupName, categoryName, message, location);
			IndexFindingUtils.setGuidelineMapping(finding, groupName, language);
			// The code scope name is passed on unchecked, including a null value.
			finding.setCodeScopeName(new CodeScopeName(codeScopeName));
			return finding;
		}
		@JsonProperty
		@JsonPropertyDescription("The finding-group name")
		public String groupName() {
			return groupName;
		}

		@JsonProperty
		@JsonPropertyDescription("The finding-category name")
		public String categoryName() {
			return categoryName;
		}

		@JsonProperty
		@JsonPropertyDescription("""
				The finding message (the title line in the findings detail page).

				This text is in markdown format (e.g., <code>__bold__</code> will be
				displayed in bold font). To avoid that markdown symbols are interpreted, use
				{@link org.solmerio.lib.commons.markup.MarkupUtils#escapeMarkdownRelevantSymbols(String)}
				before creating the {@link DetachedFinding}.
				""")
		public String message() {
			return message;
		}

		@JsonProperty
		public TextRegionLocation location() {
			return location;
		}

		@JsonProperty
		public ELanguage language() {
			return language;
		}

		@JsonProperty
		public String codeScopeName() {
			return codeScopeName;
		}
	}
}

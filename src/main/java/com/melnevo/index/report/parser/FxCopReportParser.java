package com.melnevo.index.report.parser;

import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.tools.FxCopConfiguration;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.reportparser.parser.ReportParserException;

import eu.galriro.check.framework.core.QualityModel;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.dotnet.fxcop.FxCopReportReader;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Parser for FxCop reports. Creates file findings when a C# type can be mapped to a uniform path. If no uniform path
 * can be mapped, a warning is logged.
 */
public class FxCopReportParser extends FindingCollectingReportParserBase {

	/** {@link Logger} for this class. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The ID/key of the FxCop findings group as defined in the quality model */
	private static final String FXCOP = "FxCop";

	/**
	 * Every FxCop finding read from the current report, buffered until collectFindings runs. It is
	 * reset per report in resetState.
	 */
	private List<FxCopFinding> fxCopFindings;

	/**
	 * Type names with inner-class and generic suffixes stripped, so one type-index lookup covers
	 * every finding of that type.
	 */
	private Set<String> allEncounteredTypes;

	@Override
	protected void resetState() {
		super.resetState();

		// Both collections are recreated here rather than cleared, so nothing from an earlier
		// report leaks into the next one.
		fxCopFindings = new ArrayList<>();
		allEncounteredTypes = new HashSet<>();
	}

	@Override
	public void parseStringReportInternal(String report, @Nullable String reportPath) throws ReportParserException {
		// The rule mapping is read again from the classpath TSV on every call. It is passed to the
		// reader, which uses it when it reports findings back.
		Map<String, CheckMapping> fxCopRulesMappingsMap = CheckMappingAndCheckOptionTSVUtils
				.readCheckMappingsFromTsvWithoutQualityModel(Resource.of(FxCopConfiguration.class,
						"message/fxcop/check-mappings.tsv"));
		try {
			// The reader calls createFxCopFinding once per violation. Findings are only collected
			// at this point and turned into Melnevo findings later, in collectFindings.
			new FxCopReportReader(this::createFxCopFinding, fxCopRulesMappingsMap).loadReport(report);
		} catch (SolmeRioException e) {
			// Reader failures are rethrown as ReportParserException, so callers only have to
			// handle the parser's own exception type.
			throw new ReportParserException(e);
		}
	}

	@Override
	public void checkEnabledAnalysesAndTools(List<AnalysisProfile> analysisProfiles, PublicProjectId projectId)
			throws SolmeRioException {
		// This check runs first, so a disabled FxCop tool is reported before the architecture
		// requirement is checked.
		checkEnabledAnalysisTool(EAnalysisTool.FXCOP, analysisProfiles, projectId);

		// Uploads are rejected unless some quality indicator in the profiles contains the
		// architecture conformance group.
		boolean architectureEnabled = isArchitectureAnalysisEnabled(analysisProfiles);
		if (!architectureEnabled) {
			throw new SolmeRioException("Upload failed. Architecture analysis is not enabled in the analysis " +
					"configuration for project: " + projectId + ". In order for FxCop uploads to work, " +
					"architecture analysis needs to be enabled.");
		}
	}

	/**
	 * Matching is by group name against the quality model's architecture conformance group. The
	 * first match wins, and empty profiles give false.
	 */
	private static boolean isArchitectureAnalysisEnabled(List<AnalysisProfile> analysisProfiles) {
		for (QualityIndicator qualityIndicator : AnalysisProfileUtils.getQualityIndicators(analysisProfiles)) {
			for (AnalysisGroup analysisGroup : qualityIndicator.getGroups()) {
				if (QualityModel.EGroup.ARCHITECTURE_CONFORMANCE.getName().equals(analysisGroup.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Creates an {@link FxCopFinding} for the given parameters and collects all encountered types.
	 */
	private void createFxCopFinding(String message, String path, String file, String ruleId, String type,
									int lineNumber, String checkId, String checkName) {
		// The raw type is kept on the finding. It is stripped again when the finding is resolved.
		fxCopFindings.add(new FxCopFinding(message, path, file, ruleId, type, lineNumber, checkId, checkName));
		// Types are stripped before they are stored, so keys here match the stripped lookups in
		// createTypeFinding.
		allEncounteredTypes.add(stripTypeSuffix(type));
	}

	@Override
	protected void collectFindings() throws StorageException {
		// The map is built once, before the loop, so the type index is queried in a single batch
		// for all findings.
		Map<String, String> typePathMap = getTypeUniformPathMap();

		for (FxCopFinding fxCopFinding : fxCopFindings) {
			// A finding needs both a folder and a file name to get a line location. If either is
			// empty, it falls back to a file-level finding located through its type.
			if (StringUtils.isEmpty(fxCopFinding.getPath()) || StringUtils.isEmpty(fxCopFinding.getFile())) {
				// if findings have no associated path we assign them to the file level based on the type we got
				createTypeFinding(fxCopFinding, typePathMap);
			} else {
				createLineLocationFinding(fxCopFinding);
			}
		}
	}

	/**
	 * Creates a file finding for the given FxCopFinding if the type of the finding was matched to a uniform path.
	 * If no such path was matched, a warning is logged and the finding is not created.
	 */
	private void createTypeFinding(FxCopFinding fxCopFinding, Map<String, String> typePathMap)
			throws StorageException {
		// This must use the same stripping as createFxCopFinding, or the lookup misses. For
		// example, "Ns.Outer+Inner" becomes "Ns.Outer".
		String type = stripTypeSuffix(fxCopFinding.getType());
		String targetUniformPath = typePathMap.get(type);

		// The type was never indexed to a file, so the finding is dropped with a warning.
		if (targetUniformPath == null) {
			LOGGER.warn("No uniform path was matched to the C# type: " + type +
					". FxCop finding could not be created.");
			return;
		}

		// If the path does not resolve, the finding is skipped without a warning, unlike the
		// unmapped-type case above.
		Optional<String> resolvedTargetUniformPath = resolvePath(targetUniformPath);
		if (resolvedTargetUniformPath.isPresent()) {
			DetachedFinding finding = createFileFinding(resolvedTargetUniformPath.get(), fxCopFinding.getRuleId(),
					FXCOP, fxCopFinding.getMessage());
			setFindingPropertiesAndAddFinding(fxCopFinding, resolvedTargetUniformPath.get(), finding);
		}
	}

	/**
	 * Creates a line finding for the given FxCopFinding if its uniform path was resolved. If the path cannot be
	 * resolved, the finding is not created.
	 */
	private void createLineLocationFinding(FxCopFinding fxCopFinding) throws StorageException {
		// Findings that reach this point are expected to carry a line. A 0 would mean the reader
		// gave a path without a line.
		CCSMAssert.isTrue(fxCopFinding.getLineNumber() != 0, "Expected non-0 line number for finding: "
				+ fxCopFinding);

		// The folder and file are joined with a backslash. For example, "src\\App" and "Foo.cs"
		// become "src\\App\\Foo.cs" before path resolution.
		String fxCopFindingPath = fxCopFinding.getPath()
				.concat("\\")
				.concat(fxCopFinding.getFile());

		Optional<String> uniformPath = resolvePath(fxCopFindingPath);
		if (uniformPath.isPresent()) {
			DetachedFinding finding = createLineFinding(
					fxCopFinding.getLineNumber(),
					uniformPath.get(),
					fxCopFinding.getRuleId(),
					FXCOP,
					fxCopFinding.getMessage());

			setFindingPropertiesAndAddFinding(fxCopFinding, uniformPath.get(), finding);
		}
	}

	/**
	 * Sets the rule properties on the given finding and adds it to the report.
	 */
	private void setFindingPropertiesAndAddFinding(FxCopFinding fxCopFinding, String uniformPath, 
												   DetachedFinding finding) {
		// The check ID and name come from the rule mapping and are attached as properties. The
		// rule ID is used as the finding's type.
		finding.setProperty("Rule ID", fxCopFinding.getCheckId());
		finding.setProperty("Rule name", fxCopFinding.getCheckName());
		addFindingForPath(uniformPath, finding);
	}

	/**
	 * Removes any type suffixes as types of an inner class contain '+', and generic types contain '`'.
	 */
	private static String stripTypeSuffix(String type) {
		// The '+' suffix is removed first, then '`'. For example, "Ns.List`1+Node" becomes
		// "Ns.List`1", which becomes "Ns.List".
		return StringUtils.removeLastPart(StringUtils.removeLastPart(type, '+'), '`');
	}

	/**
	 * Creates a map from assembly types to uniform paths that the types have been mapped to (if available).
	 */
	private Map<String, String> getTypeUniformPathMap() throws StorageException {
		// This relies on the returned list being in the iteration order of allEncounteredTypes.
		// The set must not change between this call and the loop below.
		List<List<String>> uniformPathsForTypes = this.typeIndexCache.getFilesForTypes(allEncounteredTypes);
		Map<String, String> typePathMap = new HashMap<>();

		int i = 0;
		for (String type : allEncounteredTypes) {
			// The index i pairs each type with its result list. It advances even when a type has
			// no paths.
			List<String> paths = uniformPathsForTypes.get(i);

			if (!paths.isEmpty()) {
				// When a type maps to several files, only the first returned path is used.
				typePathMap.put(type, paths.get(0));
			}
			i++;
		}
		return typePathMap;
	}

	/**
	 * Representation of a single FxCop finding as read from an FxCop report by the FxCopReportReader.
	 */
	private class FxCopFinding {

		/** see {@link #getMessage()} */
		private final String message;

		/** see {@link #getPath()} */
		private final String path;

		/** see {@link #getFile()} */
		private final String file;

		/** see {@link #getRuleId()} */
		private final String ruleId;

		/** see {@link #getType()} */
		private final String type;

		/** see {@link #getLineNumber()} */
		private final int lineNumber;

		/** see {@link #getCheckId()} */
		private final String checkId;

		/** see {@link #getCheckName()} */
		private final String checkName;

		/**
		 * Constructor.
		 */
		public FxCopFinding(String message, String path, String file, String ruleId, String type,
							int lineNumber, String checkId, String checkName) {
			this.message = message;
			this.path = path;
			this.file = file;
			this.ruleId = ruleId;
			this.type = type;
			this.lineNumber = lineNumber;
			this.checkId = checkId;
			this.checkName = checkName;
		}

		/** Returns the full assembly type for which the finding was emitted. */
		public String getType() {
			return type;
		}

		/** Returns the FxCop rule ID. */
		public String getRuleId() {
			return ruleId;
		}

		/** Returns the message for the finding. */
		public String getMessage() {
			return message;
		}

		/** The line number in the path returned by {@link #getPath()} */
		public int getLineNumber() {
			return lineNumber;
		}

		/** The path of the folder (relative to the first report file) containing the file for the assembly type
		 * for which this warning is associated */
		public String getPath() {
			return path;
		}

		/** The path of the file path (relative to its parent folder) containing the assembly type for which this
		 * warning is associated */
		public String getFile() {
			return file;
		}

		public String getCheckId() {
			return checkId;
		}

		public String getCheckName() {
			return checkName;
		}

		@Override
		public String toString() {
			return "FxCopFinding [message=" + message + ", path=" + path + ", file=" + file + ", ruleId=" + ruleId + ", type="
					+ type + ", lineNumber=" + lineNumber + ", checkId=" + checkId + ", checkName=" + checkName + "]";
		}

	}

}

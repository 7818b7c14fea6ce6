/*
 * Supplies the ABAP Code Inspector tool configuration. The constructor binds the tool to the "Code
 * Inspector" category and the check-mappings TSV, and marks the configuration as code-scope aware.
 * For each rule id, getCheckNotes picks the notes by testing membership in the code-pal id set
 * first and in the CVA id set second, while getDescription loads text only for code-pal checks.
 * registerQualityIndicators does nothing unless CODE_INSPECTOR is among the requested tools;
 * otherwise it runs the base registration and then registers this configuration on the template.
 */
package com.melnevo.index.configuration.tools;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ECheckNote;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.index.report.parser.sap_code_inspector.CodePalFindings;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Configuration for the ABAP Code Inspector.
 */
public class CodeInspectorConfiguration extends ToolConfigurationBase {

	/** Category name for all findings imported from SAP Code Inspector reports. */
	public static final String CATEGORY_NAME = "Code Inspector";

	/**
	 * Root resource folder for this tool, and also the prefix of CHECK_MAPPINGS_TSV.
	 */
	private static final String DESCRIPTIONS_PATH = "code-inspector";

	/**
	 * Subfolder under DESCRIPTIONS_PATH, so code-pal descriptions are read from
	 * "code-inspector/code-pal".
	 */
	private static final String CODE_PAL_DESCRIPTIONS_PATH = "code-pal";

	/**
	 * Path to the check mappings TSV file that defines which checks exist and how they map to categories.
	 */
	public static final String CHECK_MAPPINGS_TSV = DESCRIPTIONS_PATH + "/check-mappings.tsv";

	/**
	 * Finding ids of Code Inspector checks that require a CVA license.
	 */
	@VisibleForTesting
	public static final Set<String> KNOWN_CVA_FINDING_IDS = Set.of("EXTENDED_CHECK[0821]", "EXTENDED_CHECK[1101]",
			"EXTENDED_CHECK[1104]", "EXTENDED_CHECK[1106]", "EXTENDED_CHECK[1108]", "EXTENDED_CHECK[1109]",
			"EXTENDED_CHECK[110A]", "EXTENDED_CHECK[110B]", "EXTENDED_CHECK[1110]", "EXTENDED_CHECK[1112]",
			"EXTENDED_CHECK[1114]", "EXTENDED_CHECK[1116]", "EXTENDED_CHECK[1117]", "EXTENDED_CHECK[1118]",
			"EXTENDED_CHECK[1120]", "EXTENDED_CHECK[1121]", "EXTENDED_CHECK[1122]", "EXTENDED_CHECK[1124]",
			"EXTENDED_CHECK[1126]", "EXTENDED_CHECK[1128]", "EXTENDED_CHECK[1130]", "EXTENDED_CHECK[1132]",
			"EXTENDED_CHECK[1134]", "EXTENDED_CHECK[1135]", "EXTENDED_CHECK[1140]", "EXTENDED_CHECK[1141]",
			"EXTENDED_CHECK[1142]", "EXTENDED_CHECK[1143]", "EXTENDED_CHECK[1144]", "EXTENDED_CHECK[114A]",
			"EXTENDED_CHECK[114B]", "EXTENDED_CHECK[114C]", "EXTENDED_CHECK[114D]", "EXTENDED_CHECK[114E]",
			"EXTENDED_CHECK[114F]", "EXTENDED_CHECK[114G]", "EXTENDED_CHECK[114H]", "EXTENDED_CHECK[1150]",
			"EXTENDED_CHECK[1151]", "EXTENDED_CHECK[1152]", "EXTENDED_CHECK[1160]", "EXTENDED_CHECK[1161]",
			"EXTENDED_CHECK[1162]", "EXTENDED_CHECK[1163]", "EXTENDED_CHECK[1164]", "EXTENDED_CHECK[1165]",
			"EXTENDED_CHECK[1170]", "EXTENDED_CHECK[1171]", "EXTENDED_CHECK[1180]", "EXTENDED_CHECK[1181]",
			"EXTENDED_CHECK[1190]", "EXTENDED_CHECK[11A1]", "EXTENDED_CHECK[11A2]", "EXTENDED_CHECK[11C1]",
			"EXTENDED_CHECK[11D1]", "EXTENDED_CHECK[11F1]", "EXTENDED_CHECK[11G0]", "EXTENDED_CHECK[11G1]",
			"EXTENDED_CHECK[11K1]", "EXTENDED_CHECK[11K2]", "EXTENDED_CHECK[11K3]", "EXTENDED_CHECK[11P1]",
			"EXTENDED_CHECK[11S1]", "EXTENDED_CHECK[11S2]", "EXTENDED_CHECK[11S3]", "EXTENDED_CHECK[11S4]",
			"EXTENDED_CHECK_SEC[***]", "EXTENDED_CHECK_SEC[NO_LICENSE]"

	);

	/** Constructor. */
	public CodeInspectorConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.CODE_INSPECTOR, CATEGORY_NAME, CHECK_MAPPINGS_TSV, "");
		declareCodeScopeAware();
	}

	@Override
	protected String getDescription(String ruleId) {
		// Rules outside the code-pal id set get an empty description, and no resource lookup is
		// made for them.
		if (!isCodePalCheck(ruleId)) {
			return "";
		}
		// For a code-pal rule, the description is looked up under "code-inspector/code-pal".
		return getDescriptionFromPath(ruleId, DESCRIPTIONS_PATH + "/" + CODE_PAL_DESCRIPTIONS_PATH);
	}

	@Override
	protected List<ECheckNote> getCheckNotes(String ruleId) {
		// The code-pal test runs before the CVA test, so an id present in both sets gets
		// CODE_PAL_ADDON and never CVA_LICENSE.
		if (isCodePalCheck(ruleId)) {
			return List.of(ECheckNote.CODE_INSPECTOR_ENABLEMENT, ECheckNote.CODE_PAL_ADDON);
		} else if (KNOWN_CVA_FINDING_IDS.contains(ruleId)) {
			// Ids in KNOWN_CVA_FINDING_IDS, such as "EXTENDED_CHECK[1101]", get the CVA license
			// note next to the enablement note.
			return List.of(ECheckNote.CODE_INSPECTOR_ENABLEMENT, ECheckNote.CVA_LICENSE);
		}
		// Any id in neither set, including an unknown one, gets only the enablement note.
		return List.of(ECheckNote.CODE_INSPECTOR_ENABLEMENT);
	}

	private static boolean isCodePalCheck(String ruleId) {
		return CodePalFindings.KNOWN_CODE_PAL_FINDING_IDS.contains(ruleId);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// When Code Inspector is not requested, neither the base registration nor the template
		// registration happens.
		if (!tools.contains(EAnalysisTool.CODE_INSPECTOR)) {
			return;
		}

		// The base registration runs first, and only after it succeeds is this configuration
		// registered on the template.
		super.registerQualityIndicators(template, languages, tools);
		template.registerConfiguration(this);
	}
}

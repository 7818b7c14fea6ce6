package com.melnevo.index.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepRunner;
import com.melnevo.index.configuration.ChecksConfiguration;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.general.StringLiteralExtractorPhase;

/**
 * Runs a check that needs an extraction phase as the analysis does: the {@link CheckPhaseProcessor} extracts the
 * values of the changed files, the {@link CheckPhaseInverter} inverts them, and the {@link CheckProcessor} runs the
 * checks the {@link ChecksConfiguration} enabled.
 */
class CheckPhasesTest {

	/** A string literal occurring five times in two files is reported at each occurrence, a single one is not. */
	@Test
	void redundantStringLiteral() throws Exception {
		ChecksConfiguration checks = new ChecksConfiguration();
		checks.registerQualityIndicators(new ConfigurationTemplate(), Set.of(ELanguage.JAVA), Set.of());
		AnalysisStepRunner runner = new AnalysisStepRunner(checks);
		PairList<String, TokenElementInfo> files = new PairList<>();
		String code = "class %s {\n String a = \"some text\";\n String b = \"some text\";\n String c = %s;\n}\n";
		files.add("src/A.java", TokenElementInfo.createWithLocalPreprocessing("src/A.java", ELanguage.JAVA,
				code.formatted("A", "\"some text\"")));
		files.add("src/B.java", TokenElementInfo.createWithLocalPreprocessing("src/B.java", ELanguage.JAVA,
				code.formatted("B", "\"other text\"")));
		runner.storage.openProjectIndex(TokenElementIndex.class, TokenElementIndex.INDEX_NAME, null)
				.setTokenElements(files);

		runner.run(CheckPhaseProcessor.class, TokenElementIndex.class, files.getFirstList());
		String phase = StringLiteralExtractorPhase.class.getName();
		runner.run(CheckPhaseInverter.class, CheckPhaseResultIndex.class,
				files.getFirstList().stream().map(path -> phase + "|" + path).toList());
		runner.run(CheckProcessor.class, TokenElementIndex.class, files.getFirstList());

		FindingsIndex findings = runner.storage.openProjectIndex(FindingsIndex.class, null);
		String message = "Redundant literal `some text` occurs 5 times";
		assertEquals(List.of(message, message), findings.getFindings("checks", "src/B.java").stream()
				.map(IndexFinding::getMessage).filter(text -> text.startsWith("Redundant")).toList());
	}
}

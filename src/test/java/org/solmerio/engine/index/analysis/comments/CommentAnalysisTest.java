package org.solmerio.engine.index.analysis.comments;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.configuration.analyses.CommentAnalysisConfiguration;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepRunner;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

/** Runs the comment analysis step that the comment analysis configuration registers on a small project. */
public class CommentAnalysisTest {

	/**
	 * A member comment sharing no word with the member's name is an unrelated comment finding; one sharing a word only
	 * after stemming ("balances", "Balance") is not. The trivial comment finding is off by default.
	 */
	@Test
	void commentUnrelatedToTheNameIsFinding() throws Exception {
		AnalysisStepRunner runner = new AnalysisStepRunner(new CommentAnalysisConfiguration());
		String code = """
				/** An account of a customer. */
				public class Account {

					private int balance;

					/** Returns the balances. */
					public int getBalance() {
						return balance;
					}

					/** Talks to the printer queue. */
					public void close() {
						balance = 0;
					}
				}
				""";
		PairList<String, TokenElementInfo> files = new PairList<>();
		files.add("src/Account.java",
				TokenElementInfo.createWithLocalPreprocessing("src/Account.java", ELanguage.JAVA, code));
		runner.storage.openProjectIndex(TokenElementIndex.class, TokenElementIndex.INDEX_NAME, null)
				.setTokenElements(files);

		runner.run(CommentAnalysis.class, TokenElementIndex.class, files.getFirstList());

		FindingsIndex findings = runner.storage.openProjectIndex(FindingsIndex.class, null);
		assertEquals(List.of("Unrelated Member Comment:src/Account.java:11"),
				findings.getFindings("comment-findings", "src/Account.java").stream()
						.map(finding -> finding.getGroupName() + ":" + finding.getLocation()).sorted()
						.collect(Collectors.toList()));
	}

	/** annotated(Name) reads the annotation before a top-level class, as it does before a member. */
	@Test
	void annotatedReadsAnnotationBeforeTopLevelClass() throws Exception {
		CommentCompletenessFindingsAnalyzer analyzer = new CommentCompletenessFindingsAnalyzer(false,
				"type & !annotated(Deprecated)", false);
		analyzer.performAnalysis(List.of(TokenElementInfo.createWithLocalPreprocessing("src/Old.java", ELanguage.JAVA,
				"@Deprecated\npublic class Old {\n}\n\nclass Fresh {\n}\n")));
		assertEquals(List.of("Interface comment missing for type Fresh"), analyzer.getFindings().getValues().stream()
				.map(IndexFinding::getMessage).toList());
	}
}

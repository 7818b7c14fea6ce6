/*
 * Stores two Java files that share a thirteen-line block in the token element index and runs three
 * clone steps over both paths. It then gathers, per file, the findings in the clone findings
 * partition as group name plus location, and checks that each file reports the shared block's line
 * range.
 */
package com.melnevo.index.code_clones;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.code_clones.CloneChunkIndexInverter;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepRunner;
import com.melnevo.index.configuration.CloningConfiguration;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

/** Runs the clone detection steps that the cloning configuration registers, in its order, on a small project. */
public class CloneDetectionTest {

	/** A block of twelve statements, copied into two files. */
	private static final String BLOCK = """
				int total = 0;
				total += order.getQuantity() * order.getPrice();
				total -= order.getDiscount();
				if (total < 0) {
					total = 0;
				}
				log.info("Total: " + total);
				order.setTotal(total);
				order.setState("priced");
				repository.save(order);
				mailer.send(order.getCustomer(), "Your order was priced");
				audit.record(order.getId(), total);
				counter.increment();
			""";

	/** Two files sharing a block of twelve statements (the default minimal clone length is ten) share a clone. */
	@Test
	void duplicatedBlockIsCloneFinding() throws Exception {
		// The runner is built from the cloning configuration, so the steps use its options, such
		// as the minimal clone length.
		AnalysisStepRunner runner = new AnalysisStepRunner(new CloningConfiguration());
		PairList<String, TokenElementInfo> files = new PairList<>();
		files.add("src/A.java", TokenElementInfo.createWithLocalPreprocessing("src/A.java", ELanguage.JAVA,
				"class A {\n\tvoid price(Order order) {\n" + BLOCK + "\t}\n}\n"));
		files.add("src/B.java", TokenElementInfo.createWithLocalPreprocessing("src/B.java", ELanguage.JAVA,
				"class B {\n\tint x;\n\n\tvoid reprice(Order order) {\n\t\tx++;\n" + BLOCK + "\t}\n}\n"));
		// Each step reads its input elements for the given paths from this index.
		runner.storage.openProjectIndex(TokenElementIndex.class, TokenElementIndex.INDEX_NAME, null)
				.setTokenElements(files);

		// The steps run in the order listed, and each is given both paths.
		for (Class<? extends AnalysisStepBase> step : List.of(
				CloneChunkIndexSynchronizer.class, CloneChunkIndexInverter.class, CloneSynchronizer.class)) {
			runner.run(step, TokenElementIndex.class, files.getFirstList());
		}

		FindingsIndex findings = runner.storage.openProjectIndex(FindingsIndex.class, null);
		List<String> cloneFindings = new ArrayList<>();
		for (String path : files.getFirstList()) {
			// Findings are looked up per path. Joining the group name and location gives strings
			// such as "Clones src/A.java:3-15".
			for (IndexFinding finding : findings.getFindings(CloneDetectionResultSynchronizer.CLONE_FINDINGS_PARTITION,
					path)) {
				cloneFindings.add(finding.getGroupName() + " " + finding.getLocationString());
			}
		}
		// The expected order follows the loop over the files, A before B.
		assertEquals(List.of("Clones src/A.java:3-15", "Clones src/B.java:6-18"), cloneFindings);
	}
}

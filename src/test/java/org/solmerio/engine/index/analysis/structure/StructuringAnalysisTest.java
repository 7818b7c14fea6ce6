package org.solmerio.engine.index.analysis.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.configuration.analyses.StructuringConfiguration;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.lib.commons.collections.PairList;
import eu.galriro.check.framework.scanner.ELanguage;

import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepRunner;
import com.melnevo.index.resource.TokenElementIndex;

/** Lines of code per file, as the step that the structuring configuration registers measures them at two commits. */
class StructuringAnalysisTest {

	/**
	 * Each file gets its lines of code (a trailing line break opens a counted last line); after a change of one file
	 * only its value moves, by the added lines.
	 */
	@Test
	void linesOfCodePerFileAndTheirDelta() throws Exception {
		AnalysisStepRunner runner = new AnalysisStepRunner(new StructuringConfiguration());
		store(runner, "src/A.java", "class A {\n\tint a;\n}\n");
		store(runner, "src/B.java", "class B {\n}\n");
		runner.run(StructuringAnalysis.class, TokenElementIndex.class, List.of("src/A.java", "src/B.java"));
		MetricsIndex metrics = runner.storage.openProjectIndex(MetricsIndex.class, MetricsIndex.INDEX_NAME, null);
		double a1 = ((Number) metrics.getMetricValue("loc", "src/A.java")).doubleValue();
		assertEquals(List.of(4.0, 3.0), List.of(a1, ((Number) metrics.getMetricValue("loc", "src/B.java")).doubleValue()));

		store(runner, "src/A.java", "class A {\n\tint a;\n\tint b;\n\n\tint c;\n}\n");
		runner.run(StructuringAnalysis.class, TokenElementIndex.class, List.of("src/A.java"));
		assertEquals(3.0, ((Number) metrics.getMetricValue("loc", "src/A.java")).doubleValue() - a1);
		assertEquals(3.0, ((Number) metrics.getMetricValue("loc", "src/B.java")).doubleValue());
	}

	/** A labelled WHILE loop of ESQL is parsed as a loop inside its function, so the function's nesting counts it. */
	@Test
	void esqlLabelledWhileLoopNestsInItsFunction() throws Exception {
		AnalysisStepRunner runner = new AnalysisStepRunner(new StructuringConfiguration());
		store(runner, "src/Loop.esql", ELanguage.ESQL, "CREATE COMPUTE MODULE Loop_Compute\n"
				+ "\tCREATE FUNCTION Main() RETURNS BOOLEAN\n\tBEGIN\n\t\tDECLARE i INTEGER 1;\n"
				+ "\t\tX : WHILE i <= 10 DO\n\t\t\tSET i = i + 1;\n\t\tEND WHILE X;\n"
				+ "\t\tRETURN TRUE;\n\tEND;\nEND MODULE;\n");
		runner.run(StructuringAnalysis.class, TokenElementIndex.class, List.of("src/Loop.esql"));
		assertEquals(List.of(1.0, 2.0), List.of(metricValue(runner, "nesting", "src/Loop.esql"),
				metricValue(runner, "complexity", "src/Loop.esql")));
	}

	/**
	 * A Rust statement starting with a generic path such as "a::b<T, U>::f()" ends at its semicolon, so the if after it
	 * is not nested in it.
	 */
	@Test
	void rustGenericPathStatementEndsAtItsSemicolon() throws Exception {
		AnalysisStepRunner runner = new AnalysisStepRunner(new StructuringConfiguration());
		store(runner, "src/generic.rs", ELanguage.RUST,
				"fn main() {\n    a::b<T, U>::f();\n    if x {\n        g();\n    }\n}\n");
		runner.run(StructuringAnalysis.class, TokenElementIndex.class, List.of("src/generic.rs"));
		assertEquals(1.0, metricValue(runner, "nesting", "src/generic.rs"));
	}

	/** A Go function whose result type holds braces, such as interface{}, keeps its body, so the if in it nests. */
	@Test
	void goBracedResultTypeKeepsFunctionBody() throws Exception {
		AnalysisStepRunner runner = new AnalysisStepRunner(new StructuringConfiguration());
		store(runner, "src/f.go", ELanguage.GO,
				"package p\n\nfunc f() map[string]interface{} {\n\tif x {\n\t\treturn nil\n\t}\n\treturn m\n}\n");
		runner.run(StructuringAnalysis.class, TokenElementIndex.class, List.of("src/f.go"));
		assertEquals(1.0, metricValue(runner, "nesting", "src/f.go"));
	}

	/** A Go receive statement such as "<-done" is a statement of its method's body, so the if after it nests. */
	@Test
	void goReceiveStatementKeepsMethodBody() throws Exception {
		AnalysisStepRunner runner = new AnalysisStepRunner(new StructuringConfiguration());
		store(runner, "src/w.go", ELanguage.GO,
				"package p\n\nfunc (s *S) wait() {\n\t<-done\n\tif x {\n\t\treturn\n\t}\n}\n");
		runner.run(StructuringAnalysis.class, TokenElementIndex.class, List.of("src/w.go"));
		assertEquals(1.0, metricValue(runner, "nesting", "src/w.go"));
	}

	/** A method's length counts the lines of its statements, not its head and braces; an empty method has none. */
	@Test
	void methodLengthCountsItsStatementLines() throws Exception {
		AnalysisStepRunner runner = new AnalysisStepRunner(new StructuringConfiguration());
		store(runner, "src/M.java",
				"class M {\n\tint f() {\n\t\tint a = 1;\n\t\treturn a;\n\t}\n\n\tvoid g() {\n\t}\n}\n");
		runner.run(StructuringAnalysis.class, TokenElementIndex.class, List.of("src/M.java"));
		assertEquals(2.0, metricValue(runner, "lsl", "src/M.java"));
	}

	/** Returns the value of the metric at the path in the runner's metrics index, as a double. */
	private static double metricValue(AnalysisStepRunner runner, String metric, String path) throws Exception {
		MetricsIndex metrics = runner.storage.openProjectIndex(MetricsIndex.class, MetricsIndex.INDEX_NAME, null);
		return ((Number) metrics.getMetricValue(metric, path)).doubleValue();
	}

	private static void store(AnalysisStepRunner runner, String path, String code) throws Exception {
		store(runner, path, ELanguage.JAVA, code);
	}

	private static void store(AnalysisStepRunner runner, String path, ELanguage language, String code)
			throws Exception {
		PairList<String, TokenElementInfo> files = new PairList<>();
		files.add(path, TokenElementInfo.createWithLocalPreprocessing(path, language, code));
		runner.storage.openProjectIndex(TokenElementIndex.class, TokenElementIndex.INDEX_NAME, null)
				.setTokenElements(files);
	}
}

package com.melnevo.index.code_clones;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.code_clones.CloneChunkIndexInverter;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepRunner;
import com.melnevo.index.configuration.CloningConfiguration;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.service.metrics.GitProjectMetricsTest;
import com.melnevo.ui.RunningServer;

import eu.galriro.check.framework.scanner.ELanguage;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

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
		AnalysisStepRunner runner = new AnalysisStepRunner(new CloningConfiguration());
		PairList<String, TokenElementInfo> files = new PairList<>();
		files.add("src/A.java", TokenElementInfo.createWithLocalPreprocessing("src/A.java", ELanguage.JAVA,
				"class A {\n\tvoid price(Order order) {\n" + BLOCK + "\t}\n}\n"));
		files.add("src/B.java", TokenElementInfo.createWithLocalPreprocessing("src/B.java", ELanguage.JAVA,
				"class B {\n\tint x;\n\n\tvoid reprice(Order order) {\n\t\tx++;\n" + BLOCK + "\t}\n}\n"));
		runner.storage.openProjectIndex(TokenElementIndex.class, TokenElementIndex.INDEX_NAME, null)
				.setTokenElements(files);

		for (Class<? extends AnalysisStepBase> step : List.of(
				CloneChunkIndexSynchronizer.class, CloneChunkIndexInverter.class, CloneSynchronizer.class)) {
			runner.run(step, TokenElementIndex.class, files.getFirstList());
		}

		FindingsIndex findings = runner.storage.openProjectIndex(FindingsIndex.class, null);
		List<String> cloneFindings = new ArrayList<>();
		for (String path : files.getFirstList()) {
			for (IndexFinding finding : findings.getFindings(CloneDetectionResultSynchronizer.CLONE_FINDINGS_PARTITION,
					path)) {
				cloneFindings.add(finding.getGroupName() + " " + finding.getLocationString());
			}
		}
		assertEquals(List.of("Clones src/A.java:3-15", "Clones src/B.java:6-18"), cloneFindings);
	}

	/**
	 * Through the server, the copy of a method is one clone where a unit is a statement of the language: in Go with a
	 * classic for loop, one statement continued over lines in brackets and (with "Allow code gaps" on) one inserted
	 * after four same-shaped declarations; in Python with a statement continued in brackets; in ABAP with a statement
	 * over two lines and two statements on one line. With gaps on, two Go functions in a row give a clone each, none
	 * over both; a TypeScript copy without semicolons but in its first line is one clone.
	 */
	@Test
	void statementsOfLanguagesAreUnits() throws Exception {
		StringBuilder go = new StringBuilder("package p\n\nfunc Run(a int, b int) int {\n");
		StringBuilder python = new StringBuilder("def run(a, b):\n");
		StringBuilder abap = new StringBuilder("CLASS lcl IMPLEMENTATION.\n  METHOD run.\n");
		StringBuilder walk = new StringBuilder("\nfunc Walk(a int, b int) int {\n");
		StringBuilder ts = new StringBuilder("const VERSION = 1;\nfunction run(a: number, b: number): number {\n");
		for (int i = 0; i < 24; i++) {
			walk.append("\tw" + i + " := (b" + " - a".repeat(i) + ")\n");
			ts.append("\tlet v" + i + " = (a" + " * b".repeat(i) + ")\n");
			go.append(i < 4 ? "\tvar e" + i + " int\n" : "\tv" + i + " := (a" + " * b".repeat(i) + ")\n");
			python.append("    v" + i + " = (a" + " * b".repeat(i) + ")\n");
			abap.append("    v" + i + " = a" + " * b".repeat(i) + ".\n");
		}
		go.append("\tfor i := 0; i < 3; i++ {\n\t\tv23 += i\n\t}\n\treturn v23\n}\n");
		python.append("    return v23\n");
		abap.append("  ENDMETHOD.\nENDCLASS.\n");
		walk.append("\treturn w23\n}\n");
		ts.append("\treturn v23\n}\n");
		RunningServer server = RunningServer.get();
		ObjectNode profile = (ObjectNode) JsonUtils.deserializeFromJson(server.getAsAdmin(
				"analysis-profiles/Go%20(default)").body());
		profile.put("name", "Go Clones With Gaps");
		profile.findParents("Allow code gaps").forEach(group -> ((ObjectNode) group).put("Allow code gaps", "true"));
		assertEquals(204, server.send(server.request("analysis-profiles").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(profile.toString())), "admin:" + server.adminKey)
				.statusCode());

		assertEquals(List.of("src/a.go:3-31", "src/b.go:3-33"), cloneFindings("clones-go", "Go Clones With Gaps",
				go.toString(), go.toString().replace("v10 := (a * b", "v10 := (a *\n\t\tb")
						.replace("\tv12", "\tprintln(a)\n\tv12"), "go"));
		String blocks = go.toString() + walk;
		assertEquals(List.of("src/a.go:3-31", "src/a.go:34-59", "src/b.go:3-31", "src/b.go:34-59"),
				cloneFindings("clones-go-blocks", "Go Clones With Gaps", blocks, blocks, "go"));
		assertEquals(List.of("src/a.ts:1-27", "src/b.ts:1-27"), cloneFindings("clones-ts",
				"JavaScript/TypeScript (default)", ts.toString(), ts.toString().replace('v', 'w'), "ts"));
		assertEquals(List.of("src/a.py:1-26", "src/b.py:1-27"), cloneFindings("clones-python", "Python (default)",
				python.toString(), python.toString().replace("v10 = (a * b", "v10 = (a *\n        b"),
				"py"));
		assertEquals(List.of("src/a.abap:1-28", "src/b.abap:1-28"), cloneFindings("clones-abap", "ABAP (default)",
				abap.toString(), abap.toString().replace("v8 = a * b", "v8 = a\n      * b")
						.replace(".\n    v16", ". v16"), "abap"));
	}

	/** Creates the project of the two files and returns the locations of its clone findings. */
	private static List<String> cloneFindings(String project, String profile, String a, String b, String extension)
			throws Exception {
		Path directory = Files.createTempDirectory(project);
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.createDirectories(directory.resolve("src"));
			Files.writeString(directory.resolve("src/a." + extension), a);
			Files.writeString(directory.resolve("src/b." + extension), b);
			GitProjectMetricsTest.commit(git, "first", System.currentTimeMillis() / 1000 * 1000 - 60_000);
		}
		GitProjectMetricsTest.createProject(project, directory, profile, "**." + extension);
		List<String> locations = new ArrayList<>();
		for (JsonNode finding : JsonUtils.deserializeFromJson(RunningServer.get().getAsAdmin("projects/" + project
				+ "/findings/list").body())) {
			if (finding.path("typeId").asString().equals("Redundancy/Clones")) {
				JsonNode location = finding.path("location");
				locations.add(location.path("uniformPath").asString() + ":" + location.path("rawStartLine").asInt()
						+ "-" + location.path("rawEndLine").asInt());
			}
		}
		return locations;
	}
}

/*
 * Builds a small Git repository holding a nested Simulink model, registers it as a project on the
 * shared running server, and checks the server's answers over HTTP. The first test reads the
 * served subsystem, the folder metrics, the resource type and the first finding. The second test
 * clones the default Simulink profile with tracing switched on and uploads coverage for
 * hand-written generated C code. It then runs the project's jobs and reads the coverage attributed
 * to the block Stage. The two tests use different project names and temporary directories, so they
 * do not share project state.
 */
package com.melnevo.service.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

import tools.jackson.databind.JsonNode;

/** A Simulink model in a Git project whose jobs ran is served block by block, measured, checked and covered. */
class SimulinkProjectTest {

	/**
	 * One server instance serves both tests; requests go to it as admin.
	 */
	private static final RunningServer SERVER = RunningServer.get();

	/** A model with subsystems nested three deep, the innermost holding a gain. */
	private static final String MODEL = """
			Model {
			  Name "ctrl"
			  System {
			    Name "ctrl"
			    Block {
			      BlockType SubSystem
			      Name "Filter"
			      SID "1"
			      System {
			        Name "Filter"
			        Block {
			          BlockType SubSystem
			          Name "Stage"
			          SID "2"
			          System {
			            Name "Stage"
			            Block {
			              BlockType SubSystem
			              Name "Core"
			              SID "3"
			              System {
			                Name "Core"
			                Block {
			                  BlockType Gain
			                  Name "K"
			                  SID "4"
			                }
			              }
			            }
			          }
			        }
			      }
			    }
			  }
			}
			""";

	/**
	 * The subsystem of the model is served with its inner subsystem. The model is a file of the project: the table of
	 * the folder counts it and its four blocks, and its nesting depth of 3 is a yellow finding.
	 */
	@Test
	void modelIsServedAndMeasured() throws Exception {
		Path directory = Files.createTempDirectory("metrics-simulink");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.createDirectories(directory.resolve("model"));
			Files.writeString(directory.resolve("model/ctrl.mdl"), MODEL);
			// The commit time is the current time cut to whole seconds, as Git stores seconds,
			// then moved back a minute, e.g. 125_678 ms gives 125_000 and then 65_000.
			GitProjectMetricsTest.commit(git, "model", System.currentTimeMillis() / 1000 * 1000 - 60_000);
		}
		// Only files matching "**.mdl" are analysed, so ctrl.mdl is the folder's single file.
		GitProjectMetricsTest.createProject("metrics-simulink", directory, "Simulink and Stateflow (default)",
				"**.mdl");
		String project = "projects/metrics-simulink/";
		// The sub-system parameter selects the block by its slash-separated path from the model
		// root.
		JsonNode filter = JsonUtils.deserializeFromJson(
				GitProjectMetricsTest.get(project, "simulink/model/model/ctrl.mdl?sub-system=ctrl/Filter"));
		assertEquals("SubSystem", filter.get("blockType").asString());
		// The served subsystem lists its direct child Stage under its full qualified name.
		assertEquals("ctrl/Filter/Stage", filter.at("/subBlocks/0/qualifiedName").asString());
		assertEquals("SubSystem", filter.at("/subBlocks/0/blockType").asString());
		JsonNode metrics = JsonUtils.deserializeFromJson(GitProjectMetricsTest.get(project,
				"metrics/table?uniform-path=model&configuration-name=Project%20Default")).at("/pathSummary/metrics");
		assertEquals("Files", metrics.at("/0/displayName").asString());
		// Value 1.0 because ctrl.mdl is the only matching file under model.
		assertEquals(1.0, metrics.at("/0/value").asDouble(), metrics::toString);
		// Four blocks: Filter, Stage, Core and the gain K.
		assertTrue(metrics.valueStream().anyMatch(metric -> metric.at("/displayName").asString().equals("Block Count")
				&& metric.get("value").asDouble() == 4.0), metrics::toString);
		// The answer is a JSON string, so the expected text keeps its quotes.
		assertEquals("\"FILE\"", GitProjectMetricsTest.get(project, "resource-type?uniform-path=model/ctrl.mdl"));
		// Filter, Stage and Core stack subsystems three deep, which is reported as a yellow Deep
		// Nesting finding.
		JsonNode finding = JsonUtils.deserializeFromJson(GitProjectMetricsTest.get(project, "findings/list")).get(0);
		assertEquals("Simulink Internal Checks/Deep Nesting", finding.get("typeId").asString());
		assertEquals("YELLOW", finding.get("assessment").asString());
	}

	/**
	 * With Simulink tracing on, the line coverage uploaded for the code generated from the model is carried to the
	 * model's blocks: the code from the reference to the block Stage on (line 7 of code/ctrl.c) has 3 lines in the
	 * upload, 2 of them covered.
	 */
	@Test
	void coverageOfGeneratedCodeIsShownOnModel() throws Exception {
		Path directory = Files.createTempDirectory("metrics-tracing");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.createDirectories(directory.resolve("model"));
			Files.createDirectories(directory.resolve("code"));
			Files.writeString(directory.resolve("model/ctrl.mdl"), MODEL);
			Files.writeString(directory.resolve("code/ctrl.c"), "/*\n * '<Root>' : 'ctrl'\n * '<S1>' : 'ctrl/Filter'\n"
					+ " */\nvoid step(void)\n{\n\t/* SubSystem: '<S1>/Stage' */\n\ty = 2 * x;\n\tz = y;\n}\n");
			GitProjectMetricsTest.commit(git, "model", System.currentTimeMillis() / 1000 * 1000 - 60_000);
		}
		// The replacements only match the profile's compact JSON, with no space after each colon.
		String profile = SERVER.getAsAdmin("analysis-profiles/Simulink%20and%20Stateflow%20(default)").body()
				.replace("\"name\":\"Simulink and Stateflow (default)\"", "\"name\":\"metrics-tracing\"")
				.replace("\"Enable Simulink tracing\":\"false\"", "\"Enable Simulink tracing\":\"true\"");
		HttpResponse<String> created = SERVER.send(SERVER.request("analysis-profiles").header("Content-Type",
				"application/json").POST(BodyPublishers.ofString(profile)), "admin:" + SERVER.adminKey);
		// A 204 means the new profile exists and can be named by createProject below.
		assertEquals(204, created.statusCode(), created.body());
		GitProjectMetricsTest.createProject("metrics-tracing", directory, "metrics-tracing", "**.mdl, **.c");
		String report = "{\"version\": 1, \"coverage\": [{\"filePath\": \"code/ctrl.c\", \"fullyCoveredLines\": [8, 9],"
				+ " \"uncoveredLines\": [7]}]}";
		// The multipart body is written by hand: CRLF line ends, boundary b4, and a closing
		// "--b4--".
		HttpResponse<String> uploaded = SERVER.send(SERVER.request("projects/metrics-tracing/external-analysis/session/"
				+ "auto-create/report?format=MELNEVO_COMPACT_COVERAGE&partition=unit").header("Content-Type",
						"multipart/form-data; boundary=b4").POST(BodyPublishers.ofString("--b4\r\nContent-Disposition: "
								+ "form-data; name=\"report\"; filename=\"report\"\r\nContent-Type: application/octet-stream"
								+ "\r\n\r\n" + report + "\r\n--b4--\r\n")), "admin:" + SERVER.adminKey);
		assertEquals(204, uploaded.statusCode(), uploaded.body());
		// The uploaded report only shows up in the coverage after the project's jobs have run.
		ServerWorker.runJobs("metrics-tracing", 500);
		JsonNode stage = JsonUtils.deserializeFromJson(GitProjectMetricsTest.get("projects/metrics-tracing/",
				"simulink/test-coverage/model%2Fctrl.mdl?partitions=unit")).at("/infos/2");
		assertEquals("ctrl/Filter/Stage", stage.get("elementId").asString());
		assertEquals(3, stage.get("coverableLines").asInt(), stage::toString);
		assertEquals(2, stage.get("coveredLines").asInt(), stage::toString);
		// the model path may also be given with plain slashes
		assertEquals(stage, JsonUtils.deserializeFromJson(GitProjectMetricsTest.get("projects/metrics-tracing/",
				"simulink/test-coverage/model/ctrl.mdl?partitions=unit")).at("/infos/2"));
	}
}

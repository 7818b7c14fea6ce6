package com.melnevo.service.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;

import tools.jackson.databind.JsonNode;

/** A Simulink model in a Git project whose jobs ran is served block by block and measured. */
class SimulinkProjectTest {

	/** A model with a subsystem holding a gain. */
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
			          BlockType Gain
			          Name "K"
			          SID "2"
			        }
			      }
			    }
			  }
			}
			""";

	/** The subsystem of the model is served with its gain block; the table of the folder counts both blocks. */
	@Test
	void modelIsServedAndMeasured() throws Exception {
		Path directory = Files.createTempDirectory("metrics-simulink");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.createDirectories(directory.resolve("model"));
			Files.writeString(directory.resolve("model/ctrl.mdl"), MODEL);
			GitProjectMetricsTest.commit(git, "model", System.currentTimeMillis() / 1000 * 1000 - 60_000);
		}
		GitProjectMetricsTest.createProject("metrics-simulink", directory, "Simulink and Stateflow (default)",
				"**.mdl");
		String project = "projects/metrics-simulink/";
		JsonNode filter = JsonUtils.deserializeFromJson(
				GitProjectMetricsTest.get(project, "simulink/model/model/ctrl.mdl?sub-system=ctrl/Filter"));
		assertEquals("SubSystem", filter.get("blockType").asString());
		assertEquals("ctrl/Filter/K", filter.at("/subBlocks/0/qualifiedName").asString());
		assertEquals("Gain", filter.at("/subBlocks/0/blockType").asString());
		String table = GitProjectMetricsTest.get(project,
				"metrics/table?uniform-path=model&configuration-name=Project%20Default");
		assertTrue(JsonUtils.deserializeFromJson(table).at("/pathSummary/metrics").valueStream()
				.anyMatch(metric -> metric.at("/displayName").asString().equals("Block Count")
						&& metric.get("value").asDouble() == 2.0), table);
	}
}

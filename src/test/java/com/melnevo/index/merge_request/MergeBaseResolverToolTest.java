package com.melnevo.index.merge_request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.index.repository.git.TwoBranchRepository;
import com.melnevo.jsbuild.ToolProcess;

/** Runs the merge base tool's main on a local repository with two branches. */
class MergeBaseResolverToolTest {

	/** The merge base of the branches is their fork point; a branch that does not exist is an error. */
	@Test
	void printsTheForkPointOfTwoBranches(@TempDir Path directory) throws Exception {
		TwoBranchRepository repository = TwoBranchRepository.create(directory.resolve("repo"));
		String clones = directory.resolve("clones").toString();

		ToolProcess run = ToolProcess.run(directory, MergeBaseResolverTool.class, "-r",
				repository.directory().toString(), "--clone-directory", clones, "--source", "feature", "--target",
				"master");
		assertEquals(0, run.exitCode(), run.output());
		assertTrue(run.output().matches("(?s).*Merge base: master:\\d+ " + repository.two().name() + "\n.*"),
				run.output());

		ToolProcess unknown = ToolProcess.run(directory, MergeBaseResolverTool.class, "-r",
				repository.directory().toString(), "--clone-directory", clones, "--source", "nope");
		assertNotEquals(0, unknown.exitCode());
		assertTrue(unknown.output().contains("Source branch not found: nope"), unknown.output());
	}
}

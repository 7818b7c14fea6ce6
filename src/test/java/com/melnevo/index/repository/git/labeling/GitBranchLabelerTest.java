package com.melnevo.index.repository.git.labeling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.index.repository.git.TwoBranchRepository;
import com.melnevo.jsbuild.ToolProcess;

/** Runs the branch labeler's main on a local repository with two branches. */
class GitBranchLabelerTest {

	/** Every commit is printed with the branch it is labeled with, and with its parents when asked for. */
	@Test
	void labelsTheCommitsOfBothBranches(@TempDir Path directory) throws Exception {
		TwoBranchRepository repository = TwoBranchRepository.create(directory.resolve("repo"));

		ToolProcess run = ToolProcess.run(directory, GitBranchLabeler.class, "-r",
				repository.directory().toString(), "--clone-directory", directory.resolve("clones").toString(), "-p");

		assertEquals(0, run.exitCode(), run.output());
		assertTrue(run.output().contains(repository.three().name() + "@feature\n  " + repository.two().name() + "@master"),
				run.output());
		assertTrue(run.output().contains(repository.four().name() + "@master\n  " + repository.two().name() + "@master"),
				run.output());
	}
}

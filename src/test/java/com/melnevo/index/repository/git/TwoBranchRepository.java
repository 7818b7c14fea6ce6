package com.melnevo.index.repository.git;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * A local git repository made for a test: "one" and "two" on master, then "three" on branch feature (forked at "two")
 * and "four" on master, one hour apart.
 */
public record TwoBranchRepository(Path directory, RevCommit two, RevCommit three, RevCommit four) {

	/** Creates the repository in the directory. */
	public static TwoBranchRepository create(Path directory) throws Exception {
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			commit(git, directory, "one", 1);
			RevCommit two = commit(git, directory, "two", 2);
			git.checkout().setCreateBranch(true).setName("feature").call();
			RevCommit three = commit(git, directory, "three", 3);
			git.checkout().setName("master").call();
			RevCommit four = commit(git, directory, "four", 4);
			return new TwoBranchRepository(directory, two, three, four);
		}
	}

	private static RevCommit commit(Git git, Path directory, String name, int hour) throws Exception {
		Files.writeString(directory.resolve(name + ".txt"), name);
		git.add().addFilepattern(name + ".txt").call();
		PersonIdent author = new PersonIdent("Tester", "tester@example.com",
				Date.from(Instant.parse("2024-01-01T00:00:00Z").plusSeconds(hour * 3600L)), TimeZone.getTimeZone("UTC"));
		return git.commit().setMessage(name).setAuthor(author).setCommitter(author).call();
	}
}

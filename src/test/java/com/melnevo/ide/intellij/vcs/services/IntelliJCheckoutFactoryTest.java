/*
 * Registers a server at SERVER_URL once for the class. Each test then builds either a Git
 * repository or an SVN working copy in its own temporary directory. branchOf writes a
 * .melnevo.toml at the checkout root pointing at that server and at project id "p", maps the file
 * through the project-scope mapping service and hands the result together with the checkout
 * factory to MappingUtils.getBranch. The Git test also checks that a branch written in the toml
 * file wins over the checked out one.
 */
package com.melnevo.ide.intellij.vcs.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.project.Project;
import com.melnevo.ide.commons.mappings.MappingUtils;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * The branch of a file mapped by a .melnevo.toml without branch comes from the Git or SVN checkout it lies in, found
 * through the project's checkout factory.
 */
class IntelliJCheckoutFactoryTest {

	/**
	 * The same value goes into the registered server entry and into every .melnevo.toml written by
	 * branchOf.
	 */
	private static final String SERVER_URL = "http://localhost:8080/";

	/**
	 * JUnit gives each test its own new directory, so the Git and SVN tests never share files.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void knowServer() {
		IMelnevoServerManager serverManager = IntellijServiceRegistry.forApplicationScope()
				.getService(IMelnevoServerManager.class);
		// Only adds "vcs" when it is missing, so running the class again in the same JVM does not
		// add a duplicate entry.
		if (serverManager.getServer("vcs") == null) {
			List<NamedServerDetails> servers = new ArrayList<>(serverManager.getServers());
			servers.add(new NamedServerDetails("vcs", SERVER_URL, "admin", "key"));
			serverManager.setServers(servers);
		}
	}

	/** A Git checkout gives its checked out branch; a branch named in the .melnevo.toml wins over it. */
	@Test
	void gitBranchOfMappedFile() throws Exception {
		try (Git git = Git.init().setDirectory(dir.toFile()).setInitialBranch("main").call()) {
			Files.writeString(dir.resolve("A.java"), "class A {}");
			git.add().addFilepattern("A.java").call();
			// The commit gives HEAD something to branch from, since the new branch is created from
			// it.
			git.commit().setMessage("first").setAuthor("a", "a@example.org").setCommitter("a", "a@example.org").call();
			// Leaves "feature" checked out, not the initial branch "main".
			git.checkout().setCreateBranch(true).setName("feature").call();
		}
		// With no extra toml lines the branch comes from the checkout. With a branch line,
		// "release" is returned even though "feature" is checked out.
		assertEquals(Optional.of("feature"), branchOf(dir.resolve("A.java"), ""));
		assertEquals(Optional.of("release"), branchOf(dir.resolve("A.java"), "branch = \"release\"\n"));
	}

	/** An SVN working copy of a branch folder gives the branch's name. */
	@Test
	void svnBranchOfMappedFile() throws Exception {
		// Registers SVNKit's local file protocol, which the file-based repository and its URLs
		// below need.
		FSRepositoryFactory.setup();
		SVNURL repository = SVNRepositoryFactory.createLocalRepository(dir.resolve("repo").toFile(), true, false);
		SVNClientManager svn = SVNClientManager.newInstance();
		// The working copy is of branches/feature, not the repository root, so the branch name
		// appears in its URL.
		SVNURL branch = repository.appendPath("branches/feature", false);
		svn.getCommitClient().doMkDir(new SVNURL[] { branch }, "branch", null, true);
		File workingCopy = dir.resolve("wc").toFile();
		svn.getUpdateClient().doCheckout(branch, workingCopy, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY,
				false);
		// The file is only written, never added to SVN, and the expected branch is still
		// "feature".
		Path file = workingCopy.toPath().resolve("src/A.java");
		Files.createDirectories(file.getParent());
		Files.writeString(file, "class A {}");

		assertEquals(Optional.of("feature"), branchOf(file, ""));
	}

	/** Maps the file through the project's mapping service and gives its branch as the findings fetch does. */
	private Optional<String> branchOf(Path file, String tomlProjectLines) throws Exception {
		// Picks the checkout root: for wc/src/A.java the parent of src, which is wc; for
		// dir/A.java the file's own directory, dir.
		Path root = file.getParent().getFileName().toString().equals("src") ? file.getParent().getParent()
				: file.getParent();
		// The extra project lines come after "id = \"p\"", so a branch line belongs to the
		// [project] table.
		Files.writeString(root.resolve(".melnevo.toml"),
				"[server]\nurl = \"" + SERVER_URL + "\"\n[project]\nid = \"p\"\n" + tomlProjectLines);
		IServiceRegistry registry = IntellijServiceRegistry.forProjectScope(new Project("p", root.toString()));
		ResourceReference resource = ResourceReference.forFile(file.toUri());
		// Fails with the mapping's text when the toml file does not map the file.
		ResourceMappingResult mapping = registry.getService(IResourceMappingService.class).map(resource);
		assertTrue(mapping.isSuccessful(), mapping::toString);
		// The branch comes from the checkout factory together with the mapping, which is the step
		// that lets the toml branch win in the Git test.
		return MappingUtils.getBranch(registry.getService(ICheckoutFactory.class), resource, mapping);
	}
}

package com.melnevo.index.repository.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import com.melnevo.ui.RunningServer;

import local.gitea.LocalGiteaServer;

/**
 * The clone directory listing of the {@link RunningServer} with two projects whose Git connectors clone from the Gitea
 * stand-in.
 */
class GitRepositoryClonesTest {

	private static final RunningServer SERVER = RunningServer.get();

	private static final List<String> PROJECTS = List.of("clones-app", "clones-lib");

	/**
	 * Each clone is listed with the project using it, also after its clone was put where earlier versions cloned
	 * (directly into the clone directory): it is moved to its place and used further.
	 */
	@Test
	void clonesAreListedWithTheirProjects() throws Exception {
		Path clones = Files.createTempDirectory("listed-clones");
		assertEquals(204, SERVER.send(SERVER.request("options/server/git.clone.directory")
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
						"{\"cloneDirectory\":\"" + clones + "\"}")), "admin:" + SERVER.adminKey).statusCode());
		try (LocalGiteaServer gitea = LocalGiteaServer.start(0, "token", Map.of("clones/app", TwoBranchRepository
				.create(Files.createTempDirectory("clones-app")).directory(), "clones/lib", TwoBranchRepository
						.create(Files.createTempDirectory("clones-lib")).directory()))) {
			for (String project : PROJECTS) {
				HttpResponse<String> created = PlatformProjects.create(project, "GIT", "Git", gitea.getUrl()
						+ project.replace('-', '/') + ".git", "token", "\"Include Submodules\":\"false\"");
				assertEquals(201, created.statusCode(), created.body());
			}
			Map<String, Path> listed = listClones();
			assertEquals(Set.copyOf(PROJECTS), listed.keySet());
			for (Path clone : listed.values()) {
				assertEquals(clones.resolve("v1"), clone.getParent());
			}

			Path earlierPlace = clones.resolve(listed.get("clones-app").getFileName());
			Files.move(listed.get("clones-app"), earlierPlace);
			assertEquals(listed, listClones());
			assertFalse(Files.exists(earlierPlace));
		} finally {
			for (String project : PROJECTS) {
				SERVER.send(SERVER.request("projects/" + project).DELETE(), "admin:" + SERVER.adminKey);
			}
		}
	}

	/** Returns the listed clones of this test's projects by project, asserting that each project's is its own. */
	private static Map<String, Path> listClones() throws Exception {
		HttpResponse<String> answer = SERVER.getAsAdmin("git-repository-clones/directories");
		assertEquals(200, answer.statusCode(), answer.body());
		Map<String, Path> listed = new HashMap<>();
		for (JsonNode clone : new ObjectMapper().readTree(answer.body())) {
			List<?> projects = new ObjectMapper().convertValue(clone.get("referencingProjects"), List.class);
			for (String project : PROJECTS) {
				if (projects.contains(project)) {
					assertEquals(List.of(project), projects, answer.body());
					listed.put(project, Path.of(clone.get("absolutePath").asText()));
				}
			}
		}
		return listed;
	}
}

/*
 * Integration test on a Git repository with three commits one hour apart. Two projects are created
 * on it after the first commit, one on Java (default) and one on a copy of that profile with line
 * coverage turned on. The later commits therefore reach the projects through polling. Through the
 * REST API it checks the change count of one file at two commits, paging of the metrics table and
 * the clone comparison of a finding detail slide.
 */
package com.melnevo.service.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

import tools.jackson.databind.JsonNode;

/**
 * A Git project analysed on plain Java (default) and on a profile with Line Coverage: src/shop/Cart.java and Util.java
 * come with c1, analysed first; the clones src/copy/CopyA.java and CopyB.java with c2 by another author, a change of
 * CopyB with c3.
 */
class ChangeCountAndPagingTest {

	/**
	 * Shared running server used by both helpers.
	 */
	private static final RunningServer SERVER = RunningServer.get();

	/**
	 * Both pages of the two-file folder's table count two entries; the change count of CopyB is 1 at c2 and 2 at c3 on
	 * both profiles; the clone comparison names each side's own last commit and author.
	 */
	@Test
	void changeCountPagingAndCloneComparison() throws Exception {
		Path directory = Files.createTempDirectory("change-count");
		// Truncated to whole seconds, because Git stores commit times in seconds, and set three
		// hours back so all three commits lie in the past. For example, now at 10:00:00.750 gives
		// commits at 07:00, 08:00 and 09:00.
		long c1 = System.currentTimeMillis() / 1000 * 1000 - 3 * 3_600_000;
		StringBuilder body = new StringBuilder();
		// Thirty statements, each longer than the one before, give the two copies a long identical
		// method body.
		for (int i = 0; i < 30; i++) {
			body.append("\t\tint v" + i + " = a" + " * b".repeat(i) + ";\n");
		}
		// Copies Java (default) under a new name, replacing its empty Testing groups with a Line
		// Coverage group.
		assertEquals(204, post("analysis-profiles", SERVER.getAsAdmin("analysis-profiles/Java%20(default)").body()
				.replace("\"Java (default)\"", "\"change-count-coverage\"").replace("\"Testing\",\"groups\":[]",
						"\"Testing\",\"groups\":[{\"name\":\"Test Coverage\",\"options\":{\"Line Coverage\":"
								+ "\"true\"}}]")).statusCode());
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.createDirectories(directory.resolve("src/shop"));
			Files.createDirectories(directory.resolve("src/copy"));
			Files.writeString(directory.resolve("src/shop/Cart.java"), "public class Cart {\n\tint size;\n}\n");
			Files.writeString(directory.resolve("src/shop/Util.java"), "public class Util {\n\tint max;\n}\n");
			commit(git, "dev", c1);
			GitProjectMetricsTest.createProject("change-count", directory, "Java (default)", "**.java");
			GitProjectMetricsTest.createProject("change-count-coverage", directory, "change-count-coverage",
					"**.java");
			for (String name : new String[] { "CopyA", "CopyB" }) {
				Files.writeString(directory.resolve("src/copy/" + name + ".java"), "public class " + name
						+ " {\n\tvoid run(int a, int b) {\n" + body + "\t}\n}\n");
			}
			commit(git, "other", c1 + 3_600_000);
			Files.writeString(directory.resolve("src/copy/CopyB.java"), "// changed\n"
					+ Files.readString(directory.resolve("src/copy/CopyB.java")));
			commit(git, "dev", c1 + 7_200_000);
		}
		// the later commits are polled, the synchronizers and the structuring analysis then run at each of them
		Thread.sleep(2_000);
		ServerWorker.runJobs("change-count", 500);
		ServerWorker.runJobs("change-count-coverage", 500);

		for (String project : new String[] { "projects/change-count/", "projects/change-count-coverage/" }) {
			List<Double> counts = new ArrayList<>();
			// Queries CopyB at c2 and at c3, naming each commit by its timestamp on master.
			for (long commit : new long[] { c1 + 3_600_000, c1 + 7_200_000 }) {
				String table = GitProjectMetricsTest.get(project, "metrics/table?uniform-path=src/copy/CopyB.java"
						+ "&t=master:" + commit + "&metrics=Change%20Count&configuration-name=Project%20Default");
				// The first metric value of the path summary is the change count requested.
				counts.add(json(table).at("/pathSummary/metrics/0/value").asDouble());
			}
			// CopyB is created at c2 (count 1) and changed at c3 (count 2), on both profiles.
			assertEquals(List.of(1.0, 2.0), counts, project);
		}

		String project = "projects/change-count/";
		// With max=1, each of the two pages over src/shop must still report both files as
		// available entries.
		for (int start = 0; start < 2; start++) {
			JsonNode page = json(GitProjectMetricsTest.get(project, "metrics/table?uniform-path=src/shop&max=1&start="
					+ start + "&configuration-name=Project%20Default"));
			assertEquals(2, page.get("totalAvailableEntries").asInt(), page::toString);
		}

		String copyA = null;
		String copyB = null;
		// Any clone finding not located in CopyA is taken as CopyB's.
		for (JsonNode finding : json(GitProjectMetricsTest.get(project, "findings/list"))) {
			if (finding.path("typeId").asText().equals("Redundancy/Clones")) {
				if (finding.at("/location/uniformPath").asText().endsWith("CopyA.java")) {
					copyA = finding.get("id").asText();
				} else {
					copyB = finding.get("id").asText();
				}
			}
		}
		// Project and branch path, used both for the slide and as the default project setting.
		String path = "{\"projectOrAlias\":\"change-count\",\"path\":\"\",\"branch\":null}";
		// Detail slide for CopyB's finding with CopyA as sibling, over the time span from
		// timestamp 0 to now.
		String slideRequest = "{\"parameters\":"
				+ "{\"typeId\":\"FINDING_DETAIL\",\"findingId\":\"" + copyB + "\",\"siblingInfo\":{\"siblingId\":\""
				+ copyA + "\",\"originalId\":\"" + copyB + "\"},\"codeRenderMode\":\"WITH_SCROLLBARS\","
				+ "\"projectBranchPath\":" + path + ",\"slideTitle\":\"\",\"comments\":[]},\"qualityArtifactProfile\":"
				+ "{\"thresholdProfileName\":\"Project Default\",\"baselineWithType\":{\"type\":\"TIMESTAMP\","
				+ "\"timestamp\":0},\"endWithType\":{\"type\":\"TIMESTAMP\",\"timestamp\":" + System.currentTimeMillis()
				+ "},\"defaultProjectSetting\":" + path + "}}";
		HttpResponse<String> slide = post("reports/change-count-report/slides/finding-detail-slide", slideRequest);
		assertEquals(200, slide.statusCode(), slide.body());
		JsonNode diffInfo = json(slide.body()).get("diffInfo");
		// The left side shows CopyB's last commit, c3; the right side shows CopyA's, c2, whose
		// author is "other".
		assertEquals(c1 + 7_200_000, diffInfo.at("/diffLogEntryLeft/commit/timestamp").asLong(), slide.body());
		assertEquals(c1 + 3_600_000, diffInfo.at("/diffLogEntryRight/commit/timestamp").asLong(), slide.body());
		assertEquals("other", diffInfo.at("/diffLogEntryRight/resolvedAuthor/displayName").asText(), slide.body());

		// a sibling id that names no finding renders the slide without a clone diff
		HttpResponse<String> noSibling = post("reports/change-count-report/slides/finding-detail-slide",
				slideRequest.replace(copyA, "unknown-sibling"));
		// An unknown sibling must still render with status 200.
		assertEquals(200, noSibling.statusCode(), noSibling.body());
	}

	/** Commits all files of the repository by the author at the time. */
	private static void commit(Git git, String author, long time) throws Exception {
		git.add().addFilepattern(".").call();
		// Author and committer share the identity in UTC, so the commit time equals the given
		// time.
		PersonIdent ident = new PersonIdent(author, author + "@example.com", new Date(time),
				TimeZone.getTimeZone("UTC"));
		git.commit().setMessage(author).setAuthor(ident).setCommitter(ident).call();
	}

	private static HttpResponse<String> post(String path, String json) throws Exception {
		return SERVER.send(SERVER.request(path).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)), "admin:" + SERVER.adminKey);
	}

	private static JsonNode json(String body) throws Exception {
		return JsonUtils.deserializeFromJson(body);
	}
}

package com.melnevo.service.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;

import com.melnevo.ui.RunningServer;

import tools.jackson.databind.JsonNode;

/**
 * Five hourly commits: src/shop/Cart.java, src/Keep.java, lib/old/deep/Gone.java and lib/main/Util.java (c1),
 * src/Order.java with 17 lines (c2), Cart.java moved to src/store/Basket.java (c3), Order.java and Gone.java deleted and
 * src/New.java added (c4), Keep.java changed (c5).
 */
class FileDeltaAndRemovalTest {

	private static final RunningServer SERVER = RunningServer.get();

	/** Commit times c1..c5 (index 1..5). */
	private static final long[] C = new long[6];

	@BeforeAll
	static void createProjectAndRunJobs() throws Exception {
		Path directory = Files.createTempDirectory("delta-git");
		for (int i = 1; i <= 5; i++) {
			C[i] = System.currentTimeMillis() / 1000 * 1000 - (6 - i) * 3_600_000L;
		}
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.createDirectories(directory.resolve("src/shop"));
			Files.writeString(directory.resolve("src/shop/Cart.java"), "package shop;\n\npublic class Cart {\n"
					+ "\tpublic int size(int a) {\n\t\treturn a + 1;\n\t}\n}\n");
			Files.writeString(directory.resolve("src/Keep.java"), "public class Keep {\n}\n");
			Files.createDirectories(directory.resolve("lib/old/deep"));
			Files.writeString(directory.resolve("lib/old/deep/Gone.java"), "public class Gone {\n}\n");
			Files.createDirectories(directory.resolve("lib/main"));
			Files.writeString(directory.resolve("lib/main/Util.java"), "public class Util {\n}\n");
			GitProjectMetricsTest.commit(git, "c1", C[1]);
			Files.writeString(directory.resolve("src/Order.java"), "public class Order {\n" + "\tint a;\n".repeat(15)
					+ "}");
			GitProjectMetricsTest.commit(git, "c2", C[2]);
			Files.createDirectories(directory.resolve("src/store"));
			Files.move(directory.resolve("src/shop/Cart.java"), directory.resolve("src/store/Basket.java"));
			git.rm().addFilepattern("src/shop/Cart.java").call();
			GitProjectMetricsTest.commit(git, "c3", C[3]);
			git.rm().addFilepattern("src/Order.java").call();
			git.rm().addFilepattern("lib/old/deep/Gone.java").call();
			Files.writeString(directory.resolve("src/New.java"), "public class New {\n}\n");
			GitProjectMetricsTest.commit(git, "c4", C[4]);
			Files.writeString(directory.resolve("src/Keep.java"), "public class Keep {\n\tint b;\n}\n");
			GitProjectMetricsTest.commit(git, "c5", C[5]);
		}
		GitProjectMetricsTest.createProject("delta-git", directory, "Java (default)", "**.java");
	}

	/** The delta of c1..c5 (and the older element churn) lists the changed, the moved and the added file. */
	@Test
	void affectedFilesBetweenFirstAndLastCommit() throws Exception {
		String expected = "[src/Keep.java EDIT, src/New.java ADD, src/store/Basket.java MOVE src/shop/Cart.java]";
		assertEquals(expected, churn(GitProjectMetricsTest.get("projects/delta-git/", "delta/affected-files?"
				+ "uniform-path=src&t1=" + C[1] + "&t2=" + C[5])));
		assertEquals(expected, churn(SERVER.send(HttpRequest.newBuilder(URI.create(SERVER.api.replace("api/",
				"p/delta-git/element-churn/src?t1=" + C[1] + "&t2=" + C[5]))).header("Accept", "application/json"),
				"admin:" + SERVER.adminKey).body()));
	}

	/** The lines of code of Order.java are 17 up to c3 and drop to 0 at c4, whatever range is asked. */
	@Test
	void historyOfDeletedFileDropsAtItsCommit() throws Exception {
		assertEquals("[" + C[2] + "=17, " + C[4] + "=0, " + C[5] + "=0]", history("&start=" + C[2] + "&end=" + C[5]));
		assertEquals("[" + C[3] + "=17, " + C[4] + "=0]", history("&start=" + C[3]).replaceAll(", \\d+=0]$", "]"));
	}

	/**
	 * Deleting Gone.java empties lib/old/deep and lib/old, which leaves lib with the single folder lib/main: the root's
	 * table shows that folder in place of lib.
	 */
	@Test
	void folderLeftWithSingleFolderAfterDeletionIsSkipped() throws Exception {
		String root = GitProjectMetricsTest.get("projects/delta-git/",
				"metrics/table?uniform-path=&configuration-name=Project%20Default");
		assertTrue(root.contains("\"lib/main\""), root);
	}

	private static String churn(String json) throws Exception {
		List<String> entries = new ArrayList<>();
		for (JsonNode entry : JsonUtils.deserializeFromJson(json)) {
			entries.add((entry.get("uniformPath").asString() + " " + entry.get("changeType").asString() + " "
					+ entry.get("originPath").asString()).trim());
		}
		return entries.toString();
	}

	/** The lines of code of src/Order.java at the entries of its history in the range. */
	private static String history(String range) throws Exception {
		List<String> entries = new ArrayList<>();
		for (JsonNode entry : JsonUtils.deserializeFromJson(GitProjectMetricsTest.get("projects/delta-git/",
				"metrics/history?uniform-path=src/Order.java" + range))) {
			entries.add(entry.get("timestamp").asLong() + "=" + entry.at("/value/1").asInt());
		}
		return entries.toString();
	}
}

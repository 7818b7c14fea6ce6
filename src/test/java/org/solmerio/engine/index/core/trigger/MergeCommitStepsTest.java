/*
 * Drives a running server through a merge in a local Git repository: JGit writes and commits
 * files, the REST API registers the repository as a branch-analysed project, and reports and a
 * toleration go to the branch "topic". After the server processes each round of changes, the test
 * reads data on "main" back through the same API. The helpers share SERVER and PROJECT and send
 * every request as the administrator. Steps must run in order: the server processes topic's
 * commits before anything is uploaded to topic:HEAD, and the merge and copies follow only
 * afterwards.
 */
package org.solmerio.engine.index.core.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeCommand.FastForwardMode;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/**
 * The merge steps on a Git project with branch analysis: branch "topic" changes add() and remove() and adds a disabled
 * test; its coverage is uploaded and the test's finding tolerated on "topic", which is then merged into "main" without
 * fast-forward; a later commit copies a file to two new paths.
 */
class MergeCommitStepsTest {

	private static final RunningServer SERVER = RunningServer.get();

	/**
	 * Project-scoped API prefix; it matches the public id "merge-steps" that createProject
	 * registers.
	 */
	private static final String PROJECT = "projects/merge-steps/";

	/**
	 * After the merge, main has topic's test executions, counts the covered add() as tested churn and tolerates
	 * topic's tolerated finding; the copies of a file show it as their origin.
	 */
	@Test
	void mergeCommitTakesOverBranchDataAndCopiesKeepOrigin() throws Exception {
		Path directory = Files.createTempDirectory("merge-steps-git");
		// Two hours back, cut to whole seconds because Git stores commit times in seconds; for
		// example 5_432 ms becomes 5_000.
		long start = Instant.now().minusSeconds(7200).toEpochMilli() / 1000 * 1000;
		// The initial branch must match the "Default branch name" option given in createProject.
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("main").call()) {
			write(directory, "src/shop/Cart.java", cart("return 1;", "return 2;"));
			write(directory, "src/Origin.java", origin());
			commit(git, start);
			git.checkout().setCreateBranch(true).setName("topic").call();
			write(directory, "src/shop/Cart.java", cart("int a = 3;\n\t\treturn a;", "int b = 4;\n\t\treturn b;"));
			write(directory, "src/QTest.java", "import org.junit.Ignore;\nimport org.junit.Test;\n\npublic class QTest "
					+ "{\n\t@Ignore\n\t@Test\n\tpublic void test() {\n\t}\n}\n");
			commit(git, start + 60_000);
			createProject(directory);
			// Topic's commits must be processed before reports can be attached to topic:HEAD.
			ServerWorker.runJobs("merge-steps", 500);
			// add() (lines 4-7) is covered, remove() (lines 9-12) is not
			upload("JACOCO&partition=unit", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><report name=\"r\">"
					+ "<package name=\"shop\"><sourcefile name=\"Cart.java\">"
					+ "<line nr=\"5\" mi=\"0\" ci=\"2\" mb=\"0\" cb=\"0\"/>"
					+ "<line nr=\"10\" mi=\"2\" ci=\"0\" mb=\"0\" cb=\"0\"/>"
					+ "</sourcefile></package></report>");
			// Only this report carries test executions, so topic's partition list later reads
			// ["tia"], while "unit" holds line coverage only.
			upload("TESTWISE_COVERAGE&partition=tia", "{\"version\": 2, \"files\": [{\"path\": \"src/shop/Cart.java\", "
					+ "\"coverableLines\": \"5,10\"}], \"tests\": [{\"uniformPath\": \"CartTest/testAdd\", \"result\": "
					+ "\"PASSED\", \"coverage\": {\"0\": \"5\"}}]}");
			ServerWorker.runJobs("merge-steps", 500);
			// findParents returns every object with an "id" field; the one whose JSON mentions
			// QTest.java is the finding, and orElseThrow fails the test if none exists.
			String finding = new ObjectMapper().readTree(get("findings/list?t=topic:HEAD")).findParents("id")
					.stream().filter(node -> node.toString().contains("QTest.java")).findFirst().orElseThrow()
					.path("id").asText();
			assertEquals(204, SERVER.send(SERVER.request(PROJECT + "findings/tolerated?operation=ADD&t=topic:HEAD")
					.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
							"{\"findingIds\":[\"" + finding + "\"],\"blacklistInfo\":{\"rationale\":\"test\"}}")),
					"admin:" + SERVER.adminKey).statusCode());
			ServerWorker.runJobs("merge-steps", 500);
			String topicPartitions = get("test-executions/partitions?t=topic:HEAD");
			assertEquals("[\"tia\"]", topicPartitions);

			// Placed after the current time and cut to seconds, so the three following commits
			// come after the uploads and the toleration, one second apart.
			long later = Instant.now().toEpochMilli() / 1000 * 1000 + 2000;
			// This extra topic commit makes the merged head newer than the commit the reports were
			// attached to.
			write(directory, "src/More.java", "public class More {\n}\n");
			commit(git, later);
			git.checkout().setName("main").call();
			// setCommit(false) only stages the merge, so the following commit() can give the merge
			// commit a chosen time and identity.
			git.merge().include(git.getRepository().resolve("topic")).setFastForward(FastForwardMode.NO_FF)
					.setCommit(false).call();
			commit(git, later + 1000);
			write(directory, "src/a/Origin.java", origin());
			write(directory, "src/b/Origin.java", origin());
			commit(git, later + 2000);
			ServerWorker.runJobs("merge-steps", 500);

			assertEquals(topicPartitions, get("test-executions/partitions?t=main:HEAD"));
			String execution = get("test-executions?partition=tia&uniform-path=-test-execution-/CartTest/testAdd"
					+ "&t=main:HEAD");
			assertTrue(execution.contains("\"result\":\"PASSED\""), execution);
			String summary = get("test-gaps/summary?partitions=unit&baseline=" + (start + 1000) + "&end=main:HEAD");
			assertTrue(summary.contains("\"TESTED_CHURN\":1") && summary.contains("\"UNTESTED_CHANGE\":1"), summary);
			assertTrue(get("findings/tolerated/ids?t=main:HEAD").contains(finding));
			// Tolerated findings are left out of the list on main.
			assertTrue(!get("findings/list?t=main:HEAD").contains(finding));
			// Each path is URL encoded into a single segment.
			for (String copy : new String[] { "src%2Fa%2FOrigin.java", "src%2Fb%2FOrigin.java" }) {
				String history = get(copy + "/resource-history?t=main:HEAD");
				assertTrue(history.contains("\"changeType\":\"COPY\",\"originPath\":\"src/Origin.java\""), history);
			}
		}
	}

	private static void createProject(Path directory) throws Exception {
		assertEquals(204, SERVER.send(SERVER.request("options/server/git.clone.directory")
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
						"{\"cloneDirectory\":\"" + Files.createTempDirectory("merge-steps-clones") + "\"}")),
				"admin:" + SERVER.adminKey).statusCode());
		// Credentials for the local repository's file URI, with empty username and password.
		assertEquals(204, post("external-credentials", "application/json", "{\"credentialsName\":\"merge-steps\","
				+ "\"uri\":\"" + directory.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}").statusCode());
		// Only .java files are included, and branch analysis must be on for topic:HEAD to exist.
		HttpResponse<String> created = post("projects", "application/json", "{\"name\":\"Merge Steps\",\"publicIds\":"
				+ "[\"merge-steps\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],"
				+ "\"connectors\":[{\"type\":\"Git\",\"connectorIdentifierOptionName\":\"Connector Identifier\","
				+ "\"options\":{\"Connector Identifier\":\"git\",\"Account\":\"merge-steps\",\"Included file names\":"
				+ "\"**.java\",\"Default branch name\":\"main\",\"Enable branch analysis\":\"true\"}}]}");
		assertEquals(201, created.statusCode(), created.body());
	}

	private static String cart(String add, String remove) {
		return "package shop;\n\npublic class Cart {\n\tpublic int add() {\n\t\t" + add + "\n\t}\n\n\tpublic int "
				+ "remove() {\n\t\t" + remove + "\n\t}\n}\n";
	}

	/** A class with a long method, for clone detection. */
	private static String origin() {
		StringBuilder body = new StringBuilder();
		// Statement i multiplies a by b i times, for example i = 2 gives "int v2 = a * b * b;".
		for (int i = 0; i < 30; i++) {
			body.append("\t\tint v" + i + " = a" + " * b".repeat(i) + ";\n");
		}
		return "public class Origin {\n\tvoid run(int a, int b) {\n" + body + "\t}\n}\n";
	}

	private static void write(Path directory, String path, String content) throws Exception {
		// Parent directories are created first; writeString replaces any existing content.
		Files.createDirectories(directory.resolve(path).getParent());
		Files.writeString(directory.resolve(path), content);
	}

	private static void commit(Git git, long time) throws Exception {
		// Stages every new and changed file under the working tree.
		git.add().addFilepattern(".").call();
		// Author and committer share the identity, with the given time in UTC.
		PersonIdent ident = new PersonIdent("dev", "dev@example.org", new Date(time), TimeZone.getTimeZone("UTC"));
		git.commit().setMessage("at " + time).setAuthor(ident).setCommitter(ident).call();
	}

	private static void upload(String format, String report) throws Exception {
		String boundary = "merge-boundary";
		// One multipart part named "report"; the boundary string must not occur inside the report.
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"report\"; filename=\"report\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n" + report + "\r\n--" + boundary + "--\r\n";
		// Every upload targets topic:HEAD and lets the server create its session.
		assertEquals(204, post(PROJECT + "external-analysis/session/auto-create/report?t=topic:HEAD&format=" + format,
				"multipart/form-data; boundary=" + boundary, body).statusCode());
	}

	private static String get(String path) throws Exception {
		HttpResponse<String> response = SERVER.getAsAdmin(PROJECT + path);
		// A status other than 200 fails with the path and the body in the message.
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return response.body();
	}

	private static HttpResponse<String> post(String path, String type, String body) throws Exception {
		return SERVER.send(SERVER.request(path).header("Content-Type", type)
				.POST(HttpRequest.BodyPublishers.ofString(body)), "admin:" + SERVER.adminKey);
	}
}

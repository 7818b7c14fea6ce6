package com.melnevo.service.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import org.solmerio.engine.index.option.ScheduleOptionUtils;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;

import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.external.DelayedExternalUploadIntegrationTrigger;
import com.melnevo.index.external.LateExternalUploadScheduleOption;
import com.melnevo.index.external.input.external_storage.StoreAnalysisResultsInExternalStorageTrigger;
import com.melnevo.index.external.input.external_storage.migration.StorageBackendMigrationTrigger;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerJobs;
import com.melnevo.ui.ServerWorker;

/**
 * External analysis uploads into a project with a Git connector whose jobs run as the server's worker runs them: the
 * uploads are integrated by the project's jobs and their results are served. Uploads for the older commit roll the
 * project back to that commit; the jobs then analyse the newer commit again.
 */
class ExternalUploadJobsTest {

	private static final RunningServer SERVER = RunningServer.get();

	private static final String PROJECT = "ext-uploads";

	/** A project like {@link #PROJECT} for the uploads of reports that can't be parsed. */
	private static final String UNPARSEABLE_PROJECT = "ext-uploads-unparseable";

	/** Timestamp of the repository's first commit. */
	private static long firstCommit;

	/** Revisions of the repository's two commits. */
	private static String firstRevision, secondRevision;

	/**
	 * Creates the projects (their profile enables a custom external finding type and review findings) on a repository
	 * with two commits and runs their jobs.
	 */
	@BeforeAll
	static void createProject() throws Exception {
		Path directory = Files.createTempDirectory("ext-uploads-git");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Path file = directory.resolve("src/Cart.java");
			Files.createDirectories(file.getParent());
			Files.writeString(file, "public class Cart {\n\tint size;\n\tObject item;\n}\n");
			git.add().addFilepattern(".").call();
			// the first commit is two hours older than the second one, so uploads for it are late
			PersonIdent old = new PersonIdent("dev", "dev@example.com",
					new Date(System.currentTimeMillis() - 7_200_000L), TimeZone.getDefault());
			RevCommit first = git.commit().setMessage("first").setAuthor(old).setCommitter(old).call();
			firstCommit = first.getCommitTime() * 1000L;
			firstRevision = first.getName();
			Files.writeString(directory.resolve("src/Other.java"), "public class Other {\n}\n");
			git.add().addFilepattern(".").call();
			secondRevision = git.commit().setMessage("second").call().getName();
		}
		assertEquals(204, SERVER.send(SERVER.request("options/server/git.clone.directory")
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
						"{\"cloneDirectory\":\"" + Files.createTempDirectory("ext-uploads-clones") + "\"}")),
				"admin:" + SERVER.adminKey).statusCode());
		assertEquals(204, post("external-credentials", "application/json", "{\"credentialsName\":\"" + PROJECT
				+ "\",\"uri\":\"" + directory.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}").statusCode());
		// the finding type of the uploads, in a group of the custom external findings
		assertEquals(204, post("external-findings/groups", "application/json",
				"{\"groupName\": \"Lint\", \"mapping\": \"lint-.*\"}").statusCode());
		assertEquals(204, post("external-findings/descriptions", "application/json", "{\"typeId\": \"lint-null\", "
				+ "\"name\": \"Null\", \"description\": \"May be null\", \"enablement\": \"YELLOW\"}").statusCode());
		// two external metrics of a group
		assertEquals(204, SERVER.send(SERVER.request("external-metrics/CODE").header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString("[" + metric("ext-risk", "Risk", "NUMERIC") + ", "
						+ metric("ext-grade", "Grade", "ASSESSMENT") + "]")), "admin:" + SERVER.adminKey).statusCode());
		// a profile with the custom external findings and metrics (turned on), SonarQube and Fortify
		String profile = SERVER.getAsAdmin("analysis-profiles/Java%20(default)").body()
				.replace("\"name\":\"Java (default)\"", "\"name\":\"" + PROJECT + "\"")
				.replace("\"SONAR_LINT\"]", "\"SONAR_LINT\",\"CUSTOM\",\"CUSTOM_METRICS\",\"SONARQUBE\",\"FORTIFY\"]")
				.replace("\"qualityIndicators\":[", "\"qualityIndicators\":[{\"name\":\"Custom Metrics\",\"groups\":"
						+ "[{\"name\":\"Risk\",\"options\":{\"Risk\":\"true\",\"Grade\":\"true\"}}]},")
				.replace("\"Comprehensibility\",\"groups\":[", "\"Comprehensibility\",\"groups\":[{\"name\":\"Lint\",\"options\":{\"lint-null\":\"YELLOW\"}},"
						+ "{\"name\":\"Code review\",\"options\":{\"Review Comment Findings\":\"YELLOW\"}},");
		HttpResponse<String> profileCreated = post("analysis-profiles", "application/json", profile);
		assertEquals(204, profileCreated.statusCode(), profileCreated.body());
		for (String project : List.of(PROJECT, UNPARSEABLE_PROJECT)) {
			HttpResponse<String> created = post("projects", "application/json", "{\"name\":\"" + project
					+ "\",\"publicIds\":[\"" + project + "\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\""
					+ PROJECT + "\"}],\"connectors\":[{\"type\":\"Git\",\"connectorIdentifierOptionName\":"
					+ "\"Connector Identifier\",\"options\":{\"Connector Identifier\":\"git\",\"Account\":\"" + PROJECT
					+ "\",\"Included file names\":\"**.java\",\"Default branch name\":\"master\"}}]}");
			assertEquals(201, created.statusCode(), created.body());
			ServerWorker.runJobs(project, 500);
		}
	}

	/** A generic findings report uploaded in an auto-created session is integrated and listed with the findings. */
	@Test
	void uploadedFindingsAreListed() throws Exception {
		assertEquals(204, upload("auto-create", "FINDINGS&partition=lint", findings("src/Cart.java", "May be null"))
				.statusCode());
		assertListed("", "May be null");
	}

	/** A generic findings report whose findings list holds a null entry keeps its other findings. */
	@Test
	void uploadedFindingsBesideNullEntryAreListed() throws Exception {
		assertEquals(204, upload("auto-create", "FINDINGS&partition=lint-null-entry", findings("src/Cart.java",
				"Beside a null entry").replace("\"findings\": [", "\"findings\": [null, ")).statusCode());
		assertListed("", "Beside a null entry");
	}

	/**
	 * A SonarQube and a Fortify report register their rules in the profile: their findings are listed at their lines
	 * with the rule's message and group, also after a second upload of the same rules.
	 */
	@Test
	void sonarQubeAndFortifyFindingsAreListed() throws Exception {
		String issue = "{\"rule\": \"java:%s\", \"component\": \"p:src/Cart.java\", \"line\": %d, \"message\": \"%s\", "
				+ "\"severity\": \"MAJOR\", \"type\": \"CODE_SMELL\"}";
		String sonar = "{\"issues\": [" + issue.formatted("S108", 2, "Fill block") + ","
				+ issue.formatted("S1172", 3, "Drop parameter") + "]}";
		String fortify = "[{\"data\": {\"issueName\": \"Null Dereference\", \"kingdom\": \"Code Quality\", "
				+ "\"fullFileName\": \"src/Cart.java\", \"lineNumber\": 3, \"friority\": \"Low\", "
				+ "\"isMarkedAsNotAnIssue\": false}}]";
		for (int upload = 0; upload < 2; upload++) {
			assertEquals(204, upload("auto-create", "SONARQUBE&partition=sonar", sonar).statusCode());
			assertEquals(204, upload("auto-create", "FORTIFY&partition=fortify", fortify).statusCode());
			ServerWorker.runJobs(PROJECT, 100);
			String list = SERVER.getAsAdmin("projects/" + PROJECT + "/findings/list").body();
			for (String groupMessageLine : List.of("SonarQube Code smell,Fill block,2",
					"SonarQube Code smell,Drop parameter,3", "Code Quality,Null Dereference,3")) {
				String[] expected = groupMessageLine.split(",");
				assertTrue(list.matches("(?s).*\"groupName\":\"" + expected[0] + "\",[^{]*\"message\":\"" + expected[1]
						+ "\",\"location\":\\{[^}]*\"rawStartLine\":" + expected[2] + ",.*"), list);
			}
		}
	}

	/** A session is opened, two reports are uploaded into it and its commit integrates both. */
	@Test
	void sessionWithTwoReportsIsCommitted() throws Exception {
		HttpResponse<String> opened = post("projects/" + PROJECT + "/external-analysis/session?partition=session",
				"application/json", "");
		assertEquals(200, opened.statusCode(), opened.body());
		String session = opened.body().replace("\"", "");
		assertEquals(204, upload(session, "FINDINGS", findings("src/Cart.java", "First report")).statusCode());
		assertEquals(204, upload(session, "FINDINGS", findings("src/Other.java", "Second report")).statusCode());
		assertEquals(204, post("projects/" + PROJECT + "/external-analysis/session/" + session, "application/json", "")
				.statusCode());
		assertListed("", "First report");
		assertListed("", "Second report");
	}

	/**
	 * A report for the first commit (older than the project's newest one) is integrated at that commit; the rollback
	 * it causes does not lose the second commit, which is analysed again.
	 */
	@Test
	void lateUploadIsIntegratedAtItsCommit() throws Exception {
		assertEquals(204, upload("auto-create", "FINDINGS&partition=late&t=master:" + firstCommit,
				findings("src/Cart.java", "Found late")).statusCode());
		assertListed("?t=master:" + (firstCommit + 1000), "Found late");
		String log = SERVER.getAsAdmin("projects/" + PROJECT + "/repository-logs").body();
		assertTrue(log.contains(firstRevision) && log.contains(secondRevision), log);
	}

	/**
	 * With a late-upload schedule set, a report for the first commit is held back until the schedule fires: its job
	 * hands the committed session on to the integration.
	 */
	@Test
	void delayedLateUploadIsIntegratedWhenScheduleFires() throws Exception {
		assertEquals(204, SERVER.send(SERVER.request("options/server/" + LateExternalUploadScheduleOption.OPTION_ID)
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
						"{\"uploadSchedule\": \"* * * * *\", \"uploadAgeThreshold\": 60}")),
				"admin:" + SERVER.adminKey).statusCode());
		try {
			assertEquals(204, upload("auto-create", "FINDINGS&partition=delayed&t=master:" + firstCommit,
					findings("src/Cart.java", "Found delayed")).statusCode());
			ServerWorker.runJobs(PROJECT, 100);
			String query = "?t=master:" + (firstCommit + 1000);
			assertFalse(SERVER.getAsAdmin("projects/" + PROJECT + "/findings/list" + query).body()
					.contains("Found delayed"));
			IndexLayer indexLayer = SERVER.container.select(IndexLayer.class).get();
			for (JobDescriptor job : ScheduleOptionUtils.getOptionScheduledJobs(System.currentTimeMillis(), indexLayer)) {
				if (job.getTriggerName().equals(DelayedExternalUploadIntegrationTrigger.class.getName())) {
					SchedulerCommunicator.scheduleExternalJob(indexLayer, job);
				}
			}
			ServerJobs.run(null, DelayedExternalUploadIntegrationTrigger.class);
			assertListed(query, "Found delayed");
		} finally {
			SERVER.send(SERVER.request("options/server/" + LateExternalUploadScheduleOption.OPTION_ID).DELETE(),
					"admin:" + SERVER.adminKey);
		}
	}

	/**
	 * A truncated report uploaded with a good one leaves the good one's data; the upload and its partition show the
	 * error with its message, and the archive lists the report as unparseable. The next good upload has no error.
	 */
	@Test
	void unparseableReportMarksUploadWithError() throws Exception {
		String project = "projects/" + UNPARSEABLE_PROJECT + "/";
		String session = post(project + "external-analysis/session?partition=parse", "application/json", "").body()
				.replace("\"", "");
		assertEquals(204, upload(UNPARSEABLE_PROJECT, session, "FINDINGS",
				findings("src/Cart.java", "Next to truncated")).statusCode());
		assertEquals(204, upload(UNPARSEABLE_PROJECT, session, "JACOCO",
				"<?xml version=\"1.0\"?><report name=\"r\"><package").statusCode());
		assertEquals(204, post(project + "external-analysis/session/" + session, "application/json", "").statusCode());
		ServerWorker.runJobs(UNPARSEABLE_PROJECT, 100);
		String list = SERVER.getAsAdmin(project + "findings/list").body();
		assertTrue(list.contains("Next to truncated"), list);
		String partitions = SERVER.getAsAdmin(project + "external-analysis/status/partitions").body();
		assertTrue(partitions.contains("\"name\":\"parse\",\"uploadCount\":1,\"errorCount\":1"), partitions);
		String uploads = SERVER.getAsAdmin(project + "external-analysis/status/uploads").body();
		Matcher commit = Pattern.compile("\"timestamp\":(\\d+)},\"revision\":null,\"hasErrors\":true")
				.matcher(uploads);
		assertTrue(commit.find(), uploads);
		String details = SERVER.getAsAdmin(project + "external-analysis/status/commits/master:" + commit.group(1))
				.body();
		assertTrue(details.matches("(?s).*\"successful\":false,[^]]*\"Failed to parse report report: Error parsing "
				+ "JaCoCo.*\"contentPreview\":\"<\\?xml[^}]*\"parseable\":false.*"), details);

		assertEquals(204, upload(UNPARSEABLE_PROJECT, "auto-create", "FINDINGS&partition=parse",
				findings("src/Cart.java", "Good again")).statusCode());
		ServerWorker.runJobs(UNPARSEABLE_PROJECT, 100);
		uploads = SERVER.getAsAdmin(project + "external-analysis/status/uploads").body();
		assertTrue(uploads.matches("\\{\"parse\":\\[\\{\"commit\":\\{[^}]*},\"revision\":null,\"hasErrors\":false.*"),
				uploads);
	}

	/**
	 * Values of the external metrics that the profile turns on are uploaded, processed and served as the file's
	 * metrics; a second upload replaces them.
	 */
	@Test
	void externalMetricsAreProcessed() throws Exception {
		// the risk and the red, yellow and green counts of the grade, as uploaded and as the metric values serve them
		for (String[] values : List.of(new String[] { "3, \"ext-grade\": [1, 0, 2]", "[1,0,0,2,0,0]},3.0]" },
				new String[] { "5, \"ext-grade\": [0, 4, 1]", "[0,0,4,1,0,0]},5.0]" })) {
			HttpResponse<String> uploaded = SERVER.send(SERVER.request("projects/" + PROJECT
					+ "/external-analysis/session/auto-create/external-metrics?partition=metrics")
					.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
							"[{\"path\": \"src/Cart.java\", \"metrics\": {\"ext-risk\": " + values[0] + "}}]")),
					"admin:" + SERVER.adminKey);
			assertEquals(204, uploaded.statusCode(), uploaded.body());
			ServerWorker.runJobs(PROJECT, 100);
			String status = SERVER.getAsAdmin("projects/" + PROJECT + "/external-analysis/status/uploads").body();
			assertTrue(status.matches("(?s).*\"metrics\":\\[\\{[^]]*\"latestStatus\":\"PROCESSED\".*"), status);
			String metrics = SERVER.getAsAdmin("projects/" + PROJECT + "/metrics?uniform-path=src/Cart.java").body();
			assertTrue(metrics.contains("{\"mapping\":" + values[1]), metrics);
		}
	}

	/**
	 * A file whose uploaded external metric values a later upload of the partition drops keeps its other metrics, and
	 * so its place in the code scopes view.
	 */
	@Test
	void fileStaysInCodeScopesViewWhenItsExternalMetricsAreDropped() throws Exception {
		String project = "ext-uploads-dropped-metrics";
		Path directory = Files.createTempDirectory(project);
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			commitFiles(git, directory, System.currentTimeMillis() - 60_000, "src/Cart.java", "public class Cart {\n}\n");
		}
		createGitProject(project, directory);
		for (String report : List.of("[{\"path\": \"src/Cart.java\", \"metrics\": {\"ext-risk\": 2}}]", "[]")) {
			HttpResponse<String> uploaded = SERVER.send(SERVER.request("projects/" + project
					+ "/external-analysis/session/auto-create/external-metrics?partition=metrics")
					.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(report)),
					"admin:" + SERVER.adminKey);
			assertEquals(204, uploaded.statusCode(), uploaded.body());
			ServerWorker.runJobs(project, 100);
		}
		String children = SERVER.getAsAdmin("projects/" + project
				+ "/resource-type/children?uniform-path=-code-scopes-/Default/src").body();
		assertEquals("{\"-code-scopes-/Default/src/Cart.java\":\"FILE\"}", children);
	}

	/** A review comment on a file is imported as a finding. */
	@Test
	void reviewFindingIsImported() throws Exception {
		assertEquals(204, post("projects/" + PROJECT + "/findings/review-findings", "application/json",
				"[{\"uniformPath\": \"src/Cart.java\", \"message\": \"Rename size\", \"startLine\": 2, "
						+ "\"endLine\": 2}]").statusCode());
		assertListed("", "Rename size");
	}

	/** The debug dump of the compilation commands answers for a file in a folder. */
	@Test
	void compilationCommandsDebugDumpAnswersForFileInFolder() throws Exception {
		HttpResponse<String> dump = SERVER.getAsAdmin("projects/" + PROJECT
				+ "/external-analysis/debug-dump-compilation-commands/master:HEAD/compile/src/Cart.java");
		assertEquals(200, dump.statusCode(), dump.body());
	}

	/**
	 * The project's internally stored uploads are migrated to a file-system storage backend: the migration service
	 * schedules the migration job, which hands the uploads to the storage job, which writes them to the backend.
	 */
	@Test
	void uploadsAreMigratedToFileSystemBackend() throws Exception {
		Path directory = Files.createTempDirectory("ext-uploads-backend");
		HttpResponse<String> option = SERVER.getAsAdmin("options/server/" + FileSystemAccessOption.OPTION_NAME);
		List<String> paths = new ArrayList<>();
		if (option.statusCode() == 200) {
			paths.addAll(JsonUtils.deserializeFromJson(option.body(), FileSystemAccessOption.class)
					.getAccessibleFilepaths().stream().map(Path::toString).toList());
		}
		paths.add(directory.toString());
		assertEquals(204, SERVER.send(SERVER.request("options/server/" + FileSystemAccessOption.OPTION_NAME)
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(JsonUtils
						.serializeToJSON(Map.of("accessibleFilepaths", String.join("\n", paths))))),
				"admin:" + SERVER.adminKey).statusCode());
		assertEquals(204, post("external-storage-backends", "application/json", "{\"externalStorageBackendName\": "
				+ "\"ext-uploads-fs\", \"type\": \"FILE_SYSTEM\", \"path\": \"" + directory.toUri() + "\"}").statusCode());
		assertEquals(204, upload("auto-create", "FINDINGS&partition=migrated", findings("src/Cart.java", "Migrated"))
				.statusCode());
		ServerWorker.runJobs(PROJECT, 100);

		HttpResponse<String> migration = post("external-storage/migrate-uploads/ext-uploads-fs/" + PROJECT,
				"application/json", "");
		assertEquals(204, migration.statusCode(), migration.body());
		ServerJobs.run(null, StorageBackendMigrationTrigger.class);
		ServerJobs.run(null, StoreAnalysisResultsInExternalStorageTrigger.class);
		try (var files = Files.walk(directory)) {
			assertTrue(files.anyMatch(Files::isRegularFile), "nothing stored in " + directory);
		}
	}

	/**
	 * An upload is no code commit: after an upload of findings in two copies of a file, the last code change of the
	 * changed copy, the right side of an uploaded finding's introduction diff and the sides of its comparison with the
	 * other finding name each copy's last Git commit (and author); the older file log without external uploads lists
	 * the file's Git commits only.
	 */
	@Test
	void uploadIsNoCodeCommit() throws Exception {
		String project = "ext-uploads-code";
		Path directory = Files.createTempDirectory(project);
		long time = System.currentTimeMillis() - 7_200_000L;
		RevCommit c2, c5;
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.createDirectories(directory.resolve("src"));
			Files.writeString(directory.resolve("src/CopyA.java"), "public class CopyA {\n\tint size;\n}\n");
			Files.writeString(directory.resolve("src/CopyB.java"), "public class CopyB {\n\tint size;\n}\n");
			git.add().addFilepattern(".").call();
			PersonIdent dev2 = new PersonIdent("dev2", "dev2@example.com", new Date(time), TimeZone.getDefault());
			c2 = git.commit().setMessage("c2").setAuthor(dev2).setCommitter(dev2).call();
			Files.writeString(directory.resolve("src/CopyB.java"), "public class CopyB {\n\tint count;\n}\n");
			git.add().addFilepattern(".").call();
			PersonIdent dev5 = new PersonIdent("dev5", "dev5@example.com", new Date(time + 60_000),
					TimeZone.getDefault());
			c5 = git.commit().setMessage("c5").setAuthor(dev5).setCommitter(dev5).call();
		}
		createGitProject(project, directory);
		assertEquals(204, upload(project, "auto-create", "FINDINGS&partition=lint", findings("src/CopyB.java",
				"Null in B").replace("]}]", "]}," + findings("src/CopyA.java", "Null in A").substring(1))).statusCode());
		ServerWorker.runJobs(project, 100);

		String path = "projects/" + project + "/repository/last-change/src%2FCopyB.java";
		String lastChange = SERVER.getAsAdmin(path + "?exclude-non-code-commits=true").body();
		assertTrue(lastChange.contains(c5.getName()) && lastChange.contains("dev5"), lastChange);
		lastChange = SERVER.getAsAdmin(path).body();
		assertTrue(lastChange.contains("\"EA:master:") && lastChange.contains("admin"), lastChange);

		String list = SERVER.getAsAdmin("projects/" + project + "/findings/list").body();
		Matcher b = Pattern.compile("Null in B\",\"location\":\\{[^}]*},\"id\":\"(\\w+)").matcher(list);
		Matcher a = Pattern.compile("Null in A\",\"location\":\\{[^}]*},\"id\":\"(\\w+)").matcher(list);
		assertTrue(b.find() && a.find(), list);
		String c5Entry = "{\"resolvedAuthor\":{\"displayName\":\"dev5\",\"username\":null,\"avatarHash\":null},"
				+ "\"message\":\"c5\",\"commit\":{\"branchName\":\"master\",\"timestamp\":" + c5.getCommitTime() * 1000L
				+ "},\"revision\":\"" + c5.getName() + "\"}";
		String slide = slide(project, b.group(1), "\"showIntroOrRemovalDiff\":true");
		assertTrue(slide.contains("\"diffLogEntryRight\":" + c5Entry), slide);
		slide = slide(project, b.group(1), "\"siblingInfo\":{\"siblingId\":\"" + a.group(1) + "\",\"originalId\":\""
				+ b.group(1) + "\"}");
		assertTrue(slide.contains("\"diffLogEntryLeft\":" + c5Entry + ",\"diffLogEntryRight\":") && slide.contains(
				"\"commit\":{\"branchName\":\"master\",\"timestamp\":" + c2.getCommitTime() * 1000L + "}"), slide);

		String log = SERVER.send(HttpRequest.newBuilder(URI.create(SERVER.api + "../p/" + project
				+ "/repository-log-file/src/CopyB.java?excludeExternalUploads=true").normalize())
				.header("Accept", "application/json"), "admin:" + SERVER.adminKey).body();
		assertEquals(2, log.split("\"commit\":").length - 1, log);
		assertTrue(log.contains(":" + c2.getCommitTime() * 1000L) && log.contains(":" + c5.getCommitTime() * 1000L),
				log);
	}

	/**
	 * Findings uploaded for Cart.java and Order.java follow the code. A commit inserting three lines above
	 * the one of Cart.java moves it three lines down with its id (its churn lists neither finding), and so does a fourth
	 * line starting with the finding's first word; a commit renaming Order.java to Purchase.java takes its
	 * finding along with its id.
	 */
	@Test
	void uploadedFindingsFollowTheCode() throws Exception {
		String project = "ext-uploads-follow";
		Path directory = Files.createTempDirectory(project);
		long time = System.currentTimeMillis() / 1000 * 1000 - 7_200_000L;
		String cart = "public class Cart {\n\tint size;\n}\n";
		String order = "public class Order {\n\tint count;\n}\n";
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			commitFiles(git, directory, time, "src/Cart.java", cart, "src/Order.java", order);
			createGitProject(project, directory);
			assertEquals(204, upload(project, "auto-create", "FINDINGS&partition=generic&t=master:" + (time + 60_000),
					findings("src/Cart.java", "Cart is null").replace("]}]", "]}," + findings("src/Order.java",
							"Order is null").substring(1))).statusCode());
			ServerWorker.runJobs(project, 100);
			Map<String, String> before = uploadedFindings(project);
			for (String inserted : List.of("// a\n// b\n// c\n", "// a\n// b\n// c\npublic interface Sized {}\n")) {
				int lines = inserted.split("\n").length;
				long insert = time + 100_000 + lines * 10_000L;
				commitFiles(git, directory, insert, "src/Cart.java", inserted + cart);
				ServerWorker.runJobs(project, 500);
				assertEquals(Map.of("Cart is null", before.get("Cart is null").replace(":1 ", ":" + (lines + 1) + " "),
						"Order is null", before.get("Order is null")), uploadedFindings(project));
				String churn = SERVER.getAsAdmin("projects/" + project + "/finding-churn/list?t=master:" + insert)
						.body();
				for (String finding : before.values()) {
					assertFalse(churn.contains(finding.split(" ")[1]), churn);
				}
			}
			git.rm().addFilepattern("src/Order.java").call();
			commitFiles(git, directory, time + 180_000, "src/Purchase.java", order);
			ServerWorker.runJobs(project, 500);
			assertEquals(before.get("Order is null").replace("Order", "Purchase"),
					uploadedFindings(project).get("Order is null"));
		}
	}

	/** The uploaded findings of the project: their messages mapped to their path, start line and id. */
	private static Map<String, String> uploadedFindings(String project) throws Exception {
		String list = SERVER.getAsAdmin("projects/" + project + "/findings/list").body();
		Map<String, String> result = new HashMap<>();
		Matcher finding = Pattern.compile("\"message\":\"(\\w+ is null)\",\"location\":\\{[^}]*\"uniformPath\":"
				+ "\"([^\"]*)\"[^}]*\"rawStartLine\":(\\d+)[^}]*},\"id\":\"(\\w+)").matcher(list);
		while (finding.find()) {
			result.put(finding.group(1), finding.group(2) + ":" + finding.group(3) + " " + finding.group(4));
		}
		return result;
	}

	/** Creates the project (with the profile {@link #PROJECT}) on the Git repository in the folder, runs its jobs. */
	private static void createGitProject(String project, Path directory) throws Exception {
		assertEquals(204, post("external-credentials", "application/json", "{\"credentialsName\":\"" + project
				+ "\",\"uri\":\"" + directory.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}").statusCode());
		assertEquals(201, post("projects", "application/json", "{\"name\":\"" + project + "\",\"publicIds\":[\""
				+ project + "\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"" + PROJECT + "\"}],\"connectors\":"
				+ "[{\"type\":\"Git\",\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{\"Connector "
				+ "Identifier\":\"git\",\"Account\":\"" + project + "\",\"Included file names\":\"**.java\","
				+ "\"Default branch name\":\"master\"}}]}").statusCode());
		ServerWorker.runJobs(project, 500);
	}

	/** Writes the files (paths and contents) and commits all changes at the time. */
	private static void commitFiles(Git git, Path directory, long time, String... pathsAndContents) throws Exception {
		for (int i = 0; i < pathsAndContents.length; i += 2) {
			Files.createDirectories(directory.resolve(pathsAndContents[i]).getParent());
			Files.writeString(directory.resolve(pathsAndContents[i]), pathsAndContents[i + 1]);
		}
		git.add().addFilepattern(".").call();
		PersonIdent dev = new PersonIdent("dev", "dev@example.com", new Date(time), TimeZone.getDefault());
		git.commit().setMessage("at " + time).setAuthor(dev).setCommitter(dev).call();
	}

	/** Renders the finding detail slide of the finding on the project's default branch with the given parameters. */
	private static String slide(String project, String findingId, String parameters) throws Exception {
		String path = "{\"projectOrAlias\":\"" + project + "\",\"path\":\"\",\"branch\":null}";
		HttpResponse<String> slide = post("reports/ext-uploads-report/slides/finding-detail-slide", "application/json",
				"{\"parameters\":{\"typeId\":\"FINDING_DETAIL\",\"projectBranchPath\":" + path + ",\"findingId\":\""
						+ findingId + "\",\"slideTitle\":\"Finding\",\"codeRenderMode\":\"WITH_SCROLLBARS\","
						+ "\"comments\":[]," + parameters + "},\"qualityArtifactProfile\":{\"thresholdProfileName\":"
						+ "\"Project Default\",\"baselineWithType\":{\"type\":\"TIMESTAMP\",\"timestamp\":0},"
						+ "\"endWithType\":{\"type\":\"TIMESTAMP\",\"timestamp\":" + System.currentTimeMillis()
						+ "},\"defaultProjectSetting\":" + path + "}}");
		assertEquals(200, slide.statusCode(), slide.body());
		return slide.body();
	}

	/** Runs the project's jobs and checks that the findings list (with the query) holds the message. */
	private static void assertListed(String query, String message) throws Exception {
		ServerWorker.runJobs(PROJECT, 100);
		HttpResponse<String> list = SERVER.getAsAdmin("projects/" + PROJECT + "/findings/list" + query);
		assertEquals(200, list.statusCode(), list.body());
		assertTrue(list.body().contains(message), list.body());
	}

	/** The definition of an external code metric in the group Risk. */
	private static String metric(String id, String name, String type) {
		return "{\"metricId\": \"" + id + "\", \"analysisGroup\": \"Risk\", \"metricDefinition\": {\"name\": \"" + name
				+ "\", \"description\": \"" + name + "\", \"aggregation\": \"SUM\", \"valueType\": \"" + type
				+ "\", \"properties\": []}}";
	}

	/** A generic findings report of one finding of the custom type on the file's first line. */
	private static String findings(String path, String message) {
		return "[{\"path\": \"" + path + "\", \"findings\": [{\"findingTypeId\": \"lint-null\", \"message\": \""
				+ message + "\", \"startLine\": 1, \"endLine\": 1}]}]";
	}

	/** Uploads the report as multi-part form data to the session's report service. */
	private static HttpResponse<String> upload(String session, String format, String report) throws Exception {
		return upload(PROJECT, session, format, report);
	}

	/** Uploads the report as multi-part form data to the report service of the project's session. */
	private static HttpResponse<String> upload(String project, String session, String format, String report)
			throws Exception {
		String boundary = "ext-uploads-boundary";
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"report\"; filename=\"report\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n" + report + "\r\n--" + boundary + "--\r\n";
		return post("projects/" + project + "/external-analysis/session/" + session + "/report?format=" + format,
				"multipart/form-data; boundary=" + boundary, body);
	}

	private static HttpResponse<String> post(String path, String type, String body) throws Exception {
		return SERVER.send(SERVER.request(path).header("Content-Type", type)
				.POST(HttpRequest.BodyPublishers.ofString(body)), "admin:" + SERVER.adminKey);
	}
}

package com.melnevo.service.reviews;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/**
 * Review statuses of files of an analysed Git project whose profile switches on the review rating: uploaded through
 * the review status service or the older upload service, applied by the project's jobs and read back; reviews and
 * tolerations are no commits of committers.
 */
class ElementReviewStatusTest {

	private static RunningServer server;

	@BeforeAll
	static void analyseProject() throws Exception {
		server = RunningServer.get();
		Path directory = Files.createTempDirectory("reviews-git");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.createDirectories(directory.resolve("src"));
			// dev1's commit is older than 90 days, dev2's and dev3's are new
			commit(git, directory, "A", new PersonIdent("dev1", "dev1@example.com",
					Instant.now().minus(Duration.ofDays(100)), ZoneOffset.UTC));
			commit(git, directory, "B", new PersonIdent("dev2", "dev2@example.com"));
			commit(git, directory, "C", new PersonIdent("dev3", "dev3@example.com"));
			git.checkout().setCreateBranch(true).setName("feature").call();
			commit(git, directory, "D", new PersonIdent("dev3", "dev3@example.com"));
			git.checkout().setName("master").call();
		}
		send("PUT", "options/server/git.clone.directory",
				"{\"cloneDirectory\":\"" + Files.createTempDirectory("reviews-clones") + "\"}");
		send("POST", "external-credentials", "{\"credentialsName\":\"reviews-git\",\"uri\":\"" + directory.toUri()
				+ "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}");
		send("POST", "analysis-profiles", server.getAsAdmin("analysis-profiles/Java%20(default)").body()
				.replace("\"name\":\"Java (default)\"", "\"name\":\"Reviews\"").replace("\"Comprehensibility\","
						+ "\"groups\":[", "\"Comprehensibility\",\"groups\":[{\"name\":\"Code review\",\"options\":"
						+ "{\"Review Rating\":\"true\"}},"));
		send("POST", "projects", "{\"name\":\"Reviews\",\"publicIds\":[\"reviews\"],\"codeScopes\":[{\"name\":"
				+ "\"Default\",\"profile\":\"Reviews\"}],\"branchingConfiguration\":{\"branchConfigurations\":"
				+ "[{\"branchPattern\":\".*\",\"timespan\":\"10 years\"}]},\"connectors\":[{\"type\":\"Git\","
				+ "\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{\"Connector Identifier\":"
				+ "\"git\",\"Account\":\"reviews-git\",\"Included file names\":\"**.java\","
				+ "\"Enable branch analysis\":\"true\",\"Default branch name\":\"master\"}}]}");
		ServerWorker.runJobs("reviews", 500);
	}

	/** A status set through the review status service is applied by the upload jobs and read back with its user. */
	@Test
	void statusSetThroughServiceIsReadBack() throws Exception {
		String path = "projects/reviews/src%2FA.java/review-status";
		send("POST", path, "{\"reviewStatus\":\"REVIEWED\"}");
		ServerWorker.runJobs("reviews", 100);
		HttpResponse<String> status = server.getAsAdmin(path);
		assertEquals(200, status.statusCode(), status.body());
		assertTrue(status.body().contains("\"status\":\"REVIEWED\"") && status.body().contains("\"admin\""),
				status.body());
	}

	/** A status uploaded through the older upload service is applied likewise. */
	@Test
	void statusUploadedThroughUploadServiceIsReadBack() throws Exception {
		send("POST", server.api.replace("/api/", "/p/reviews/element-review-upload/src/B.java"),
				"{\"reviewStatus\":\"REWORK\"}");
		ServerWorker.runJobs("reviews", 100);
		HttpResponse<String> status = server.getAsAdmin("projects/reviews/src%2FB.java/review-status");
		assertTrue(status.body().contains("\"status\":\"REWORK\""), status.body());
	}

	/**
	 * Reviews up to the code review baseline, set after them, rate red without status and a review after it green, on
	 * the default branch and on branch feature; the developer counts are those of the committers listed as active; the
	 * metrics of projects with and without review rating are listed together.
	 */
	@Test
	void baselineCommitterCountsAndMergedMetrics() throws Exception {
		List<String> paths = List.of("projects/reviews/src%2FC.java/review-status",
				"projects/reviews/src%2FC.java/review-status?t=feature:HEAD");
		for (LocalDate baseline : List.of(LocalDate.now(ZoneOffset.UTC).plusDays(1), LocalDate.now(ZoneOffset.UTC))) {
			for (String path : paths) {
				send("POST", path, "{\"reviewStatus\":\"REVIEWED\"}");
			}
			ServerWorker.runJobs("reviews", 100);
			send("PUT", "projects/reviews/options/code-review.baseline", "{\"baseline\":\"" + baseline + "\"}");
			ServerWorker.runJobs("reviews", 100);
			for (String path : paths) {
				assertEquals(baseline.isAfter(LocalDate.now(ZoneOffset.UTC)) ? "NONE RED" : "REVIEWED GREEN",
						read(path).get("status").asText() + " " + read(path).get("color").asText(), path);
			}
		}

		JsonNode committers = read("license/active-committer-names");
		assertTrue(committers.toString().contains("dev2") && !committers.toString().contains("dev1"),
				committers.toString());
		JsonNode history = read("committer-activity-history");
		assertEquals(committers.size(), history.get(3).get("count").asInt());
		// the committer health metric and the active users count the committers as the history does
		String prometheus = server.getAsAdmin("monitoring/prometheus").body();
		List<String> periods = List.of("last-day", "last-week", "last-month", "last-quarter", "last-year");
		for (int i = 0; i < periods.size(); i++) {
			assertEquals(history.get(i).get("count").asDouble(),
					gauge(prometheus, "committers", "period=\"" + periods.get(i)), history.toString());
		}
		assertEquals(Math.max(gauge(prometheus, "users", "type=\"active.last-180-days"), gauge(prometheus,
				"committers", "period=\"last-180-days")), read("global-warnings/activeUsers").asDouble());
		ObjectMapper mapper = new ObjectMapper();
		JsonNode preview = mapper.readTree(server.send(server.request("usage-data/preview").header("Content-Type",
				"application/json").POST(HttpRequest.BodyPublishers.ofString("{\"reportUsageData\":true}")),
				"admin:" + server.adminKey).body());
		assertEquals(committers.size(), mapper.readTree(preview.get("content").asText()).get("developers")
				.get("lastQuarter").asInt(), preview.toString());

		send("POST", "projects", "{\"name\":\"Reviews plain\",\"publicIds\":[\"reviews-plain\"],\"codeScopes\":"
				+ "[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],\"connectors\":[]}");
		Set<String> plain = metricNames("reviews-plain");
		Set<String> union = new TreeSet<>(metricNames("reviews"));
		union.addAll(plain);
		assertTrue(union.contains("Review Rating") && union.size() > plain.size(), union.toString());
		assertEquals(union, metricNames("reviews", "reviews-plain"));
	}

	/**
	 * A toleration and a review by a user who made no commit, and a review by a committer, leave the active
	 * committers, the committer activity history and the committer gauges (the active users' committers) as they were.
	 */
	@Test
	void reviewsAndTolerationsAreNoCommits() throws Exception {
		for (String user : List.of("u1", "dev2")) {
			send("PUT", "users/" + user, "{\"password\":\"Pass-word1\",\"groups\":[\"Administrators\"]}");
		}
		String u1 = "u1:" + login("u1");
		String dev2 = "dev2:" + login("dev2");
		String before = committerCounts();
		send("PUT", "projects/reviews/findings/tolerated?operation=ADD", "{\"findingIds\":[\""
				+ read("projects/reviews/findings/list").get(0).get("id").asText() + "\"],\"blacklistInfo\":"
				+ "{\"rationale\":\"test\"}}", u1);
		for (String user : List.of(u1, dev2)) {
			send("POST", "projects/reviews/src%2FA.java/review-status", "{\"reviewStatus\":\"REVIEWED\"}", user);
			ServerWorker.runJobs("reviews", 100);
			assertEquals(before, committerCounts(), user);
		}
	}

	/** The committer names, activity history and gauges (one is the active users' committer side), as one text. */
	private static String committerCounts() throws Exception {
		return read("license/active-committer-names") + " " + read("committer-activity-history") + " "
				+ server.getAsAdmin("monitoring/prometheus").body().lines()
						.filter(line -> line.startsWith("melnevo_committers{")).toList();
	}

	/** Logs the user in with the test password and returns the access key. */
	private static String login(String user) throws Exception {
		return server.send(server.request("auth/login/access-key").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"" + user + "\",\"password\":"
						+ "\"Pass-word1\"}")), null).body();
	}

	/** Commits the public class (without comment) of the given name, as the given author. */
	private static void commit(Git git, Path directory, String name, PersonIdent author) throws Exception {
		Files.writeString(directory.resolve("src/" + name + ".java"), "public class " + name + " {\n}\n");
		git.add().addFilepattern(".").call();
		git.commit().setMessage(name).setAuthor(author).setCommitter(author).call();
	}

	/** The value of the Prometheus gauge of the name (without prefix) whose labels hold the given one. */
	private static double gauge(String prometheus, String gauge, String label) {
		Matcher matcher = Pattern.compile("(?m)^melnevo_" + gauge + "\\{.*" + Pattern.quote(label) + "\".*\\} (\\S+)$")
				.matcher(prometheus);
		assertTrue(matcher.find(), gauge + " " + label);
		return Double.parseDouble(matcher.group(1));
	}

	/** The names of the metrics the portfolio offers for the given projects. */
	private static Set<String> metricNames(String... projects) throws Exception {
		String query = String.join(" OR ", Stream.of(projects).map(id -> "projectId = \"" + id + "\"").toList());
		Set<String> names = new TreeSet<>();
		read("portfolio-overviews/available-metrics?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8))
				.forEach(metric -> names.add(metric.get("name").asText()));
		return names;
	}

	/** GETs the path as the administrator and reads the answer. */
	private static JsonNode read(String path) throws Exception {
		HttpResponse<String> response = server.getAsAdmin(path);
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return new ObjectMapper().readTree(response.body());
	}

	private static void send(String method, String path, String json) throws Exception {
		send(method, path, json, "admin:" + server.adminKey);
	}

	private static void send(String method, String path, String json, String credentials) throws Exception {
		HttpResponse<String> response = server.send((path.startsWith("http") ? HttpRequest.newBuilder(URI.create(path))
				: server.request(path)).header("Content-Type", "application/json")
				.method(method, HttpRequest.BodyPublishers.ofString(json)), credentials);
		assertTrue(response.statusCode() < 300, path + ": " + response.body());
	}
}

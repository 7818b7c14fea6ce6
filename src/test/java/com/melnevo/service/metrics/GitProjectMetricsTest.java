package com.melnevo.service.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

import tools.jackson.databind.JsonNode;

/**
 * The metric and code views of a Git project whose jobs ran: src/Shop.java (9 lines, method total) came with the first
 * commit, src/Cart.java (6 lines, prints "cart") with the second, an hour later.
 */
public class GitProjectMetricsTest {

	private static final RunningServer SERVER = RunningServer.get();

	private static final String PROJECT = "projects/metrics-git/";

	/** Commit times of the two commits. */
	private static long first;
	private static long second;

	@BeforeAll
	static void createProjectAndRunJobs() throws Exception {
		Path directory = Files.createTempDirectory("metrics-git");
		second = System.currentTimeMillis() / 1000 * 1000 - 3_600_000;
		first = second - 3_600_000;
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.createDirectories(directory.resolve("src"));
			Files.writeString(directory.resolve("src/Shop.java"), "public class Shop {\n\tpublic int total(int a, "
					+ "int b) {\n\t\tif (a > b) {\n\t\t\treturn a;\n\t\t}\n\t\treturn a + b;\n\t}\n}\n");
			commit(git, "first", first);
			Files.writeString(directory.resolve("src/Cart.java"),
					"public class Cart {\n\tpublic void add() {\n\t\tSystem.out.println(\"cart\");\n\t}\n}\n");
			commit(git, "second", second);
		}
		createProject("metrics-git", directory, "Java (default)", "**.java");
	}

	/** Creates the project with a Git connector on the repository directory and runs its jobs. */
	public static void createProject(String name, Path directory, String profile, String includedFiles)
			throws Exception {
		send("options/server/git.clone.directory", "PUT",
				"{\"cloneDirectory\":\"" + Files.createTempDirectory("metrics-clones") + "\"}");
		send("external-credentials", "POST", "{\"credentialsName\":\"" + name + "\",\"uri\":\""
				+ directory.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}");
		send("projects", "POST", "{\"name\":\"" + name + "\",\"publicIds\":[\"" + name + "\"],\"codeScopes\":"
				+ "[{\"name\":\"Default\",\"profile\":\"" + profile + "\"}],\"connectors\":[{\"type\":\"Git\","
				+ "\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{\"Connector Identifier\":"
				+ "\"git\",\"Account\":\"" + name + "\",\"Included file names\":\"" + includedFiles + "\","
				+ "\"Default branch name\":\"master\"}}]}");
		int jobs = ServerWorker.runJobs(name, 500);
		assertTrue(jobs > 0 && jobs < 500, "jobs run: " + jobs);
	}

	/** The table of src has the directory's sums and a row per file; the root does not count the code scopes view. */
	@Test
	void metricTable() throws Exception {
		JsonNode src = getJson("metrics/table?uniform-path=src&configuration-name=Project%20Default");
		assertEquals("Files", src.at("/pathSummary/metrics/0/displayName").asString());
		assertEquals(2.0, src.at("/pathSummary/metrics/0/value").asDouble());
		assertEquals(15.0, src.at("/pathSummary/metrics/1/value").asDouble());
		assertTrue(src.toString().contains("\"Cart.java\"") && src.toString().contains("\"Shop.java\""), src::toString);
		JsonNode root = getJson("metrics/table?uniform-path=&configuration-name=Project%20Default");
		assertEquals(2.0, root.at("/pathSummary/metrics/0/value").asDouble());
	}

	/** Skipping rows without data keeps the files with metrics when the request names no metric. */
	@Test
	void metricTableSkippingRowsWithoutDataKeepsFiles() throws Exception {
		JsonNode src = getJson("metrics/table?uniform-path=src&configuration-name=Project%20Default"
				+ "&skip-rows-without-data=true");
		assertTrue(src.toString().contains("\"Cart.java\"") && src.toString().contains("\"Shop.java\""), src::toString);
	}

	/**
	 * An imported threshold configuration (lines of code: yellow above 5, red above 8) rates the lines of code of src
	 * (15) and Shop.java (9) red, of Cart.java (6) yellow; metrics without a threshold stay unrated.
	 */
	@Test
	void thresholds() throws Exception {
		String file = "{\"version\":\"THRESHOLD_CONFIGURATION_VERSION_9\",\"type\":\"com.melnevo.core.analysis."
				+ "configuration.index.model.MetricThresholdConfiguration\",\"payload\":{\"name\":\"loc-limits\","
				+ "\"metricThresholdGroupList\":[{\"name\":\"Size\",\"metricThresholdList\":[{\"name\":"
				+ "\"Lines of Code\",\"thresholdYellow\":5.0,\"thresholdRed\":8.0}]}]}}";
		HttpResponse<String> imported = SERVER.send(SERVER.request("metric-thresholds/import").header("Content-Type",
				"multipart/form-data; boundary=b4").POST(HttpRequest.BodyPublishers.ofString("--b4\r\n"
						+ "Content-Disposition: form-data; name=\"metric-threshold-configuration-data\"; filename="
						+ "\"t.tsthresholds\"\r\nContent-Type: application/json\r\n\r\n" + file + "\r\n--b4--\r\n")),
				"admin:" + SERVER.adminKey);
		assertEquals(204, imported.statusCode(), imported.body());
		JsonNode table = getJson("metrics/table?uniform-path=src&configuration-name=loc-limits");
		assertEquals("RED", table.at("/pathSummary/metrics/1/rating").asString());
		assertEquals("UNKNOWN", table.at("/pathSummary/metrics/2/rating").asString());
		for (JsonNode entry : table.get("entries")) {
			assertEquals(entry.get("relativePath").asString().equals("Shop.java") ? "RED" : "YELLOW",
					entry.at("/metrics/1/rating").asString(), entry::toString);
		}
	}

	/** The content view of Cart.java has its text and language. */
	@Test
	void content() throws Exception {
		JsonNode content = getJson("content?uniform-path=src/Cart.java");
		assertEquals("JAVA", content.get("language").asString());
		assertTrue(content.get("text").asString().contains("System.out.println(\"cart\");"), content::toString);
	}

	/** Between the commits one file with 6 lines of code came in. */
	@Test
	void metricDelta() throws Exception {
		JsonNode delta = getJson("metrics/delta?uniform-path=&t1=" + first + "&t2=" + second);
		assertEquals(1.0, delta.at("/0/diff").asDouble());
		assertEquals(2.0, delta.at("/0/currentvalue").asDouble());
		assertEquals(6.0, delta.at("/1/diff").asDouble());
	}

	/** The history of src has the lines of code at both commits. */
	@Test
	void metricHistoryCsv() throws Exception {
		String csv = get("metrics/history/csv?uniform-path=src&metric-indexes=1&metric-indexes=2");
		assertTrue(csv.startsWith("Timestamp;Lines of Code;Source Lines of Code"), csv);
		assertTrue(csv.contains(first + ";9.0;8.0") && csv.contains(second + ";15.0;13.0"), csv);
	}

	/**
	 * The lines of code of a file are its lines without a final line break (3) and with one (4, as "a\n" counts two
	 * lines), in another project's history.
	 */
	@Test
	void linesOfCodeWithAndWithoutFinalLineBreak() throws Exception {
		Path directory = Files.createTempDirectory("loc-git");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.writeString(directory.resolve("A.java"), "class A {\n\tint a;\n}");
			commit(git, "without final line break", first);
			Files.writeString(directory.resolve("A.java"), "class A {\n\tint a;\n}\n");
			commit(git, "with final line break", second);
		}
		createProject("loc-git", directory, "Java (default)", "**.java");
		String csv = get("projects/loc-git/", "metrics/history/csv?uniform-path=&metric-indexes=1");
		assertTrue(csv.contains(first + ";3.0") && csv.contains(second + ";4.0"), csv);
	}

	/** The longest file is the hotspot of the lines of code; the other one scores at the cutoff. */
	@Test
	void hotspots() throws Exception {
		JsonNode hotspots = getJson("metrics/hotspots?uniform-path=src&metric-indexes=1&score-cutoff=1&num-results=5");
		assertEquals(1, hotspots.size(), hotspots::toString);
		assertEquals("src/Shop.java", hotspots.at("/0/uniformPath").asString());
	}

	/** Clone coverage is 0 in both files: an empty range scores them 0, so both are below the cutoff. */
	@Test
	void hotspotsOfEqualZeroValues() throws Exception {
		JsonNode hotspots = getJson("metrics/hotspots?uniform-path=src&metric-indexes=8&score-cutoff=1&num-results=5");
		assertEquals(2, hotspots.size(), hotspots::toString);
		assertEquals(0.0, hotspots.at("/0/score").asDouble());
	}

	/** The file distribution of an assessment metric is refused as a bad request, not a server error. */
	@Test
	void fileDistributionOfAssessmentMetricIsBadRequest() throws Exception {
		HttpResponse<String> response = SERVER.getAsAdmin(PROJECT
				+ "metrics/file-distribution?uniform-path=src&metric-name=File%20Size%20Assessment&file-regexps=.*");
		assertEquals(400, response.statusCode(), response.body());
	}

	/** Split at 7 lines, each file lands in its own range (trimmed to the values). */
	@Test
	void metricDistribution() throws Exception {
		JsonNode ranges = getJson("metric-distribution?uniform-path=src&principal-metric-index=1&metric-indexes=1"
				+ "&boundaries=7");
		assertEquals(2, ranges.size(), ranges::toString);
		assertEquals(6.0, ranges.at("/0/values/0").asDouble());
		assertEquals(9.0, ranges.at("/1/values/0").asDouble());
		assertEquals(9.0, ranges.at("/1/range/upper").asDouble());
	}

	/** The treemap has a node per file below src, the matched one colored in; colors are HTML strings. */
	@Test
	void treemap() throws Exception {
		JsonNode root = getJson("matchedtypes/treemap?uniform-path=&matched-types=src/Shop.java&area-metric=0");
		assertEquals(2.0, root.get("area").asDouble());
		assertEquals(1, root.get("children").size(), root::toString);
		JsonNode files = root.at("/children/0/children");
		assertEquals("src/Shop.java", files.at("/0/uniformPath").asString());
		assertEquals("#0000ff", files.at("/0/color").asString());
		assertEquals("Not matched", files.at("/1/metricValue").asString());
	}

	/** The outline of Shop.java has the class and its method. */
	@Test
	void codeOutline() throws Exception {
		JsonNode outline = getJson("code-outline/src%2FShop.java");
		assertEquals("Shop", outline.at("/0/name").asString());
		assertEquals("total", outline.at("/0/children/0/name").asString());
		assertEquals(2, outline.at("/0/children/0/lineNumber").asInt());
	}

	/** The method of Shop.java spans lines 2 to 7 and was last changed with the first commit. */
	@Test
	void methods() throws Exception {
		JsonNode methods = getJson("code/src%2FShop.java/methods");
		assertEquals("total", methods.at("/0/name").asString());
		assertEquals(7, methods.at("/0/lineBasedRegion/end").asInt());
		assertEquals(first, methods.at("/0/lastChangedTimestamp").asLong());
	}

	/** A file is a file, the children of src are its two files. */
	@Test
	void resourceTypes() throws Exception {
		assertEquals("\"FILE\"", get("resource-type?uniform-path=src/Shop.java"));
		JsonNode children = getJson("resource-type/children?uniform-path=src");
		assertEquals("FILE", children.get("src/Cart.java").asString());
		assertEquals(2, children.size());
	}

	/** "cart" is found once, in Cart.java, which the treemap of the matches marks. */
	@Test
	void codeSearch() throws Exception {
		JsonNode result = getJson(
				"audit/code-search/match-list-and-treemap?uniform-path=&search-term=cart&area-metric=0");
		assertEquals("src/Cart.java", result.at("/matchListResults/0/uniformPath").asString());
		assertEquals(3, result.at("/matchListResults/0/lineBasedRegion/start").asInt());
		assertEquals("[\"src/Cart.java\"]", result.at("/matchesTreemap/affectedPaths").toString());
		assertEquals(2, result.at("/matchesTreemap/overallFiles").asInt());
	}

	/** The treemap of the older service sizes the two files of src by their lines of code. */
	@Test
	void olderMetricTreemap() throws Exception {
		HttpResponse<String> treemap = getOlder("treemap/src?area-metric=1&color-metric=1");
		JsonNode root = JsonUtils.deserializeFromJson(treemap.body());
		assertEquals(15.0, root.get("area").asDouble(), root::toString);
		assertEquals(2, root.get("children").size(), root::toString);
	}

	/** The badge of the lines of code of Shop.java shows its 9 lines; two metrics give the error badge. */
	@Test
	void metricBadge() throws Exception {
		HttpResponse<String> badge = getOlder("metric-badge.svg/src/Shop.java?metrics=Lines%20of%20Code");
		assertEquals(200, badge.statusCode(), badge.body());
		assertTrue(badge.body().contains("Lines of Code") && badge.body().contains(">9<"), badge.body());
		HttpResponse<String> error = getOlder("metric-badge.svg/src/Shop.java?metrics=Lines%20of%20Code&metrics=Files");
		assertEquals(500, error.statusCode(), error.body());
		assertTrue(error.body().contains(">Error<"), error.body());
	}

	/** Anonymously the badge is refused as for a user without access to the project. */
	@Test
	void anonymousMetricBadgeIsRefused() throws Exception {
		send("users/metrics-git-outsider", "PUT", "{\"firstName\":\"Out\",\"password\":\"outsider-Pass1\"}");
		String key = SERVER.send(SERVER.request("users/metrics-git-outsider/access-key")
				.POST(HttpRequest.BodyPublishers.noBody()), "admin:" + SERVER.adminKey).body();
		HttpRequest.Builder badge = HttpRequest.newBuilder(URI.create(SERVER.api.replace("api/",
				"p/metrics-git/metric-badge.svg/src/Shop.java?metrics=Lines%20of%20Code")));
		HttpResponse<String> outsider = SERVER.send(badge, "metrics-git-outsider:" + key);
		HttpResponse<String> anonymous = SERVER.send(HttpRequest.newBuilder(badge.build().uri()), null);
		assertEquals(403, outsider.statusCode(), outsider.body());
		assertEquals(outsider.statusCode(), anonymous.statusCode(), anonymous.body());
		assertEquals(outsider.body().replace("user metrics-git-outsider!", "user anonymous!"), anonymous.body());
	}

	/** The metric bar chart slide of a report shows the lines of code at its baseline (first commit) and end. */
	@Test
	void metricBarChartSlide() throws Exception {
		String path = "{\"projectOrAlias\":\"metrics-git\",\"path\":\"\",\"branch\":null}";
		HttpResponse<String> slide = SERVER.send(SERVER.request("reports/metrics-git/slides/metric-barchart-slide")
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"parameters\":"
						+ "{\"typeId\":\"METRIC_ASSESSMENT\",\"projectBranchPath\":" + path + ",\"slideTitle\":\"Size\","
						+ "\"metricNames\":[\"Lines of Code\"],\"comments\":[]},\"qualityArtifactProfile\":{"
						+ "\"thresholdProfileName\":\"Project Default\",\"baselineWithType\":{\"type\":\"TIMESTAMP\","
						+ "\"timestamp\":" + (second - 1) + "},\"endWithType\":{\"type\":\"TIMESTAMP\",\"timestamp\":"
						+ System.currentTimeMillis() + "},\"defaultProjectSetting\":" + path + "}}")),
				"admin:" + SERVER.adminKey);
		assertEquals(200, slide.statusCode(), slide.body());
		JsonNode result = JsonUtils.deserializeFromJson(slide.body()).at("/metricResults/0");
		assertEquals(9.0, result.at("/baselineValue/value").asDouble(), result::toString);
		assertEquals(15.0, result.at("/reportEndValue/value").asDouble(), result::toString);
	}

	/** The Prometheus gauges of the project's files and lines of code are those of its metrics table. */
	@Test
	void prometheusContentGauges() throws Exception {
		String metrics = SERVER.getAsAdmin("monitoring/prometheus").body();
		JsonNode root = getJson("metrics/table?uniform-path=&configuration-name=Project%20Default");
		String labels = "{instance_name=\"melnevo\",project=\"metrics-git\",shadow_mode=\"false\"} ";
		assertTrue(metrics.contains("melnevo_project_content_files" + labels
				+ root.at("/pathSummary/metrics/0/value").asDouble() + "\n"), metrics);
		assertTrue(metrics.contains("melnevo_project_content_loc" + labels
				+ root.at("/pathSummary/metrics/1/value").asDouble() + "\n"), metrics);
	}

	private static String get(String path) throws Exception {
		return get(PROJECT, path);
	}

	/** GETs the path of the project's service of the older framework (outside the API) as JSON. */
	private static HttpResponse<String> getOlder(String path) throws Exception {
		return SERVER.send(HttpRequest.newBuilder(URI.create(SERVER.api.replace("api/", "p/metrics-git/" + path)))
				.header("Accept", "application/json"), "admin:" + SERVER.adminKey);
	}

	/** GETs the path of the project as administrator and returns the body of the answer (200 OK). */
	static String get(String project, String path) throws Exception {
		HttpResponse<String> response = SERVER.getAsAdmin(project + path);
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	private static JsonNode getJson(String path) throws Exception {
		return JsonUtils.deserializeFromJson(get(path));
	}

	/** Commits all files of the repository at the time. */
	public static void commit(Git git, String message, long time) throws Exception {
		git.add().addFilepattern(".").call();
		PersonIdent ident = new PersonIdent("dev", "dev@example.com", new Date(time), TimeZone.getTimeZone("UTC"));
		git.commit().setMessage(message).setAuthor(ident).setCommitter(ident).call();
	}

	private static void send(String path, String method, String json) throws Exception {
		HttpResponse<String> response = SERVER.send(SERVER.request(path).header("Content-Type", "application/json")
				.method(method, HttpRequest.BodyPublishers.ofString(json)), "admin:" + SERVER.adminKey);
		assertTrue(response.statusCode() / 100 == 2, response.body());
	}
}

package com.melnevo.index.repository.artifact_store;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

import local.artifactory.LocalArtifactoryServer;

/** An Artifactory project (on the JFrog stand-in) whose repository holds several archives before its first import. */
class ArtifactoryFirstImportTest {

	private static final RunningServer SERVER = RunningServer.get();

	/** Each archive the repository holds when the project is created becomes a commit on the first import. */
	@ParameterizedTest
	@ValueSource(ints = { 2, 3 })
	void archivesPresentBeforeFirstImportAreAllCommits(int archives) throws Exception {
		Path folder = Files.createTempDirectory("artifactory-first");
		for (int i = 0; i < archives; i++) {
			// Each archive lies in a folder named by a millisecond timestamp, one hour apart. For
			// archives = 3 these are 1700003600000, 1700007200000 and 1700010800000. Cart.java
			// holds "version = i", so each archive's content differs.
			Path file = folder.resolve("builds/shop/uploads/master/" + (1_700_003_600_000L + i * 3_600_000L)
					+ "/app/code/code.zip");
			Files.createDirectories(file.getParent());
			try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
				out.putNextEntry(new ZipEntry("src/Cart.java"));
				out.write(("class Cart {\n\tint version = " + i + ";\n}\n").getBytes(StandardCharsets.UTF_8));
			}
		}
		String project = "artifactory-first-" + archives;
		try (LocalArtifactoryServer artifactory = LocalArtifactoryServer.start(0, "reader:secret", folder)) {
			assertEquals(204, post("external-credentials", "{\"credentialsName\": \"" + project + "\", \"uri\": \""
					+ artifactory.getUrl() + "\", \"username\": \"reader\", \"password\": \"secret\", "
					+ "\"connectorTypeInfo\": {\"connectorType\": \"SOURCE_CODE_REPOSITORY\", \"connectorEnum\": "
					+ "\"ARTIFACTORY\"}}"));
			// the archives' fixed dates lie years back: the project analyses their history and takes changes of any age
			assertEquals(201, post("projects", "{\"name\": \"" + project + "\", \"publicIds\": [\"" + project
					+ "\"], \"codeScopes\": [{\"name\": \"Default\", \"profile\": \"Java (default)\"}], "
					+ "\"branchingConfiguration\": {\"branchConfigurations\": [{\"branchPattern\": \".*\", "
					+ "\"timespan\": \"50 years\"}]}, \"connectors\": [{\"type\": \"Artifactory\", "
					+ "\"connectorIdentifierOptionName\": \"Connector Identifier\", "
					+ "\"options\": {\"Connector Identifier\": \"artifacts\", \"Account\": \"" + project + "\", "
					+ "\"Repository\": \"builds\", \"Included file names\": \"**.java\", \"Prefix Extraction "
					+ "Pattern\": \"\", \"Max Change Detection Age\": \"0\"}}]}"));
			ServerWorker.runJobs(project, 300);
		}
		String log = SERVER.getAsAdmin("projects/" + project + "/repository-logs").body();
		// Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
		// number of times the connector's identifier occurs in the log. That must equal the number
		// of archives.
		assertEquals(archives, log.split("\"repositoryIdentifier\":\"artifacts\"", -1).length - 1, log);
	}

	/**
	 * Returns only the status code of an administrator's JSON POST.
	 */
	private static int post(String path, String json) throws Exception {
		return SERVER.send(SERVER.request(path).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)), "admin:" + SERVER.adminKey).statusCode();
	}
}

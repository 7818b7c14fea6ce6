package com.melnevo.index.findings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;

import tools.jackson.databind.JsonNode;

/**
 * Utilities for the (developer) updaters of integrated tools, which download rule documentation and schemas.
 */
public final class UpdaterUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Timeout for downloads. */
	private static final Duration DOWNLOAD_TIMEOUT = Duration.ofMinutes(2);

	private UpdaterUtils() {
	}

	/**
	 * Makes the directory a clone of the Git repository checked out at the ref (branch, tag or commit): clones the
	 * repository if the directory is no clone yet, and fetches otherwise. Requires the git command line client.
	 *
	 * @return the directory of the clone.
	 */
	public static File cloneOrUpdateRepository(String repositoryUrl, Path directory, String ref) throws IOException {
		File gitDirectory = directory.toFile();
		if (new File(gitDirectory, ".git").isDirectory()) {
			LOGGER.info("Updating {} in {}", repositoryUrl, directory);
			runGit(gitDirectory, "fetch", "--tags", "--force", "--update-head-ok", "origin",
					"+refs/heads/*:refs/heads/*");
		} else {
			LOGGER.info("Cloning {} into {}", repositoryUrl, directory);
			Files.createDirectories(directory);
			runGit(gitDirectory, "clone", "--no-checkout", repositoryUrl, ".");
		}
		runGit(gitDirectory, "checkout", "--force", ref);
		return gitDirectory;
	}

	private static void runGit(File workingDirectory, String... arguments) throws IOException {
		List<String> command = new ArrayList<>();
		command.add("git");
		command.addAll(Arrays.asList(arguments));
		ProcessUtils.executeOrThrow(new ProcessBuilder(command).directory(workingDirectory), null, -1,
				IOException::new);
	}

	/**
	 * Downloads the JSON schema from the URL.
	 *
	 * @param useCachedCopy
	 *            whether a copy downloaded before (kept in the temporary directory) may be used instead of
	 *            downloading the schema again.
	 */
	public static JsonNode downloadJsonSchemaFromUrl(String url, boolean useCachedCopy) throws IOException {
		Path cacheFile = Paths.get(FileSystemUtils.TEMP_DIR_PATH, UpdaterUtils.class.getSimpleName(),
				Integer.toHexString(url.hashCode()) + ".json");
		String content;
		if (useCachedCopy && Files.isRegularFile(cacheFile)) {
			content = FileSystemUtils.readFileUTF8(cacheFile);
		} else {
			content = download(url);
			Files.createDirectories(cacheFile.getParent());
			FileSystemUtils.writeFileUTF8(cacheFile, content);
		}
		try {
			return JsonUtils.deserializeFromJson(content);
		} catch (JsonSerializationException e) {
			throw new IOException("The schema at " + url + " is no valid JSON.", e);
		}
	}

	private static String download(String url) throws IOException {
		HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
				.connectTimeout(DOWNLOAD_TIMEOUT).build();
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(DOWNLOAD_TIMEOUT).GET().build();
		try {
			HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
			try (InputStream body = response.body()) {
				String content = new String(body.readAllBytes(), StandardCharsets.UTF_8);
				if (response.statusCode() != 200) {
					throw new IOException("Downloading " + url + " failed with status " + response.statusCode());
				}
				return content;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while downloading " + url, e);
		}
	}
}

/*
 * Writes one text resource per JDK module that lists the API dependency sources jdeps reports for
 * that module. main asks the java launcher for its module list, then runs extract twice over the
 * same list: once with jdeps verbose output into one directory and once without it into another.
 * For each module, extract runs jdeps, keeps the source side of each dependency line, sorts and
 * dedupes those entries, and writes them to a file named after the module.
 */
package eu.galriro.check.framework.typetracker.java;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class ModuleInformationExtractorHelper {
	static void main() throws IOException, InterruptedException {
		var jdepsListModules = new ProcessBuilder("java", "--list-modules").start();
		// Each entry may carry an '@' suffix, which extract strips to get the bare module name.
		var modules = IOUtils.toString(jdepsListModules.getInputStream(), Charset.defaultCharset()).split("\n");
		jdepsListModules.waitFor();
		extract(modules, "lib/eu.galriro.check/src/main/resources/module-hierarchy", true);
		extract(modules, "lib/eu.galriro.check/src/main/resources/module-hierarchy-packages", false);
	}

	/**
	 * With verbose set, jdeps reports dependencies for each type, so the kept sources are type
	 * names rather than package names.
	 */
	private static void extract(String[] modules, String base, boolean verbose) throws IOException {
		Files.createDirectories(new File(base).toPath());
		for (String name : modules) {
			String moduleName = StringUtils.getFirstPart(name, '@');
			Path basePath = Paths.get(base);
			Path fullPath = basePath.resolve(moduleName + ".txt");

			// If the module name were an absolute path, resolve would return it unchanged, and
			// this check rejects that case.
			if (!fullPath.startsWith(base)) {
				throw new IllegalStateException("Invalid path specified!");
			}

			final String[] command;
			if (verbose) {
				command = new String[] { "jdeps", "--api-only", "-verbose", "-m", moduleName };
			} else {
				command = new String[] { "jdeps", "--api-only", "-m", moduleName };
			}
			// Error output is merged into stdout, so it goes through the same filter and is kept
			// only if it matches the dependency line shape.
			var jdeps = new ProcessBuilder(command).redirectErrorStream(true).start();
			// only relevant lines are 3 spaces and then a * for a package -> * for a type
			// '3 spaces' 'source' '->' 'target'
			var types = IOUtils.readLines(jdeps.getInputStream(), Charset.defaultCharset()).stream()
					.filter(s -> s.startsWith("   ") && s.contains(" -> ")).map(s -> StringUtils.getFirstPart(s, " -> ").trim())
					.sorted().distinct().toList();
			try (FileWriter writer = new FileWriter(fullPath.toFile(), StandardCharsets.UTF_8)) {
				IOUtils.writeLines(types, "\n", writer);
			}
		}
	}
}

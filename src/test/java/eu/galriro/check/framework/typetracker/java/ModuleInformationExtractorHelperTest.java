package eu.galriro.check.framework.typetracker.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the {@link ModuleInformationExtractorHelper} main in a folder of its own. */
class ModuleInformationExtractorHelperTest {

	/**
	 * The helper writes the types and packages each module's API uses. A {@code java} found first on the path lists
	 * only java.sql, to keep the run short; jdeps comes from the running JDK.
	 */
	@Test
	void writesApiDependenciesOfModules(@TempDir Path dir) throws Exception {
		Path bin = Files.createDirectory(dir.resolve("bin"));
		Files.writeString(bin.resolve("java"), "#!/bin/sh\necho java.sql@25\n");
		assertTrue(bin.resolve("java").toFile().setExecutable(true));
		Path javaHome = Path.of(System.getProperty("java.home"));
		ProcessBuilder builder = new ProcessBuilder(javaHome.resolve("bin/java").toString(), "-cp",
				System.getProperty("java.class.path"), ModuleInformationExtractorHelper.class.getName())
				.directory(dir.toFile()).inheritIO();
		builder.environment().put("PATH", bin + ":" + javaHome.resolve("bin"));
		assertEquals(0, builder.start().waitFor());

		Path resources = dir.resolve("lib/eu.galriro.check/src/main/resources");
		List<String> types = Files.readAllLines(resources.resolve("module-hierarchy/java.sql.txt"));
		assertTrue(types.contains("java.sql.Connection"), types::toString);
		assertEquals(List.of("java.sql", "javax.sql"),
				Files.readAllLines(resources.resolve("module-hierarchy-packages/java.sql.txt")));
	}
}

package com.melnevo.jsbuild.export;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests {@link TypescriptTypedefExporter} as the command-line tool runs it. */
class TypescriptTypedefExporterTest {

	/**
	 * The tool writes declarations of the exported classes and enums (found through the class index) into the folder
	 * and deletes files that no generator wrote again.
	 */
	@Test
	void writesDeclarationsOfExportedClassesAndDeletesStaleFiles(@TempDir Path typedefs) throws IOException {
		Path stale = Files.writeString(typedefs.resolve("Stale.ts"), "old");

		TypescriptTypedefExporter.main(new String[] { typedefs.toString() });

		assertFalse(Files.exists(stale));
		String workerLog = Files.readString(typedefs.resolve("DetailedWorkerLog.ts"));
		assertTrue(workerLog.contains("ETriggerExecutionResultEntry"), workerLog);
		assertTrue(Files.readString(typedefs.resolve("ETriggerExecutionResult.ts")).contains("RUN_SUCCESSFULLY"));
		assertTrue(Files.exists(typedefs.resolve("Regex.ts")));
	}
}

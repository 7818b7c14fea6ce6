/*
 * Runs the code inspector mapping updater through UpdaterProcess with a separate root and resource
 * directory, then reads the mapping table it writes under the root. Because the input and the
 * output live in different temporary directories, the assertion only passes if main reads the
 * inputs from the resources and writes the refreshed table to its place in the server module of
 * the root.
 */
package com.melnevo.index.findings.code_inspector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.index.findings.UpdaterProcess;

/** Tests {@link CheckMappingsUpdater}. */
class CheckMappingsUpdaterTest {

	/**
	 * main names checks after their test (SLIN checks after their message, placeholders as "..."), keeps the name of
	 * undocumented checks without the check id suffix, leaves ignored checks alone and sets all others to AUTO.
	 */
	@Test
	void refreshesReadableNames(@TempDir Path root, @TempDir Path resources) throws Exception {
		// Both input files go under the package path inside the resource directory, which is where
		// main reads them.
		Path directory = resources.resolve("com/melnevo/index/configuration/tools/code-inspector");
		UpdaterProcess.write(directory.resolve("check-mappings.tsv"), """
				ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement
				CL_NAMING\tOld name\tCat\tGrp\tOFF
				EXTENDED_CHECK[HRT1.3]\tOld SLIN name\tCat\tGrp\tRED
				UNKNOWN\tUnknown (UNKNOWN)\tCat\tGrp\tYELLOW
				IGNORED_ONE\tKept\tCat\tGrp\tIGNORED
				""");
		// The message export is semicolon separated with quoted fields, and the expectation
		// depends only on the Test, Rule and Message columns. The second message has a placeholder
		// and a double space, which come out as "..." and a single space. Its rule
		// EXTENDED_CHECK_BASE[HRT1.3] names the mapping row EXTENDED_CHECK[HRT1.3].
		UpdaterProcess.write(directory.resolve("sci_messages_en.csv"), """
				a;Test;b;c;d;e;f;g;h;Rule;Message
				1;"Naming conventions";b;c;d;e;f;g;h;"CL_NAMING[0001]";"Bad name"
				2;"Extended check";b;c;d;e;f;g;h;"EXTENDED_CHECK_BASE[HRT1.3]";"Field &1 is  not used"
				3;"Ignored test";b;c;d;e;f;g;h;"IGNORED_ONE";"x"
				""");

		UpdaterProcess run = UpdaterProcess.run(root, resources, Map.of(), CheckMappingsUpdater.class);

		// The process output is the failure message, so a failing run shows what main printed.
		assertEquals(0, run.exitCode(), run.output());
		// Rows come out in check id order, so UNKNOWN, which has no message, moves last and loses
		// its "(UNKNOWN)" suffix. The header and every row gain two empty trailing columns.
		assertEquals(List.of("ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement\tComments\tUpstream URL",
				"CL_NAMING\tNaming conventions\tCat\tGrp\tAUTO\t\t",
				"EXTENDED_CHECK[HRT1.3]\tField ... is not used\tCat\tGrp\tAUTO\t\t",
				"IGNORED_ONE\tKept\tCat\tGrp\tIGNORED\t\t", "UNKNOWN\tUnknown\tCat\tGrp\tAUTO\t\t"),
				Files.readAllLines(root.resolve("server/com.melnevo.index/src/main/resources/com/melnevo/index/"
						+ "configuration/tools/code-inspector/check-mappings.tsv")));
	}
}

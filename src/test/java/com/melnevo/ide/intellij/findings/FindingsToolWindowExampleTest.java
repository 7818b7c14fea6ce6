package com.melnevo.ide.intellij.findings;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

import local.ide.FindingsToolWindowExample;

/** The example host of the plug-in against the running server, on the checkout of a project the server analysed. */
class FindingsToolWindowExampleTest {

	private static final String PROJECT = "ide-example";

	/** The example prints the file's findings; after it tolerated the first one, the refreshed window lacks it. */
	@Test
	void exampleShowsFindingsAndToleratedOneIsGone() throws Exception {
		RunningServer server = RunningServer.get();
		Path dir = IdePluginFindingsTest.analysedCheckout(PROJECT);
		AtomicBoolean done = new AtomicBoolean();
		Thread worker = new Thread(() -> { // the server's worker loop, which waits for a licence in tests
			try {
				while (!done.get()) {
					ServerWorker.runJobs(PROJECT, 100);
					Thread.sleep(500);
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		worker.start();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			FindingsToolWindowExample.main(new String[] { server.api.replace("api/", ""), "admin", server.adminKey,
					PROJECT, dir.toString(), "src/Other.java" });
		} finally {
			System.setOut(out);
			done.set(true);
			worker.join();
		}
		String output = printed.toString();
		String[] windows = output.split("Findings window:\n");
		Matcher tolerated = Pattern.compile("Tolerated: (.+) \\(Finding blacklisted: \\1\\)").matcher(windows[1]);
		assertTrue(windows.length == 3 && tolerated.find(), output);
		assertTrue(windows[1].startsWith("  src/Other.java\n")
				&& windows[1].contains("    Unwanted import | Comprehensibility | Bad Practice | line 1\n")
				&& windows[1].contains("    Interface comment missing for type Other | Documentation | Comment "
						+ "Completeness | line 3\n"), output);
		String other = tolerated.group(1).equals("Unwanted import") ? "Interface comment missing for type Other"
				: "Unwanted import";
		assertTrue(windows[2].contains("    " + other + " | ") && !windows[2].contains(tolerated.group(1)), output);
	}
}

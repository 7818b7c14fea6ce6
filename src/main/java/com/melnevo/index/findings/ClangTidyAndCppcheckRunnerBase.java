/*
 * Static helpers for preparing and running C/C++ analysis jobs. computeRelevantIncludeFilesMap
 * builds, per uniform path, the include files each analyzed file needs. loadFileContents consumes
 * that map to collect each file and its includes, and writeFiles saves the collected contents
 * under a code directory. executeJobsInParallel runs jobs behind one shared cancel flag, and
 * priorityRunnable gives pre-commit work a higher priority.
 */
package com.melnevo.index.findings;

import com.melnevo.index.findings.clangtidy.ShallowCodeFileRepresentation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.concurrent.IPriorityRunnable;
import org.solmerio.lib.commons.concurrent.WrappedRunnable;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.jspecify.annotations.NonNull;

public abstract class ClangTidyAndCppcheckRunnerBase {

	protected static final Logger LOGGER = LogManager.getLogger();

	public static List<String> concatenateCompilerArguments(List<String> localCompilerArguments,
			List<String> globalCompilerArguments) {
		// Local arguments come first, followed by global ones; both input lists stay unchanged
		// because a new list is built.
		List<String> result = new ArrayList<>(localCompilerArguments);
		result.addAll(globalCompilerArguments);
		return result;
	}

	protected static Map<String, ShallowCodeFileRepresentation> loadFileContents(
			List<BasicTokenElementInfo> filesToAnalyze, Map<String, Set<CppIncludeHandler.IncludeFile>> relevantIncludeFilesMap,
			CppIncludeHandler includeHandler) throws StorageException {
		Set<String> writtenUniformPaths = new HashSet<>();
		Map<String, ShallowCodeFileRepresentation> fileContents = new HashMap<>();

		for (BasicTokenElementInfo element : filesToAnalyze) {
			// A file already present, whether as an analyzed file or as another file's include, is
			// skipped. Include files are not checked and are reloaded each time they appear.
			if (writtenUniformPaths.contains(element.getUniformPath())) {
				continue;
			}
			fileContents.put(element.getUniformPath(), ShallowCodeFileRepresentation.fromBasicTokenElementInfo(element));
			writtenUniformPaths.add(element.getUniformPath());

			Set<CppIncludeHandler.IncludeFile> relevantIncludeFiles = relevantIncludeFilesMap.get(
					element.getUniformPath());
			// Precondition: every analyzed file needs an entry in the map, as built by
			// computeRelevantIncludeFilesMap over the same files.
			for (CppIncludeHandler.IncludeFile includedFile : relevantIncludeFiles) {
				ShallowCodeFileRepresentation includeElement = includeHandler.loadIncludeElement(
						includedFile.uniformPath());
				writtenUniformPaths.add(includeElement.uniformPath());
				fileContents.put(includeElement.uniformPath(), includeElement);
			}
		}
		return fileContents;
	}

	public static void writeFiles(Collection<ShallowCodeFileRepresentation> fileContents,
			File codeDirectory) throws IOException {
		for (ShallowCodeFileRepresentation file : fileContents) {
			String uniformPath = file.uniformPath();
			String content = file.textContent();
			CppFileUtils.saveFile(uniformPath, content, codeDirectory);
		}
	}

	/**
	 * Computes relevant include files for all files to analyze.
	 */
	public static Map<String, Set<CppIncludeHandler.IncludeFile>> computeRelevantIncludeFilesMap(
			Collection<BasicTokenElementInfo> filesToAnalyze, CppIncludeHandler includeHandler,
			Map<String, List<String>> resolvedIncludeSearchPathsByUniformPath) throws StorageException {
		HashMap<String, Set<CppIncludeHandler.IncludeFile>> relevantIncludeFilesMap = new HashMap<>();

		for (BasicTokenElementInfo element : filesToAnalyze) {
			// Absolute search paths are dropped, leaving only relative ones; a file without an
			// entry gets an empty list.
			List<String> resolvedIncludeSearchPaths = resolvedIncludeSearchPathsByUniformPath.getOrDefault(
							element.getUniformPath(), List.of()).stream()
					.filter(path -> !FileSystemUtils.isAbsolutePath(path)).toList();
			Set<CppIncludeHandler.IncludeFile> relevantIncludeFiles = includeHandler.determineRelevantIncludeFiles(
					element, new HashSet<>(), resolvedIncludeSearchPaths);
			relevantIncludeFilesMap.put(element.getUniformPath(), relevantIncludeFiles);
		}

		return relevantIncludeFilesMap;
	}

	/**
	 * Runs the given {@code jobs} in parallel using the given {@code jobExecutor}. Individual job failures are logged
	 * but do not interrupt the execution of the other jobs.
	 */
	public static void executeJobsInParallel(List<Runnable> jobs, ExecutorService jobExecutor, String runnerName) {
		// If the caller is already interrupted, the flag starts true and every submitted job skips
		// its work.
		AtomicBoolean canceled = new AtomicBoolean(Thread.currentThread().isInterrupted());
		List<Future<?>> futures = jobs.stream().<Future<?>>map(job -> jobExecutor.submit(new CancelableJob(job, canceled))).toList();
		for (Future<?> future : futures) {
			try {
				future.get();
			} catch (InterruptedException e) {
				// The interrupt status is restored and the flag is set, so queued jobs return at
				// once. All futures are cancelled, including finished ones, where cancel has no
				// effect.
				Thread.currentThread().interrupt();
				LOGGER.error("Thread interrupted while running {}", runnerName, e);
				canceled.set(true);
				futures.forEach(unfinishedFuture -> unfinishedFuture.cancel(true));
				break;
			} catch (ExecutionException e) {
				// Only the cause is logged, because the ExecutionException merely wraps what the
				// job threw.
				LOGGER.error("Job execution failed in {}", runnerName, e.getCause());
			}
		}
	}

	public static IPriorityRunnable priorityRunnable(Runnable runnable, boolean isPreCommitAnalysis) {
		// Example: a pre-commit run gets priority 1, any other run gets 0.
		int priority = 0;

		if (isPreCommitAnalysis) {
			priority++;
		}

		return IPriorityRunnable.of(runnable, priority);
	}

	/**
	 * A runnable that is only executed if the given {@code canceled} flag is false
	 */
	private record CancelableJob(Runnable job, AtomicBoolean canceled) implements WrappedRunnable {

		@Override
		public void run() {
			// The flag is checked only at start, so setting it stops only jobs not yet begun;
			// running jobs see just the interrupt from cancel.
			if (!canceled.get()) {
				job.run();
			}
		}

		@Override
		public @NonNull Runnable getWrapped() {
			return job;
		}
	}

}

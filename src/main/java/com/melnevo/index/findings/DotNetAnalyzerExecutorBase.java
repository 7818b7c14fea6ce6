package com.melnevo.index.findings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.util.TempFileFactory;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;

/**
 * Base class of executors of .NET based analyzers: the analyzed files are written to disk, the analyzer is run on
 * them (a DLL via {@code dotnet}, or a native executable) and its report file is read.
 */
public abstract class DotNetAnalyzerExecutorBase {

	/** Provides temporary files. */
	protected final TempFileFactory tempFileFactory;

	/** The elements to analyze. */
	protected final Collection<? extends BasicTokenElementInfo> input;

	/** Writes the elements to disk. */
	protected final FileToDiskWriter fileToDiskWriter;

	/** The file the analyzer writes its report to. */
	protected CanonicalFile outputFile;

	/** The content of the report after the analysis. */
	protected String reportFileContent;

	/** The analyzer to run. */
	private String executable;

	/** Whether {@link #executable} is a native executable (else a DLL run by {@code dotnet}). */
	private boolean nativeExecutable;

	/** Constructor. */
	protected DotNetAnalyzerExecutorBase(TempFileFactory tempFileFactory,
			Collection<? extends BasicTokenElementInfo> input, FileToDiskWriter fileToDiskWriter) {
		this.tempFileFactory = tempFileFactory;
		this.input = input;
		this.fileToDiskWriter = fileToDiskWriter;
	}

	/** Sets the analyzer to run and whether it is a native executable (else a DLL run by {@code dotnet}). */
	protected void setExecutable(String executable, boolean nativeExecutable) {
		this.executable = executable;
		this.nativeExecutable = nativeExecutable;
	}

	/** Returns the content of the report of the last analysis. */
	public String getReportFileContent() {
		return reportFileContent;
	}

	/** Runs the analysis and returns the report; the empty report if there is nothing to analyze. */
	protected String analyzeFiles() throws SolmeRioException {
		if (input.isEmpty()) {
			return getEmptyReport();
		}
		outputFile = tempFileFactory.getTempFile("report", getTemporaryOutputFileName());
		try {
			return analyzeFilesUnsafe();
		} catch (IOException e) {
			throw new SolmeRioException("Analysis with " + executable + " failed: " + e.getMessage(), e);
		}
	}

	/** Runs the analysis on the input (with {@link #outputFile} set) and returns the report. */
	public abstract String analyzeFilesUnsafe() throws IOException, SolmeRioException;

	/** Returns the name of the report file. */
	protected abstract String getTemporaryOutputFileName();

	/** Returns the report of an analysis of no files. */
	protected abstract String getEmptyReport();

	/**
	 * Writes the input to disk and a file listing the written files (one absolute path per line), and returns the
	 * listing.
	 */
	protected CanonicalFile writeFilesListing(String toolName) throws IOException {
		List<CanonicalFile> files = fileToDiskWriter.writeFiles(input);
		CanonicalFile listing = tempFileFactory.getTempFile(toolName + "-files", ".txt");
		FileSystemUtils.writeFileUTF8(listing,
				files.stream().map(CanonicalFile::getCanonicalPath).collect(Collectors.joining("\n")));
		return listing;
	}

	/** Runs the analyzer with the given arguments; a non-zero exit code is an error. */
	protected void execute(List<String> arguments) throws IOException, SolmeRioException {
		List<String> command = new ArrayList<>();
		if (!nativeExecutable) {
			command.add("dotnet");
		}
		command.add(executable);
		command.addAll(arguments);
		ProcessUtils.ExecutionResult result = ProcessUtils.execute(new ProcessBuilder(command));
		if (result.getReturnCode() != 0) {
			throw new SolmeRioException("Execution of " + executable + " failed with exit code "
					+ result.getReturnCode() + ": " + result.getStderr());
		}
	}
}

package com.melnevo.index.findings.raex;

import com.melnevo.index.findings.DotNetAnalyzerExecutorBase;
import com.melnevo.index.findings.FileToDiskWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.util.NativeLibUtil;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.util.TempFileFactory;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Executor for RAEX. Writes the given {@link TokenElementInfo}s to a file and executes RAEX using that file as
 * input. When the analysis successfully completes, the method {@link #getReportFileContent()} can be used
 * to access the resulting report file.
 */
public class RaexExecutor extends DotNetAnalyzerExecutorBase {

	/** Name of the raex DLL to execute. */
	private static final String RAEX_EXECUTABLE = "raex.dll";
	/** The rules file */
	private final CanonicalFile rulesFile;

	/**
	 * rulesFile may be null, in which case no rule file argument is passed.
	 */
	public RaexExecutor(TempFileFactory tempFileFactory, Collection<? extends BasicTokenElementInfo> input,
						FileToDiskWriter fileToDiskWriter, CanonicalFile rulesFile) {
		super(tempFileFactory, input, fileToDiskWriter);
		this.rulesFile = rulesFile;
	}

	public void execute() throws IOException, SolmeRioException {
		// The DLL is resolved inside the native library directory named "raex".
		File raexNatives = NativeLibUtil.getNativeLib("raex");
		setExecutable(new File(raexNatives, RAEX_EXECUTABLE).getAbsolutePath(), false);
		// The report is stored in reportFileContent, which getReportFileContent returns.
		reportFileContent = analyzeFiles();
	}

	@Override
	public String analyzeFilesUnsafe() throws IOException, SolmeRioException {
		List<String> arguments = new ArrayList<>();

		arguments.add("analyze");

		// The rule file option is added only when a rules file was given.
		if (rulesFile != null) {
			arguments.add("--rule-file");
			arguments.add(rulesFile.getCanonicalPath());
		}
		arguments.add("-o");
		arguments.add(outputFile.getCanonicalPath());

		// RAËX receives a file listing the sources rather than the sources themselves.
		CanonicalFile sources = writeFilesListing("RAËX");
		arguments.add(sources.getCanonicalPath());

		execute(arguments);

		// Absolute temp directory prefixes are stripped from the report, so paths become relative.
		// Example: with temp dir "/tmp/x", "/tmp/x/a/b.cs" becomes "a/b.cs". A trailing slash is
		// ensured so that no leading slash remains.
		String reportPathPrefix = fileToDiskWriter.getTempDirectory().getCanonicalPath();
		return FileSystemUtils.readFileUTF8(outputFile)
				.replace(StringUtils.ensureEndsWith(reportPathPrefix, "/"), "");
	}

	@Override
	protected String getTemporaryOutputFileName() {
		return "tmp-raex-result.txt";
	}

	@Override
	protected String getEmptyReport() {
		return "";
	}
}

package com.melnevo.index.findings.raex;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.util.TempFileFactory;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.index.findings.DotNetAnalyzerExecutorBase;
import com.melnevo.index.findings.FileToDiskWriter;

/**
 * Executor for the legacy, natively installed RAËX executable (configured by path), which takes the report file and
 * the file listing as arguments.
 */
public class LegacyRaexExecutor extends DotNetAnalyzerExecutorBase {

	/** Constructor. */
	public LegacyRaexExecutor(TempFileFactory tempFileFactory, String executablePath,
			Collection<? extends BasicTokenElementInfo> input, FileToDiskWriter fileToDiskWriter) {
		super(tempFileFactory, input, fileToDiskWriter);
		setExecutable(executablePath, true);
	}

	/** Runs the analysis; afterwards the report is available via {@link #getReportFileContent()}. */
	public void execute() throws SolmeRioException {
		reportFileContent = analyzeFiles();
	}

	@Override
	public String analyzeFilesUnsafe() throws IOException, SolmeRioException {
		CanonicalFile sources = writeFilesListing("RAEX");
		execute(List.of("-o", outputFile.getCanonicalPath(), sources.getCanonicalPath()));
		String reportPathPrefix = fileToDiskWriter.getTempDirectory().getCanonicalPath();
		return FileSystemUtils.readFileUTF8(outputFile).replace(StringUtils.ensureEndsWith(reportPathPrefix, "/"), "");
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

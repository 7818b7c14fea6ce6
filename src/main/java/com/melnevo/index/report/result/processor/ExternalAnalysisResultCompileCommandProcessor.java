package com.melnevo.index.report.result.processor;

import com.melnevo.index.external.result.ExternalAnalysisResultCompileCommand;
import com.melnevo.index.resource.CompilationCommand;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.resource.CompileCommandIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Stores uploaded compilation commands of code files in the {@link CompileCommandIndex}, from which the content
 * index synchronizer preprocesses the files. The commands of a file are those of its last upload. The write creates no
 * delta: the content index synchronizer, which the report integration depends on, takes the commands up with the next
 * change of a file, so that no trigger depends on its own output.
 */
public class ExternalAnalysisResultCompileCommandProcessor
		extends ExternalAnalysisResultProcessorBase<ExternalAnalysisResultCompileCommand> {

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, skipDeltaCreation = true)
	private CompileCommandIndex compileCommandIndex;

	/** The extracted commands by path. */
	private final PairList<String, CompilationCommand> commands = new PairList<>();

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		return uniformPath instanceof CodeUniformPath;
	}

	@Override
	public Class<ExternalAnalysisResultCompileCommand> getResultClass() {
		return ExternalAnalysisResultCompileCommand.class;
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath, ExternalAnalysisResultCompileCommand analysisResult,
			CommitDescriptor resultsCommit, CommitDescriptor resultsForCommit, @Nullable BasicTokenElementInfo element) {
		commands.add(uniformPath.toString(), analysisResult.getData());
		return true;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		compileCommandIndex.putCommands(commands);
	}

	/**
	 * The commands of deleted uploads stay in the index, since the preprocessed content of the files was derived from
	 * them; this is recorded in the upload status.
	 */
	@Override
	public void processDeleted(List<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit) {
		addUploadStatusMessage("Kept the compilation commands of " + deletedPartitionAndPaths.size()
				+ " files whose upload was removed");
	}

	@Override
	public void reset() {
		commands.clear();
	}
}

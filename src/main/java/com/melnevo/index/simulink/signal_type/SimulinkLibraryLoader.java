package com.melnevo.index.simulink.signal_type;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.ReferencedBlockInfo;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;

import com.melnevo.index.resource.SimulinkModelInfoIndex;

/**
 * Loads the models that blocks refer to: the libraries of library links and the files of subsystem references.
 * Since model names are file names, a name may match several files; all of them are returned.
 */
public class SimulinkLibraryLoader {

	/** The index to find models by name or block id. */
	private final SimulinkModelInfoIndex modelInfoIndex;

	/** The loader of models. */
	private final LazyModelLoader modelLoader;

	/** Constructor. */
	public SimulinkLibraryLoader(SimulinkModelInfoIndex modelInfoIndex, LazyModelLoader modelLoader) {
		this.modelInfoIndex = modelInfoIndex;
		this.modelLoader = modelLoader;
	}

	/** Loads the libraries containing the block the given library link refers to. */
	public List<SimulinkModel> loadLibraryFromReferenceBlock(SimulinkBlock referenceBlock) throws StorageException {
		ReferencedBlockInfo info = referenceBlock.getReferencedBlockInfo();
		if (info == null) {
			return new ArrayList<>();
		}
		List<String> paths = modelInfoIndex.getUniformPathsForBlockId(info.getBlockName());
		if (paths.isEmpty()) {
			paths = modelInfoIndex.getUniformPathsForModelName(info.getLibraryName());
		}
		return load(paths);
	}

	/** Loads the models a subsystem reference block refers to ("ReferencedSubsystem"). */
	public List<SimulinkModel> loadReferencedModelFromSubsystemReferenceBlock(SimulinkBlock subsystemReferenceBlock)
			throws StorageException {
		String reference = subsystemReferenceBlock.getParameter("ReferencedSubsystem");
		if (StringUtils.isEmpty(reference)) {
			return new ArrayList<>();
		}
		String name = reference.trim().replaceFirst("\\.(slx|mdl)$", "");
		return load(modelInfoIndex.getUniformPathsForModelName(name));
	}

	private List<SimulinkModel> load(List<String> uniformPaths) throws StorageException {
		List<SimulinkModel> result = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			Optional<SimulinkModel> model = modelLoader.getModelByUniformPath(uniformPath);
			model.ifPresent(result::add);
		}
		return result;
	}
}

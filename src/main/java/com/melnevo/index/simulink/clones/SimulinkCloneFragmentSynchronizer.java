package com.melnevo.index.simulink.clones;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;

/**
 * Extracts the clone fragments of changed Simulink models: every line between two non-trivial blocks of the same
 * system is a fragment, hashed by the types of both blocks and the connected ports. Also stores the number of
 * non-trivial blocks of each model.
 */
public class SimulinkCloneFragmentSynchronizer extends ChangeProcessorAnalysisStep {

	/** The block types that clone detection ignores. */
	private static final Set<String> TRIVIAL_BLOCK_TYPES = Set.of("Inport", "Outport", "Terminator", "Ground", "Goto",
			"From", "Mux", "Demux", "BusCreator", "BusSelector", "Scope", "Display", "SubSystem");

	/** The changes of the binary elements. */
	@DeltaSource(BinaryElementIndex.class)
	private KeyDelta delta;

	/** The content of the models. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BinaryElementIndex binaryElementIndex;

	/** The fragments to update. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SimulinkCloneFragmentIndex fragmentIndex;

	/** The block counts to update. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SimulinkCoverableBlockCountIndex blockCountIndex;

	@Override
	public void execute() throws StorageException {
		List<String> models = new ArrayList<>();
		for (String path : delta.getAllKeysAsStrings()) {
			if (SimulinkUtils.isSimulinkModelPath(path)) {
				models.add(path);
			}
		}
		fragmentIndex.deleteFragmentsForModels(models);
		blockCountIndex.removeBlockCounts(models);
		LazyModelLoader modelLoader = new LazyModelLoader(binaryElementIndex);
		List<SimulinkCloneFragment> fragments = new ArrayList<>();
		PairList<String, Integer> blockCounts = new PairList<>();
		for (String path : delta.getAddedOrChangedKeysAsStrings()) {
			if (!SimulinkUtils.isSimulinkModelPath(path)) {
				continue;
			}
			Optional<SimulinkModel> model = modelLoader.getModelByUniformPath(path);
			if (model.isPresent()) {
				fragments.addAll(extractFragments(model.get()));
				blockCounts.add(path, (int) SimulinkUtils.listBlocksDepthFirst(model.get(), false, false).stream()
						.filter(SimulinkCloneFragmentSynchronizer::isNonTrivial).count());
			}
		}
		fragmentIndex.insertFragments(fragments);
		blockCountIndex.setBlockCounts(blockCounts);
	}

	/** Returns whether clone detection considers the block. */
	public static boolean isNonTrivial(SimulinkBlock block) {
		return !TRIVIAL_BLOCK_TYPES.contains(block.getType()) && SimulinkUtils.isUserVisible(block);
	}

	/** Extracts the fragments of all systems of the model. */
	private static List<SimulinkCloneFragment> extractFragments(SimulinkModel model) {
		List<SimulinkCloneFragment> fragments = new ArrayList<>();
		for (SimulinkBlock system : SimulinkUtils.listBlocksDepthFirst(model, true, false)) {
			for (SimulinkLine line : system.getContainedLines()) {
				if (line.getSrcPort() == null || line.getDstPort() == null) {
					continue;
				}
				SimulinkBlock src = line.getSrcPort().getBlock();
				SimulinkBlock dst = line.getDstPort().getBlock();
				if (src == dst || !isNonTrivial(src) || !isNonTrivial(dst)) {
					continue;
				}
				String structure = typeKey(src) + ":" + line.getSrcPort().getIndex() + "->" + typeKey(dst) + ":"
						+ line.getDstPort().getIndex();
				fragments.add(new SimulinkCloneFragment(model.getUniformPath(), system.getId(),
						List.of(String.valueOf(src.getName()), String.valueOf(dst.getName())), hash(structure)));
			}
		}
		return fragments;
	}

	/** Describes the kind of block: its type and, for library links, the linked block. */
	private static String typeKey(SimulinkBlock block) {
		String sourceBlock = block.getSourceBlockName();
		return block.getType() + (sourceBlock == null ? "" : "[" + sourceBlock + "]");
	}

	/** Computes a 64 bit FNV-1a hash of the text. */
	private static long hash(String text) {
		long hash = 0xcbf29ce484222325L;
		for (byte value : text.getBytes(StandardCharsets.UTF_8)) {
			hash ^= value & 0xff;
			hash *= 0x100000001b3L;
		}
		return hash;
	}
}

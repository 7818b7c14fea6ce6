/*
 * Builds Simulink models from binary element content on demand and caches them by uniform path,
 * keeping a null entry for a path whose build failed. getModelByUniformPath builds through
 * preloadModels on a cache miss. The model builder calls back into getModelBySimpleName to resolve
 * references by file name, which can in turn load further models into the same cache.
 */
package org.solmerio.engine.index.dependencies.simulink;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.simulink.builder.ModelBuildingParameters;
import org.solmerio.lib.simulink.builder.SimulinkModelBuilder;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkModel;

public class LazyModelLoader {

	private final BinaryElementIndex binaryElementIndex;

	private static final Logger LOGGER = LogManager.getLogger();

	private final Map<String, SimulinkModel> loadedModels = new HashMap<>();

	private List<String> allKnownElementPaths;

	public LazyModelLoader(BinaryElementIndex binaryElementIndex) {
		this.binaryElementIndex = binaryElementIndex;
	}

	public void preloadModels(List<String> uniformPaths) throws StorageException {
		// Content is read by position, pairing each path with the entry at the same index of the
		// returned list.
		List<byte[]> content = binaryElementIndex.getValues(uniformPaths);
		for (int i = 0; i < uniformPaths.size(); i++) {
			// mark the path as tried while building, so references back to it resolve to no model
			loadedModels.put(uniformPaths.get(i), null);
			try (ByteArrayInputStream inputStream = new ByteArrayInputStream(content.get(i));
				 SimulinkModelBuilder modelBuilder = new SimulinkModelBuilder(inputStream,
						 this::getModelBySimpleName, uniformPaths.get(i),
						 null)) {
				// A build error is logged and leaves the null entry in place, so the path is not
				// rebuilt on later calls.
				loadedModels.put(uniformPaths.get(i), modelBuilder.buildModel(
						new ModelBuildingParameters().setGuessMdlEncoding(true).setPreserveUnconnectedLines(true)));
			} catch (IOException | SimulinkModelBuildingException e) {
				LOGGER.error("Could not parse model " + uniformPaths.get(i) + ": " + e.getMessage(), e);
			}
		}
	}

	public Optional<SimulinkModel> getModelByUniformPath(String uniformPath) throws StorageException {
		if (!loadedModels.containsKey(uniformPath)) {
			preloadModels(Collections.singletonList(uniformPath));
		}
		return Optional.ofNullable(loadedModels.get(uniformPath));
	}

	public SimulinkModel getModelBySimpleName(String name) {
		// The key list is fetched once; after a storage error it stays null and is fetched again
		// on the next call.
		if (allKnownElementPaths == null) {
			try {
				allKnownElementPaths = binaryElementIndex.getAllKeys();
            } catch (StorageException e) {
				LOGGER.error("Failed to load all element names: " + e.getMessage(), e);
                return null;
            }
		}

		// Example: name "Ctrl" matches elements named "ctrl.mdl" or "CTRL.slx", since the set
		// ignores case.
		Set<String> elementNames = new CaseInsensitiveStringSet(
				CollectionUtils.asHashSet(name + ".mdl", name + ".slx"));

		for (String uniformPath : CollectionUtils.filter(allKnownElementPaths,
				path -> elementNames.contains(UniformPathUtils.getElementName(path)))) {
			try {
				// The first matching path that yields a model wins; paths that failed to build are
				// skipped.
				Optional<SimulinkModel> model = getModelByUniformPath(uniformPath);
				if (!model.isPresent()) {
					continue;
				}
				return model.get();
			} catch (StorageException e) {
				LOGGER.error("Had storage error while loading model for path " + uniformPath + ": " + e.getMessage(), e);
			}
		}
		// Null when no element with a matching name could be built.
		return null;
	}


}

/*
 * Keeps the package index in step with changed package.json files. For every package.json in the
 * delta, it first drops the index entries for that file's directory. It then re-reads each added
 * or changed file from the token element index. If the file declares a name, that name is stored
 * with the file's parent directory. Removing before storing means a deleted or renamed package
 * leaves no stale entry.
 */
package com.melnevo.index.dependencies.javascript;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;

import tools.jackson.databind.JsonNode;

/** Records the names of the JavaScript packages declared in the package.json files in the {@link PackageJsonIndex}. */
public class PackageJsonSynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The changed files. */
	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta delta;

	/** The files. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex inputIndex;

	/** The packages to update. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private PackageJsonIndex packageJsonIndex;

	@Override
	public void execute() throws StorageException {
		List<String> changed = filterPackageJsonFiles(delta.getAddedOrChangedKeysAsStrings());
		List<String> affected = filterPackageJsonFiles(delta.getAllKeysAsStrings());
		// Entries are matched by their directory value rather than by package name, so the old
		// name of a renamed package is removed as well.
		packageJsonIndex.removePackagesInDirectories(CollectionUtils.map(affected, UniformPathUtils::getParentPath));

		PairList<String, String> packages = new PairList<>();
		for (String path : changed) {
			BasicTokenElementInfo element = inputIndex.getValue(path);
			// A changed path whose element is missing from the input index is skipped and stays
			// removed.
			if (element == null) {
				continue;
			}
			try {
				JsonNode name = JsonUtils.deserializeFromJson(element.getText()).path("name");
				// A missing "name" field gives a missing node, so a file without a name, with a
				// non-string name such as {"name": 3}, or with an empty name adds nothing.
				if (name.isString() && !name.asString().isEmpty()) {
					packages.add(name.asString(), UniformPathUtils.getParentPath(path));
				}
			} catch (JsonSerializationException e) {
				// A file that cannot be parsed is only logged, and since its entry was already
				// removed above, it stays out of the index.
				LOGGER.warn("Cannot read package.json {}: {}", path, e.getMessage());
			}
		}
		packageJsonIndex.storePackageDirectories(packages);
	}

	/** Keeps only the files named package.json. */
	private static List<String> filterPackageJsonFiles(List<String> uniformPaths) {
		return CollectionUtils.filter(uniformPaths, uniformPath -> UniformPathUtils.getElementName(uniformPath)
				.equals(PackageJsonIndex.PACKAGE_JSON_FILENAME));
	}
}

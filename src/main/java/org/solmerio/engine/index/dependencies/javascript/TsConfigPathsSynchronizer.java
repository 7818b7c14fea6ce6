/*
 * Keeps the tsconfig-paths index in step with config files. From the delta of the token element
 * index, only keys whose element name is exactly tsconfig.json or jsconfig.json are kept. Deleted
 * ones are removed from the paths index, and added or changed ones are read from the input index,
 * parsed from JSON into TsConfig and written in one batch.
 */
package org.solmerio.engine.index.dependencies.javascript;

import com.google.common.annotations.VisibleForTesting;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Synchronizes the {@link TsConfigPathsIndex} with the tsconfig.json and
 * jsconfig.json files stored in the {@link BasicTokenElementIndex}.
 */
public class TsConfigPathsSynchronizer extends AnalysisStepBase {

	/**
	 * These names are also stripped from the end of config paths by TsConfigPathsIndex to form its
	 * keys, so both classes must agree on them.
	 */
	public static final String TSCONFIG_JSON_FILE_NAME = "tsconfig.json";
	public static final String JSCONFIG_JSON_FILE_NAME = "jsconfig.json";

	private static final Logger LOGGER = LogManager.getLogger();

	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta delta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex inputIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TsConfigPathsIndex pathsIndex;

	@Override
	public void execute() throws StorageException {
		List<String> addedOrChangedTsConfigFiles = filterTsConfigFiles(
				delta.getAddedOrChangedKeysAsStrings());
		List<String> deletedTsConfigFiles = filterTsConfigFiles(delta.getDeletedKeysAsStrings());

		// Deletions are applied before the new values are written.
		pathsIndex.removeValues(deletedTsConfigFiles);

		// A file that cannot be deserialized is skipped and only logged. Storage failures are caught
		// below and only logged as well, so execute still completes normally.
		try {
			PairList<String, TsConfig> values = new PairList<>();

			// Each config's text is read from the input index under its own uniform path.
			for (String newFile : addedOrChangedTsConfigFiles) {
				String fileContent = inputIndex.getValue(newFile).getText();

				try {
					TsConfig tsConfig = deserializeTsConfig(fileContent);
					values.add(newFile, tsConfig);
				} catch (JsonSerializationException e) {
					LOGGER.error(e.getMessage(), e);
				}
			}

			// A single batch write holds only the files that parsed, each keyed by its uniform
			// path.
			pathsIndex.setValues(values);
		} catch (SolmeRioException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	@VisibleForTesting
	/* package */ static TsConfig deserializeTsConfig(String fileContent) throws JsonSerializationException {
		return JsonUtils.deserializeFromJson(fileContent, TsConfig.class);
	}

	private static List<String> filterTsConfigFiles(List<String> addedOrChangedKeysAsStrings) {
		return CollectionUtils.filter(addedOrChangedKeysAsStrings, TsConfigPathsSynchronizer::isTsOrJsConfigFile);
	}

	private static boolean isTsOrJsConfigFile(String uniformPath) {
		String elementName = UniformPathUtils.getElementName(uniformPath);
		// The comparison is exact and case-sensitive, so names such as tsconfig.base.json or
		// TSConfig.json are not treated as config files.
		return elementName.equals(TSCONFIG_JSON_FILE_NAME)
				|| elementName.equals(JSCONFIG_JSON_FILE_NAME);
	}
}

package org.solmerio.engine.index.dependencies.javascript;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index storing a tsconfig.json files at the uniform path of the containing
 * directory (minus jsconfig.json/tsconfig.json).
 *
 * @see TsConfig
 * @see TypescriptPathMappings
 */
@Index(name = "tsconfig-paths", options = { EStorageOption.BRANCHED })
public class TsConfigPathsIndex extends SerializationBasedValueIndexBase<TsConfig>
		implements IProjectIndex {

	public static final String INDEX_NAME = "tsconfig-paths";

	public TsConfigPathsIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the path mappings of all TsConfig files stored in this index whose
	 * directory is a prefix of the given uniform path, added from the most specific
	 * to the least specific config.
	 */
	public TypescriptPathMappings getKnownPathMappings(String uniformPath) throws StorageException {
		TypescriptPathMappings result = new TypescriptPathMappings();
		// Every stored config is read and sorted on each call.
		PairList<String, TsConfig> allEntries = getAllEntries();
		// Sort the entries by descending path length
		allEntries.sort(Comparator.<Pair<String, TsConfig>>comparingInt(pathAndConfig -> pathAndConfig.getFirst().length()).reversed());
		// From longest (i.e. most specific) to shortest (i.e. least specific):
		// - filter configs which are in the same subtree as the uniform path
		// - append specific config for more specific traversal and priority
		for (Iterator<Pair<String, TsConfig>> iterator = allEntries.iterator(); iterator.hasNext();) {
			Pair<String, TsConfig> entry = iterator.next();
			String path = entry.getFirst();
			TsConfig tsConfig = entry.getSecond();
			// This is a plain string prefix test. The trailing slash left by makeKey keeps "web/"
			// from matching "webapp/x.ts", and a root config with key "" matches every path.
			if (uniformPath.startsWith(path)) {
				tsConfig.appendResolvedPathMappings(path, result::addMapping);
			}
		}
		return result;
	}

	@Override
	public void setValue(String tsConfigUniformPath, TsConfig config) throws StorageException {
		// Values are stored under the directory key, not the config file path.
		super.setValue(makeKey(tsConfigUniformPath), config);
	}

	@Override
	public void setValues(PairList<String, TsConfig> values) throws StorageException {
		// Each key is stripped in the same way as in setValue.
		PairList<String, TsConfig> strippedKeyValues = new PairList<>();
		for (Iterator<Pair<String, TsConfig>> iterator = values.iterator(); iterator.hasNext();) {
			Pair<String, TsConfig> value = iterator.next();
			strippedKeyValues.add(makeKey(value.getFirst()), value.getSecond());
		}
		super.setValues(strippedKeyValues);
	}

	@Override
	public void removeValues(Collection<String> tsConfigUniformPaths) throws StorageException {
		// Each key is stripped in the same way as in setValue.
		super.removeValues(CollectionUtils.map(tsConfigUniformPaths, TsConfigPathsIndex::makeKey));
	}

	/**
	 * Computes the uniform path which is used as key for this index. Basically it
	 * removes (tsconfig|jsconfig).json from the argument. The uniform path might
	 * resolve to a directory or a file.
	 */
	private static String makeKey(String tsConfigUniformPath) {
		// strip the config file name
		String tsConfigBasePath = StringUtils.stripSuffix(tsConfigUniformPath,
				TsConfigPathsSynchronizer.TSCONFIG_JSON_FILE_NAME);
		tsConfigBasePath = StringUtils.stripSuffix(tsConfigBasePath,
				TsConfigPathsSynchronizer.JSCONFIG_JSON_FILE_NAME);
		return tsConfigBasePath;
	}
}

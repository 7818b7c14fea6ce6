package com.melnevo.index.resource.metrics.architecture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Records which files the architecture components contain. A mapping is the path under which the metrics of a file are
 * shown for a component ({@link ArchitectureMetricsUtils#getCombinedPath(String, String)}), e.g.
 * {@code -architectures-/arch.architecture/Comp/-src-/src/Foo.java} for the file {@code src/Foo.java}.
 */
@Index(name = MetricsToArchitectureMetricsMappingIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class MetricsToArchitectureMetricsMappingIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "metrics-to-architecture-metrics-mapping";

	/** The value stored for each mapping. */
	private static final byte[] PRESENT = new byte[0];

	/** Constructor. */
	public MetricsToArchitectureMetricsMappingIndex(IStore store) {
		super(store);
	}

	/**
	 * Splits the mapping into the architecture path (the mapping itself) and the path of the file it shows.
	 */
	public static String[] splitMapping(String mapping) {
		return new String[] { mapping, ArchitectureMetricsUtils.removeArchitecturePathPrefix(mapping) };
	}

	/** Returns the mappings starting with the (architecture) path prefix. */
	public List<String> getMappingsStartingWith(String prefix) throws StorageException {
		List<String> mappings = new ArrayList<>();
		store.scanKeys(prefix, (key, value) -> mappings.add(StringUtils.bytesToString(key)));
		return mappings;
	}

	/** Adds the mappings. */
	public void addMappings(Collection<String> mappings) throws StorageException {
		PairList<String, byte[]> entries = new PairList<>();
		mappings.forEach(mapping -> entries.add(mapping, PRESENT));
		store.putWithStrings(entries);
	}

	/** Removes the mappings. */
	public void removeMappings(Collection<String> mappings) throws StorageException {
		store.removeWithStrings(mappings);
	}
}

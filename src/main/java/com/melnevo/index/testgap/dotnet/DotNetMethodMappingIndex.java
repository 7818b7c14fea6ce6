package com.melnevo.index.testgap.dotnet;

import com.melnevo.index.testgap.SourceLocation;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Maps .NET methods (by {@link ProfilerIdFeature#toKey()}) to their source locations, as read from uploaded debug
 * information.
 */
@Index(name = DotNetMethodMappingIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = SourceLocation.class)
public class DotNetMethodMappingIndex extends SerializationBasedValueIndexBase<SourceLocation>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "dot-net-method-mappings";

	/** Constructor. */
	public DotNetMethodMappingIndex(IStore store) {
		super(store);
	}

	/** Returns the source locations of the methods, in their order ({@code null} for unknown methods). */
	public List<@Nullable SourceLocation> getSourceLocations(List<ProfilerIdFeature> features)
			throws StorageException {
		return getValues(CollectionUtils.map(features, ProfilerIdFeature::toKey));
	}

	/** Returns all mappings from method key to source location. */
	public PairList<String, SourceLocation> getAllMappings() throws StorageException {
		return getAllEntries();
	}

	/** Stores the source locations of the methods. */
	public void setMappings(PairList<ProfilerIdFeature, SourceLocation> mappings) throws StorageException {
		setValues(mappings.mapFirst(ProfilerIdFeature::toKey));
	}
}

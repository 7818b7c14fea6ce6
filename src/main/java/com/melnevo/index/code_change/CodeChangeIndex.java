package com.melnevo.index.code_change;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stores the {@link ChangeRegions} of each code file, i.e. for each part of its text the timestamp of the commit that
 * last changed it.
 */
@Index(name = CodeChangeIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = { ChangeRegions.class, ChangeRegion.class })
public class CodeChangeIndex extends SerializationBasedValueIndexBase<ChangeRegions> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "code-changes";

	/** Constructor. */
	public CodeChangeIndex(IStore store) {
		super(store);
	}

	/** Returns the change regions of the file, or {@code null} if the file is unknown. */
	public @Nullable ChangeRegions getChangeRegion(String uniformPath) throws StorageException {
		return getValue(uniformPath);
	}

	/** Stores the change regions of the file. */
	public void setChangeRegions(String uniformPath, ChangeRegions changeRegions) throws StorageException {
		setValue(uniformPath, changeRegions);
	}

	/** Removes the change regions of the files. */
	public void removeChangeRegions(Collection<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}

	/**
	 * Returns the findings located in code that changed after the given timestamp: for findings with a text region,
	 * the lines of the finding must have changed; for other findings, any part of their file.
	 */
	public <T extends TrackedFinding> List<T> reduceToFindingsInChangedCode(List<T> findings, long startTimestamp)
			throws StorageException {
		Map<String, Optional<ChangeRegions>> regionsByPath = new HashMap<>();
		List<T> result = new ArrayList<>();
		for (T finding : findings) {
			ElementLocation location = finding.getLocation();
			String path = location.getUniformPath();
			if (!regionsByPath.containsKey(path)) {
				regionsByPath.put(path, Optional.ofNullable(getChangeRegion(path)));
			}
			Optional<ChangeRegions> regions = regionsByPath.get(path);
			if (regions.isEmpty()) {
				continue;
			}
			boolean changed;
			if (location instanceof TextRegionLocation region) {
				changed = regions.get().isChangedAfter(region.getRawStartLine(), region.getRawEndLine(),
						startTimestamp);
			} else {
				changed = regions.get().isChangedAfter(startTimestamp);
			}
			if (changed) {
				result.add(finding);
			}
		}
		return result;
	}
}

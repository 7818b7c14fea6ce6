package com.melnevo.index.findings.cross_file_analysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores the findings of analyses that analyze a file together with the files it includes (e.g. clang-tidy and
 * cppcheck), by the analyzed file ("analysis path"). A finding may be located in another file than the analyzed one,
 * e.g. in an included header, and the same finding may be reported by the analyses of several files.
 * <p>
 * Two kinds of entries are stored:
 * <ul>
 * <li>{@code A|tool|analysisPath}: the findings reported when analyzing the file.</li>
 * <li>{@code L|tool|locationPath|analysisPath}: a marker that the analysis of the file reported findings located in
 * the location path. Changes of these entries tell the {@link CrossFileFindingsSynchronizer} which locations to
 * update.</li>
 * </ul>
 */
@Index(name = CrossFileAnalysisFindingsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.COMMIT_ISOLATED, EStorageOption.BRANCHED }, valueClasses = IndexFinding.class)
public class CrossFileAnalysisFindingsIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "cross-file-analysis-findings";

	/** Separates the parts of keys (cannot appear in tool names or uniform paths). */
	static final char SEPARATOR = '\u0001';

	/** Prefix of analysis entries. */
	static final String ANALYSIS_PREFIX = "A" + SEPARATOR;

	/** Prefix of location markers. */
	static final String LOCATION_PREFIX = "L" + SEPARATOR;

	/** Marker value of location entries. */
	private static final byte[] MARKER = new byte[] { 1 };

	public CrossFileAnalysisFindingsIndex(IStore store) {
		super(store);
	}

	/**
	 * Sets the findings the analysis of the file reported with the tool, replacing the previous ones. An empty list
	 * removes the entry.
	 */
	public void setFindings(String tool, String analysisPath, List<IndexFinding> findings) throws StorageException {
		removeFindings(tool, analysisPath);
		if (findings.isEmpty()) {
			return;
		}
		store.put(StringUtils.stringToBytes(analysisKey(tool, analysisPath)),
				StorageUtils.serialize(new ArrayList<>(findings)));
		for (String locationPath : getLocationPaths(findings, analysisPath)) {
			store.put(StringUtils.stringToBytes(locationKey(tool, locationPath, analysisPath)), MARKER);
		}
	}

	/** Removes the findings the analysis of the file reported with the tool. */
	public void removeFindings(String tool, String analysisPath) throws StorageException {
		List<IndexFinding> oldFindings = getFindings(tool, analysisPath);
		if (oldFindings.isEmpty()) {
			return;
		}
		List<byte[]> keys = new ArrayList<>();
		keys.add(StringUtils.stringToBytes(analysisKey(tool, analysisPath)));
		for (String locationPath : getLocationPaths(oldFindings, analysisPath)) {
			keys.add(StringUtils.stringToBytes(locationKey(tool, locationPath, analysisPath)));
		}
		store.remove(keys);
	}

	/** Returns the findings the analysis of the file reported with the tool (empty if none). */
	public List<IndexFinding> getFindings(String tool, String analysisPath) throws StorageException {
		ArrayList<IndexFinding> findings = StorageUtils
				.deserialize(store.get(StringUtils.stringToBytes(analysisKey(tool, analysisPath))));
		if (findings == null) {
			return new ArrayList<>();
		}
		return findings;
	}

	/** Returns the paths of the files whose analyses with the tool reported findings located in the given file. */
	public List<String> getAnalysisPathsForLocation(String tool, String locationPath) throws StorageException {
		String prefix = LOCATION_PREFIX + tool + SEPARATOR + locationPath + SEPARATOR;
		List<String> analysisPaths = new ArrayList<>();
		for (byte[] key : StorageUtils.listKeysStartingWith(prefix, store)) {
			analysisPaths.add(StringUtils.bytesToString(key).substring(prefix.length()));
		}
		return analysisPaths;
	}

	/** Returns the tools that reported findings located in the given file. */
	public Set<String> getToolsForLocation(String locationPath, Collection<String> tools) throws StorageException {
		Set<String> result = new LinkedHashSet<>();
		for (String tool : tools) {
			if (!getAnalysisPathsForLocation(tool, locationPath).isEmpty()) {
				result.add(tool);
			}
		}
		return result;
	}

	/** Returns the tools that have entries in this index. */
	public Set<String> getTools() throws StorageException {
		Set<String> tools = new LinkedHashSet<>();
		for (byte[] key : StorageUtils.listKeysStartingWith(ANALYSIS_PREFIX, store)) {
			String rest = StringUtils.bytesToString(key).substring(ANALYSIS_PREFIX.length());
			tools.add(rest.substring(0, rest.indexOf(SEPARATOR)));
		}
		return tools;
	}

	/**
	 * Parses a key of a location marker (as it appears in deltas of this index) into tool and location path, or
	 * returns {@code null} for other keys.
	 */
	public static String[] parseLocationKey(String key) {
		if (!key.startsWith(LOCATION_PREFIX)) {
			return null;
		}
		String[] parts = key.substring(LOCATION_PREFIX.length()).split(String.valueOf(SEPARATOR), -1);
		if (parts.length != 3) {
			return null;
		}
		return new String[] { parts[0], parts[1] };
	}

	private static Set<String> getLocationPaths(List<IndexFinding> findings, String analysisPath) {
		Set<String> locationPaths = new LinkedHashSet<>();
		for (IndexFinding finding : findings) {
			String path = finding.getLocation().getUniformPath();
			locationPaths.add(path == null ? analysisPath : path);
		}
		return locationPaths;
	}

	private static String analysisKey(String tool, String analysisPath) {
		return ANALYSIS_PREFIX + tool + SEPARATOR + analysisPath;
	}

	private static String locationKey(String tool, String locationPath, String analysisPath) {
		return LOCATION_PREFIX + tool + SEPARATOR + locationPath + SEPARATOR + analysisPath;
	}
}

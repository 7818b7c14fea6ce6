package com.melnevo.index.repository.sca.source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;

import com.melnevo.index.repository.sca.BuildScanResult;
import com.melnevo.index.repository.sca.NameWithVersion;
import com.melnevo.index.repository.sca.jfrog.JFrogXrayIndex;

/**
 * Reads the builds and scan results of the composition analysis tools of a project (JFrog Xray) from the indexes of
 * the project.
 */
public class SoftwareCompositionSources {

	/** Returns, for each of the given revisions, the builds made from it. */
	public SetMap<String, NameWithVersion> getBuildsForRevisions(ProjectStorageSystem projectStorageSystem,
			List<String> revisions) throws StorageException {
		return openXrayIndex(projectStorageSystem).getBuildsForRevisions(revisions);
	}

	/** Returns the scan results of the given builds (builds without scan result are left out). */
	public List<BuildScanResult> getScanResultsForBuilds(ProjectStorageSystem projectStorageSystem,
			List<NameWithVersion> builds) throws StorageException {
		return openXrayIndex(projectStorageSystem).getScanResultsForBuilds(builds);
	}

	/** Returns the scan results of the newest version of each build. */
	public List<BuildScanResult> getLatestScanResults(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		JFrogXrayIndex index = openXrayIndex(projectStorageSystem);
		List<NameWithVersion> latestBuilds = new ArrayList<>();
		index.getLatestBuildsVersions().forEach((name, version) -> latestBuilds.add(new NameWithVersion(name, version)));
		return index.getScanResultsForBuilds(latestBuilds);
	}

	/** Returns the repository revisions each of the given builds was made from (empty if unknown). */
	public Map<NameWithVersion, List<String>> getRevisionsForBuilds(ProjectStorageSystem projectStorageSystem,
			List<NameWithVersion> builds) throws StorageException {
		JFrogXrayIndex index = openXrayIndex(projectStorageSystem);
		Map<NameWithVersion, List<String>> revisions = new HashMap<>();
		for (NameWithVersion build : builds) {
			revisions.put(build, index.getRevisionsForBuild(build));
		}
		return revisions;
	}

	private static JFrogXrayIndex openXrayIndex(ProjectStorageSystem projectStorageSystem) throws StorageException {
		return projectStorageSystem.openProjectIndex(JFrogXrayIndex.class, null);
	}
}

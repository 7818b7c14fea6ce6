package com.melnevo.index.findings.calculation;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.requirements_tracing.index.SpecItemIndex;

/** Utilities for findings on spec items. */
public final class SpecItemUtils {

	private SpecItemUtils() {
		// utility class
	}

	/**
	 * Returns the branches spec items (and thus their findings) may live on for the given branch of the project: the
	 * branch itself if it is a requirements management connector branch, else all connector branches of the project.
	 * The returned set may be modified.
	 */
	public static Set<String> getPossibleSpecItemBranches(String branchName, PublicProjectId projectId,
			IndexLayer indexLayer) throws StorageException {
		return new HashSet<>(SpecItemIndex.getPossibleSpecItemBranches(branchName,
				ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer)));
	}
}

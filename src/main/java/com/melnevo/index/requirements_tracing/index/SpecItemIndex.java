package com.melnevo.index.requirements_tracing.index;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.WiaUtils;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The state of the spec items imported by the requirements management connectors of a project. Each connector imports
 * into its own branch ({@link WiaUtils#getWorkItemConnectorBranchName(String)}), so the index is branched: reading
 * it at a commit of such a branch gives the spec items at that time.
 */
@Index(name = SpecItemIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = { SpecItem.class })
public class SpecItemIndex extends IssueIndexBase<SpecItem> {

	/** The name of the index. */
	public static final String INDEX_NAME = "spec-items";

	/** Constructor. */
	public SpecItemIndex(IStore store) {
		super(store);
	}

	/** Returns the branches of the requirements management connectors of the project. */
	public static List<String> getRequirementManagementConnectorBranches(ProjectConfiguration projectConfiguration) {
		return projectConfiguration.getConnectors().stream()
				.filter(connector -> connector.getRequirementsManagementToolType().isPresent())
				.map(ConnectorConfiguration::getIdentifier).map(WiaUtils::getWorkItemConnectorBranchName).toList();
	}

	/**
	 * Returns the branches spec items may be read from when looking at the given branch: the branch itself if it is a
	 * requirements management connector branch, else the branches of all requirements management connectors.
	 */
	public static Set<String> getPossibleSpecItemBranches(String branchName, ProjectConfiguration projectConfiguration) {
		if (isRequirementsManagementConnectorBranch(branchName)) {
			return Set.of(branchName);
		}
		return new TreeSet<>(getRequirementManagementConnectorBranches(projectConfiguration));
	}

	/** Whether the branch is one that a requirements management connector imports into (a virtual branch). */
	public static boolean isRequirementsManagementConnectorBranch(String branchName) {
		return WiaUtils.isWorkItemConnectorBranch(branchName);
	}
}

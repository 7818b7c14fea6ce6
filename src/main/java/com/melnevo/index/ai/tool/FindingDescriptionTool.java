/*
 * Answers agent requests for what a finding type means: create opens the project's findings schema
 * index once, and each tool call asks that index for the one requested type ID under the default
 * code scope, returning its description or throwing IllegalArgumentException when the index has
 * none.
 */
package com.melnevo.index.ai.tool;

import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.findings.FindingsSchemaIndex;

import dev.langchain4j.agent.tool.P;
import dev.langchain4j.agent.tool.Tool;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

/**
 * A Melnevo-specific agent tool: look up the description of a Melnevo finding type (its name and an explanation of
 * why such findings occur, with hints on how to fix them) from the project's findings schema.
 */
@NullMarked
public class FindingDescriptionTool {

	public static final String USAGE_INSTRUCTION =
		"When a Melnevo finding is given to you (for example among the ones the merge request adds), you can look up "
			+ "what its finding type means by calling the finding description tool with the finding's type ID, "
			+ "such as \"Redundancy/Clones\". Use it to understand why Melnevo reports it and how it is "
			+ "normally addressed.";

	private final FindingsSchemaIndex findingsSchemaIndex;

	/**
	 * Package-private: code outside this package builds instances through create.
	 */
	FindingDescriptionTool(FindingsSchemaIndex findingsSchemaIndex) {
		this.findingsSchemaIndex = findingsSchemaIndex;
	}

	/**
	 * Opens the findings schema of the given storage system.
	 */
	public static FindingDescriptionTool create(ProjectStorageSystem projectStorageSystem) throws StorageException {
		return new FindingDescriptionTool(
			projectStorageSystem.openProjectIndex(FindingsSchemaIndex.class, null));
	}

	@Tool("Return the description of a Melnevo finding type: its name and an explanation of why Melnevo reports "
		+ "such findings, often with hints on how to fix them. Pass the finding type ID (in 'category/group' format) of "
		+ "a Melnevo finding to understand it better.")
	public FindingTypeDescription getFindingDescription(
		@P("The finding type ID in 'category/group' format.") String findingTypeId)
		throws StorageException {

		// The bulk lookup takes a list, so the single ID is wrapped in one, and the map it returns
		// is read back by that same ID.
		Map<String, FindingTypeDescription> descriptions = findingsSchemaIndex.getFindingTypeDescriptions(
			List.of(findingTypeId), CodeScopeName.DEFAULT);
		FindingTypeDescription description = descriptions.get(findingTypeId);
		// An unknown ID raises an exception instead of returning null, so the agent gets an error
		// message naming the ID rather than an empty description.
		if (description == null) {
			throw new IllegalArgumentException("No description found for finding type: " + findingTypeId);
		}
		return description;
	}
}

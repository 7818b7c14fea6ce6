/*
 * Keeps a token element index in step with changed spec items. Each updated item is serialized to
 * TOML and stored as one token element under its uniform path, and each deleted item is removed by
 * the path it had in the previous issue index. Updates are written before deletions, with one
 * setTokenElements call per item. Serialization failures surface as an
 * UnsupportedOperationException.
 */
package com.melnevo.index.issues.updater;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;

import tools.jackson.core.JacksonException;
import tools.jackson.dataformat.toml.TomlMapper;

/**
 * Updates a {@link BasicTokenElementIndex} based on updates of a
 * {@link com.melnevo.index.requirements_tracing.index.SpecItemRepositoryIndex} by updating the corresponding
 * {@link org.solmerio.engine.index.shared.BasicTokenElementInfo} of the changed {@link SpecItem}s.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class BasicTokenElementIndexUpdater extends TypeSpecificIssueTrackerContentUpdaterBase {

	/** TOML mapper configured with the default settings, used to serialize issues. */
	@VisibleForTesting
	/* package */ static final TomlMapper MAPPER = JsonUtils.configureDefaultSettings(TomlMapper.builder()).build();

	// Written both when adding and when removing elements, hence read-write access.
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private BasicTokenElementIndex basicTokenElementIndex;

	@Override
	protected void handleTypeFilteredWorkItemUpdates(List<SpecItem> updatedItems,
			List<MelnevoIssueId> deletedItemIds) throws StorageException {
		for (SpecItem issue : updatedItems) {
			String textContent = getText(issue);
			// The language comes from the item's work item type, not from the item itself.
			ELanguage language = issue.getWorkItemType().getLanguage();
			UniformPath uniformPath = issue.getUniformPath();

			// Only the path, language and serialized text carry data; the flag is false and the
			// last two arguments are empty lists.
			basicTokenElementIndex.setTokenElements(List.of(
					new BasicTokenElementInfo(uniformPath.toString(), language, false, textContent, Collections.emptyList(),
							Collections.emptyList())));
		}

		for (MelnevoIssueId deletedItemId : deletedItemIds) {
			// A deleted item is gone from the current state, so its path is looked up in the
			// previous index; the assertion fails if that index lacks the id.
			SpecItem deletedIssue = previousIssueIndex.getIssue(deletedItemId);
			CCSMAssert.isNotNull(deletedIssue, () -> String.format(
					"Expected deleted issue for id \"%s\" to be not null in previous version", deletedItemId));

			basicTokenElementIndex.removeTokenElements(Set.of(deletedIssue.getUniformPath().toString()));
		}
	}

	private String getText(SpecItem issue) {
		try {
			return MAPPER.writeValueAsString(issue);
		} catch (JacksonException e) {
			// The message embeds the issue's string form so the failing item can be identified.
			throw new UnsupportedOperationException("Unable to serialize issue: %s".formatted(issue), e);
		}
	}
}

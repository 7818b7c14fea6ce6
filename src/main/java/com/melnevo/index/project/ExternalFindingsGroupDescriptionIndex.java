package com.melnevo.index.project;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;

/**
 * The analysis groups and finding descriptions of the custom (external) finding tools. Groups are keyed by tool and
 * group name, descriptions by tool and finding type id; storing replaces entries with the same key.
 */
@Index(name = ExternalFindingsGroupDescriptionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BACKUP }, valueClasses = { ExternalAnalysisGroup.class, ExternalFindingsDescription.class })
public class ExternalFindingsGroupDescriptionIndex implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "external-findings";

	/** Separates the tool from the name in the keys. */
	private static final String SEPARATOR = "/";

	/** The analysis groups. */
	private final ValueIndex<ExternalAnalysisGroup> groups;

	/** The finding descriptions. */
	private final ValueIndex<ExternalFindingsDescription> descriptions;

	/** Constructor. */
	public ExternalFindingsGroupDescriptionIndex(IStore store) {
		groups = ValueIndex.forSerializable(new DelegatingPartitionStore(store, "groups"));
		descriptions = ValueIndex.forSerializable(new DelegatingPartitionStore(store, "descriptions"));
	}

	private static String keyPrefix(EAnalysisTool tool) {
		return tool.name() + SEPARATOR;
	}

	/** Returns the analysis groups of the tool. */
	public List<ExternalAnalysisGroup> getGroups(EAnalysisTool tool) throws StorageException {
		return groups.getEntriesStartingWith(keyPrefix(tool)).extractSecondList();
	}

	/** Returns the analysis groups of all tools. */
	public List<ExternalAnalysisGroup> getAllGroups() throws StorageException {
		return groups.getAllEntries().extractSecondList();
	}

	/** Stores the analysis groups of the tool, replacing groups of the same names. */
	public void storeGroups(Collection<ExternalAnalysisGroup> toolGroups, EAnalysisTool tool)
			throws StorageException {
		PairList<String, ExternalAnalysisGroup> entries = new PairList<>();
		for (ExternalAnalysisGroup group : toolGroups) {
			entries.add(keyPrefix(tool) + group.getGroupName(), group);
		}
		groups.setValues(entries);
	}

	/** Returns the finding descriptions of the tool. */
	public List<ExternalFindingsDescription> getDescriptions(EAnalysisTool tool) throws StorageException {
		return descriptions.getEntriesStartingWith(keyPrefix(tool)).extractSecondList();
	}

	/** Returns the finding descriptions of all tools. */
	public List<ExternalFindingsDescription> getAllDescriptions() throws StorageException {
		return descriptions.getAllEntries().extractSecondList();
	}

	/** Stores the finding descriptions of the tool, replacing descriptions of the same type ids. */
	public void storeDescriptions(Collection<ExternalFindingsDescription> toolDescriptions, EAnalysisTool tool)
			throws StorageException {
		PairList<String, ExternalFindingsDescription> entries = new PairList<>();
		for (ExternalFindingsDescription description : toolDescriptions) {
			entries.add(keyPrefix(tool) + description.getTypeId(), description);
		}
		descriptions.setValues(entries);
	}
}

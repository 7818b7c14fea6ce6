package com.melnevo.index.repository.sca;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Stores the rules of a project that exclude composition violations, by their ids. */
@Index(name = CompositionExclusionRuleIndex.INDEX_NAME, valueClasses = IgnoreViolationRule.class, options = {
		EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK, EStorageOption.BACKUP })
public class CompositionExclusionRuleIndex extends SerializationBasedValueIndexBase<IgnoreViolationRule>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "composition-exclusion-rule-index";

	/** Constructor. */
	public CompositionExclusionRuleIndex(IStore store) {
		super(store);
	}

	/** Returns all exclusion rules, in the order of their ids. */
	public List<IgnoreViolationRule> getExclusionRules() throws StorageException {
		return getAllEntries().extractSecondList();
	}

	/** Stores the given exclusion rules, each under its id. */
	public void storeExclusionRules(List<IgnoreViolationRule> rules) throws StorageException {
		PairList<String, IgnoreViolationRule> rulesById = new PairList<>();
		rules.forEach(rule -> rulesById.add(rule.id(), rule));
		setValues(rulesById);
	}
}

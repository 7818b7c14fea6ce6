/*
 * Moves ignore-rule entries out of the scan index into the exclusion-rule index and keeps every
 * other scan entry. migrate first copies the whole input scan store into its output counterpart.
 * It then reads the ignore rules from the untouched input and writes them to the exclusion-rule
 * store under their prefix-stripped ids. Last, it deletes them from the scan output. The input
 * store is only read; both stores named in getOutputStoreNames are written.
 */
package com.melnevo.migration.impl.storage.v231;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IMultiStoreMigrator;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/** Moves the ignore rules stored in the Xray index to the shared composition exclusion rule index. */
@ThreadSafe
public class StorageVersion231CompositionIgnoreRulesMigrator implements IMultiStoreMigrator {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String JFROG_XRAY_INDEX_NAME = "jfrog-xray-index";

	private static final String COMPOSITION_EXCLUSION_RULE_INDEX_NAME = "composition-exclusion-rule-index";

	/**
	 * Ignore rules are the scan-index keys that start with this prefix; stripping it leaves the
	 * rule id, so i#-#abc becomes abc.
	 */
	private static final String IGNORE_RULE_KEY_PREFIX = "i#-#";

	@Override
	public Set<String> getInputStoreNames() {
		return Set.of(JFROG_XRAY_INDEX_NAME);
	}

	@Override
	public Set<String> getOutputStoreNames() {
		return Set.of(JFROG_XRAY_INDEX_NAME, COMPOSITION_EXCLUSION_RULE_INDEX_NAME);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V231;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

	@Override
	public void migrate(Map<String, IStore> inputStoresByName, Map<String, IStore> outputStoresByName)
			throws StorageException {
		IStore xrayInput = inputStoresByName.get(JFROG_XRAY_INDEX_NAME);
		IStore xrayOutput = outputStoresByName.get(JFROG_XRAY_INDEX_NAME);
		StorageUtils.copyStore(xrayInput, xrayOutput);

		ConvenientStore convenientXrayInput = new ConvenientStore(xrayInput);
		ConvenientStore convenientXrayOutput = new ConvenientStore(xrayOutput);
		ConvenientStore exclusionRuleOutput = new ConvenientStore(
				outputStoresByName.get(COMPOSITION_EXCLUSION_RULE_INDEX_NAME));

		PairList<String, byte[]> movedIgnoreRules = new PairList<>();
		// Entries are read from the input store, so the removal applied to the output later cannot
		// affect this loop. Distinct keys stay distinct after the same prefix is stripped, so no
		// moved rule overwrites another.
		for (Pair<byte[], byte[]> entry : convenientXrayInput.getEntriesStartingWith(IGNORE_RULE_KEY_PREFIX)) {
			String ruleId = StringUtils.stripPrefix(StringUtils.bytesToString(entry.getFirst()),
					IGNORE_RULE_KEY_PREFIX);
			movedIgnoreRules.add(ruleId, entry.getSecond());
		}
		exclusionRuleOutput.putWithStrings(movedIgnoreRules);
		// This removal must follow the copy; done earlier, the copy would bring the ignore rules
		// back into the scan output.
		convenientXrayOutput.removeByPrefix(IGNORE_RULE_KEY_PREFIX);

		// An empty scan still runs the put and the removal, but only a nonzero count is logged.
		if (!movedIgnoreRules.isEmpty()) {
			LOGGER.info("Moved {} software-composition ignore rule(s) from the Xray index to the shared index.",
					movedIgnoreRules.size());
		}
	}

}

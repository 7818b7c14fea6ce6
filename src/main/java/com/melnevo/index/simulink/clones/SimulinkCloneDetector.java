package com.melnevo.index.simulink.clones;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.index.configuration.SimulinkCloneConfiguration;

import eu.galriro.check.framework.core.QualityModel;

/**
 * Detects clones between the systems of Simulink models. Two systems are clones of each other if the fragments they
 * have in common (see {@link SimulinkCloneFragmentSynchronizer}) cover at least the minimal clone size of
 * non-trivial blocks. Each system with clones gets a finding listing its clone partners; the models get the number
 * of non-trivial and of cloned blocks as metrics.
 */
public class SimulinkCloneDetector extends ChangeProcessorAnalysisStep {

	/** The findings partition of Simulink clones. */
	public static final String FINDINGS_PARTITION = "simulink-clones";

	/** The models whose clones must be detected. */
	@DeltaSource(SimulinkCloneChangeIndex.class)
	private KeyDelta delta;

	/** The fragments. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkCloneFragmentIndex fragmentIndex;

	/** The systems by fragment hash. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private InvertedSimulinkCloneFragmentIndex invertedIndex;

	/** The number of non-trivial blocks by model. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkCoverableBlockCountIndex blockCountIndex;

	/** The findings to write. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	/** The findings schema. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex findingsSchemaIndex;

	/** The metrics to write. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "metrics")
	private MetricsIndex metricsIndex;

	/** The minimal size of a clone in non-trivial blocks. */
	@StepParameter("min-clone-size")
	private int minCloneSize;

	/** The systems by fragment hash, cached for this run. */
	private final Map<Long, List<String>> rawKeysByHash = new HashMap<>();

	@Override
	public void execute() throws StorageException {
		List<String> deleted = delta.getDeletedKeysAsStrings();
		List<String> metricPartitions = List.of(SimulinkCloneConfiguration.NON_TRIVIAL_BLOCKS_METRIC_NAME,
				SimulinkCloneConfiguration.CLONED_BLOCKS_METRIC_NAME);
		findingsIndex.removeFindings(FINDINGS_PARTITION, deleted);
		metricsIndex.removeEntries(deleted, metricPartitions);

		PairList<String, ArrayList<IndexFinding>> findings = new PairList<>();
		PairList<String, Double> nonTrivialBlocks = new PairList<>();
		PairList<String, Double> clonedBlocks = new PairList<>();
		for (String model : delta.getAddedOrChangedKeysAsStrings()) {
			ArrayList<IndexFinding> modelFindings = new ArrayList<>();
			int clonedBlockCount = 0;
			PairList<String, List<SimulinkCloneFragment>> systems = fragmentIndex.getFragmentsForUniformPath(model);
			for (int i = 0; i < systems.size(); i++) {
				clonedBlockCount += detectClones(model, systems.getFirst(i), systems.getSecond(i), modelFindings);
			}
			Integer blockCount = blockCountIndex.getBlockCount(model);
			findings.add(model, modelFindings);
			nonTrivialBlocks.add(model, blockCount == null ? 0.0 : blockCount);
			clonedBlocks.add(model, (double) clonedBlockCount);
		}
		findingsIndex.setFindings(FINDINGS_PARTITION, findings, findingsSchemaIndex.getFindingsSchema());
		metricsIndex.setMetricValues(List.of(nonTrivialBlocks, clonedBlocks), metricPartitions);
	}

	/** Detects the clone partners of one system; returns the number of its cloned blocks. */
	private int detectClones(String model, String parentId, List<SimulinkCloneFragment> fragments,
			List<IndexFinding> modelFindings) throws StorageException {
		String rawKey = SimulinkCloneFragment.buildRawKey(model, parentId);
		Map<String, Set<String>> commonBlocksByPartner = new LinkedHashMap<>();
		for (SimulinkCloneFragment fragment : fragments) {
			for (String partner : getRawKeysForHash(fragment.getHash())) {
				if (!partner.equals(rawKey)) {
					commonBlocksByPartner.computeIfAbsent(partner, key -> new TreeSet<>())
							.addAll(fragment.getBlockNames());
				}
			}
		}
		Set<String> clonedBlocks = new TreeSet<>();
		List<String> partners = new ArrayList<>();
		for (Map.Entry<String, Set<String>> entry : commonBlocksByPartner.entrySet()) {
			if (entry.getValue().size() >= minCloneSize) {
				partners.add(entry.getKey());
				clonedBlocks.addAll(entry.getValue());
			}
		}
		if (partners.isEmpty()) {
			return 0;
		}
		IndexFinding finding = new IndexFinding(QualityModel.Groups.MODEL_CLONES,
				QualityModel.Categories.REDUNDANCY, "Clone with " + clonedBlocks.size() + " blocks also found in "
						+ partners.size() + (partners.size() == 1 ? " other location" : " other locations"),
				new QualifiedNameLocation(parentId, model));
		finding.setAssessment(ETrafficLightColor.YELLOW);
		finding.setProperty("Instances", partners.size() + 1);
		finding.setProperty("Size", clonedBlocks.size());
		for (String partner : partners) {
			Pair<String, String> partnerModelAndSystem = SimulinkCloneFragment.splitRawKey(partner);
			finding.addSiblingLocation(
					new QualifiedNameLocation(partnerModelAndSystem.getSecond(), partnerModelAndSystem.getFirst()));
		}
		modelFindings.add(finding);
		return clonedBlocks.size();
	}

	private List<String> getRawKeysForHash(long hash) throws StorageException {
		List<String> rawKeys = rawKeysByHash.get(hash);
		if (rawKeys == null) {
			rawKeys = invertedIndex.getRawKeysForHash(hash);
			rawKeysByHash.put(hash, rawKeys);
		}
		return rawKeys;
	}
}

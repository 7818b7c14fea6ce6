package com.melnevo.index.report.coverage.bullseye;

import com.melnevo.index.report.coverage.bullseye.BullseyeReportHandler.EProbeEvent;
import com.melnevo.index.report.coverage.bullseye.BullseyeReportHandler.EProbeKind;
import com.melnevo.index.report.coverage.bullseye.BullseyeReportHandler.Probe;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CompactLines;

/**
 * Derives line coverage from the probes of a Bullseye report by walking the shallow entities of each method in
 * order, without control flow analysis:
 * <ul>
 * <li>a method is covered if its function probe fired (without probe: if the enclosing code was reached);</li>
 * <li>within a reached block, statements count as reached;</li>
 * <li>a decision probe makes its statement partially (one outcome) or fully (both outcomes) covered; the nested
 * statements are reached if the true outcome was observed, a following {@code else} if the false one was;</li>
 * <li>a switch label probe decides whether the statements after the label are reached;</li>
 * <li>block data of the report (where given) decides whether a statement without probe was reached.</li>
 * </ul>
 * Code that is not reached is marked as not covered.
 */
public class BullseyeSimpleHeuristicStrategy extends BullseyeStrategyBase {

	/** Prefix of the subtypes of else branches. */
	private static final String ELSE_SUBTYPE_PREFIX = "else";

	BullseyeSimpleHeuristicStrategy(BullseyeReportHandler reportHandler,
			CoverageInfoRetriever lineCoverageInfoRetriever) {
		super(reportHandler, lineCoverageInfoRetriever);
	}

	@Override
	protected void importCoverage(String file, String uniformPath, TokenElementInfo fileElement,
			CompactLines coverableLines) {
		LineCoverageInfo lineCoverageInfo = lineCoverageInfoRetriever.getOrCreateLineCoverageInfo(uniformPath);
		lineCoverageInfo.setCoverableLines(coverableLines);
		List<ShallowEntity> entities = fileElement.getShallowEntitiesWithPreprocessorTokens();
		if (entities == null) {
			entities = fileElement.getShallowEntitiesWithoutPreprocessorTokens();
		}
		for (ShallowEntity method : ShallowEntityTraversalUtils.listMethodsNonRecursive(entities)) {
			processBlock(file, List.of(method), false, lineCoverageInfo);
		}
	}

	/**
	 * Imports the coverage of the given entities (e.g. the root entities of a method) of a file whose coverable
	 * lines are already known; the entities count as reached unless their probes say otherwise.
	 */
	void importCoverageForEntities(String file, String uniformPath, List<ShallowEntity> rootEntities) {
		LineCoverageInfo lineCoverageInfo = lineCoverageInfoRetriever.getOrCreateLineCoverageInfo(uniformPath);
		processBlock(file, rootEntities, true, lineCoverageInfo);
	}

	/** Processes the entities of a block in order, starting in the given reached state. */
	private void processBlock(String file, List<ShallowEntity> entities, boolean blockReached,
			LineCoverageInfo lineCoverageInfo) {
		boolean reached = blockReached;
		// Whether an else branch following the last processed entity is reached (null if no decision preceded)
		Boolean elseReached = null;
		for (ShallowEntity entity : entities) {
			Probe probe = reportHandler.getProbe(file, entity);

			if (isSwitchLabel(entity)) {
				if (probe != null) {
					reached = probe.getProbeEvent() != EProbeEvent.NONE;
					addLineCoverage(lineCoverageInfo, entity, getLineCoverageForCoverable(probe));
				}
				elseReached = null;
				continue;
			}

			boolean entityReached = reached;
			if (entity.getSubtype().startsWith(ELSE_SUBTYPE_PREFIX) && elseReached != null) {
				entityReached = elseReached;
			}
			elseReached = null;

			if (entity.getType() == EShallowEntityType.METHOD) {
				boolean methodCovered = entityReached;
				if (probe != null) {
					methodCovered = probe.getProbeEvent() != EProbeEvent.NONE;
				}
				addLineCoverage(lineCoverageInfo, entity,
						methodCovered ? ELineCoverage.FULLY_COVERED : ELineCoverage.NOT_COVERED);
				processBlock(file, entity.getChildren(), methodCovered, lineCoverageInfo);
				continue;
			}

			if (probe == null) {
				Boolean blockEntered = reportHandler.getBlockWasEntered(file, entity);
				if (blockEntered != null) {
					entityReached = blockEntered;
				}
			}
			if (!entityReached || (probe != null && probe.getProbeEvent() == EProbeEvent.NONE)) {
				markNotCovered(entity, lineCoverageInfo);
				// an else branch of code that did not run did not run either
				elseReached = false;
				continue;
			}

			if (probe != null && probe.getProbeKind() == EProbeKind.DECISION) {
				EProbeEvent event = probe.getProbeEvent();
				addLineCoverage(lineCoverageInfo, entity, getLineCoverageForDecision(event));
				processBlock(file, entity.getChildren(), event == EProbeEvent.TRUE || event == EProbeEvent.FULL,
						lineCoverageInfo);
				elseReached = event == EProbeEvent.FALSE || event == EProbeEvent.FULL;
				continue;
			}

			ELineCoverage coverage = ELineCoverage.FULLY_COVERED;
			if (probe != null) {
				coverage = getLineCoverageForCoverable(probe);
			}
			addLineCoverage(lineCoverageInfo, entity, coverage);
			processBlock(file, entity.getChildren(), true, lineCoverageInfo);
		}
	}

	private static ELineCoverage getLineCoverageForDecision(EProbeEvent event) {
		return switch (event) {
		case TRUE, FALSE -> ELineCoverage.PARTIALLY_COVERED;
		case FULL -> ELineCoverage.FULLY_COVERED;
		case NONE -> ELineCoverage.NOT_COVERED;
		};
	}

	/** Marks the entity and all its descendants as not covered. */
	private static void markNotCovered(ShallowEntity entity, LineCoverageInfo lineCoverageInfo) {
		addLineCoverage(lineCoverageInfo, entity, ELineCoverage.NOT_COVERED);
		for (ShallowEntity child : entity.getChildren()) {
			markNotCovered(child, lineCoverageInfo);
		}
	}

	private static boolean isSwitchLabel(@Nullable ShallowEntity entity) {
		return entity != null && entity.getType() == EShallowEntityType.META
				&& (entity.getSubtype().equals("case") || entity.getSubtype().equals("default"));
	}
}

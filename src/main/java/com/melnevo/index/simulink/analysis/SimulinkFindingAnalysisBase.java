package com.melnevo.index.simulink.analysis;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Base class of analyses that create findings for Simulink models. Subclasses are annotated with
 * {@link SimulinkFindingAnalysis}, whose name is the finding's group, and need a public constructor without
 * parameters. Findings are located at blocks by their qualified names.
 */
public abstract class SimulinkFindingAnalysisBase {

	/** The category of the findings (the findings partition). */
	private String category = "";

	/** The path of the analyzed model. */
	private String uniformPath = "";

	/** The findings reported for the analyzed model. */
	private final List<IndexFinding> findings = new ArrayList<>();

	/** Analyzes the model and returns the findings. */
	public List<IndexFinding> analyze(SimulinkModel model, String findingCategory) {
		this.category = findingCategory;
		this.uniformPath = model.getUniformPath();
		findings.clear();
		analyzeModel(model);
		return new ArrayList<>(findings);
	}

	/** Analyzes the model, reporting findings with {@link #reportFinding(IndexFinding)}. */
	protected abstract void analyzeModel(SimulinkModel model);

	/** Returns the name of the findings (the annotation's name). */
	public String getFindingName() {
		SimulinkFindingAnalysis annotation = getClass().getAnnotation(SimulinkFindingAnalysis.class);
		if (annotation == null) {
			throw new IllegalStateException("Finding annotation missing for " + getClass());
		}
		return annotation.name();
	}

	/** Creates (but does not report) a finding located at the block. */
	protected IndexFinding createFindingForBlock(SimulinkBlock block, String message, ETrafficLightColor assessment) {
		IndexFinding finding = new IndexFinding(getFindingName(), category, message,
				new QualifiedNameLocation(block.buildQualifiedName(), uniformPath));
		finding.setAssessment(assessment);
		return finding;
	}

	/** Adds the block as secondary location of the finding. */
	protected void addSecondaryLocationForBlock(IndexFinding finding, SimulinkBlock block) {
		finding.addSecondaryLocation(new QualifiedNameLocation(block.buildQualifiedName(), uniformPath));
	}

	/** Reports the finding. */
	protected void reportFinding(IndexFinding finding) {
		findings.add(finding);
	}
}

package com.melnevo.index.configuration.tools.message;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.configuration.ExternalFindingsDescription;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The checks of an external analysis tool whose findings are uploaded to Melnevo: the finding descriptions stored for
 * the tool (by finding type id). One instance per tool is kept; it is (re-)initialized with the current descriptions
 * whenever the configuration of the tool is created.
 */
public final class ExternalAnalysisToolMessageManager implements IMessageManager {

	/** The instances by tool. */
	private static final Map<EAnalysisTool, ExternalAnalysisToolMessageManager> INSTANCES = new EnumMap<>(
			EAnalysisTool.class);

	/** The tool. */
	private final EAnalysisTool tool;

	/** The descriptions by finding type id. */
	private final Map<String, ExternalFindingsDescription> descriptionsByTypeId = new LinkedHashMap<>();

	private ExternalAnalysisToolMessageManager(EAnalysisTool tool, List<ExternalFindingsDescription> descriptions) {
		this.tool = tool;
		for (ExternalFindingsDescription description : descriptions) {
			descriptionsByTypeId.put(description.getTypeId(), description);
		}
	}

	/** (Re-)initializes the message manager of the given tool with the given descriptions and returns it. */
	public static synchronized ExternalAnalysisToolMessageManager initializeMessageManagerFor(EAnalysisTool tool,
			List<ExternalFindingsDescription> descriptions) {
		ExternalAnalysisToolMessageManager messageManager = new ExternalAnalysisToolMessageManager(tool,
				descriptions);
		INSTANCES.put(tool, messageManager);
		return messageManager;
	}

	/**
	 * Returns the message manager of the given tool; it is initialized with the given descriptions if there is none
	 * yet.
	 */
	public static synchronized ExternalAnalysisToolMessageManager getInstance(EAnalysisTool tool,
			List<ExternalFindingsDescription> descriptions) {
		ExternalAnalysisToolMessageManager messageManager = INSTANCES.get(tool);
		if (messageManager == null) {
			messageManager = initializeMessageManagerFor(tool, descriptions);
		}
		return messageManager;
	}

	/** The name of the findings category is the readable name of the tool. */
	@Override
	public String getFindingCategoryName() {
		return tool.getReadableName();
	}

	/** Each finding type forms its own findings group, named by its id. */
	@Override
	public String getFindingsGroupNameFor(String checkId) {
		return checkId;
	}

	@Override
	public String getReadableNameFor(String checkId) {
		ExternalFindingsDescription description = descriptionsByTypeId.get(checkId);
		if (description == null || description.getName() == null) {
			return checkId;
		}
		return description.getName();
	}

	@Override
	public boolean hasRule(String checkId) {
		return descriptionsByTypeId.containsKey(checkId);
	}

	/** Returns the description of the finding type with the given id, or null. */
	public ExternalFindingsDescription getDescription(String checkId) {
		return descriptionsByTypeId.get(checkId);
	}
}
